/*
 * Describes one license as read from and written to JSON, with derived checks for expiry and
 * remaining days. Null fields are left out when writing, and the derived getters are marked
 * ignored so they stay out of the output. getStatus never returns null, so a status is always
 * written.
 */
package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class License {

    /**
     * Bit flags, one per location kind. ILOK_LOCATIONS combines the four ILOK flags, 0x2 | 0x4 |
     * 0x8 | 0x10 = 0x1E, and ALL_LOCATIONS sets all eight low bits.
     */
    public static final int MACHINE_LOCATION = 0x1;
    public static final int ILOK1_LOCATION = 0x2;
    public static final int ILOK2_LOCATION = 0x4;
    public static final int ILOK3_LOCATION = 0x8;
    public static final int ILOK4_LOCATION = 0x10;
    public static final int ILOK_LOCATIONS = 0x1E;
    public static final int REMOTE_LOCATION = 0x80;
    public static final int ALL_LOCATIONS = 0xFF;

    private String productName;
    private String productId;
    private String productGuid;
    private String licenseId;
    private String licenseGuid;

    public static final String FULL = "full";
    public static final String NFR = "nfr"; 
    public static final String TRIAL = "trial";
    public static final String SUBSCRIPTION = "subscription";
    private String type;

    private Integer periodValue;
    private String periodUnit;
    /**
     * Only the expiration date carries an explicit string pattern, with milliseconds and a numeric
     * zone offset. The creation date uses the mapper's default date handling.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Date expirationDate;
    private Date creationDate;
    private boolean active;
    private String status;
    private Integer validLocations;

    private Integer activationCount;
    private Integer maxActivationCount;
    /**
     * Starts as an empty list, so getActivations returns non-null unless a caller sets null.
     */
    private List<Activation> activations = new ArrayList<>();

    /**
     * Divides the remaining milliseconds by 86,400,000 and then adds one. 36 hours left gives 1 +
     * 1 = 2, and 5 hours left gives 1. 12 hours past expiry also gives 0 + 1 = 1, since integer
     * division truncates toward zero. No expiration date returns 0.
     */
    @JsonIgnore
    public int getDaysLeft() {
        if (expirationDate == null)
            return 0;

        Calendar exp = Calendar.getInstance();
        exp.setTime(expirationDate);
        long difference = exp.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        return (int)(difference / (1000 * 60 * 60 * 24) + 1);
    }

    /**
     * Without an expiration date a license never expires. The check compares against the current
     * clock, so the result can change between calls.
     */
    @JsonIgnore
    public boolean isExpired() {
        return expirationDate != null && Calendar.getInstance().getTime().after(expirationDate);
    }

    /**
     * Matches ignoring spaces and letter case, so a name that differs from the checked token only
     * in spacing or capitals still counts. A null name returns false.
     */
    @JsonIgnore
    public boolean isComposerCloud() {
        return productName != null && productName.replace(" ", "").toLowerCase().contains("composercloud");
    }

    public List<Activation> getActivations() {
        return activations;
    }

    public void setActivations(List<Activation> activations) {
        this.activations = activations;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getPeriodValue() {
        return periodValue;
    }

    public void setPeriodValue(Integer periodValue) {
        this.periodValue = periodValue;
    }

    public String getPeriodUnit() {
        return periodUnit;
    }

    public void setPeriodUnit(String periodUnit) {
        this.periodUnit = periodUnit;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStatus() {
        // A null status reads as "activated".
        if (status == null)
            return "activated";

        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getValidLocations() {
        return validLocations;
    }

    public void setValidLocations(Integer validLocations) {
        this.validLocations = validLocations;
    }

    public Integer getActivationCount() {
        return activationCount;
    }

    public void setActivationCount(Integer activations) {
        this.activationCount = activations;
    }

    public Integer getMaxActivationCount() {
        return maxActivationCount;
    }

    public void setMaxActivationCount(Integer maxActivations) {
        this.maxActivationCount = maxActivations;
    }

    public boolean canDownload() {
        return true;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

}
