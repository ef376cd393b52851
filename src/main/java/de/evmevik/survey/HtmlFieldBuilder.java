package de.evmevik.survey;

import java.util.Locale;

/**
 * Klasse zur Erstellung von HTML Formularfeldern.
 *
 * @see de.evmevik.explicite.FormFieldHtml
 */
public class HtmlFieldBuilder extends de.evmevik.explicite.FormFieldHtml {


    /**
     * Gibt ein Checkbox Element zurück. Wenn checked (entspricht 1) ist, wird das Element angekreuzt
     *
     * @param name  name
     * @param checked if set to 1 active else empty
     * @param id    id
     * @param style Stil
     * @return Checkbox-Tag ({@code <input type="checkbox" .../>})
     */
    public static String checkboxField(String name, Integer checked, String id, String style) {
        // The value is always "1". Only an Integer equal to 1 checks the box, and null leaves it
        // unchecked.
        return checkboxInput(name, "1", checked != null && checked == 1, id, style);
    }

    /**
     * Gibt ein Checkbox Element zurück.
     *
     * @param name name
     * @param value value
     * @param checked wenn true, dann aktiv
     * @param id id
     * @param style style
     * @return Checkbox-Tag ({@code <input type="checkbox" .../>})
     */
    public static String checkboxInput(String name, String value, boolean checked, String id, String style) {
        String checkedX = "";
        if (checked) {
            checkedX = " checked='checked'";
        }
        // id fills both the input and the span's data-for. style follows the checked attribute
        // with no separator, so it must bring its own leading space, for example " class='big'".
        return String.format(Locale.US,
                "<input type='checkbox' id='%1$s' name='%2$s' value='%3$s'%4$s%5$s/><span class='box-label' data-for='%1$s'>&nbsp;</span>",
                id, name, value, checkedX, style);
    }

    /**
     * Gibt ein Checkbox Element zurück, das genau dann aktiv ist, wenn checked mit value übereinstimmt
     *
     * @param name   name
     * @param value  value
     * @param checked id or null
     * @param id     id
     * @param style  style
     * @return Checkbox-Tag ({@code <input type="checkbox" .../>})
     */
    public static String checkboxIfEqual(String name, String value, String checked, String id, String style) {
        // A null checked never matches, even when value is null.
        return checkboxInput(name, value, checked != null && checked.equals(value), id, style);
    }

    /**
     * Gibt ein Eingabefeld in Abhängigkeit des Datentyps zurück, dessen Inhalt mit dem Wert {@code cur} vorbelegt ist
     *
     * @param name   name
     * @param cur    current ID oder Wert
     * @param answer the answer Object
     * @param style  the css style
     * @return HTML-Code des Eingabefelds
     */
    public static String questionField(String name, String cur, Question answer, String style) {
        return questionInput(name, cur, answer, style, "");
    }

    /**
     * Gibt ein Eingabefeld in Abhängigkeit des Datentyps zurück
     *
     * @param name   name
     * @param cur    current ID oder Wert
     * @param answer the answer Object
     * @return HTML-Code des Eingabefelds
     */
    public static String questionFieldDefault(String name, String cur, Question answer) {
        return questionInput(name, cur, answer, "", "");
    }

    /**
     * Gibt ein Eingabefeld in Abhängigkeit des Anzeigetyps zurück, dessen Inhalt mit dem Wert {@code cur} vorbelegt ist.
     * Datums- und Zeitfragen mit Datumsauswahl erzeugen Auswahllisten, der Anzeigetyp {@code "m"} ein Multiline-Feld.
     *
     * @param name   name
     * @param cur    current ID oder Wert
     * @param answer the answer Object
     * @param style  the css style
     * @param eventjs Javascript-Ereignisse
     * @return HTML-Code des Eingabefelds
     */
    public static String questionInput(String name, String cur, Question answer, String style, String eventjs) {
        // cur is escaped once here, and dateTimeInput receives the escaped text.
        String value = SurveyUtils.escapeHtml(cur);
        // The date picker is used only for date, datetime or time questions with useDatePicker
        // set. All others get the plain field below.
        if (answer.dateType != null && ("date".equals(answer.dateType) || "datetime".equals(answer.dateType) || "time".equals(answer.dateType))) {
            if (answer.dropdown)
                return dateTimeInput(name, value, answer);
        }

        String inputType = "single";
        // readOnly renders the same as disabled.
        boolean disabled = answer.numeric || answer.integer;

        if ("m".equals(answer.displayType))
            inputType = "multiline";
        // These display types overwrite answer.value with "30" on the Question passed in, so
        // calling this method changes that object.
        if ("photo".equals(answer.displayType)) {
            answer.inputCols = "30";
            inputType = "photo";
        }
        if ("video".equals(answer.displayType)) {
            answer.inputCols = "30";
            inputType = "video";
        }
        if ("record".equals(answer.displayType)) {
            answer.inputCols = "30";
            inputType = "record";
        }
        // barcode keeps the single input type and only sets buttonLabel.
        if ("barcode".equals(answer.displayType)) {
            answer.inputCols = "30";
            answer.buttonLabel = "barcode";
        }
        if ("signature".equals(answer.displayType)) {
            answer.inputCols = "30";
            inputType = "signature";
        }
        if ("location".equals(answer.displayType)) {
            answer.inputCols = "30";
            inputType = "location";
        }

        return buildInputHtml(name, cur, answer, style, inputType, disabled, eventjs);
    }

    /**
     * Erzeugt ein Input-Feld mit Datumsauswahl.
     * ID: "i{name}"
     *
     * @param name Name des Feldes
     * @param cur  Value
     * @param question  Frage
     * @return HTML-Code
     */
    private static String dateTimeInput(String name, String cur, Question question) {
        StringBuilder html = new StringBuilder();

        // The hidden field carries the combined value under name, with id "i" + name. The selects
        // below use prefixed names and call selectDatetime on change.
        html.append("<input type=\"hidden\" name=\"").append(name).append("\" ").append("id=\"i").append(name).append("\" ").append("value=\"").append(cur).append("\" ").append("/>");

        if ("date".equals(question.dateType) || "datetime".equals(question.dateType)) {
            html.append(String.format("<select name=\"day%1$s\" id=\"day%1$s\" onchange=\"selectDatetime('%1$s', '%2$s')\" class=\"combobox\">", name, question.dateType));
            // The empty first option stays shown when the stored value has no matching part.
            html.append("<option></option>");
            appendOptions(html, 1, 31, DateUtil.getDatePart(question.dateType, cur, DateUtil.DatePart.day));
            html.append("</select>");

            html.append(".");

            html.append(String.format("<select name=\"month%1$s\" id=\"month%1$s\" onchange=\"selectDatetime('%1$s', '%2$s')\" class=\"combobox\">", name, question.dateType));
            html.append("<option></option>");
            appendOptions(html, 1, 12, DateUtil.getDatePart(question.dateType, cur, DateUtil.DatePart.month));
            html.append("</select>");

            html.append(".");

            html.append(String.format("<select name=\"year%1$s\" id=\"year%1$s\" onchange=\"selectDatetime('%1$s', '%2$s')\" class=\"combobox\">", name, question.dateType));
            html.append("<option></option>");
            int selectedYear = DateUtil.getDatePart(question.dateType, cur, DateUtil.DatePart.year);
            // Years run newest first, from two years after the current one down to 1900.
            for (int i = (DateFormatter.getCurrentYear() + 2); i >= 1900; i--) {
                html.append("<option");
                if (i == selectedYear)
                    html.append(" selected=\"selected\"");
                html.append(">").append(i).append("</option>");
            }
            html.append("</select>");
        }

        if ("datetime".equals(question.dateType))
            html.append(" - ");

        if ("time".equals(question.dateType) || "datetime".equals(question.dateType)) {
            html.append(String.format("<select name=\"hour%1$s\" id=\"hour%1$s\" onchange=\"selectDatetime('%1$s', '%2$s')\" class=\"combobox\">", name, question.dateType));
            // The empty option in the time selects posts "--" rather than an empty string.
            html.append("<option value=\"--\"></option>");
            appendOptions(html, 0, 23, DateUtil.getDatePart(question.dateType, cur, DateUtil.DatePart.hour));
            html.append("</select>");

            html.append(":");

            html.append(String.format("<select name=\"minute%1$s\" id=\"minute%1$s\" onchange=\"selectDatetime('%1$s', '%2$s')\" class=\"combobox\">", name, question.dateType));
            html.append("<option value=\"--\"></option>");
            appendOptions(html, 0, 59, DateUtil.getDatePart(question.dateType, cur, DateUtil.DatePart.minute));
            html.append("</select>");
        }

        if (question.buttonLabel != null) {
            // A null buttonLabel omits the button, and an empty one shows "...".
            String label = (question.buttonLabel.length() > 0) ? question.buttonLabel : "...";
            String onclick = String.format("setDropdownDatetime('%s', '%s', '%s', '%s', '%s', '%s');selectDatetime('%s', '%s')", name, "n", "n", "n", "n", "n", name, question.dateType);

            html.append("&nbsp;");
            html.append("<input type=\"button\" class=\"submit\" ");
            html.append("value=\"").append(label).append("\" ");
            html.append("onclick=\"").append(onclick).append("\" ");
            html.append(" />");
        }
        return html.toString();
    }

    /**
     * Erzeugt die Optionen von min bis max (zweistellig) und markiert selectedValue als ausgewählt.
     *
     * @param html Ziel
     * @param min  min
     * @param max  max
     * @param selectedValue Voreinstellung
     */
    private static void appendOptions(StringBuilder html, int min, int max, int selectedValue) {
        StringBuilder suffix = new StringBuilder();

        for (int i = min; i <= max; i++) {
            suffix.setLength(0);
            // Pads to two digits by keeping the last two characters: 7 becomes "07", and 12
            // becomes "012" and then "12". Only values up to 99 come out intact.
            suffix.append("0").append(i);

            html.append("<option");

            // A selectedValue outside min..max selects nothing.
            if (i == selectedValue) {
                html.append(" selected=\"selected\"");
            }
            html.append(">").append(suffix.substring(suffix.length() - 2)).append("</option>");
        }
    }

    /**
     * Erzeugt einen Schaltknopf mit Javascript
     *
     * @param name   Name des Elements
     * @param label  Beschriftung
     * @param ids     ID
     * @param cssClass CSS-Klasse
     * @param onClick  zusätzliche Attribute, z. B. onclick="{script}"
     * @return HTML String mit Button  (HTML Elemente)
     */
    public static String buttonInput(String name, String label, String ids, String cssClass, String onClick) {
        StringBuilder html = new StringBuilder();
        html.append("<input type=\"button\" ");

        if (!"".equals(name))
            html.append("name=\"").append(name).append("\" ");

        html.append("value=\"").append(SurveyUtils.escapeHtml(label)).append("\" ");
        html.append("id=\"").append(ids).append("\" ");

        // cssClass must not be null. An empty name, class or onClick leaves out that part.
        if (!cssClass.equals(""))
            html.append("class=\"").append(cssClass).append("\" ");

        if (!"".equals(onClick))
            html.append(onClick);

        html.append("/>");

        return html.toString();
    }

    public static String radioFieldFromStrings(String name, String value, String currentValue, String id, String style) {
        return radioInput(name, value, currentValue, id, style);
    }
    /**
     * Wenn currentValue (entspricht aktueller Auswahl) mit value übereinstimmt, wird das Element ausgewählt
     *
     * @param name   name
     * @param value  value
     * @param currentValue current Value
     * @param id     id
     * @param style  style
     * @return Radio-Tag ({@code <input type="radio" .../>})
     */
    public static String radioField(String name, Integer value, Integer currentValue, String id, String style) {
        return radioInput(name, value, currentValue, id, style);
    }
    /**
     * value must not be null. The match uses equals, so Integers only match Integers and strings
     * only match strings.
     */
    private static String radioInput(String name, Object value, Object currentValue, String id, String style) {
        String checked = "";
        if (currentValue != null && value.equals(currentValue)) {
            checked = " checked='checked'";
        }
        return String.format(Locale.US,
                "<input type='radio' id='%1$s' name='%2$s' value='%3$s'%4$s%5$s/>" +
                        "<span class='box-label' data-for='%1$s'>&nbsp;</span>",
                id, name, value, checked, style);
    }

    /**
     * Erzeugt ein verstecktes Eingabefeld
     * @param name Name des Feldes
     * @param value Value
     * @param id id
     * @return  HTML Code ({@code <input type="hidden"/>})
     */
    public static String hiddenInput(String name, String value, String id) {
        return String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\" id=\"%s\" />", name, SurveyUtils.escapeHtml(value), id);
    }

}
