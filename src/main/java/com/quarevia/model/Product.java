/*
 * Holds one installable product as read from and written to JSON: identifiers, versions, directory
 * names, content items and its install state. Several values are derived from other fields. The
 * chunk name falls back to the title, and the version falls back to the instruments version.
 * Installability follows from the installer field, and the total size is a cached sum that
 * updateTotalSize recomputes from the content items. setLocation links the product and its
 * Location both ways, and guid matching ties it to licenses.
 */
package com.quarevia.model;

import com.quarevia.service.InstallerService;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Product extends Observable {

    public static final String HD_ONLY = "hd";
    /**
     * DOWNLOAD is the default that the constructor gives installationSource.
     */
    public static final String DOWNLOAD = "download";

    private String id;
    private String chunkName;
    private String title;
    private String icon;
    private String buyLink;
    private String version;
    private String instrumentsVersion;
    private String samplesVersion;
    String instrumentDirName;
    String sampleDirName;
    String productDirName;

    private String handler;

    private String installationSource;
    private String installer;
    private String executable;
    /**
     * Final, with no setter. addDependency appends without checking for duplicates, and
     * getDependencies hands out the list itself.
     */
    private final List<String> dependencies  = new ArrayList<>();

    /**
     * Left out of JSON, so a product read back has no location until setLocation is called.
     */
    @JsonIgnore private Location location; // If installed the location where the instruments can be found
    private boolean installed = false;
    private boolean legacy = false;
    private String releaseNotesLink;
    private String shortcut;
    private List<Content> contents = new ArrayList<>();
    private List<String> guids =  new ArrayList<>();

    /**
     * Cached: it stays 0 until updateTotalSize runs, and it is not refreshed when contents are
     * replaced or edited.
     */
    private long totalSize = 0;

    /**
     * The ignored flags are not written to JSON, so a product read back has them false.
     */
    @JsonIgnore
    boolean expand;
    @JsonIgnore
    boolean child;
    /**
     * Unlike the neighbouring flags, beta is not ignored, so it is written to JSON.
     */
    boolean beta;
    @JsonIgnore
    boolean libraryDrive;

    /**
     * Not written to JSON; a product read back gets UNDEFINED from the constructor.
     */
    @JsonIgnore
    InstallerService.InstallationState installationState;

    public Product() {
        this.installationSource = DOWNLOAD;
        this.installationState = InstallerService.InstallationState.UNDEFINED;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    /**
     * Compares the target against every stored guid, ignoring case. An empty list or a null target
     * returns false.
     */
    public boolean matchesGuid(String targetGuid) {
        for(String g: guids) {
            if (g.equalsIgnoreCase(targetGuid))
                return true;
        }

        return false;
    }

    public List<String> getGuids() {
        return guids;
    }

    public void setGuids(List<String> guids) {
        this.guids = guids;
    }

    public void updateTotalSize() {
        totalSize = calcTotalLength();
    }

    public long getTotalSize() {
        return totalSize;
    }
    
    /**
     * Sums each content item's length: items of 100 and 250 give 350, and no items give 0.
     */
    private long calcTotalLength() {
        long length = 0;

        for(Content c: contents) {
            length += c.getLength();
        }

        return length;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getChunkName() {
        return chunkName == null ? title : chunkName;
    }

    public void setChunkName(String chunkName) {
        this.chunkName = chunkName;
    }

    public String getBuyLink() {
        return buyLink;
    }

    public void setBuyLink(String buyLink) {
        this.buyLink = buyLink;
    }

    public String getVersion() {
        return version == null ? instrumentsVersion : version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInstrumentsVersion() {
        return instrumentsVersion;
    }

    public void setInstrumentsVersion(String instrumentsVersion) {
        this.instrumentsVersion = instrumentsVersion;
    }

    public String getSamplesVersion() {
        return samplesVersion;
    }

    public void setSamplesVersion(String samplesVersion) {
        this.samplesVersion = samplesVersion;
    }

    public String getInstaller() {
        return installer;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    /**
     * Derived from the installer field. setInstallable below ignores its argument, so a value read
     * from JSON has no effect.
     */
    @JsonIgnore
    public boolean isInstallable() {
        return (installer != null);
    }

    public void setInstallable(boolean installable) {
        // this value is always calculated
    }

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Also registers this product in the new location's list, where addProduct skips duplicates.
     * The earlier location's list, if any, is left unchanged, and null only clears the field.
     */
    public void setLocation(Location location) {
        this.location = location;
        if (location != null)
            location.addProduct(this);
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public String getInstallationSource() {
        return installationSource;
    }

    public void setInstallationSource(String installationSource) {
        this.installationSource = installationSource;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public void addDependency(String dependency) {
        this.dependencies.add(dependency);
    }

    public String getReleaseNotesLink() {
        return releaseNotesLink;
    }

    public void setReleaseNotesLink(String releaseNotesLink) {
        this.releaseNotesLink = releaseNotesLink;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isChild() {
        return child;
    }

    public void setChild(boolean child) {
        this.child = child;
    }

    /**
     * True when any content item is marked "instruments"; with no content items it is false.
     */
    public boolean hasInstrumentUpdate() {
        for(Content c: contents) {
            if ("instruments".equals(c.getContent())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSampleUpdate() {
        return false;
    }

    public boolean isBeta() {
        return beta;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    /**
     * True when any license's product guid matches one of this product's guids, ignoring case. An
     * empty license list gives false.
     */
    public boolean hasLicense(List<License> licenses) {
        for(License l: licenses) {
            if (matchesGuid(l.getProductGuid()))
                return true;
        }

        return false;
    }

    public boolean isLibraryDrive() {
        return libraryDrive;
    }

    public void setLibraryDrive(boolean libraryDrive) {
        this.libraryDrive = libraryDrive;
    }

    public String getInstrumentDirName() {
        return instrumentDirName;
    }

    public void setInstrumentDirName(String instrumentDirName) {
        this.instrumentDirName = instrumentDirName;
    }

    /**
     * The title plus a fixed suffix: a title of Strings gives "Strings.download".
     */
    @JsonIgnore
    public String getDownloadFileName() {
        return title + ".download";
    }

    public String getSampleDirName() {
        return sampleDirName;
    }

    public void setSampleDirName(String sampleDirName) {
        this.sampleDirName = sampleDirName;
    }

    public String getProductDirName() {
        return productDirName;
    }

    public void setProductDirName(String productDirName) {
        this.productDirName = productDirName;
    }

    public InstallerService.InstallationState getInstallationState() {
        return installationState;
    }

    public void setInstallationState(InstallerService.InstallationState installationState) {
        this.installationState = installationState;
    }


}
