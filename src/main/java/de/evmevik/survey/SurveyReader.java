/*
 * Loads a survey definition into the shared survey controller in two phases: first the options
 * file, which supplies layout and export settings plus the expected line count of the survey file,
 * then the survey XML through a pull parser. read() runs the phases in that order. readSurvey
 * walks the root element and hands each child to a dedicated read method, and those methods nest
 * further, all sharing the parser and controller fields. Each element reader starts on its
 * element's START_TAG and must return with the parser on that element's END_TAG, so the caller's
 * next() reaches the following sibling; unknown elements are consumed by skipUnknownTag. While
 * parsing, a timer reports progress to the optional listener, and afterwards the survey row in the
 * database is created or updated and quota rows are synchronised with the quotas just read.
 */
package de.evmevik.survey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppSurveyController;

/**
 * One instance performs one load. The parser and controller fields are assigned at the start of
 * readSurvey, and the element readers read those fields instead of taking them as parameters, so
 * the readers may only run inside readSurvey's parse.
 */
class SurveyReader {

    /**
     * Passed to require as the namespace; XmlPullParser.require skips the namespace check when it
     * is null, which matches namespace processing being switched off before the survey is parsed.
     */
    private static final String NO_NAMESPACE = null;

    /**
     * Optional receiver of progress messages and codes; every use below checks it for null first,
     * so a reader built with null parses without reporting anything.
     */
    private final ProgressListener listener;
    /**
     * Set at the start of readSurvey and shared by all element readers; readOptions works on its
     * own local controller and parser instead of these fields.
     */
    private AppSurveyController survey;
    private XmlPullParser parser;
    /**
     * Expected number of lines in the survey file, taken from the options; it stays zero when the
     * option is absent, and zero disables percentage reporting in the timer task.
     */
    private int lineCount;
    /**
     * When true, readSurvey opens test/survey.xml instead of the current survey directory's file,
     * and refreshQuotas returns at once.
     */
    private boolean testMode;

    SurveyReader(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * readOptions must come first because it sets lineCount, which the progress timer started in
     * readSurvey divides by. Any exception, checked or not, is rethrown wrapped in a
     * RuntimeException, so a broken options file stops the load before the survey file is even
     * opened.
     */
    void read() {
        try {
            readOptions();
            readSurvey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Scans every start tag of options.xms in document order and copies the recognised settings
     * onto the controller. Each recognised value is read with nextText, which leaves the parser on
     * that element's end tag, and the loop's next() then moves on. Unrecognised tags and the
     * options root are visited but their content is not consumed, so any tags nested inside them
     * are still examined by the same loop.
     */
    private void readOptions() throws IOException, XmlPullParserException {
        SurveyManager surveyManager = SurveyManager.getInstance();
        AppSurveyController survey = surveyManager.getController();
        XmlPullParser parser = SurveyUtils.openXmlParser(new File(surveyManager.getCurrentSurveyDir(),
                "options.xms"), true);

        // Keeps the last name read, so the catch below can log it.
        String tag = "";
        OptionTag enumerationTag = null;
        // Runs until END_DOCUMENT, so option tags are matched at any nesting depth, not only as
        // direct children of the root.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                try {
                    // Lowercasing with Locale.US makes 'BoxesWidth' match the constant boxeswidth
                    // whatever the device's default locale is, since some locales lowercase
                    // letters differently.
                    tag = parser.getName().toLowerCase(Locale.US);
                    // valueOf throws IllegalArgumentException for a name without a constant; the
                    // catch turns that into a null tag, which then matches none of the branches
                    // below.
                    enumerationTag = OptionTag.valueOf(tag);
                } catch (Exception e) {
                    SurveyUtils.logDebug(String.format("readOptions: unsupported Tag-Name %s", tag));
                    enumerationTag = null;
                }

                // The root element carries no value of its own and is passed over.
                if (enumerationTag != OptionTag.options) {
                    if (enumerationTag == OptionTag.surveylogofile) {
                        // File names become relative paths: ' logo.png ' is trimmed and stored as
                        // './logo.png'.
                        survey.surveyLogoUrl = String.format("./%s", parser.nextText().trim());
                    } else if (enumerationTag == OptionTag.surveylogosvgfile) {
                        survey.surveyLogoFallbackUrl = String.format("./%s", parser.nextText().trim());
                    } else {
                        // The device type chooses which of the two box option sets is honoured: on
                        // 'desktop' only the tags ending in desktop are read, elsewhere only the
                        // plain ones. Tags of the other set match nothing here, so one file may
                        // carry both sets.
                        if ("desktop".equals(surveyManager.info.getDeviceType())) {
                            if (enumerationTag == OptionTag.boxesfiledesktop) {
                                survey.boxesContent = String.format("./%s", parser.nextText().trim());
                            }
                            if (enumerationTag == OptionTag.boxeswidthdesktop) {
                                survey.boxWidth = SurveyUtils.parseIntOrZero(parser.nextText().trim());
                            }
                            if (enumerationTag == OptionTag.boxesheightdesktop) {
                                survey.boxHeight = SurveyUtils.parseIntOrZero(parser.nextText().trim());
                            }
                        } else {
                            if (enumerationTag == OptionTag.boxesfile) {
                                survey.boxesContent = String.format("./%s", parser.nextText().trim());
                            }
                            if (enumerationTag == OptionTag.boxeswidth) {
                                survey.boxWidth = SurveyUtils.parseIntOrZero(parser.nextText().trim());
                            }
                            if (enumerationTag == OptionTag.boxesheight) {
                                survey.boxHeight = SurveyUtils.parseIntOrZero(parser.nextText().trim());
                            }
                        }
                        // Only the exact text 'true' after trimming enables deletion; values such
                        // as 'TRUE' or '1' leave it false.
                        if (enumerationTag == OptionTag.results_deletable) {
                            survey.deleteAllowed = "true".equals(parser.nextText().trim());
                        }
                        if (enumerationTag == OptionTag.export_folder) {
                            survey.exportFolder = parser.nextText().trim();
                        }
                        if (enumerationTag == OptionTag.survey_filename) {
                            survey.customExportName = parser.nextText().trim();
                        }
                        if (enumerationTag == OptionTag.survey_filename_version) {
                            survey.exportNameMode = SurveyUtils.parseIntOrZero(parser.nextText().trim());
                        }
                        // Stored on this reader rather than on the controller, because only the
                        // progress timer uses it.
                        if (enumerationTag == OptionTag.numberoflinesinsurveyxml) {
                            lineCount = SurveyUtils.parseIntOrZero(parser.nextText().trim());
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the survey file, reports the start to the listener, starts the progress timer and
     * parses the root element. Once the whole document is consumed it records this survey start in
     * the database and synchronises quotas. The database steps read projectId, surveyId and the
     * questionnaire filled while parsing, so the survey file needs its survey and questionnaire
     * elements for this method to get past them.
     */
    private void readSurvey() throws IOException, XmlPullParserException {
        SurveyManager surveyManager = SurveyManager.getInstance();
        survey = surveyManager.getController();

        // testMode switches both the file location and the second argument passed to
        // openXmlParser.
        if (testMode) {
            parser = SurveyUtils.openXmlParser(new File("test", "survey.xml"), false);
        } else {
            parser = SurveyUtils.openXmlParser(new File(surveyManager.getCurrentSurveyDir(),
                    "survey.xms"), true);
        }

        // Sent once before parsing starts, carrying a translated label; the timer's progress
        // messages below use code 71 instead.
        if (listener != null) {
            Message message = new Message();
            message.what = 70;
            message.label = Translations.getInstance().translate("loadingSurvey");
            listener.onEvent(message);
        }

        // Reports the parsing progress based on the expected number of lines
        Timer timer = new Timer();
        // Runs on the timer's own thread every 100 ms after an initial 100 ms delay, until the
        // timer is cancelled after parsing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Without a listener or an expected line count nothing is sent; the zero check
                // also keeps the division below from producing an infinite value.
                if (listener == null || lineCount == 0)
                {
                    return;
                }

                long percent = Math.round((double) parser.getLineNumber() / lineCount * 100);
                Message message = new Message();
                message.what = 71;
                message.progress = percent;
                listener.onEvent(message);
            }
        }, 100, 100);

        // With namespace processing off, element names arrive exactly as written and attributes
        // are looked up with a null namespace throughout.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // nextTag moves to the first start tag, passing over whitespace, and require demands that
        // it is the mobilingress root.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "mobilingress");
        // Dispatch pattern used by every element reader: next() steps through events, non-start
        // events are ignored, and the loop ends at the first END_TAG it meets on this level. That
        // is the root's own end tag only if each handler below leaves the parser on its child's
        // end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "survey2xml":
                    readSurvey2xml();
                    break;
                case "admin":
                    readAdmin();
                    break;
                case "export":
                    readExport();
                    break;
                case "import":
                    readImport();
                    break;
                // The survey element's attributes and its entire subtree are read by
                // readSurveyAttributes.
                case "survey":
                    readSurveyAttributes();
                    break;
                default:
                    // Any other child is consumed together with its subtree; the empty label only
                    // appears in the log line.
                    skipUnknownTag("");
                    break;
            }
        }

        // Stops the progress timer once the document is consumed; purge drops the cancelled task
        // from the timer's queue.
        timer.cancel();
        timer.purge();

        noop();
        // The surveys row for this project and survey is created only on the first load, with
        // first_start set to now and every counter zero; INSERT OR IGNORE leaves an existing row
        // untouched.
        AppDatabase db = AppDatabase.getInstance();
        db.execute("INSERT OR IGNORE INTO surveys (P_ID, S_ID, first_start, start_count, all_interview_count, " +
                        "complete_interview_count, not_exported_interviews) VALUES  (%s, %s, %s, 0, 0, 0, 0)",
                survey.projectId, survey.surveyId, DateFormatter.formatNow());
        // Each load that gets this far stamps last_start, adds one to start_count and rewrites the
        // descriptive columns, including the first load. The indexed %n$s placeholders let the
        // WHERE clause reuse the first two arguments after the eight SET values: %1$s is
        // projectId, %2$s surveyId and %10$s the autoExport flag converted by booleanToInt.
        db.execute("UPDATE surveys SET  last_start = %3$s , start_count = start_count + 1 , " +
                        "project_name = %4$s , survey_name = %5$s , Q_ID = %6$s , questionnaire_name = %7$s , " +
                        "questionnaire_version = %8$s , survey_import_url = %9$s , auto_export = %10$s " +
                        " WHERE P_ID=%1$s AND S_ID=%2$s",
                survey.projectId, survey.surveyId, DateFormatter.formatNow(), survey.projectName, survey.surveyName,
                survey.questionnaire.id, survey.questionnaire.name, survey.questionnaire.version, survey.importUrl,
                SurveyUtils.booleanToInt(survey.autoExport));
        // Set before refreshQuotas, so its quota statements run with auto-commit on.
        db.setAutoCommit(true);
        refreshQuotas();
    }

    /**
     * Reads the text content of the element whose START_TAG is current and leaves the parser on
     * that element's END_TAG. For <x>abc</x> it returns 'abc'; for <x/> or <x></x> the first
     * next() already lands on the end tag and it returns an empty string. An element holding a
     * child element yields no usable text and leaves the parser on the child's start tag, which
     * the END_TAG checks in several callers reject.
     */
    private String readText() throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * nextTag moves onto the element's end tag, where the root loop expects the parser to be, so
     * this element is expected to be empty.
     */
    private void readSurvey2xml() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "survey2xml");
        survey.exportVersion = parser.getAttributeValue(null, "version");
        parser.nextTag();
    }

    /**
     * Like readSurvey2xml, it only reads attributes and expects an empty element.
     */
    private void readAdmin() throws IOException, XmlPullParserException {
        survey.adminId = parser.getAttributeValue(null, "A_ID");
        survey.adminName = parser.getAttributeValue(null, "name");
        parser.nextTag();
    }

    private void readExport() throws IOException, XmlPullParserException {
        // date and url are kept as the raw attribute strings; no date parsing happens here.
        survey.exportTime = parser.getAttributeValue(null, "date");
        survey.exportUrl = parser.getAttributeValue(null, "url");
        parser.nextTag();
    }

    private void readImport() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "import");
        survey.importUrl = parser.getAttributeValue(null, "url");
        parser.nextTag();
        // Rejects an import element that has any content between its tags.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "import");
    }

    /**
     * Copies the survey attributes onto the controller and then dispatches its child elements in
     * document order. Flags go through SurveyUtils.isTrue, so their meaning depends on how that
     * helper reads the attribute text. Several readers below look up survey.questionnaire, so the
     * questionnaire element must come before fields, vars, q_orders and translations in the file.
     */
    private void readSurveyAttributes() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "survey");
        survey.projectId = parser.getAttributeValue(null, "P_ID");
        survey.projectName = parser.getAttributeValue(null, "project_name");
        survey.surveyId = parser.getAttributeValue(null, "S_ID");
        survey.surveyName = parser.getAttributeValue(null, "name");
        survey.startText = parser.getAttributeValue(null, "txt_start");
        survey.endText = parser.getAttributeValue(null, "txt_end");
        survey.screenoutTexts = parser.getAttributeValue(null, "txt_end_screenout");
        survey.autoStartSurvey = SurveyUtils.isTrue(parser.getAttributeValue(null, "loop_survey"));
        survey.autoExport = SurveyUtils.isTrue(parser.getAttributeValue(null, "auto_export"));
        // A device-level setting overrides the file: when forced, auto-export is on whatever the
        // attribute says.
        if (SurveyManager.getInstance().info.isAutoExportForced()) {
            survey.autoExport = true;
        }
        survey.backDisabled = SurveyUtils.isTrue(parser.getAttributeValue(null, "button_back_hidden"));
        // zip is the fallback: valueOf throws NullPointerException when the attribute is missing
        // and IllegalArgumentException for an unknown name, both caught below, so zip stays in
        // place.
        survey.exportFilesDestination = AppConstants.ExportFormat.zip;
        try {
            survey.exportFilesDestination = AppConstants.ExportFormat.valueOf(parser.getAttributeValue(null, "export_files_destination"));
        } catch (Exception e) {
            SurveyUtils.logDebug("readSurvey: " + e.getMessage());
        }

        // Ends at the survey element's own end tag; unknown children are skipped with 'survey' as
        // the log label.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "additional_content":
                    readAdditionalContent();
                    break;
                case "survey_description":
                    readSurveyDescription();
                    break;
                case "questionnaire":
                    readQuestionnaire();
                    break;
                case "fields":
                    readFields();
                    break;
                case "vars":
                    readVars();
                    break;
                case "q_orders":
                    readQOrders();
                    break;
                case "quotation":
                    readQuotation();
                    break;
                case "translations":
                    readTranslations();
                    break;
                case "languages":
                    readLanguages();
                    break;
                case "multimedia":
                    readMultimedia();
                    break;
                case "datalists":
                    readDatalists();
                    break;
                case "interviewers":
                    readInterviewers();
                    break;
                case "global_vars":
                    readGlobalVars();
                    break;
                case "scripts":
                    readScripts();
                    break;
                default:
                    skipUnknownTag("survey");
                    break;
            }
        }
    }

    /**
     * The text may be empty, but the element must not contain child elements, or the end-tag check
     * throws.
     */
    private void readAdditionalContent() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "additional_content");
        survey.additionalContent = SurveyUtils.nullToEmpty(readText());
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "additional_content");
    }

    /**
     * Same shape as readAdditionalContent: plain text only, which readText leaves the parser
     * positioned after.
     */
    private void readSurveyDescription() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "survey_description");
        survey.surveyDescription = SurveyUtils.nullToEmpty(readText());
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "survey_description");
    }

    /**
     * Creates the questionnaire that all later questionnaire-level readers fill. Q_ID is
     * mandatory: Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
     * which aborts the whole load through read(). The language set here is only the initial one,
     * because a language element marked standard later overrides it.
     */
    private void readQuestionnaire() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "questionnaire");
        survey.questionnaire = new Questionnaire(Integer.parseInt(parser.getAttributeValue(null, "Q_ID")));
        survey.questionnaire.name = parser.getAttributeValue(null, "name");
        survey.questionnaire.version = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "version"));
        survey.language = parser.getAttributeValue(null, "language");

        // Only question children are read; any other child is skipped along with its subtree.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "question":
                    readQuestion();
                    break;
                default:
                    skipUnknownTag("questionnaire");
                    break;
            }
        }
    }

    /**
     * Builds one QuestionDefinition from the question's attributes and child elements. The object
     * is put into the questions map before its fields are set, and since the map holds that same
     * object, everything set afterwards is visible through the map. Q and page must be integers,
     * because parseInt throws otherwise.
     */
    private void readQuestion() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "question");
        QuestionDefinition question = new QuestionDefinition(Integer.parseInt(parser.getAttributeValue(null, "Q")),
                parser.getAttributeValue(null, "defaulttype"));
        // Records on the controller that at least one question of this type exists.
        if (question.getType() == QuestionDefinition.QuestionType.ratingmultiple) {
            survey.hasRatingMultiple = true;
        }
        survey.questionnaire.questions.put(question.questionId, question);

        question.ratingRepeat =
                SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "rating_value_repeat"));
        question.ratingDescriptionRepeat =
                SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "rating_value_description_repeat"));
        question.ratingWidth = parser.getAttributeValue(null, "ratingwidth");
        question.dropdown = SurveyUtils.isTrue(parser.getAttributeValue(null, "answer_select"));
        question.setDropdownFirstValue(SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "dropdownfirstvalue")));
        question.showIf = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "showif"));
        question.pageText = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "page_text"));
        question.condition = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "if"));
        // The same jmp attribute feeds both parsers: '+5' gives jump 5 and no screenout, while
        // 'SCREENOUT2' gives no jump and screenout 2.
        question.jump = parseJumpTarget(parser.getAttributeValue(null, "jmp"));
        question.screenout = parseScreenoutJump(parser.getAttributeValue(null, "jmp"));
        question.quantity = parser.getAttributeValue(null, "quantity_V2");
        question.page = Integer.parseInt(parser.getAttributeValue(null, "page"));
        question.autoforward = SurveyUtils.isTrue(parser.getAttributeValue(null, "autoforward"));
        question.autoforwardTime = SurveyUtils.parseDoubleOrZero(parser.getAttributeValue(null, "autoforward_time"));
        question.setError(parser.getAttributeValue(null, "question_error_txt"));
        question.sum = parser.getAttributeValue(null, "sum_V2");
        question.setBackButtonText(parser.getAttributeValue(null, "button_back"));
        question.setNextButtonText(parser.getAttributeValue(null, "button_next"));
        question.minDisplayTime = parser.getAttributeValue(null, "min_display_time");
        question.setDatalistId(parser.getAttributeValue(null, "input_datalist_DL_ID"));
        question.statusbarValue = SurveyUtils.parseIntOrNull(parser.getAttributeValue(null, "statusbarvalue"));
        // Any columnrotation value turns rotation on; only the exact value compared below also
        // pins the last column.
        String columnRotation = parser.getAttributeValue(null, "columnrotation");
        if (columnRotation != null) {
            question.columnRotation = true;
        }
        if (columnRotation != null && columnRotation.equals("last_column_fix")) {
            question.lastColumnFixed = true;
        }
        question.datalistDynamic = parser.getAttributeValue(null, "input_datalist_dynamic");
        question.setOptions(parser.getAttributeValue(null, "input_datalist_dynamic_show_always"));
        question.setFlags(parser.getAttributeValue(null, "input_datalist_dynamic_show_if_empty"));
        question.sorted = SurveyUtils.isTrue(parser.getAttributeValue(null, "alphabeticalorder"));
        question.setResetButton(SurveyUtils.isTrue(parser.getAttributeValue(null, "button_reset")));
        question.inputDatalist = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "input_datalist"));
        // A missing attribute leaves switchAxes as it was; any value sets on, and exactly 'unique'
        // sets unique.
        String switchAxes = parser.getAttributeValue(null, "switchaxes");
        if (switchAxes != null) {
            question.switchAxes = QuestionDefinition.Randomization.on;
            if ("unique".equals(switchAxes)) {
                question.switchAxes = QuestionDefinition.Randomization.unique;
            }
        }
        question.inputSingleNumeric = SurveyUtils.isTrue(parser.getAttributeValue(null, "inputsingle_numeric"));
        String responsiveDesign = parser.getAttributeValue(null, "responsivedesign");
        // An unknown device class name is logged and displayType keeps its earlier value, so the
        // load carries on.
        if (responsiveDesign != null) {
            try {
                question.displayType = AppConstants.DeviceClass.valueOf(responsiveDesign);
            } catch (Exception e) {
                SurveyUtils.logDebug("readSurvey: responsivedesign " + e.getMessage());
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "content":
                    readQuestionContent(question);
                    break;
                case "answer":
                    readAnswer(question);
                    break;
                case "a_orders":
                    readAnswerOrders(question);
                    break;
                case "table_showcolumn":
                    readTableShowColumns(question);
                    break;
                case "table_answers":
                    readTableAnswers(question);
                    break;
                case "rating_dimension":
                    readRatingDimension(question);
                    break;
                // set and setBack share one reader, told apart by the flag.
                case "set":
                    readSet(question, false);
                    break;
                case "setBack":
                    readSet(question, true);
                    break;
                case "answerSet":
                    readAnswerSet(question);
                    break;
                case "jumpif":
                    readJumpIf(question);
                    break;
                case "ranking":
                    readRanking(question);
                    break;
                default:
                    skipUnknownTag("question");
                    break;
            }
        }
    }

    /**
     * Question text must be plain text; the end-tag check rejects child elements.
     */
    private void readQuestionContent(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "content");
        question.setQuestionText(SurveyUtils.nullToEmpty(readText()));
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "content");
    }

    /**
     * Adds one answer, keyed by its A number, to the question and fills it from attributes and
     * text. The element may only contain text, because readText must leave the parser on the
     * answer's end tag for the final check.
     */
    private void readAnswer(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "answer");
        Question answer = new Question(Integer.parseInt(parser.getAttributeValue(null, "A")), question);
        question.answers.put(answer.number, answer);

        // Answer type precedence: a single question shown as dropdown gives single_dropdown, an
        // explicit type attribute overrides that, and an inputmultiple question overrides both. An
        // unknown type name makes valueOf throw, which aborts the load.
        if (question.type == QuestionDefinition.QuestionType.single && question.dropdown) {
            answer.answerType = Question.AnswerType.single_dropdown;
        }

        String input_type = parser.getAttributeValue(null, "type");
        if (input_type != null) {
            answer.answerType = Question.AnswerType.valueOf(input_type);
        }
        if (question.type == QuestionDefinition.QuestionType.inputmultiple) {
            answer.answerType = Question.AnswerType.inputmultiple;
        }
        answer.displayType = parser.getAttributeValue(null, "input_type");
        if (answer.displayType != null) {
            // Media input types report fixed codes to the listener. Without a listener nothing is
            // reported, and for 'location' the controller's location flag is then not set either.
            switch (answer.displayType) {
                case "location":
                    if (listener != null) {
                        listener.onProgress(32);
                        survey.setUsesLocation(true);
                    }
                    break;
                case "record":
                    if (listener != null) {
                        listener.onProgress(33);
                        listener.onProgress(31);
                    }
                    break;
                case "barcode":
                    if (listener != null) {
                        listener.onProgress(30);
                    }
                    break;
                case "photo":
                    if (listener != null) {
                        listener.onProgress(30);
                        listener.onProgress(31);
                    }
                    break;
                case "video":
                    if (listener != null) {
                        listener.onProgress(30);
                        listener.onProgress(33);
                        listener.onProgress(31);
                    }
                    break;
                default:
                    break;
            }
        }
        answer.inputCols = parser.getAttributeValue(null, "input_cols");
        answer.inputRows = parser.getAttributeValue(null, "input_rows");
        answer.dateType = parser.getAttributeValue(null, "input_format");
        answer.buttonLabel = parser.getAttributeValue(null, "input_button");
        answer.defaultValue = parser.getAttributeValue(null, "input_value");
        answer.inputDatalist = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "input_datalist"));
        answer.setCode(parser.getAttributeValue(null, "input_datalist_DL_ID"));
        answer.datalistDynamic = parser.getAttributeValue(null, "input_datalist_dynamic");
        // These flags test presence only: answer_select="false" still sets dropdown, and the same
        // holds for answer_exclusive, input_numeric, integer, mandatory and alphabeticalorder
        // below.
        if (parser.getAttributeValue(null, "answer_select") != null) {
            answer.dropdown = true;
        }
        answer.setDropdownFirstValue(SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "dropdownfirstvalue")));
        answer.showIf = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "showif"));
        answer.condition = SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "if"));
        answer.jump = parseJumpTarget(parser.getAttributeValue(null, "jmp"));
        answer.screenout = parseScreenoutJump(parser.getAttributeValue(null, "jmp"));
        if (parser.getAttributeValue(null, "answer_exclusive") != null) {
            answer.exclusive = true;
        }
        if (parser.getAttributeValue(null, "input_numeric") != null) {
            answer.numeric = true;
        }
        answer.numericExpression = parser.getAttributeValue(null, "input_numeric_expression");
        answer.maxLength = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "input_maxlength"));
        answer.minLength = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "input_minlength"));
        if (parser.getAttributeValue(null, "integer") != null) {
            answer.integer = true;
        }
        if (parser.getAttributeValue(null, "mandatory") != null) {
            answer.mandatory = true;
        }
        answer.setErrorText(SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "question_error_txt")));
        if (parser.getAttributeValue(null, "alphabeticalorder") != null) {
            answer.sortedLast = true;
        }
        // The answer text is stored first and may then be split at a placeholder.
        answer.setDefaultText(readText());
        // An '{input}' placeholder that is not at the end splits the text: 'Age {input} years'
        // becomes text 'Age ' and hint ' years', the offset 7 being the length of '{input}'. A
        // placeholder at the very end, as in 'Other: {input}', leaves the text unchanged.
        if (!answer.getTextForKey(null).endsWith("{input}") && answer.getTextForKey(null).contains("{input}")) {
            // For this placeholder the question is only marked as having hints when the answer is
            // a rating.
            if (answer.answerType == Question.AnswerType.rating) {
                question.hasAnswerHints = true;
            }

            int index = answer.getTextForKey(null).indexOf("{input}");
            answer.setDefaultHint(answer.getTextForKey(null).substring(index + 7));
            answer.setDefaultText(answer.getTextForKey(null).substring(0, index));
        }
        // Runs on the text left by the previous step and always marks the question. 8 is the
        // length of '{rating}', so 'Poor {rating} Good' yields text 'Poor ' and hint ' Good'.
        if (!answer.getTextForKey(null).endsWith("{rating}") && answer.getTextForKey(null).contains("{rating}")) {
            question.hasAnswerHints = true;
            int index = answer.getTextForKey(null).indexOf("{rating}");
            answer.setDefaultHint(answer.getTextForKey(null).substring(index + 8));
            answer.setDefaultText(answer.getTextForKey(null).substring(0, index));
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "answer");
    }

    /**
     * cnt is mandatory and parsed strictly. Each a_order child becomes one entry of
     * question.pages, in document order.
     */
    private void readAnswerOrders(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "a_orders");
        question.answerOrderCount = Integer.parseInt(parser.getAttributeValue(null, "cnt"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "a_order":
                    readAnswerOrder(question);
                    break;
                default:
                    skipUnknownTag("AOrders");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "a_orders");
    }

    /**
     * Each table_showcolumn element replaces the question's item list, so only the last one in a
     * question survives; column texts are appended in document order.
     */
    private void readTableShowColumns(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "table_showcolumn");
        question.items = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "column":
                    question.items.add(readText());
                    break;
                default:
                    skipUnknownTag("TableShowColumn");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "table_showcolumn");
    }

    /**
     * Each table_answer becomes a standalone Question that is not placed in the question's answers
     * map; it is stored in answerLookup under its AID. The map is created on first use, so it
     * stays null for questions without table answers.
     */
    private void readTableAnswers(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "table_answers");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "table_answer":
                    Question answer = new Question();
                    answer.number = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "AID"));
                    answer.displayType = parser.getAttributeValue(null, "input_type");
                    if (parser.getAttributeValue(null, "integer") != null) {
                        answer.integer = true;
                    }
                    if (parser.getAttributeValue(null, "input_numeric") != null) {
                        answer.numeric = true;
                    }
                    answer.numericExpression = parser.getAttributeValue(null, "input_numeric_expression");
                    if (question.answerLookup == null) {
                        question.answerLookup = new HashMap<>();
                    }
                    question.answerLookup.put(answer.number, answer);
                    // Steps past the start tag; for an empty <table_answer .../> this lands on its
                    // end tag, which the loop's next() then leaves, so the element is expected to
                    // be empty.
                    parser.next();
                    break;
                default:
                    skipUnknownTag("TableAnswers");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "table_answers");
    }

    /**
     * Adds one rating dimension, stored under the dimension number its constructor sets, and reads
     * its value elements, numbering them 1, 2, 3 in document order. That number keys all the
     * per-value maps. A value without showcolumn gets the condition 'true'.
     */
    private void readRatingDimension(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "rating_dimension");
        RatingDimension ratingDimension = new RatingDimension(question);
        question.ratings.put(ratingDimension.dimension, ratingDimension);
        ratingDimension.setDefaultValue(parser.getAttributeValue(null, "description"));
        int index = 0;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "value":
                    index += 1;

                    String value = parser.getAttributeValue(null, "showcolumn");
                    if (value == null) {
                        value = "true";
                    }
                    ratingDimension.showColumnConditions.put(index, value);
                    // exclusive is a presence flag: each value records true or false, and any
                    // exclusive value also marks the dimension.
                    String exclusive = parser.getAttributeValue(null, "exclusive");
                    ratingDimension.exclusiveColumns.put(index, exclusive != null);
                    if (exclusive != null) {
                        ratingDimension.markExclusiveColumn();
                    }
                    // Every value index gets an icon entry, null when the attribute is missing;
                    // the same holds for rating_icon_on.
                    value = parser.getAttributeValue(null, "rating_icon");
                    if (value == null) {
                        value = null;
                    }
                    ratingDimension.icons.put(index, value);
                    value = parser.getAttributeValue(null, "rating_icon_on");
                    if (value == null) {
                        value = null;
                    }
                    ratingDimension.iconsOn.put(index, value);
                    // readText consumes the value's text and leaves the parser on its end tag.
                    ratingDimension.putDefault(index, readText());
                    break;
                default:
                    skipUnknownTag("RatingDimension");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "rating_dimension");
    }

    /**
     * The flag picks the expected tag name and is stored on each Assignment, so both kinds go into
     * the question through addSet. Each setItem is expected to be empty, since a single next()
     * must reach its end tag.
     */
    private void readSet(QuestionDefinition question, boolean setBack) throws IOException, XmlPullParserException {
        String tag = "set";
        if (setBack) {
            tag = "setBack";
        }
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "setItem":
                    question.addSet(new Assignment(parser.getAttributeValue(null, "var"),
                            parser.getAttributeValue(null, "value"), setBack));
                    parser.next();
                    break;
                default:
                    skipUnknownTag("Set");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
    }

    /**
     * Attaches choices to an answer read earlier in the same question, found through the for
     * attribute. The answer element must therefore come before its answerSet, because the lookup
     * otherwise yields null.
     */
    private void readAnswerSet(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "answerSet");
        Question answer = question.answers.get(SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "for")));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "setItem":
                    answer.addChoice(new Assignment(parser.getAttributeValue(null, "var"),
                            parser.getAttributeValue(null, "value")));
                    parser.next();
                    break;
                default:
                    skipUnknownTag("AnswerSet");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "answerSet");
    }

    /**
     * Each condition becomes a JumpIf tied to the question id, with its jump attribute parsed the
     * same way as the question's jmp.
     */
    private void readJumpIf(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "jumpif");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "condition":
                    JumpIf jumpIf = new JumpIf();
                    jumpIf.index = question.questionId;
                    jumpIf.expression = parser.getAttributeValue(null, "expression");
                    jumpIf.jumpTarget = parseJumpTarget(parser.getAttributeValue(null, "jump"));
                    jumpIf.screenoutTarget = parseScreenoutJump(parser.getAttributeValue(null, "jump"));
                    question.addJumpIf(jumpIf);
                    parser.next();
                    break;
                default:
                    skipUnknownTag("Jumpif");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "jumpif");
    }

    /**
     * Collects ranking values. When the question has no quantity_V2 attribute, a default rule is
     * built from the count: with getRankingCount reporting 4, the rule is '$QUANTITY$ == 4'.
     */
    private void readRanking(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "ranking");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "value":
                    question.addRankingValue(readText());
                    break;
                default:
                    skipUnknownTag("Ranking");
                    break;
            }
        }
        if (question.quantity == null) {
            question.quantity = "$QUANTITY$ == " + question.getRankingCount();
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "ranking");
    }

    /**
     * Has no start-tag check of its own, since readAnswerOrders only calls it for a_order.
     * readText leaves the parser on the a_order end tag.
     */
    private void readAnswerOrder(QuestionDefinition question) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "a_order");
        Pseudotan pseudotan = new Pseudotan(Integer.parseInt(parser.getAttributeValue(null, "pseudotan")));
        pseudotan.setValues(readText());
        question.pages.add(pseudotan);
    }

    /**
     * Each field text becomes a QuestionId that is registered twice: under its question, which
     * must already exist in the questionnaire, and questionnaire-wide. Both are keyed by field
     * name, so a later duplicate name replaces the earlier entry.
     */
    private void readFields() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "fields");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "field":
                    QuestionId questionId = new QuestionId(readText());
                    survey.questionnaire.questions.get(questionId.questionNo).answerFields.put(questionId.fieldName,
                            questionId);
                    survey.questionnaire.answerFields.put(questionId.fieldName, questionId);
                    break;
                default:
                    skipUnknownTag("fields");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "fields");
    }

    /**
     * Variable names are appended to the questionnaire headers in document order.
     */
    private void readVars() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "vars");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "var":
                    survey.questionnaire.headers.add(readText());
                    break;
                default:
                    skipUnknownTag("vars");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "vars");
    }

    /**
     * The questionnaire-level counterpart of readAnswerOrders: cnt is mandatory, and each
     * q_order's pseudotan and text form one entry of questionnaire.pages.
     */
    private void readQOrders() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "q_orders");
        survey.questionnaire.count = Integer.parseInt(parser.getAttributeValue(null, "cnt"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "q_order":
                    Pseudotan pseudotan = new Pseudotan(Integer.parseInt(parser.getAttributeValue(null, "pseudotan")));
                    pseudotan.setValues(readText());
                    survey.questionnaire.pages.add(pseudotan);
                    break;
                default:
                    skipUnknownTag("q_orders");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "q_orders");
    }

    /**
     * Quotas are numbered by position, 1 for the first quote element and 2 for the next, not by
     * any attribute. refreshQuotas relies on that number, which is never zero, to tell kept
     * database rows from stale ones.
     */
    private void readQuotation() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "quotation");
        int number = 0;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "quote":
                    number += 1;
                    Quota quote = new Quota();
                    quote.quoteNumber = number;
                    quote.quantity = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "quantity"));
                    quote.description = parser.getAttributeValue(null, "description");
                    quote.command = parser.getAttributeValue(null, "command");
                    survey.quotas.put(quote.quoteNumber, quote);
                    parser.next();
                    break;
                default:
                    skipUnknownTag("quotation");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "quotation");
    }


    /**
     * Only translation children are read, each handled by readTranslation.
     */
    private void readTranslations() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "translations");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "translation":
                    readTranslation();
                    break;
                default:
                    skipUnknownTag("translations");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "translations");
    }

    /**
     * Applies one translated text to a question, an answer or rating dimensions, chosen by type.
     * FID names the question, and an AID attribute, when present, targets that answer instead.
     * type is required, because switching on a null string throws NullPointerException. Each
     * handled type consumes the text with readText, which leaves the parser on the translation's
     * end tag.
     */
    private void readTranslation() throws IOException, XmlPullParserException {
        String type = parser.getAttributeValue(null, "type");
        String language_code = parser.getAttributeValue(null, "language_code");
        int FID = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "FID"));
        String AS = parser.getAttributeValue(null, "AID");
        int AID = SurveyUtils.parseIntOrZero(AS);

        switch (type) {
            case "question_error_txt":
                if (AS == null) {
                    survey.questionnaire.questions.get(FID).putErrorText(language_code, readText());
                } else {
                    survey.questionnaire.questions.get(FID).answers.get(AID).putErrorText(language_code, readText());
                }
                break;
            case "content":
                if (AS == null) {
                    survey.questionnaire.questions.get(FID).putText(language_code, readText());
                } else {
                    survey.questionnaire.questions.get(FID).answers.get(AID).putText(language_code, readText());
                }
                break;
            case "rating_value":
                // Colon-separated values go to rating dimensions by position: 'Bad:OK:Good' sets
                // dimensions 1, 2 and 3, and a number missing from ratings is skipped.
                // String.split drops trailing empty parts, so 'Bad:OK:' has only two.
                String[] parts = readText().split(":");
                // i is raised before use, so index runs from 1 to parts.length while parts[i - 1]
                // reads from zero.
                for (int i = 0; i < parts.length; ) {
                    i += 1;
                    int index = i;
                    if (survey.questionnaire.questions.get(FID).ratings != null) {
                        if (survey.questionnaire.questions.get(FID).ratings.containsKey(index)) {
                            survey.questionnaire.questions.get(FID).ratings.get(index).putValues(language_code,
                                    parts[i - 1]);
                        }
                    }
                }
                break;
            case "ranking_value":
                survey.questionnaire.questions.get(FID).putAnswerValues(language_code, readText());
                break;
            // Same positional split as rating_value, but each part goes to putValue rather than
            // putValues.
            case "rating_value_description":
                String[] partsD = readText().split(":");
                for (int i = 0; i < partsD.length; ) {
                    i += 1;
                    int index = i;
                    if (survey.questionnaire.questions.get(FID).ratings != null) {
                        if (survey.questionnaire.questions.get(FID).ratings.containsKey(index)) {
                            survey.questionnaire.questions.get(FID).ratings.get(index).putValue(language_code,
                                    partsD[i - 1]);
                        }
                    }
                }
                break;
            case "button_next":
                survey.questionnaire.questions.get(FID).putNextButtonText(language_code, readText());
                break;
            case "button_back":
                survey.questionnaire.questions.get(FID).putBackButtonText(language_code, readText());
                break;
            case "dropdownfirstvalue":
                if (AS == null) {
                    survey.questionnaire.questions.get(FID).putDropdownFirstValue(language_code, readText());
                } else {
                    survey.questionnaire.questions.get(FID).answers.get(AID).putDropdownFirstValue(language_code, readText());
                }
                break;
            default:
                break;
        }
    }

    private void readLanguages() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "languages");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "language":
                    readLanguage();
                    break;
                default:
                    skipUnknownTag("languages");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "languages");
    }

    /**
     * Registers one language under its code. A standard attribute of any value makes this code the
     * survey language, overriding the questionnaire's language attribute. name_english becomes the
     * caption title and name its subtitle.
     */
    private void readLanguage() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "language");
        String language_code = parser.getAttributeValue(null, "language_code");
        if (parser.getAttributeValue(null, "standard") != null) {
            survey.language = language_code;
        }
        Caption caption = new Caption(language_code);
        survey.languages.put(language_code, caption);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "name_english":
                    caption.setTitle(readText());
                    break;
                case "name":
                    caption.setSubtitle(readText());
                    break;
                default:
                    skipUnknownTag("language");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "language");
    }

    /**
     * Each file element becomes one media entry keyed by its M_ID attribute, with the other
     * attributes copied into exactly the fields they are assigned to. An unknown type name makes
     * valueOf throw and aborts the load. The element is expected to be empty, since a single
     * next() must reach its end tag.
     */
    private void readMultimedia() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "multimedia");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "file":
                    HtmlMediaSource media = new HtmlMediaSource();
                    media.name = parser.getAttributeValue(null, "M_ID");
                    media.type = HtmlMediaSource.MediaType.valueOf(parser.getAttributeValue(null, "type"));
                    media.extensions = parser.getAttributeValue(null, "extension");
                    media.id = parser.getAttributeValue(null, "name");
                    media.title = parser.getAttributeValue(null, "height1");
                    media.altText = parser.getAttributeValue(null, "width1");
                    media.poster = parser.getAttributeValue(null, "height2");
                    media.caption = parser.getAttributeValue(null, "width2");
                    survey.mediaFiles.put(media.name, media);
                    parser.next();
                    break;
                default:
                    skipUnknownTag("multimedia");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "multimedia");
    }

    private void readDatalists() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "datalists");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "datalist":
                    readDatalist();
                    break;
                default:
                    skipUnknownTag("Datalists");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "datalists");
    }

    /**
     * Reads one data list keyed by DL_ID. item elements are keyed by their ID and get their text
     * as value. subitem elements add a named field to an item read earlier in the same list,
     * looked up through their for attribute.
     */
    private void readDatalist() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "datalist");
        Datalist datalist = new Datalist();
        datalist.id = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "DL_ID"));
        datalist.name = parser.getAttributeValue(null, "name");
        survey.dataLists.put(datalist.id, datalist);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "item":
                    DatalistItem item = new DatalistItem(parser.getAttributeValue(null, "ID"));
                    item.setDescription(SurveyUtils.nullToEmpty(parser.getAttributeValue(null, "description")));
                    item.setShowIf(parser.getAttributeValue(null, "showif"));
                    // The item is stored before its text is read; the map holds the same object,
                    // so setValue still reaches it.
                    datalist.items.put(item.getId(), item);
                    item.setValue(readText());
                    break;
                case "subitem":
                    item = datalist.items.get(parser.getAttributeValue(null, "for"));
                    String field = parser.getAttributeValue(null, "field");
                    if (item != null) {
                        item.fields.put(field, readText());
                    }
                    break;
                default:
                    skipUnknownTag("Datalists");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "datalist");
    }

    private void readInterviewers() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "interviewers");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "interviewer":
                    readInterviewer();
                    break;
                default:
                    skipUnknownTag("Interviewers");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "interviewers");
    }

    /**
     * Builds one interviewer keyed by I_ID and fills its per-item data from interviewer_datas
     * children; attributes go into exactly the fields they are assigned to.
     */
    private void readInterviewer() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "interviewer");
        Interviewer interview = new Interviewer();
        interview.interviewerId = SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "I_ID"));
        interview.login = parser.getAttributeValue(null, "name");
        interview.name = parser.getAttributeValue(null, "login");
        interview.password = parser.getAttributeValue(null, "password");
        survey.interviewers.put(interview.interviewerId, interview);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "interviewer_datas":
                    readInterviewerDatas(interview);
                    break;
                default:
                    skipUnknownTag("Interviewer");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "interviewer");
    }

    private void readInterviewerDatas(Interviewer interview) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "interviewer_datas");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "interviewer_data":
                    // Each interviewer_data text is stored under its item number.
                    interview.putValue(SurveyUtils.parseIntOrZero(parser.getAttributeValue(null, "item")), readText());
                    break;
                default:
                    skipUnknownTag("InterviewerDatas");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "interviewer_datas");
    }

    private void readGlobalVars() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "global_vars");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "global_var":
                    // The same text is put under its name into both globalVars and
                    // globalVarDefaults; a repeated name overwrites the earlier value in both.
                    String key = parser.getAttributeValue(null, "name");
                    String value = readText();
                    survey.globalVars.put(key, value);
                    survey.globalVarDefaults.put(key, value);
                    break;
                default:
                    skipUnknownTag("GlobalVars");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "global_vars");
    }

    private void readScripts() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "scripts");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "script":
                    readScript();
                    break;
                default:
                    skipUnknownTag("Scripts");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "scripts");
    }

    /**
     * Registers one script block keyed by its script_id, which is stored in inDatalist, and keeps
     * the name attribute in countRatingValue. arg texts are appended in document order.
     */
    private void readScript() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "script");
        ScriptFunction script = new ScriptFunction();
        script.inDatalist = parser.getAttributeValue(null, "script_id");
        script.countRatingValue = parser.getAttributeValue(null, "name");
        survey.scriptBlocks.put(script.inDatalist, script);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "arg":
                    script.args.add(readText());
                    break;
                default:
                    skipUnknownTag("Script");
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "script");
    }

    // Skips the current element together with all of its nested elements
    private void skipUnknownTag(String where) throws IOException, XmlPullParserException {
        // The depth count below only works when starting on a start tag, so any other position is
        // refused.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // where only labels the log line with the enclosing element.
        SurveyUtils.logFormatted("skipped %s: %s", where, parser.getName());
        // Depth counts open elements: for <a><b/></a> it goes from 1 to 2 on <b>, back to 1 on its
        // end and to 0 on </a>. That leaves the parser on the skipped element's end tag, as the
        // dispatch loops require.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Brings the quotations table for this project, survey and questionnaire in line with the
     * quotas just parsed, then tells the controller how to continue. It records the stored hashes
     * and resets those rows to number zero. It then inserts a row for each parsed quota whose hash
     * is new, sets each quota's number, and deletes every row still at zero. A second query gives
     * the resulting hashes and links each quota to its row id.
     */
    private void refreshQuotas() {
        if (testMode) {
            return;
        }
        SurveyManager dc = SurveyManager.getInstance();
        // Each missing singleton is logged and the refresh abandoned without notifying the
        // controller.
        if (dc == null) {
            SurveyUtils.log("readSurvey1: dataHolder is null");
            return;
        }
        AppSurveyController mi = dc.getController();
        AppDatabase db = AppDatabase.getInstance();

        if (mi == null) {
            SurveyUtils.log("readSurvey1: mi is null");
            return;
        }
        if (db == null) {
            SurveyUtils.log("readSurvey1: db is null");
            return;
        }
        ArrayList<String> quotaHashes = new ArrayList<>();
        ArrayList<String> quoteHashes = new ArrayList<>();

        Object cursor = queryQuotations(db);
        // Reads rows until hasNextRow reports none left, keeping the hashes in query order.
        while (!db.isCursorEmpty(cursor)) {
            quotaHashes.add(db.getField(cursor, "hash"));
            if (!db.hasNextRow(cursor)) {
                break;
            }
        }
        db.closeCursor(cursor);
        // Zeroing number marks every existing row of this survey as stale; the loop below gives
        // rows of current quotas a number of at least 1.
        db.execute("UPDATE quotations SET  number = 0,  online_count = 0 WHERE P_ID = %s AND S_ID = %s AND Q_ID = %s", mi.projectId,
                mi.surveyId, mi.questionnaire.id);

        for (Integer qt : mi.quotas.keySet()) {
            Quota quote = mi.quotas.get(qt);
            // INSERT OR IGNORE creates a row only for a hash not yet stored; the UPDATE then
            // writes the quota's position to the row with that hash, whether new or old.
            db.execute("INSERT OR IGNORE INTO quotations (command, P_ID, S_ID, Q_ID, hash) VALUES (%s, %s, %s, %s, %s)",
                    quote.command, mi.projectId, mi.surveyId, mi.questionnaire.id, quote.computeHash());
            db.execute("UPDATE quotations SET number = %s WHERE hash = %s", quote.quoteNumber, quote.computeHash());
        }
        // Rows left at zero belong to no parsed quota and are removed before the second query.
        db.execute("DELETE FROM quotations WHERE number = 0");
        db.flush();

        Object result = queryQuotations(db);
        while (!db.isCursorEmpty(result)) {
            quoteHashes.add(db.getField(result, "hash"));
            // The number column holds the quota position, which finds the matching Quota so the
            // row id can be stored on it.
            mi.quotas.get(db.getIntField(result, "number")).quotationId = db.getField(result, "id");
            if (!db.hasNextRow(result)) {
                break;
            }
        }
        db.closeCursor(result);

        // With no stored results there is nothing to recount. If the hash list, compared element
        // by element in order, is unchanged, counts are loaded and the controller notified.
        // Otherwise, for example after a quota was added and the second list is longer, a redraw
        // is requested instead.
        if (mi.countAllResults() == 0) {
            SurveyUtils.log("readSurvey1: no results - no quotaRefresh necessary");
            mi.notifyFinished();
        } else if (quoteHashes.equals(quotaHashes)) {
            mi.loadQuotaCounts();
            mi.notifyFinished();
        } else {
            mi.requestRedraw();
        }
    }

    /**
     * Both queries in refreshQuotas go through this method, so they select rows with the same
     * project, survey and questionnaire ids.
     */
    private Object queryQuotations(AppDatabase db) {
        AppSurveyController mi = SurveyManager.getInstance().getController();
        return db.queryObject("SELECT * FROM quotations WHERE P_ID = %s AND S_ID = %s AND Q_ID = %s",
                mi.projectId, mi.surveyId, mi.questionnaire.id);
    }

    /**
     * Removes every '+' and parses the rest: '+3' gives 3 and '-2' gives -2. A non-numeric value
     * such as 'SCREENOUT' gives null, as does a missing attribute.
     */
    private Integer parseJumpTarget(String jmp) {
        if (jmp == null) {
            return null;
        }
        String s = jmp.replace("+", "");
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // "SCREENOUT" alone means screenout 1, "SCREENOUTn" means screenout n
    private Integer parseScreenoutJump(String jmp) {
        if (jmp == null) {
            return null;
        }
        if (!jmp.startsWith("SCREENOUT")) {
            return null;
        }
        if (jmp.equals("SCREENOUT")) {
            return 1;
        }
        // Any other suffix that is not a number, such as 'SCREENOUTx', also falls back to
        // screenout 1.
        try {
            return Integer.valueOf(jmp.substring("SCREENOUT".length()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Constant names are the lowercased tag names of options.xms. valueOf is case-sensitive, so a
     * new option needs its constant spelled in lowercase exactly like its tag.
     */
    public enum OptionTag {options, surveylogofile, boxesfile, boxeswidth, boxesheight, boxesfiledesktop, boxeswidthdesktop, boxesheightdesktop, results_deletable, export_folder, survey_filename, survey_filename_version, surveylogosvgfile, numberoflinesinsurveyxml}

    private void noop() {
    }
}
