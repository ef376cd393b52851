/*
 * Holds a keyed caption with a title and a subtitle, and joins them into one display string.
 */
package de.evmevik.survey;

public class Caption {
    private final String key;
    private String subtitle;
    private String title;

    public Caption(String key) {
        this.key = key;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setTexts(String subtitle, String title) {
        this.subtitle = subtitle;
        this.title = title;
    }

    /**
     * Only the empty string counts as missing, not null: title "Q1" with subtitle "" gives "Q1",
     * both set gives "Q1 - Intro", and a null subtitle gives "Q1 - null".
     */
    public String getDisplayText() {
        if ("".equals(this.subtitle))
            return this.title;
        if ("".equals(this.title))
            return this.subtitle;
        return this.title + " - " + this.subtitle;
    }

    @Override
    public String toString() {
        return String.format("%s - %s - %s", key, title, subtitle);
    }
}
