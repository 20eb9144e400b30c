/*
 * Holds the license cache as a JSON bean: the account's licenses plus its activation locations.
 * Both lists start empty, so a new catalog or one read from JSON without those properties returns
 * a list rather than null. formatVersion has no default and is left out of the JSON while null.
 */
package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * The licenses of the account and its owned activation locations, cached in "IC Licenses.txt".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseCatalog {

    private String formatVersion;
    private List<License> licenses = new ArrayList<>();
    private List<ActivationLocation> locations = new ArrayList<>();

    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public List<License> getLicenses() {
        return licenses;
    }

    /**
     * Takes the given list as is, null included, so after this call getLicenses may return null.
     */
    public void setLicenses(List<License> licenses) {
        this.licenses = licenses;
    }

    public List<ActivationLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<ActivationLocation> locations) {
        this.locations = locations;
    }
}
