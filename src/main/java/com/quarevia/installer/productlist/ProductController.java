/*
 * Tracks one product's license, activation and installation state and turns it into the action and
 * license message that the product list rows show. updateState, updateLicense and updateLocation
 * each refresh part of that state from the shared services and end in updateAction, which picks
 * the action from a fixed order of checks. The public install, update, relocate, find, cancel and
 * activation methods start that work through the services. The install and update methods then
 * call updateState and ask the list controller to redraw its rows. The private installProduct
 * picks a target directory and installs a product's dependencies first, recursing into itself for
 * each one.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.installer.activation.ActivationPopupController;
import com.quarevia.model.License;
import com.quarevia.model.Location;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.DirectoryChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductController
{
    private static final Logger LOG = LogManager.getLogger(ProductRow.class.getName());

    final static int INFORMATION_LINK      = 0;
    final static int TUTORIALS_LINK     = 1;
    final static int RENEW_LINK        = 2;

    /**
     * Values are whatever the license service returns; the code below checks 0, 2, 4 and 5, and
     * sets 1 for the IC product.
     */
    private int                         licenseState;
    private String                      licenseType;
    private int                         activationState;
    private InstallerService.InstallationState    installerState;
    private String                      licenseMessage       = null;
    /**
     * Holds an INSTALL or UPDATE action captured by rememberHome; updateAction resets it to 0 once
     * the action is not 7 and the product has no installer task.
     */
    private int                         homeAction      = 0;

    protected final ProductListController     controller;
    protected Product                       product;

    /**
     * Starts as ProductAction.INIT, but the constructor's updateState call replaces it before the
     * constructor returns.
     */
    private int                             action;

    public ProductController(ProductListController controller, Product product)
    {
        this.product = product;
        this.controller = controller;

        action = ProductAction.INIT;
        updateState();
    }

    public void setProduct(Product product)
    {
        this.product = product;
    }

    /**
     * Being final, subclasses cannot override this method, so the constructor always runs this
     * exact refresh.
     */
    public final void updateState()
    {
        // The IC product gets fixed states and an empty message with no license lookup; its
        // licenseType is not refreshed on this path.
        if (product == Services.productService.getIC())
        {
            licenseState = 1;
            activationState = 4;
            licenseMessage = "";
            installerState = Services.installerService.getState(product, true);
            updateAction();
            return;
        }
        else
        {
            licenseState = Services.licenseService.getState(product);
            activationState = Services.licenseService.getActivationState(product);
        }

        licenseType = Services.licenseService.getType(product);
        installerState = Services.installerService.getState(product, true);

        License license = null;

        List<License> list = Services.licenseService.findLicenses(product);

        // Only the first license found is used for the days-left text.
        if (list != null && !list.isEmpty())
        {
            license = list.get(0);
        }

        // The message comes from the first matching case. For example, state 2 with no license
        // found skips the days-left text and falls through to the activation check, so an
        // activated product would show "activated".
        if (license != null && licenseState == 2)
        {
            licenseMessage = Translater.get("time-remaing", Long.toString(license.getDaysLeft()));
        }
        else if (licenseState == 4)
        {
            licenseMessage = Translater.get("trial-expired");
        }
        else if (licenseState == 5)
        {
            licenseMessage = Translater.get("subscription-expired");
        }
        else if (activationState == 0)
        {
            licenseMessage = Translater.get("activated");
        }
        else
        {
            licenseMessage = "";
        }

        updateAction();
    }

    public void updateLocation()
    {
        installerState = Services.installerService.getState(product, true);

        updateAction();
    }

    /**
     * Refreshes only the license and activation fields. The installer state is left as it was, and
     * the message is reduced to "activated" or empty, so a days-left or expiry text is dropped.
     */
    public void updateLicense()
    {
        if (product == Services.productService.getIC())
        {
            licenseState = 1;
            activationState = 4;
            licenseMessage = "";
            updateAction();
            return;
        }

        this.licenseState = Services.licenseService.getState(product);
        this.activationState = Services.licenseService.getActivationState(product);

        licenseMessage = (activationState == 0)
                                    ? Translater.get("activated")
                                    : "";


        updateAction();
    }

    private void updateAction()
    {
        // The Opus and IC products are exempt from the first check, so licenseState 0 does not
        // force action 0 for them.
        boolean isSystemProduct = (product == Services.productService.getOpus()) ||
                                  (product == Services.productService.getIC());

        // The order decides which condition wins. A non-system product with licenseState 4 and a
        // PARTIAL installation gets 7, not 3, because PARTIAL is checked first. If installerState
        // matches none of the listed states, action keeps its previous value.
        if (!isSystemProduct && licenseState == 0)
        {
            action = 0;
        }
        else if(installerState == InstallerService.InstallationState.PARTIAL)
        {
            action = 7;
        }
        else if(licenseState == 4 )
        {
            action = 3;
        }
        else if(licenseState == 5 )
        {
            action = 4;
        }
        else if(installerState == InstallerService.InstallationState.NOT_INSTALLED)
        {
            action = 2;
        }
        else if(installerState == InstallerService.InstallationState.MISSING)
        {
            action = 8;
        }
        else if(installerState == InstallerService.InstallationState.INSTALLED)
        {
            action = -1;
        }
        else if(installerState == InstallerService.InstallationState.OUTDATED)
        {
            action = 5;
        }

        // Without a pending download, the remembered home action is cleared
        if (action != 7 && Services.installerService.getTask(product) == null)
        {
            homeAction = 0;
        }
    }

    public void buyProduct()
    {
        MainApp.openWebSite(product.getBuyLink());
    }

    public void renewProduct()
    {
        MainApp.openWebSite(product.getBuyLink());
    }

    /**
     * Returns false only when the service rejects the directory with IllegalArgumentException. A
     * cancelled chooser also returns true.
     */
    public boolean relocateProduct()
    {
        File selectedDirectory = DirectorySelector.selectInstrumentDirectory(product);

        if (selectedDirectory != null)
        {
            LOG.info("Set product dir for " + product.getTitle() + " to " + selectedDirectory.getAbsolutePath());

            try
            {
                Services.fileService.updateLocation(product, selectedDirectory);

                // After updateLocation the installer is given the parent of the product's new
                // location rather than the directory picked in the chooser.
                selectedDirectory = product.getLocation().getParent();

                Services.installerService.installProduct(product, selectedDirectory, InstallerService.InstallationType.RELOCATE);

                Services.notifyListeners("productListInvalidated", null);
            }
            catch (IllegalArgumentException e)
            {
                LOG.warn("Invalid directory selected for product " + product.getTitle() + ": " + e.getMessage());
                AlertDialog.warning(Translater.get("failure.invalid.directory"), e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike relocateProduct, this only records the new location, notifies listeners and resets
     * the download; nothing is installed.
     */
    public void findProduct()
    {
        File selectedDirectory = DirectorySelector.selectInstrumentDirectory(product);

        if (selectedDirectory != null)
        {
            LOG.info("Set product dir for " + product.getTitle() + " to " + selectedDirectory.getAbsolutePath());

            try
            {
                Services.fileService.updateLocation(product, selectedDirectory);

                Services.notifyListeners("productLocationInvalidated", null);

                Services.installerService.resetDownload(product);
            }
            catch (IllegalArgumentException e)
            {
                LOG.warn("Invalid directory selected for product " + product.getTitle() + ": " + e.getMessage());
                AlertDialog.warning(Translater.get("failure.invalid.directory"), e.getMessage());
            }
        }
    }

    /**
     * rememberHome must run before updateState, which recomputes action and may reset homeAction.
     * The method always returns true, whatever the private install did.
     */
    public boolean installProduct(InstallerService.InstallationType type, boolean force)
    {
        rememberHome();

        installProduct(type, product, null, force);

        updateState();
        controller.updateRows();

        return true;
    }

    public void cancelDownload()
    {
        long downloaded = Services.installerService.calcDownloadedSize(product);
        File downloadDir = Services.installerService.readDownloadState(product);
        // With no stored download state, the confirmation message shows an empty folder.
        String folder = (downloadDir == null) ? "" : new File(downloadDir, product.getProductDirName()).getAbsolutePath();

        int response = AlertDialog.question(
                Translater.get("cancel-download.confirm",         product.getTitle()),
                Translater.get("cancel-download.confirm-message", Utils.readableFileSize(downloaded), folder),
                Translater.get("keep-download"),
                Translater.get("delete-download")
        );

        // Only answer 2 (delete-download, the second option) discards the download. Any other
        // answer leaves it as it is. The state refresh runs in the callback handed to
        // cancelAndDiscard.
        if (response == 2)
        {
            Services.installerService.cancelAndDiscard(product, () -> {

                updateState();
                controller.updateRows();

            });
        }
    }

    private void rememberHome()
    {
        // Other actions leave homeAction unchanged.
        if (action == ProductAction.INSTALL || action == ProductAction.UPDATE)
        {
            homeAction = action;
        }
    }

    /**
     * Returns the directory the product was installed into, or null when it was installed through
     * its handler or nothing was installed. Recursive calls for dependencies pass the directory
     * already chosen, so they skip the directory prompts below.
     */
    private File installProduct(InstallerService.InstallationType type, Product product, File selectedDirectory, boolean force)
    {
        // Recursive install of dependent product(s)

        // These handlers install straight into the download directory
        if
            ("spaces" .equals(product.getHandler()) ||
             "spaces2".equals(product.getHandler()) ||
             "exe"    .equals(product.getHandler()) ||
             "product".equals(product.getHandler()) ||
             "play"   .equals(product.getHandler()) ||
             "opus"   .equals(product.getHandler()) ||
             "ic"     .equals(product.getHandler())
            )
        {
            Services.installerService.installProduct(product, Services.osService.getDownloadDir(), type);
            return null;
        }

        // When the license service refuses a download, the product must already sit at a valid
        // installation directory; otherwise a warning is shown and nothing is installed.
        if (!Services.licenseService.canDownload(product))
        {
            Services.fileService.updateInstallationDirectory(product);

            if (!product.getLocation().isValid())
            {
                AlertDialog.warning(Translater.get("sample-drive-not-found"), Translater.get("sample-drive-required"));
                return null;
            }
        }

        if (selectedDirectory == null)
        {
            switch (type)
            {
                case CONTINUE
                   :
                {
                    selectedDirectory = Services.installerService.readDownloadState(product);

                    // Answer 1 aborts, 2 opens the download directory chooser, where cancelling
                    // aborts, and any other answer falls back to the default directory.
                    if (selectedDirectory != null && !selectedDirectory.exists())
                    {
                        int response = AlertDialog.question(
                                Translater.get("continue-error"),
                                Translater.get("download-dir-not-existing", selectedDirectory.getAbsolutePath()),
                                Translater.get("cancel"),
                                Translater.get("locate-directory"),
                                Translater.get("restart-download")
                        );

                        if      (response == 1) return null;
                        else if (response == 2)
                        {
                            selectedDirectory = DirectorySelector.selectDownloadDirectory(product, null, type);
                            if (selectedDirectory == null)
                            {
                                return null;
                            }
                        }
                        else
                        {
                            selectedDirectory = Settings.getDefaultDirectory();
                        }
                    }

                    Services.installerService.verifyDownloadState(selectedDirectory, product);
                    break;
                }

                case INSTALL
                   :
                case REINSTALL
                   :
                {
                    // A forced install, or one whose files are MISSING, drops the recorded
                    // directory, so the check near the end gives the product a new location under
                    // the chosen target.
                    if (force || installerState == InstallerService.InstallationState.MISSING)
                    {
                        product.getLocation().setDirectory(null);
                    }

                    if (force)
                    {
                        product.setLibraryDrive(false);
                    }
                    else
                    {
                        Services.fileService.updateInstallationDirectory(product);

                        if (product.isLibraryDrive() && product.getLocation().isValid())
                        {
                            selectedDirectory = product.getLocation().getParent();
                        }
                    }

                    // With no library-drive directory found, control falls through to default and
                    // starts from the default directory.
                    if (selectedDirectory != null) break;
                }

                default
                   :
                {
                    selectedDirectory = Settings.getDefaultDirectory();
                }
            }

            // Every install type passes through this chooser, which starts from the directory
            // worked out above; a null answer aborts.
            selectedDirectory = DirectorySelector.selectDownloadDirectory(product, selectedDirectory, type);
            if (selectedDirectory == null)
            {
                return null;
            }
        }

        // A dependency already installed at a valid location overrides the target, so the product
        // lands beside it. A dependency that is not installed and has no running task is installed
        // first, and its returned directory, if any, is adopted.
        for (String dep : product.getDependencies())
        {
            Product master = Services.productService.findProductById(dep);
            if (master != null && !master.getId().equals(product.getId()))
            {
                if (master.isInstalled() && master.getLocation().isValid())
                {
                    selectedDirectory = master.getLocation().getParent();
                }
                if (!master.isInstalled() && Services.installerService.getTask(master) == null)
                {
                    File masterDirectory = installProduct(type, master, selectedDirectory, force);
                    if (masterDirectory != null)
                    {
                        selectedDirectory = masterDirectory;
                    }
                }
            }
            else
            {
                // Also logged when a dependency names the product itself.
                LOG.warn(String.format("Dependent product %s not found",product.getDependencies()));
            }
        }

        // An unwritable target is replaced by the answer from a chooser opened on it. Cancelling
        // the chooser installs nothing.
        if (!selectedDirectory.canWrite())
        {
            final DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(Translater.get("directorychooser.title"));

            directoryChooser.setInitialDirectory(selectedDirectory);

            selectedDirectory = directoryChooser.showDialog(null);
            if (selectedDirectory == null)
            {
                return null;
            }
        }

        if (!product.getLocation().isValid())
        {
            // For example, a target of /Libraries and a product directory name of Foo gives the
            // location /Libraries/Foo.
            product.getLocation().setDirectory(new File(selectedDirectory, product.getProductDirName()));
        }

        Services.installerService.installProduct(product, selectedDirectory, type);

        // The catalog is saved after every install started on this path, including the location
        // set above.
        Services.productService.saveCatalog();

        // A dependent product's call adopts this directory as its own target.
        return selectedDirectory;
    }

    public void activateProduct(boolean forActivation)
    {
        List<License> licenses = Services.licenseService.findLicenses(product);
        List<License> filtered = new ArrayList<License>();

        for (License l : licenses)
        {
            // Activation offers licenses that still have a free activation. Deactivation offers
            // active licenses that are activated locally at least once and whose product name does
            // not contain "Borrowed".
            if (forActivation)
            {
                if (l.getActivationCount() < l.getMaxActivationCount())
                {
                    filtered.add(l);
                }
            }
            else
            {
                if (  l.isActive() &&
                     !l.getProductName().contains("Borrowed") &&
                      l.getActivationCount() > 0 &&
                      Services.licenseService.isLocalActivation(l))
                {
                    filtered.add(l);
                }
            }
        }

        // The same deactivation-not-possible dialog is shown in both modes.
        if (filtered.isEmpty())
        {
            AlertDialog.information(
                Translater.get("deactivation-not-possible"),
                Translater.get("no-license")
            );
        }
        else
        {
            ActivationPopupController popup = new ActivationPopupController();

            popup.show(filtered, forActivation);
        }
    }

    public void updateProduct()
    {
        String  installedVersion    = Services.installerService.getInstalledVersion(product);

        // When the installed version already equals the instruments version, the update goes ahead
        // only on answer 2, update-anyway.
        if (installedVersion.equals(product.getInstrumentsVersion()))
        {
            int response = AlertDialog.question(
                    Translater.get("product-update"),
                    Translater.get("product-update.uptodate", product.getInstrumentsVersion()),
                    Translater.get("cancel"),
                    Translater.get("update-anyway")
            );

            if (response != 2) return;
        }

        rememberHome();

        // Installable products are reinstalled from the download directory as INSTALL. Others are
        // updated in place under the parent of their current location, which must be valid.
        if (product.isInstallable())
        {
            Services.installerService.installProduct(product, Services.osService.getDownloadDir(), InstallerService.InstallationType.INSTALL);
        }
        else
        {
            Location location = product.getLocation();
            if (location.isValid())
            {
                File directory  = location.getParent();
                Services.installerService.installProduct(product, directory, InstallerService.InstallationType.UPDATE);
            }
            else
            {
                AlertDialog.warning(
                    Translater.get("directorychooser.folder-invalid"),
                    Translater.get("directorychooser.folder-invalid-message", product.getInstrumentDirName())
                );
            }
        }

        updateState();
        controller.updateRows();
    }

    /**
     * Open Finder or Windows Explorer showing the content of the product directory.
     *
     */
    void showDirectory()
    {
        if (product.getLocation().isValid())
        {
            Services.osService.showDirectory(product.getLocation().getDirectory());
        }
    }

    /**
     * Remove product from the management of the Installer.
     *
     */
    void uninstallProduct()
    {
        Services.installerService.uninstallProduct(product);
        // Refreshes the whole list with updateAll rather than only the rows, as the install paths
        // above do.
        controller.updateAll();
    }

    public int getLicenseState()
    {
        return licenseState;
    }

    public String getLicenseType()
    {
        return licenseType;
    }

    public int getActivationState()
    {
        return activationState;
    }

    public InstallerService.InstallationState getInstallerState()
    {
        return installerState;
    }

    public Product getProduct()
    {
        return product;
    }

    public ProductListController getController()
    {
        return controller;
    }

    public int getAction()
    {
        return action;
    }

    public int getHomeAction()
    {
        return homeAction;
    }

    String getLicenseMessage()
    {
        return licenseMessage;
    }

    /**
     * No-op; subclasses may override.
     *
     */
    void updateSamples()
    {
        // no-op
    }

}
