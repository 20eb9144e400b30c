package com.quarevia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The rules of the model classes the jobs rest on: licence manager descriptors, and the catalog
 * as "IC Catalog.txt" saves and loads it with a plain ObjectMapper.
 */
class ModelRulesTest {

    @Test
    void descriptorsAreReadInTheirFixedOrderAndLocationsGiveThemBack() {
        ActivationLocation location = new ActivationLocation();
        location.fromString("ilok|4|1193046|Studio key");
        assertEquals("ilok", location.getType());
        assertEquals("4", location.getSubType());
        assertEquals("1193046", location.getId());
        assertEquals("Studio key", location.getName());
        assertEquals("ilok|4|1193046|Studio key", location.toString());

        ActivationLocation other = new ActivationLocation();
        other.fromString("machine|1|ABC|here");
        ActivationLocation same = new ActivationLocation();
        same.setId("abc");
        assertEquals(other, same);
        assertEquals(other.hashCode(), same.hashCode());
        assertNotEquals(other, location);

        Activation activation = new Activation();
        activation.fromString("7|L1|G1|P1|PG1|machine|1|ABC|here");
        assertEquals("7", activation.getId());
        assertEquals("L1", activation.getLicenseId());
        assertEquals("G1", activation.getLicenseGuid());
        assertEquals("P1", activation.getProductId());
        assertEquals("PG1", activation.getProductGuid());
        assertEquals("machine", activation.getLocationType());
        assertEquals("1", activation.getLocationSubType());
        assertEquals("ABC", activation.getLocationId());
        assertEquals("here", activation.getLocationName());

        // Empty fields and short descriptors leave empty values, never null ids.
        Activation shortOne = new Activation();
        shortOne.fromString("8||");
        assertEquals("8", shortOne.getId());
        assertEquals("", shortOne.getLocationId());
        ActivationLocation empty = new ActivationLocation();
        empty.fromString("");
        assertEquals("", empty.getId());
    }

    @Test
    void locationsAreSharedByDirectoryAndSurviveSaveAndLoad() throws Exception {
        ProductCatalog catalog = new ProductCatalog();
        catalog.setVersion("1");
        Product strings = product("1", "Strings", "Strings");
        Product stringsPlus = product("2", "Strings Plus", "Strings");
        Product brass = product("3", "Brass", "Brass");
        catalog.add(strings);
        catalog.add(stringsPlus);
        catalog.add(brass);
        catalog.fixLocations();
        assertSame(strings.getLocation(), stringsPlus.getLocation());
        assertNotSame(strings.getLocation(), brass.getLocation());
        File dir = new File(System.getProperty("java.io.tmpdir"), "Strings");
        strings.getLocation().setDirectory(dir);

        String saved = new ObjectMapper().writeValueAsString(catalog);
        ProductCatalog loaded = new ObjectMapper().readValue(saved, ProductCatalog.class);
        loaded.fixLocations();
        Product loadedStrings = loaded.findByTitle("Strings");
        assertEquals(dir, loadedStrings.getLocation().getDirectory());
        assertSame(loadedStrings.getLocation(), loaded.findById("2").getLocation());
        assertNotNull(loaded.findById("3").getLocation());
        assertNull(loaded.findById("3").getLocation().getDirectory());
    }

    @Test
    void contentNamesItsArchiveAndReadsBack() throws Exception {
        Content content = new Content();
        content.setTitle("Strings_Samples.zip");
        content.setUrl("https://software.vendor.example/lib/Strings_Samples.zip");
        content.setStatus(2);
        assertEquals("Strings_Samples.zip", content.getFileName());
        assertEquals("zip", content.getType());
        assertEquals("", content.getMd5());

        Content loaded = new ObjectMapper().readValue(new ObjectMapper().writeValueAsString(content), Content.class);
        assertEquals("Strings_Samples.zip", loaded.getFileName());
        assertEquals(0, loaded.getStatus());
    }

    private static Product product(String id, String title, String dir) {
        Product p = new Product();
        p.setId(id);
        p.setTitle(title);
        p.setProductDirName(dir);
        return p;
    }
}
