/*
 * Holds a list of directory paths and a default directory. The setter stores the caller's
 * observable list itself rather than a copy, so later changes to that list show here.
 */
package com.quarevia.model;

import javafx.collections.ObservableList;

public class DirectoryPool {
    private ObservableList<String> directories;
    private String defaultDirectory;

    public ObservableList<String> getDirectories() {
        return directories;
    }

    public void setDirectories(ObservableList<String> directories) {
        this.directories = directories;
    }

    public String getDefaultDirectory() {
        return defaultDirectory;
    }

    public void setDefaultDirectory(String defaultDirectory) {
        this.defaultDirectory = defaultDirectory;
    }

}
