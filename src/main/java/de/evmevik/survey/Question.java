/*
 * Holds one survey question's settings, partly as package fields that form code reads and writes
 * directly. Texts, dropdown first values and error texts are kept per key in lazily created maps,
 * and each getter falls back to a single default when the key has no entry. A keyed text may
 * contain an {input} marker: the part before it is the text and the part after it is the hint.
 * getNumericCode resolves the code either as a plain integer or, when it contains %, through the
 * controller's variables and data-list names.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppSurveyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Question {

    public String hint = "";
    /**
     * toString prints these as questionId.number.
     */
    int number, questionId;
    AnswerType answerType;
    ArrayList<Assignment> choices;
    private String code;
    private HashMap<String, String> textsByKey;
    private HashMap<String, String> dropdownFirstValues;
    private HashMap<String, String> errorTexts;
    String displayType;
    String inputCols;
    String dateType;
    String buttonLabel;
    String defaultValue;
    Integer jump, screenout;
    String numericExpression;
    Integer maxLength;
    Integer minLength;
    boolean sortedLast;
    String inputRows = "1";
    String inputDatalist = "";
    String datalistDynamic = null;
    boolean dropdown = false;
    String showIf = "";
    String condition = "";
    boolean exclusive = false;
    boolean numeric = false;
    boolean integer = false;
    boolean mandatory = false;
    /**
     * These single values are returned whenever the keyed maps lack an entry for the requested
     * key.
     */
    private String dropdownFirstValue = "";
    private String errorText = "";
    private String defaultText = "";
    private String defaultHint = "";

    /**
     * Erzeugt ein Objekt der Klasse {@code Question}
     *
     */
    public Question() {
    }

    /**
     * Erzeugt ein Objekt der Klasse {@code Question}
     *
     */
    public Question(int number, QuestionDefinition definition) {
        // The definition type's name doubles as the AnswerType name, except that ratingmultiple
        // maps to rating.
        String answerType = definition.type.name();

        if (definition.type == QuestionDefinition.QuestionType.ratingmultiple)
            answerType = "rating";

        // toString prints the two as questionId.number.
        this.number = number;
        this.questionId = definition.questionId;

        try {
            // valueOf throws for any name not in AnswerType. For inputsingle the exception is
            // swallowed and answerType stays null; any other unmatched type is rethrown.
            this.answerType = AnswerType.valueOf(answerType);
        } catch (IllegalArgumentException e) {

            if (definition.type != QuestionDefinition.QuestionType.inputsingle) {
                throw new IllegalArgumentException(
                        "AnswerType konnte nicht zugewiesen werden", e);
            }
        }
    }

    public String getDatalistDynamic() {
        return datalistDynamic;
    }

    public String getInputRows() {
        return inputRows;
    }

    public String getInputCols() {
        return inputCols;
    }

    public void setInputCols(String value) {
        this.inputCols = value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "q.a: %d.%d, answerType: %s",
                questionId, number, answerType);
    }

    void setCode(String code) {
        this.code = code;
    }

    void setDropdownFirstValue(String dropdownFirstValue) {
        this.dropdownFirstValue = dropdownFirstValue;
    }

    void putDropdownFirstValue(String key, String value) {
        // Maps exist only after the first put, which is why every keyed getter checks for null
        // first.
        if (dropdownFirstValues == null)
            dropdownFirstValues = new HashMap<>();
        dropdownFirstValues.put(key, value);
    }

    void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    void putErrorText(String key, String text) {
        if (errorTexts == null)
            errorTexts = new HashMap<>();
        errorTexts.put(key, text);
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    void putText(String key, String text) {
        if (textsByKey == null)
            textsByKey = new HashMap<>();
        textsByKey.put(key, text);
    }

    /**
     * For example, the stored text "Alter {input} Jahre" yields "Alter " here, and getHintForKey
     * yields " Jahre". A null key or a missing entry returns defaultText.
     */
    public String getTextForKey(String key) {
        if (textsByKey != null && key != null && textsByKey.containsKey(key)) {
            String text = textsByKey.get(key);

            if (text.contains("{input}"))
                return text.substring(0, text.indexOf("{input}"));
            else
                return text;
        } else
            return defaultText;
    }

    void setDefaultHint(String defaultHint) {
        this.defaultHint = defaultHint;
    }

    void addChoice(Assignment as) {
        if (choices == null)
            choices = new ArrayList<>();
        choices.add(as);
    }

    /**
     * A null code gives 0, and a code without % is parsed, falling back to 0. With %, variables
     * are substituted and the result is matched against data-list names; the matching list's key
     * is returned, or 0 when none matches.
     */
    public int getNumericCode() {
        if (code == null)
            return 0;
        else if (!code.contains("%"))
            return SurveyUtils.parseIntOrZero(code);
        else {
            AppSurveyController controller = SurveyManager.getInstance().getController();
            String text = controller.processVariables(code);

            for (int key : controller.dataLists.keySet()) {
                if (controller.dataLists.get(key).name.equals(text)) {
                    return key;
                }
            }
            return 0;
        }
    }

    String getHintForKey(String key) {
        if (textsByKey != null && key != null && textsByKey.containsKey(key)) {
            String text = textsByKey.get(key);

            // A text ending in {input}, or lacking the marker, has no hint, so the result is
            // empty.
            if (text.endsWith("{input}") || !text.contains("{input}"))
                return "";
            else
                return text.substring(text.indexOf("{input}") + "{input}".length());
        } else
            return defaultHint;
    }

    public String getDateType() {
        return dateType;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    /**
     * A null key is accepted and falls back to dropdownFirstValue unless a null key was stored.
     */
    String getDropdownFirstValueForKey(String key) {
        // A null key is accepted and falls back to dropdownFirstValue unless a null key was stored.
        if (dropdownFirstValues != null && dropdownFirstValues.containsKey(key))
            return dropdownFirstValues.get(key);
        return dropdownFirstValue;
    }

    /**
     * A null key is tolerated because HashMap accepts null in containsKey.
     */
    public String getErrorTextForKey(String key) {
        if (errorTexts != null && errorTexts.containsKey(key))
            return errorTexts.get(key);
        else
            return errorText;
    }

    public String getCondition() {
        return condition;
    }

    public void setCodeText(String code) {
        this.code = code;
    }

    /**
     * The constant names must match QuestionDefinition type names, since the constructor converts
     * them with valueOf.
     */
    enum AnswerType {
        single, single_dropdown, multiple, input, rating, interviewer, inputmultiple, ranking, table
    }

}
