/*
 * Adds the license and location lists to the common answer fields it inherits from ServerResponse.
 * Jackson skips unknown properties and leaves out null fields when writing.
 */
package com.quarevia.response;

import com.quarevia.model.ActivationLocation;
import com.quarevia.model.License;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The licenses of the account and the locations they are activated on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseResponse extends ServerResponse {

    /**
     * Unlike LicenseCatalog, these lists have no default value. When the answer lacks the
     * property, the getter returns null rather than an empty list.
     */
    private List<License> licenses;
    private List<ActivationLocation> locations;

    public List<License> getLicenses() {
        return licenses;
    }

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
