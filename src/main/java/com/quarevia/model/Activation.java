/*
 * Holds one activation record as plain strings, filled either through its setters or in one go by
 * fromString from a pipe-separated descriptor. fromString overwrites all nine fields with non-null
 * strings, while setters may leave any field null, and null fields are left out when the object is
 * written as JSON. There is no equals or hashCode here, so two activations with the same fields
 * still count as different.
 */
package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An activation of a license on a location. Equality is identity, so removing an activation from
 * a license removes exactly that one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Activation {

    private String id;
    private String licenseId;
    private String licenseGuid;
    private String productId;
    private String productGuid;
    /**
     * "machine" or "ilok".
     */
    private String locationType;
    /**
     * The License location bit in decimal: "1" machine, "2" iLok1, "4" iLok2.
     */
    private String locationSubType;
    private String locationId;
    private String locationName;

    /**
     * Fills this activation from a licence manager descriptor
     * {@code id|licenseId|licenseGuid|productId|productGuid|locationType|locationSubType|locationId|locationName}.
     * Missing fields become empty strings.
     */
    public void fromString(String desc) {
        // A null descriptor is read as "", which splits to one empty element, so every field
        // becomes "". The limit of 9 keeps any later pipes inside the last field:
        // "a|b|c|d|e|f|g|h|My|Mac" gives locationName "My|Mac". A positive limit also keeps
        // trailing empty fields, so "a||" yields three elements, not one.
        String[] fields = (desc == null ? "" : desc).split("\\|", 9);
        id = field(fields, 0);
        licenseId = field(fields, 1);
        licenseGuid = field(fields, 2);
        productId = field(fields, 3);
        productGuid = field(fields, 4);
        locationType = field(fields, 5);
        locationSubType = field(fields, 6);
        locationId = field(fields, 7);
        locationName = field(fields, 8);
    }

    /**
     * Returns "" for an index past the end of the split array instead of throwing. For example,
     * "7|12" splits to two elements, so licenseGuid through locationName all become "".
     */
    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseGuid() {
        return licenseGuid;
    }

    public void setLicenseGuid(String licenseGuid) {
        this.licenseGuid = licenseGuid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductGuid() {
        return productGuid;
    }

    public void setProductGuid(String productGuid) {
        this.productGuid = productGuid;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getLocationSubType() {
        return locationSubType;
    }

    public void setLocationSubType(String locationSubType) {
        this.locationSubType = locationSubType;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
