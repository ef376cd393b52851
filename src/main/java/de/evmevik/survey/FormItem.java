/*
 * Extends Question with display settings for one form entry: a visibility mode that starts as
 * always, a label, a key, a hint and a platform display mode that starts as Platform.all. Setters
 * store values unchanged, and only the key is transformed when read.
 */
package de.evmevik.survey;

import java.util.Locale;

import de.evmevik.survey.AppConstants.Platform;

class FormItem extends Question {

    private Visibility visibility = Visibility.always;
    private String label;
    private String key;
    private String hint2;
    private Platform displayMode = Platform.all;

    FormItem(int nr, QuestionDefinition parent) {
        super(nr, parent);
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

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    /**
     * Lower-cases with Locale.US so the result does not depend on the default locale. An unset key
     * gives an empty string, never null.
     */
    String getKeyNormalized() {
        if (key == null) {
            return "";
        }
        return key.toLowerCase(Locale.US);
    }

    void setKey(String key) {
        this.key = key;
    }

    String getHint() {
        return hint2;
    }

    void setHint(String hint) {
        this.hint2 = hint;
    }

    Platform getDisplayMode() {
        return displayMode;
    }

    void setDisplayMode(Platform displayMode) {
        this.displayMode = displayMode;
    }
}
