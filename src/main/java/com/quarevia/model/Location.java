package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory that holds products' instrument folders. The product list is runtime state only and
 * is not serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Location {

    File directory;
    @JsonIgnore
    List<Product> products = new ArrayList<>();

    /**
     * Strips "/Volumes/" and then the last path element. "/Volumes/Library/Instruments" becomes
     * "Library/Instruments" and then "Library"; "D:\Instruments" becomes "D:". A path whose only
     * separator is at index 0 is kept whole.
     */
    @JsonIgnore
    public String getDisplayName() {
        if (directory == null)
            return null;

        String path = directory.getAbsolutePath();
        if (path != null) {
            path = path.replace("/Volumes/", ""); // Mac OS X (we need only the Volume name)

            // On Windows remove the last part of the path to get the drive name
            int lastIndex = path.lastIndexOf(File.separator);
            if (lastIndex > 0)
                path = path.substring(0, lastIndex);
        }

        return path;
    }

    public File getDirectory() {
        return directory;
    }
    
    public File getParent() {
        // Null whenever the directory is missing, relative or unreadable.
        return isValid() ? directory.getParentFile() : null;
    }

    public void setDirectory(File directory) {
        if (directory != null) {
            this.directory = directory;
        } else
            this.directory = null;
    }

    /**
     * Set the location from a known instrument directory. The location is not always the parent directory of the instrument directory:
     * when the product's instrument directory name contains a path separator, the location is one level further up.
     * @param product the product the instrument directory belongs to
     * @param instrumentDirectory the instrument directory
     */
    public void updateFromInstrumentDirectory(Product product, File instrumentDirectory) {
        if (instrumentDirectory != null) {
            // Needs a product with a non-null instrument directory name. A null
            // instrumentDirectory leaves the current directory unchanged.
            directory = instrumentDirectory.getParentFile();

            if (product.getInstrumentDirName().contains(File.separator))
                directory = directory.getParentFile();
        }
    }

    public File getInstrumentDirectory(Product p) {
        return directory == null ? null : new File(directory, p.getInstrumentDirName());
    }

    @JsonIgnore
    public File getSampleDirectory(Product p) {
        // With a null directory, the File resolves against the working directory.
        return new File(directory, p.getSampleDirName());
    }

    public List<Product> getProducts() {
        return products;
    }

    public void addProduct(Product p) {
        // Keeps each product once, compared with equals().
        if (!products.contains(p))
            products.add(p);
    }

    /**
     * @return true when the instrument location is present on this computer
     */
    @JsonIgnore
    public boolean isValid() {
        return directory != null && directory.isAbsolute() && directory.canRead();
    }
}
