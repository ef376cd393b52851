/*
 * Builds the HTML for one question's input inside a survey page whose scripts call
 * window.androidInterface.routeInput. buildInputHtml first writes a JavaScript object literal that
 * describes the input, then emits markup chosen by inputType. That is a read-only textarea or text
 * field, a button plus a rendered template block for photo, record, video and signature, or a
 * hidden button for location. Every variant ends with a hidden field holding the real answer.
 * Visible elements use the id "dummy"+qId and the hidden field "i"+qId; click handlers read the
 * hidden field's value, and the date buttons copy it back into the visible one. appendClickHandler
 * writes the shared onclick attribute, and hideAdditionalRow only sets a template variable.
 */
package de.evmevik.explicite;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import de.evmevik.survey.Question;
import de.evmevik.survey.SurveyController;
import de.evmevik.survey.SurveyManager;
import de.evmevik.survey.TemplateEngine;
import de.evmevik.survey.Translations;

import java.io.File;
import java.util.Locale;

public abstract class FormFieldHtml
{
    @SuppressLint("DefaultLocale")
    protected static String buildInputHtml(String focus_qId, String focusAnswer, Question question, String onClickScript, String inputType, boolean alignRight, String dataList)
    {
        String actualFocusAnswer = focusAnswer;
        SurveyManager surveyManager = SurveyManager.getInstance();
        Translations   translations = Translations.getInstance();
        StringBuilder html = new StringBuilder();
        // Quotes are written as \' because the literal is later placed inside a single-quoted
        // JavaScript string within a double-quoted onclick attribute; e.g. id 12, type text, max
        // length 5 gives {name:\'12\',type:\'text\',maxlength:5}.
        StringBuilder inputData = new StringBuilder("{");
        inputData.append("name:\\'").append(focus_qId).append("\\'");
        inputData.append(",type:\\'").append(inputType).append("\\'");
        // Keys are added only when set: maxlength when positive, numeric for right-aligned fields,
        // format for any date type, datalist for a non-zero numeric code; values go in verbatim,
        // without quotes.
        if (question.getMaxLength() != null && question.getMaxLength() > 0)
            inputData.append(",maxlength:").append(question.getMaxLength());
        if (alignRight)
            inputData.append(",numeric:true");
        if (question.getDateType() != null)
            inputData.append(",format:").append(question.getDateType());
        if (question.getNumericCode() != 0)
            inputData.append(",datalist:").append(question.getNumericCode());
        // dataList is appended directly after the other keys, so a non-empty value has to bring
        // its own leading comma to keep the literal valid.
        if (! "".equals(dataList))
            inputData.append(dataList);
        inputData.append("}");

        // Only the displayed value is masked, one star per character (abc shows as ***); the
        // hidden field at the end still gets the real answer.
        if (question.getDateType() != null && "password".equals(question.getDateType()))
        {
            StringBuilder stars = new StringBuilder();
            for(int i = 0; i < focusAnswer.length(); i++)
                stars.append("*");
            actualFocusAnswer = stars.toString();
        }

        // An empty display value lets the template show its delete block, while "none" hides it
        // when there is no answer yet.
        String displayDel = "none";
        if (! "".equals(focusAnswer)) displayDel = "";

        if ("multiline".equals(inputType))
        {
            html.append(
                String.format("<textarea name=\"dummy%1$s\" id=\"dummy%1$s\" cols=\"%2$s\" rows=\"%3$s\" class=\"inputText\" ", focus_qId, question.getInputCols(), question.getInputRows()));
            html.append("readonly=\"readonly\" ");
            // The textarea is read-only; editing goes through routeInput, and the true flag
            // disables the element after its first click.
            appendClickHandler(focus_qId, onClickScript, html, inputData, true);
            html.append(">").append(TextUtils.htmlEncode(actualFocusAnswer)).append("</textarea>");
        }
        else if ("photo".equals(inputType))
        {
            html.append(String.format(
                "<input type='button' class='submit' id='dummy%s'", focus_qId));
            appendClickHandler(focus_qId, onClickScript, html, inputData, false);
            html.append(String.format("value='%s' />", question.hint));

            SurveyController controller = surveyManager.getController();

            String photoFile = "";
            if (! "".equals(focusAnswer))
            {
                // The file lives in the survey directory under "Questionnaire" plus the
                // questionnaire name; the millisecond query makes each render a new URL, so the
                // page loads the file fresh after it is replaced instead of using a cached copy.
                File outAudioDir = new File(AppUtils.getSurveyDir(controller.projectId, controller.surveyId, true), "Questionnaire" + controller.questionnaire.getName());
                photoFile = String.format("file://%s/%s?%d",
                        outAudioDir, focusAnswer, System.currentTimeMillis());
            }

            TemplateEngine settings = surveyManager.createSettings("divPhoto.tpl");
            settings.set("name", focus_qId);
            settings.set("display", displayDel);
            settings.set("filename", photoFile);
            settings.set("buttonclass", "submit");
            settings.set("buttonvalue", translations.translateIn(controller.language, "deletePhoto"));
            String divPhoto = settings.render();
            html.append(divPhoto);
        }
        else if ("record".equals(inputType))
        {
            // displayPlay is placed on the recording button itself, so that button comes out
            // disabled whenever a recording already exists.
            String playFile = "";
            String displayPlay = "";

            SurveyController controller = surveyManager.getController();
            if (! "".equals(focusAnswer))
            {
                File    recDir = new File(AppUtils.getSurveyDir(controller.projectId, controller.surveyId, true), "Questionnaire" + controller.questionnaire.getName());
                playFile   = String.format("%s/%s", recDir, focusAnswer);
                displayPlay = "disabled='disabled'";
            }

            html.append(String.format("<input type='button' class='submit' id='dummy%s' %s", focus_qId, displayPlay));
            appendClickHandler(focus_qId, onClickScript, html, inputData, true);
            html.append(String.format("value='%s' />", question.hint));

            TemplateEngine settings = surveyManager.createSettings("divRecord.tpl");
            settings.set("name", focus_qId);
            settings.set("display", displayDel);
            settings.set("filename", playFile);
            settings.set("buttonclass", "submit");
            settings.set("buttonvaluedel"  , translations.translateIn(controller.language, "deleteRecord"));
            settings.set("buttonvalueplay" , translations.translateIn(controller.language, "playRecord"));
            String divRecord = settings.render();
            html.append(divRecord);
        }
        else if ("video".equals(inputType))
        {
            html.append(String.format("<input type='button' class='submit' id='dummy%s'", focus_qId));
            appendClickHandler(focus_qId, onClickScript, html, inputData, true);
            html.append(String.format("value='%s' />", question.hint));

            SurveyController controller = surveyManager.getController();

            String videoFile = "";
            if (! "".equals(focusAnswer))
            {
                File outVideoDir = new File(AppUtils.getSurveyDir(controller.projectId, controller.surveyId, true), "Questionnaire" + controller.questionnaire.getName());
                videoFile = String.format("file://%s/%s?%d",
                        outVideoDir, focusAnswer, System.currentTimeMillis());
            }

            TemplateEngine settings = surveyManager.createSettings("divVideo.tpl");
            settings.set("name", focus_qId);
            settings.set("display", displayDel);
            settings.set("filename", videoFile);
            settings.set("buttonclass", "submit");
            settings.set("buttonvalue", translations.translateIn(controller.language, "deleteVideo"));
            String divVideo = settings.render();
            html.append(divVideo);
        }
        else if ("signature".equals(inputType))
        {
            StringBuilder onclick = new StringBuilder();
            // The handler is built on its own so the same text can go both on the button and into
            // the template's onclick variable.
            appendClickHandler(focus_qId, onClickScript, onclick, inputData, false);

            SurveyController controller = surveyManager.getController();

            html.append(String.format("<input type='button' class='submit' id='dummy%s'", focus_qId));
            html.append(onclick);
            html.append(String.format("value='%s' />", question.hint));

            TemplateEngine settings = surveyManager.createSettings("divSignature.tpl");
            settings.set("name", focus_qId);
            settings.set("display", displayDel);
            settings.set("onclick", onclick.toString());
            settings.set("buttonclass", "submit");
            settings.set("buttonvalue", translations.translateIn(controller.language, "deleteSignature"));

            // src is set only when a signature file exists; otherwise the template renders without
            // it.
            if (! "".equals(focusAnswer))
            {
                File    signatureDir = new File(AppUtils.getSurveyDir(controller.projectId, controller.surveyId, true), "Questionnaire" + controller.questionnaire.getName());
                String  signatureFile = String.format("file://%s/%s?%d", signatureDir, focusAnswer, System.currentTimeMillis());
                settings.set("src", signatureFile);
            }
            String divSignature = settings.render();
            html.append(divSignature);
        }
        else if ("location".equals(inputType))
        {
            // The location button is emitted hidden.
            html.append(String.format(Locale.US, "<input type='button' class='submit' style='display:none;' " +
                    "id='dummy%s'", focus_qId));
            appendClickHandler(focus_qId, onClickScript, html, inputData, false);
            html.append(String.format("value='%s' />", question.hint));

            SurveyController surveyController = surveyManager.getController();
            // The address is shown only when the question has text in the controller's language;
            // the visibility call goes to the controller as script through appendJs rather than
            // into this markup.
            String showAddress = question.getTextForKey(surveyController.language).length() == 0 ? "false" : "true";
            surveyController.appendJs(String.format(Locale.US, "setLocationVisibility('%s',%s);", focus_qId, showAddress));
        }
        else
        {
            // Default variant: a read-only text field that shows the possibly masked answer and
            // routes clicks like the other inputs.
            html.append("<input type=\"text\" name=\"dummy").append(focus_qId).append("\" ");
            html.append("size=\"").append(question.getInputCols()).append("\" ");
            html.append("id=\"dummy").append(focus_qId).append("\" ");
            html.append("value=\"").append(TextUtils.htmlEncode(actualFocusAnswer)).append("\" ");
            html.append("class=\"inputText android\" ");
            if (alignRight) html.append(" style=\"text-align:right\"");
            html.append("readonly=\"readonly\" ");
            appendClickHandler(focus_qId, onClickScript, html, inputData, true);
            html.append(" />");
            // showDynamicDataListKey writes the matching items of the datalist into this element.
            if (question.getNumericCode() != 0)
                html.append("<div id=\"ld").append(focus_qId).append("\"></div>");
            // The pickers write to the hidden field i+qId and use the visible dummy field as
            // anchor, also setting its value; %1$s reuses the question id after the plain %s
            // arguments.
            if ("date".equals(question.getDateType()) || "datetime".equals(question.getDateType()))
                html.append(String.format("&nbsp;<img src=\"./images/datetimepicker.gif\" class=\"datetimepicker\" onclick=\"DateTimePicker.show('i%s', '%s', {orientationFieldId : 'dummy%1$s', setOrientationFieldValue : true})\" />", focus_qId, question.getDateType()));
            if ("time".equals(question.getDateType()))
                html.append(String.format("&nbsp;<img src=\"./images/timepicker.gif\" class=\"timepicker\" onclick=\"DateTimePicker.show('i%s', '%s', {orientationFieldId : 'dummy%1$s', setOrientationFieldValue : true})\" />", focus_qId, question.getDateType()));

            // An extra button appears only when a button label is set: an empty label shows "...",
            // the label barcode shows the hint instead. For date types its click stores the
            // current value from sendCommandRS in the hidden field and copies it into the visible
            // one, e.g. for time: i12 = sendCommandRS('currentDatetime','time'), then dummy12 =
            // i12.
            if (question.getButtonLabel() != null)
            {
                String buttonText = question.getButtonLabel().length() > 0 ? question.getButtonLabel() : "...";
                if ("barcode".equals(question.getButtonLabel())) buttonText = question.hint;
                StringBuilder onclickscript = new StringBuilder();
                StringBuilder dgebyi = new StringBuilder("document.getElementById('i").append(focus_qId).append("')");
                StringBuilder dgebyd = new StringBuilder("document.getElementById('dummy").append(focus_qId).append("').value = document.getElementById('i").append(focus_qId).append("').value;");
                if (question.getDateType() != null && "date".equals(question.getDateType()))
                    onclickscript.append(dgebyi).append(".value = sendCommandRS('currentDatetime', 'date');").append(dgebyd);
                if (question.getDateType() != null && "datetime".equals(question.getDateType()))
                    onclickscript.append(dgebyi).append(".value = sendCommandRS('currentDatetime', 'datetime');").append(dgebyd);
                if (question.getDateType() != null && "time".equals(question.getDateType()))
                    onclickscript.append(dgebyi).append(".value = sendCommandRS('currentDatetime', 'time');").append(dgebyd);
                // The barcode action routes its own literal with type barcode instead of the
                // question's inputData.
                if ("barcode".equals(question.getButtonLabel()))
                    onclickscript.append("window.androidInterface.routeInput('").append("{").append("name:\\'").append(focus_qId).append("\\'").append(",type:\\'barcode\\'").append("}").append("', dge('i").append(focus_qId).append("').value);");
                html.append("&nbsp;<input type=\"button\" class=\"submit\" ");
                html.append("id=\"btn").append(focus_qId).append("\" ");
                html.append("value=\"").append(buttonText).append("\" ");
                html.append("onclick=\"").append(onclickscript).append("\" ");
                html.append(" />");
            }
        }

        // The hidden field always comes last and carries the unmasked, HTML-encoded answer; its id
        // i+qId is what every routeInput call reads through dge.
        html.append("<input type=\"hidden\" ");
        html.append("name=\"").append(focus_qId).append("\" ");
        html.append("value=\"").append(TextUtils.htmlEncode(focusAnswer)).append("\" ");
        html.append("id=\"i").append(focus_qId).append("\" ");
        if ("location".equals(inputType))
            html.append("class='location'");
        html.append("/>");
        return html.toString();
    }

    private static void appendClickHandler(String focus_qId, String onClickScript, StringBuilder html, StringBuilder inputData, boolean disable)
    {
        html.append("onclick=\"");
        // Only the presence of disableContainerClick() in onClickScript matters; no other part of
        // that script is ever written.
        if (onClickScript.contains("disableContainerClick()"))
            html.append("disableContainerClick();");
        html.append("window.androidInterface.routeInput('").append(inputData).append("', dge('i").append(focus_qId).append("').value);");
        if (disable)
            html.append("this.disabled=true;");
        html.append("\" ");
    }

    public static void hideAdditionalRow(TemplateEngine qTpl)
    {
        // Writes a style attribute that hides the template's additional row.
        qTpl.set("additionalTr", " style='display:none';");
    }
}
