/*
 * Extends QuestionDefinition with a visibility mode that starts as always, a caption and a key.
 * The key is stored as given and lower-cased only when read.
 */
package de.evmevik.survey;

import java.util.Locale;

public class SurveyItem extends QuestionDefinition {

    private Visibility visibility = Visibility.always;
    private String caption;
    private String key;


    SurveyItem(int nr, String keyword) {
        super(nr, keyword);
    }

    enum Visibility {
        always, show, hide
    }

    Visibility getVisibility() {
        return visibility;
    }

    void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    /**
     * Locale.US keeps the result independent of the default locale. An unset key gives an empty
     * string, never null.
     */
    String getKey() {
        if (key == null) {
            return "";
        }
        return key.toLowerCase(Locale.US);
    }

    void setKey(String key) {
        this.key = key;
    }

    String getCaption() {
        return caption;
    }

    void setCaption(String caption) {
        this.caption = caption;
    }
}
