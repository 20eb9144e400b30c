package com.quarevia.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Locale;
import java.util.Objects;

/**
 * A place a license can be activated on: this computer or an iLok. Two locations are equal when
 * their ids match, case ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActivationLocation {

    private String id;
    private String name;
    /**
     * "machine" or "ilok".
     */
    private String type;
    /**
     * The License location bit in decimal: "1" machine, "2" iLok1, "4" iLok2.
     */
    private String subType;

    /**
     * Fills this location from a licence manager descriptor {@code type|subType|id|name}. Missing
     * fields become empty strings.
     */
    public void fromString(String desc) {
        String[] fields = (desc == null ? "" : desc).split("\\|", 4);
        type = field(fields, 0);
        subType = field(fields, 1);
        id = field(fields, 2);
        name = field(fields, 3);
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    /**
     * @return the descriptor {@code type|subType|id|name} that fromString reads
     */
    @Override
    public String toString() {
        return String.join("|", text(type), text(subType), text(id), text(name));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ActivationLocation))
            return false;
        return Objects.equals(key(id), key(((ActivationLocation) o).id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key(id));
    }

    private static String key(String id) {
        return id == null ? null : id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }
}
