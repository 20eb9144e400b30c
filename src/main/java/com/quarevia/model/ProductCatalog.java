package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The products of the content feeds, cached in "IC Catalog.txt". Products that share a directory
 * name share one Location; the locations are saved with the catalog, so an install directory
 * survives a restart.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductCatalog {

    private String formatVersion;
    private String version;
    private String type;
    private String branding;
    private List<Product> products = new ArrayList<>();
    /**
     * Keyed by product directory name. Location writes properties it cannot read back (parent),
     * which are skipped on reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private Map<String, Location> locations = new TreeMap<>();

    public void add(Product product) {
        products.add(product);
    }

    /**
     * @return the first product with the given id, or null
     */
    public Product findById(String id) {
        for (Product p : products)
            if (id != null && id.equals(p.getId()))
                return p;
        return null;
    }

    /**
     * @return the first product with the given title, or null
     */
    public Product findByTitle(String title) {
        for (Product p : products)
            if (title != null && title.equals(p.getTitle()))
                return p;
        return null;
    }

    /**
     * Gives every product its Location: products with the same directory name share one, and a
     * saved location keeps its directory. Locations no product uses are dropped.
     */
    public void fixLocations() {
        Map<String, Location> result = new TreeMap<>();
        for (Product p : products) {
            String key = p.getProductDirName() != null ? p.getProductDirName() : "#" + p.getId();
            Location location = result.get(key);
            if (location == null) {
                location = locations.get(key);
                if (location == null)
                    location = new Location();
                location.getProducts().clear();
                result.put(key, location);
            }
            p.setLocation(location);
        }
        locations = result;
    }

    /**
     * Links the products to their locations again; the directories are kept.
     */
    public void resetLocations() {
        fixLocations();
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBranding() {
        return branding;
    }

    public void setBranding(String branding) {
        this.branding = branding;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public Map<String, Location> getLocations() {
        return locations;
    }

    public void setLocations(Map<String, Location> locations) {
        this.locations = locations;
    }
}
