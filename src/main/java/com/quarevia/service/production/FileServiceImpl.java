package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.model.Content;
import com.quarevia.model.Location;
import com.quarevia.model.Product;
import com.quarevia.model.ProductInfo;
import com.quarevia.service.FileService;
import com.quarevia.service.InstallerService;
import com.quarevia.util.Translater;
import com.quarevia.util.XmlDocumentHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Perform file-based services
 *
 */
public class FileServiceImpl implements FileService {

    protected final static Logger LOG = LogManager.getLogger(FileService.class.getName());

    /**
     * Recursively search for a specific file below a given directory
     *
     * @param root the directory to start from
     * @param directory true for directories and false for files
     * @param name the name of directory or file to look for
     * @param secondName an optional second name the file name must also contain
     * @param level the current level of subdirectories
     * @return the found file if any
     */
    @Override
    public File find(File root, boolean directory, String name, String secondName, int level) {

        // listFiles returns null when root is not a directory or cannot be read, so an unreadable
        // branch simply yields no match.
        File[] files = root.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isDirectory() || (!directory && file.isFile())) {
                // Matching is a case-insensitive substring test: name "strings" matches "Hollywood
                // Strings Gold", and a null secondName accepts any entry that matches name.
                if (file.isDirectory() == directory && file.getName().toLowerCase().contains(name.toLowerCase())
                        && (secondName == null || file.getName().toLowerCase().contains(secondName.toLowerCase()))) {
                    return file;
                }
                // A matching entry is returned before its children are searched, so the first hit
                // in listing order wins over deeper ones.
                if (file.isDirectory()) {
                    level++;
                    File result = find(file, directory, name, secondName, level);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Detect and store the installation directory
     *
     * First the product's current instrument directory is checked, and if
     * nothing is found the known library directories are searched.
     *
     * @param product the {@link Product}
     */
    @Override
    public void updateInstallationDirectory(Product product) {

        Location location = product.getLocation();
        if (location == null) {
            return;
        }

        File path = null;
        // Cleared up front so that every early return below leaves the product marked as not on a
        // library drive.
        product.setLibraryDrive(false);

        // product without installer chunk(s)
        if (product.getId().equals("8100")) {
            return;
        }

        // first check default installation directory
        if (location.getInstrumentDirectory(product) != null && location.getInstrumentDirectory(product).exists()) {
            path = location.getInstrumentDirectory(product);
        }

        // then look into known library path(s) (including custom sound library path)
        if (path == null) {
            // Volume scan results come before stored directories, so a library found on a mounted
            // volume is tried first.
            List<String> dirs = findLibraryDirectories();
            // write LibraryFolders.json if it has not been created yet
            if (!new File(Services.osService.getInstallerDir(), "LibraryFolders.json").exists()) {
                for (String dir : Settings.getLibraryDirectories()) {
                    if (!dirs.contains(dir)) {
                        dirs.add(dir);
                    }
                }
                Services.fileService.writeLibraryFolders(dirs);
            }
            for (String dir : dirs) {
                File librariesFolder = new File(dir);
                if (librariesFolder.exists()) {
                    // The first library directory that yields an instrument directory wins; later
                    // ones are not searched.
                    path = findInstrumentDir(product, librariesFolder);
                    if (path != null) {
                        break;
                    }
                }
            }
        }

        // if found (either in a default path or in a custom library path)
        if (path != null) {
            // The location is updated before the version check, so a product with dependencies but
            // no .ewu file keeps the new location while its library drive flag stays false.
            location.updateFromInstrumentDirectory(product, path);
            if (!product.getDependencies().isEmpty()) {
                if (location.isValid()) {
                    // The .ewu file is looked up in the location directory and named after the
                    // product's chunk, e.g. chunk "ABC" gives "ABC.ewu".
                    File versionFile = new File(location.getDirectory(), product.getChunkName() + ".ewu");
                    if (!versionFile.exists()) {
                        return;
                    }
                }
            }
            // set library drive property
            product.setLibraryDrive(true);
        }

    }

    /**
     * Add a custom library directory
     *
     * @param path the directory to add
     */
    @Override
    public void addLibraryDirectory(String path) {
        // Stored directories are already merged by findLibraryDirectories, so the new path is
        // appended after scanned and stored ones.
        List<String> dirs = findLibraryDirectories();
        if (!dirs.contains(path)) {
            dirs.add(path);
        }
        writeLibraryFolders(dirs);
    }

    /**
     * Scan volume roots for known library path(s)
     *
     * Looks at mounted volumes ("/Volumes" on macOS, File.listRoots()
     * otherwise) and detects library paths. Then the stored library
     * directories are added and all unique paths are returned.
     *
     * @return a list of library paths
     */
    @Override
    public List<String> findLibraryDirectories() {
        List<String> result = new ArrayList<>();
        // On macOS a missing /Volumes makes listFiles return null, and only the stored directories
        // are returned.
        File[] roots = Config.isMac() ? new File("/Volumes").listFiles() : File.listRoots();
        if (roots != null) {
            for (File root : roots) {
                // look for libraries volume(s)
                File librariesFolder = new File(root, "Play Libraries");
                if (librariesFolder.exists()) {
                    result.add(librariesFolder.getAbsolutePath());
                }
                librariesFolder = new File(root, "EastWest Libraries");
                if (librariesFolder.exists()) {
                    result.add(librariesFolder.getAbsolutePath());
                }
            }
        }
        // add stored library directories if not already here
        for (String dir : Settings.getLibraryDirectories()) {
            // Duplicates are detected by exact string comparison, so the same folder written two
            // different ways is kept twice.
            if (!result.contains(dir)) {
                result.add(dir);
            }
        }
        return result;
    }

    /**
     * Recursively find a product installation folder below a given directory
     *
     * @param product the {@link Product} to find instrument dir for
     * @param librariesFolder the directory to start with
     * @return an instrument directory for the given product (if any)
     */
    @Override
    public File findInstrumentDir(Product product, File librariesFolder) {
        try {
            File[] filesList = librariesFolder.listFiles();
            if (filesList == null) {
                return null;
            }

            String instrumentDirName = product.getInstrumentDirName();
            if (instrumentDirName == null) {
                return null;
            }

            for (File file : filesList) {
                // Entries whose names start with "." or "$" are never searched or matched.
                if (!file.getName().startsWith(".") && !file.getName().startsWith("$")) { // skip hidden dirs
                    // Only folders whose names contain one of these words are descended into;
                    // after a failed descent the same folder is still checked for the instrument
                    // directory itself.
                    if (file.getName().contains("Collection") || file.getName().contains("ProDrummer") || file.getName().contains("25th") || file.getName().contains("Piano") || file.getName().contains("Symphonic")) {
                        // recursive call to next folder containing the instrument
                        File path = findInstrumentDir(product, file);
                        if (path != null) {
                            return path;
                        }
                    }
                    File instrumentsDir = new File(file, instrumentDirName);
                    if (instrumentsDir.exists() && parentMatches(product, instrumentsDir)) {
                        File downloadsFile = new File(instrumentsDir.getParent(), product.getDownloadFileName());
                        // Finding the download file beside the instrument directory ends the
                        // search at this level with null; a parent call then goes on with its
                        // remaining entries.
                        if (downloadsFile.exists()) {
                            // a download file next to the instrument directory: do not treat it
                            // as an installation and stop searching
                            return null;
                        }
                        return instrumentsDir;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            LOG.error("Find Instrument Dir", e);
            return null;
        }
    }

    /**
     * Check if the given instruments folder belongs to the given product or
     * one of its dependencies, falling back to comparing editions.
     *
     * @param product the {@link Product} to check against
     * @param dir the installation folder we want to check
     *
     * @return true if it matches, false in other case
     */
    boolean parentMatches(Product product, File dir) {
        // try first with the "ProductInfo.ew" file
        try {
            // ProductInfo.ew is looked up in the parent of the instruments folder, that is, the
            // product's own folder.
            File infoFile = new File(dir.getParentFile(), "ProductInfo.ew");
            if (infoFile.canRead()) {
                ProductInfo productInfo = new ObjectMapper().readValue(new FileInputStream(infoFile), ProductInfo.class);
                boolean result = productInfo.getProductId().contains(product.getId());
                if (result) {
                    return true;
                }
                // A folder that belongs to one of the product's dependencies also counts as a
                // match.
                for (String productId : product.getDependencies()) {
                    if (productInfo.getProductId().contains(productId)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Can not read productInfo", ex);
        }

        // The first edition in this order that appears in the title or path is used, and the path
        // test covers the whole absolute path, parent folders included.
        String[] editions = {"Opus Edition", "Silver", "Gold", "Diamond", "Platinum", "Goliath"};
        String productEdition = null;

        for (String e : editions) {
            if (product.getTitle().contains(e)) {
                productEdition = e;
                break;
            }
        }

        String path = dir.getAbsolutePath();
        String pathEdition = null;

        for (String e : editions) {
            if (path.contains(e)) {
                pathEdition = e;
                break;
            }
        }

        // Rules: a path without an edition accepts products with no edition, Platinum or Diamond;
        // a product without an edition accepts paths in Platinum or Diamond; otherwise both
        // editions must be equal, e.g. a "Gold" product under a "Silver" folder is rejected.
        if (pathEdition == null) { // no edition, not in an edition folder
            return productEdition == null || productEdition.equals("Platinum") || productEdition.equals("Diamond");
        } // there is an edition in the path
        else if (productEdition == null) {
            return pathEdition.equals("Platinum") || pathEdition.equals("Diamond");
        } else {
            return productEdition.equals(pathEdition);
        }
    }

    /**
     * Read the instrument directory from the user installation chunk
     *
     * @return the instrument directory if any
     */
    @Override
    public File readInstrumentDir(Product product) {
        File chunkDir = Services.osService.getChunkDir(); // get the chunk dir
        if (chunkDir.exists()) {
            File ewlFile = new File(chunkDir, product.getChunkName() + ".ewl"); //get the ewl file
            if (ewlFile.exists()) {
                FileInputStream ewlStream = null;
                XMLStreamReader reader = null;
                try {
                    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                    // DTD support and external entities are switched off so the parser neither
                    // processes a DTD nor loads external entities while reading the chunk.
                    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                    inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true); // the path's text in one event
                    ewlStream = new FileInputStream(ewlFile);
                    reader = inputFactory.createXMLStreamReader(ewlStream);
                    String text = null;
                    while (reader.hasNext()) {
                        int eventNumber = reader.next();
                        switch (eventNumber) {
                            case XMLStreamConstants.CHARACTERS:
                                // Only the most recent text event is kept; it is read when the
                                // closing installPath tag is reached.
                                text = reader.getText();
                                break;
                            case XMLStreamConstants.END_ELEMENT:
                                switch (reader.getLocalName()) {
                                    case "installPath":
                                        LOG.debug("Read installPath " + text);
                                        // Returns at the first installPath element; the finally
                                        // block still closes the reader and then the stream.
                                        return new File(text);

                                }
                        }
                    }
                } catch (FileNotFoundException | XMLStreamException ex) {
                    try {
                        LOG.error("Unexpected exception in readInstrumentDir " + product.getTitle(), ex);
                        // The raw chunk contents are logged to help diagnose a file that could not
                        // be parsed.
                        try (FileReader errReader = new FileReader(ewlFile)) {
                            char[] chars = new char[(int) ewlFile.length()];
                            errReader.read(chars);
                            LOG.error(new String(chars));
                        }
                    } catch (FileNotFoundException ex1) {
                        LOG.error("Unexpected exception in readInstrumentDir " + product.getTitle(), ex);
                    } catch (IOException ex1) {
                        LOG.error("Unexpected exception in readInstrumentDir " + product.getTitle(), ex);
                    }
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (ewlStream != null) {
                            ewlStream.close();
                        }
                    } catch (XMLStreamException | IOException ex) {
                        LOG.error("Unexpected exception in readInstrumentDir " + product.getTitle(), ex);
                    }
                }
            }
        }
        // Null means no chunk directory, no chunk file, no installPath element, or a parse error.
        return null;
    }

    /**
     * Write the ewl location chunks of the products sharing the product's location
     *
     * @param product the {@link Product} whose location is written
     */
    public static synchronized void writeLocation(Product product) {
        // write the chunk of the product and any writable chunk of the other products
        for (Product p : product.getLocation().getProducts()) {
            // The product's location must not be null here, as every product sharing it is
            // iterated.
            File installationChunk = new File(Services.osService.getChunkDir(), p.getChunkName() + ".ewl"); //get the ewl file
            // The product's own chunk is always written; other chunks only when canWrite is true,
            // which requires the file to already exist.
            if (p.getId().equals(product.getId()) || installationChunk.canWrite()) {
                writeLocationChunk(installationChunk, p);
            }
        }
    }

    /**
     * Write location using given product
     *
     * @param installationChunk the ewl chunk file to write
     * @param product the product to write the location for
     *
     * @return true if the location has been properly written to disk
     */
    static synchronized boolean writeLocationChunk(File installationChunk, Product product) {
        try {
            String instrumentDir = product.getLocation().getInstrumentDirectory(product).getAbsolutePath();
            LOG.info("Write  EWL " + installationChunk.getName() + " " + instrumentDir);
            Document doc = XmlDocumentHelper.create();
            // The element names written here are the ones readInstrumentDir looks for.
            Element root = doc.createElement("OUSIA-INSTALLATION");
            doc.appendChild(root);
            Element e = doc.createElement("installPath");
            e.appendChild(doc.createTextNode(instrumentDir));
            root.appendChild(e);
            // The chunk file is overwritten in full on each write.
            try (FileOutputStream stream = new FileOutputStream(installationChunk)) {
                stream.write(XmlDocumentHelper.toByteArray(doc));
            }
            return true;
        } catch (IOException ex) {
            LOG.warn("Could not write EWl file: " + ex.getMessage());
            Services.notifyListeners("notification", Translater.get("failure.installation-dir"));
            return false;
        }
    }

    /**
     * Get a list of unreachable mount points
     *
     * @param products the list of products to check
     * @return a list of unreachable mount points
     */
    @Override
    public List<String> getMissingVolumes(List<Product> products) {
        List<String> result = new ArrayList<>();
        for (Product product : products) {
            // Only products not installed whose recorded directory no longer exists are reported,
            // each volume name once.
            if (!product.isInstalled()) {   // only products not installed
                File instrumentDir = readInstrumentDir(product);
                if (instrumentDir != null && !instrumentDir.exists()) {
                    String volumeName = Services.osService.extractVolumeName(instrumentDir);
                    if (!result.contains(volumeName)) {
                        result.add(volumeName);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reset the download progress to zero and delete partially downloaded files
     *
     * @param product the {@link Product} to reset
     * @param directory the download directory
     */
    @Override
    public void resetDownload(Product product, File directory) {
        for (Content content : product.getContents()) {
            // The status is always reset; files are only deleted outside development mode.
            content.setStatus(0);
            if (!Config.isDevelopment()) {
                File contentFile = new File(directory, content.getFileName());
                if (contentFile.exists()) {
                    boolean result = contentFile.delete();
                    // A failed delete is logged and the remaining contents are still processed.
                    if (!result) {
                        LOG.warn("reset download failed when deleting " + contentFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Make sure we update installation directories when changing the default
     * library directory
     *
     * @param path the new library directory
     */
    @Override
    public void libraryDirectoryChanged(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File oldDir = Settings.getDefaultDirectory();
        String oldDefaultPath = null;
        if (oldDir != null) {
            oldDefaultPath = oldDir.getAbsolutePath();
            // Both paths end with a separator so that the prefix test matches whole folder names:
            // old "/Lib/" does not match "/Library/Strings".
            if (!oldDefaultPath.endsWith(File.separator)) {
                oldDefaultPath = oldDefaultPath + File.separator;
            }
        }
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        if (oldDefaultPath != null) {
            List<Product> products = Services.productService.getAllProducts();
            for (Product product : products) {
                // Assumes every product has a non-null location.
                File installationDir = product.getLocation().getInstrumentDirectory(product);
                // installation directory was in the default path which just changed
                if (installationDir != null
                        && installationDir.getAbsolutePath().startsWith(oldDefaultPath)
                        && !installationDir.exists()) {
                    // new location based on old and new library directories
                    File newInstallationDir = new File(installationDir.getAbsolutePath().replace(oldDefaultPath, path));
                    if (newInstallationDir.exists()) {
                        try {
                            updateLocation(product, newInstallationDir);
                        } catch (IllegalArgumentException e) {
                            // do not want location update failure to interrupt
                            // the entire overall directory change process
                            LOG.warn("Invalid directory found during library directory change for product "
                                    + product.getTitle() + ": "
                                    + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the location on a given product directory path
     *
     * @param product the {@link Product} to update
     * @param directory the new location directory
     */
    @Override
    public void updateLocation(Product product, File directory) throws IllegalArgumentException {
        String downloadFileName = product.getDownloadFileName();
        // The directory is rejected if the product's download file sits inside it or in its
        // parent, before anything is changed.
        if (new File(directory, downloadFileName).exists() ||
                new File(directory.getParent(), downloadFileName).exists()) {
            LOG.warn(downloadFileName + " found in " + directory.getAbsolutePath() +
                    ". This is not a valid instrument directory.");
            throw new IllegalArgumentException(Translater.get(
                "failure.opus-dir-found", directory.getAbsolutePath()));
        }
        // Order matters: the location is updated first, then the chunks are written from it, then
        // the catalog is saved.
        product.getLocation().updateFromInstrumentDirectory(product, directory);
        writeLocation(product);
        Services.productService.saveCatalog();
    }

    /**
     * Update installation directories for all missing products using the
     * given library directories
     *
     * @param paths the library directories to use
     *
     */
    public void updateLibraryDirectories(String[] paths) {

        List<Product> products = Services.productService.getAllProducts();

        for (Product product : products) {
            InstallerService.InstallationState state = Services.installerService.getState(product, true);
            // Only products reported as MISSING are relocated here.
            if (state != InstallerService.InstallationState.MISSING) {
                continue;
            }
            // Every path is tried without stopping, so a later matching path overrides an earlier
            // one.
            for (String path : paths) {
                File newPath = Services.fileService.findInstrumentDir(product, new File(path));
                if (newPath != null) {
                    try {
                        updateLocation(product, newPath);
                    } catch (IllegalArgumentException e) {
                        // do not want a location update failure to interrupt
                        // the overall library directory update process
                        LOG.warn("Invalid directory found during library directories update for product "
                                + product.getTitle() + ": "
                                + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Write a list of detected library directories
     *
     * @param librarieDirectories the list of library directories to write to file
     */
    @Override
    public void writeLibraryFolders(List<String> librarieDirectories) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode root = mapper.createObjectNode();
            // The file holds one object with a "libraryFolders" array of {"path": ...} entries, in
            // list order.
            ArrayNode libraryFolders = root.putArray("libraryFolders");
            for (String directory : librarieDirectories) {
                ObjectNode libraryFolder = mapper.createObjectNode();
                libraryFolder.put("path", directory);
                libraryFolders.add(libraryFolder);
            }
            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
            File file = new File(Services.osService.getInstallerDir(), "LibraryFolders.json");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root));
                writer.flush();
            }
        } catch (Exception ex) {
            LOG.error("Error writing libraries folders", ex);
        }
    }

    /**
     * Reconnect volumes by checking for the installation directories of
     * uninstalled / missing products
     */
    @Override
    public Task<Void> reconnectVolumes() {
        // The task is only created here; the caller is responsible for running it.
        Task<Void> task = new Task<Void>() {

            @Override
            public Void call() throws InterruptedException {

                // When LibraryFolders.json is missing, the stored directories are written and
                // listed first; scanned directories follow without duplicates.
                List<String> dirs = new ArrayList<>();

                // write LibraryFolders.json if it has not been created yet
                if (!new File(Services.osService.getInstallerDir(), "LibraryFolders.json").exists()) {
                    for (String dir : Settings.getLibraryDirectories()) {
                        dirs.add(dir);
                    }
                    Services.fileService.writeLibraryFolders(dirs);
                }
                for (String dir : Services.fileService.findLibraryDirectories()) {
                    if (!dirs.contains(dir)) {
                        dirs.add(dir);
                    }
                }

                List<Product> products = new ArrayList<>();

                for (Product product : Services.productService.getAllProducts()) {
                    InstallerService.InstallationState state = Services.installerService.getState(product, true);
                    // Both missing and not-installed products are candidates for reconnection.
                    if (state == InstallerService.InstallationState.MISSING
                            || state == InstallerService.InstallationState.NOT_INSTALLED) {
                        products.add(product);
                    }
                }

                int done = 0;

                for (Product product : products) {
                    // check all volumes
                    for (String path : dirs) {
                        File productPath = new File(path);
                        if (!productPath.exists()) {
                            continue;
                        }
                        // ignore library drive if it directly contains the product download file
                        File downloadsFile = new File(productPath, product.getDownloadFileName());
                        if (downloadsFile.exists()) {
                            continue;
                        }
                        // new product directory path
                        File newPath = Services.fileService.findInstrumentDir(product, productPath);
                        if (newPath != null) {
                            if (!product.getDependencies().isEmpty()) {
                                // Products with dependencies are only relocated when their .ewu
                                // file sits in the parent of the found instrument directory.
                                File versionFile = new File(newPath.getParentFile(), product.getChunkName() + ".ewu");
                                if (!versionFile.exists()) {
                                    continue;
                                }
                            }
                            try {
                                updateLocation(product, newPath);
                            } catch (IllegalArgumentException e) {
                                // continue the reconnect volumes process in spite of an
                                // invalid directory error for a product
                                LOG.warn("Invalid directory found during volume reconnection for product "
                                        + product.getTitle() + ": "
                                        + e.getMessage());
                            }
                        }
                        // Paths skipped by a continue do not advance the count, so progress can
                        // end below the total of products times directories.
                        done++;
                        updateProgress(done, products.size() * dirs.size());
                    }
                }

                // update missing products from the collected library directories
                updateLibraryDirectories(dirs.toArray(new String[0]));

                return null;
            }

        };
        return task;
    }
}
