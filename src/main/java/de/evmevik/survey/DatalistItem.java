/*
 * Holds one data list entry: a fixed id, a display value, a description, a show-if condition, and
 * a map of extra named fields filled in by code in the same package.
 */
package de.evmevik.survey;

import java.util.HashMap;

@SuppressWarnings("ConstantConditions")
public class DatalistItem {

    /**
     * Set once in the constructor; Datalist uses it as the map key and for sorting decisions.
     */
    private final String id;
    /**
     * Extra named values for the item; only the map reference is final, so its contents may
     * change.
     */
    final HashMap<String, String> fields = new HashMap<>();
    private String description;
    private String value;
    private String showIf;

    DatalistItem(String id) {
        this.id = id;
    }

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getShowIf() {
        return showIf;
    }

    void setShowIf(String showIf) {
        this.showIf = showIf;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "DatalistItem{" +
                "ID='" + id + '\'' +
                ", description='" + description + '\'' +
                ", showIf='" + showIf + '\'' +
                ", value='" + value + '\'' +
                ", fields=" + fields +
                '}';
    }
}
