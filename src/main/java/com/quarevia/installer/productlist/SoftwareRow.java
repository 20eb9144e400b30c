/*
 * Shows a software product's row, using a fallback icon name and a detail line built from its
 * installed and available versions.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.Services;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;
import com.quarevia.util.VersionIdentifier;

import javafx.scene.control.ListView;

/**
 * Product row for software products.
 * 
 */
public class SoftwareRow extends ProductRow
{

    /**
     * Generate a software product row.
     * 
     * @param listView
     * @param controller
     * @param productController
     */
    public SoftwareRow(ListView<Row> listView, ProductListController controller, ProductController productController)
    {
        super(listView, controller, productController, new SoftwareProductAction(productController));
    }

    @Override
    protected String getIconName()
    {
        String name = product.getIcon();
        // Products without their own icon use the EWLogo image.
        return name != null ? name : "EWLogo";
    }

    /**
     * {@inheritDoc}
     * <P>
     * For software, print installed version and available version.
     */
    @Override
    protected String getDetailText()
    {
        String installed = Services.installerService.getInstalledVersion(product);
        String available = product.getVersion();

        // Build numbers are stripped before the comparison, so two versions that differ only in
        // build number count as equal.
        installed = Utils.stripBuildNumber(installed);
        available = Utils.stripBuildNumber(available);

        boolean hasInstalled = !installed.isEmpty();
        boolean hasAvailable = !available.isEmpty();

        // Both versions appear only when the installed one compares lower. For example, installed
        // 2.1 and available 2.3 gives "installed 2.1 · available 2.3", while equal or newer
        // installed versions show only the installed text.
        if (hasInstalled && hasAvailable && VersionIdentifier.compare(installed,available) < 0)
        {
            return Translater.get("update.version-installed" , installed)
                 + " · "
                 + Translater.get("update.version-available", available);
        }
        if (hasInstalled)
        {
            return Translater.get("update.version-installed", installed);
        }
        if (hasAvailable)
        {
            return Translater.get("update.version-available", available);
        }

        // With neither version known, the detail line is empty but still non-null.
        return "";
    }
}
