/*
 * Drives one survey interview and the app's surrounding screens by filling HTML templates from the
 * survey manager, then applies submitted answers and stores them in the results table. A typical
 * cycle is startNewSurvey or loadPartial, then renderSurveyPage, which renders the current page
 * and records displayedQuestionIds. Next comes loadFromJson, which stores the posted values, runs
 * set commands and jump conditions and picks the next currentQuestionId; goBack instead replays
 * the last order token. All of these share the mutable state object, tan, the command log, the
 * queued final script and the pending inline input. Update checks and release downloads run on
 * background threads and report through the weakly held progress listener.
 */
package de.evmevik.survey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;
import de.evmevik.explicite.Evaluator;

/**
 * Subclasses supply the five abstract hooks at the end: markup for the page title slot, dynamic
 * datalist fields and their script, the final wrapping of datalist rows, and reloading questions
 * after a quota reset.
 */
public abstract class SurveyController {

    /**
     * Singleton survey manager that supplies every template through createSettings, plus the
     * layout settings, the session id, logging and the interviewer store used throughout.
     */
    private final SurveyManager context;
    /**
     * Singleton database holding the results, surveys, quotation and export data read and written
     * below.
     */
    private final AppDatabase database;
    private final Translations translations;
    /**
     * Held only weakly so this controller does not keep the listener alive; once the listener has
     * been collected, postStatus and postMessage just log.
     */
    private final WeakReference<ProgressListener> messageHandler;

    /**
     * Extra markup for the additionalContent slot of the survey page and, when the survey state is
     * ok, of the start page.
     */
    public String additionalContent = "";
    public InterviewState state = null;
    public String exportFolder = "mobilingress";
    public String surveyDescription = "";
    /**
     * Box styles substituted into boxes.css; boxWidth and boxHeight are pixel sizes that
     * buildSitePage scales by the boxes-size percentage.
     */
    public String boxesContent = null;
    public int boxWidth = 35;
    public int boxHeight = 35;
    /**
     * Last error text of the evaluator, refreshed after each evaluated condition in testCondition;
     * empty and literal conditions leave it unchanged.
     */
    public String evalDebugInfo = "";
    /**
     * When false, renderResults offers no delete button even if results exist.
     */
    public boolean deleteAllowed = true;

    /**
     * 0: use default export name
     * 1: use customExportName
     */
    protected int exportNameMode = 0;
    /**
     * Export file name, used only while exportNameMode is 1, which setCustomExportName switches
     * on.
     */
    protected String customExportName;

    public String language;
    /**
     * Evaluates condition and assignment expressions. It is created lazily by startNewSurvey,
     * loadPartial, processShowText and recalculateResults, and testCondition treats a missing
     * evaluator as true.
     */
    public Evaluator evaluator;
    public Questionnaire questionnaire;
    public boolean hasRatingMultiple;
    /**
     * Suppresses the back button on survey pages.
     */
    public boolean backDisabled;

    /**
     * Gates the timed sendData script that interviewer questions with a positive autoforwardTime
     * receive.
     */
    private boolean sendDataScriptEnabled = true;
    /**
     * Question whose page renderQuestions builds; after rendering it holds the last displayed
     * question of that page. Null or an unknown id makes getCurrentQuestion return null, which
     * renders the survey end.
     */
    private Integer currentQuestionId;
    private String uniqueId;
    /**
     * Page of the last rendered question page; loadFromJson compares it with the page of the next
     * question to decide whether to push an order token for goBack.
     */
    private Integer currentPageId;
    /**
     * Screenout number taken from a FlowStep in resolveNextQuestion. When it is set at the end,
     * renderScreenout is used, and it also serves as a 1-based index into screenoutTexts.
     */
    private Integer screenoutCode;
    private boolean finished;
    /**
     * Result status written by saveResult: 4 while an interview is running or resumed, 5 at a
     * normal end, 31 at a screenout. renderSurveyPage treats anything above 4 as the end page.
     */
    private int statusCode;
    public AppConstants.ExportFormat exportFilesDestination;
    public final LinkedHashMap<Integer, Quota> quotas = new LinkedHashMap<>();
    public boolean autoStartSurvey;
    /**
     * Question ids, as strings, set by goBack. The next renderQuestions shows exactly these on the
     * page instead of testing showIf, then clears the list.
     */
    private List<String> forcedQuestionIds;
    private boolean usesLocation;
    /**
     * Time of the last recorded activity in milliseconds; 0 makes isUpdateCheckDue report a check
     * as due.
     */
    private long lastActivityTime = 0;
    public String surveyLogoUrl;
    public String surveyLogoFallbackUrl;
    public boolean updateDialogShown;
    /**
     * Size of the pending release in bytes, taken from the update check; downloadUpdate divides
     * the bytes read by it to get progress.
     */
    private int updateFileSize;
    /**
     * Set by markUpdateSkipped so a running update check thread stops after its throttle wait;
     * cleared by recordActivity.
     */
    private boolean updateCheckSkipped;
    private boolean resumed;
    /**
     * Set by the update check when server and device clocks differ by more than 20 minutes;
     * renderStart then shows a warning.
     */
    private boolean timeDifferenceWarning;
    /**
     * Set when the update check reports new surveys; renderStart shows the notice once and clears
     * the flag.
     */
    private boolean newSurveysAvailable;
    /**
     * Running number for generated element ids such as r5 or m7. renderQuestions resets it for
     * each page, so ids restart on every page.
     */
    private int elementCounter = 0;

    /**
     * Id of the results row of the current interview. Added to the session id, it also selects the
     * answer order variant and the column rotation offset.
     */
    private int tan = 0;
    /**
     * Interview start in epoch milliseconds; %DURATION% and the saved start column are based on
     * it.
     */
    private long startTime = 0;
    /**
     * Handoff for an input answer that is embedded into the text of the next answer.
     * renderInputAnswer sets the key, for example %A3,input%, and stores the rendered field as the
     * value. processText then replaces the key in the next matching text once and clears it.
     */
    private String pendingInputKey = "";
    private String pendingInputValue = "";

    public final HashMap<String, HtmlMediaSource> mediaFiles = new HashMap<>();
    public final HashMap<String, ScriptFunction> scriptBlocks = new HashMap<>();
    /**
     * Global variables: each %name% in a text is replaced by its value, and createResult copies
     * them into the result's settings JSON. Insertion order is kept for the about page.
     */
    public final LinkedHashMap<String, String> globalVars = new LinkedHashMap<>();
    public final HashMap<String, String> globalVarDefaults = new HashMap<>();

    /**
     * Column count as text, used as the colspan of interviewer rows and unimplemented-type rows.
     * Rating questions set it to visible columns plus one, plus one more with answer hints; other
     * types keep the previous value.
     */
    private String columnCount = "2";
    public final LinkedHashMap<String, Caption> languages = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, Interviewer> interviewers = new LinkedHashMap<>();

    /**
     * Number of answers rendered so far for the current question. renderRatingValues uses it to
     * repeat header rows, and an embedded input answer subtracts its own count again.
     */
    private int answerCount = 0;
    private final Random random = new Random();
    /**
     * A fresh random value for each new interview, drawn in startNewSurvey.
     */
    private long randomSeed = 0L;
    /**
     * Script collected during rendering and emitted once in the finalJS slot; renderSurveyPage
     * empties it after use.
     */
    private final StringBuilder finalJs = new StringBuilder();
    /**
     * Minimum display time in seconds of the last shown question on the page, 0 when there is
     * none; renderQuestions converts it to milliseconds for the template.
     */
    private Double minDisplaySeconds = 0d;
    public final LinkedHashMap<Integer, Datalist> dataLists = new LinkedHashMap<>();
    /**
     * Question ids rendered on the current page, in display order; loadFromJson, goBack and the
     * set and jump handling work only on these.
     */
    public final ArrayList<Integer> displayedQuestionIds = new ArrayList<>();
    /**
     * Evaluations recorded for the debug command table. recordCommand skips duplicates by hash,
     * and renderCommandTable empties the log.
     */
    private final ArrayList<Command> commandLog = new ArrayList<>();
    /**
     * Plain texts of the rendered questions and input answers, keyed like Q4 or Q4A2, with tags
     * stripped and variables resolved; cleared for each page.
     */
    public final HashMap<String, CharSequence> questionTexts = new HashMap<>();
    /**
     * Form field keys rendered on the current page, such as Q4, Q4A2 or Q4A2_1; cleared for each
     * page.
     */
    protected final ArrayList<String> renderedFieldKeys = new ArrayList<>();
    public String exportVersion;
    public String adminId;
    public String adminName;
    public String exportTime;
    public String exportUrl;
    public String importUrl;
    public String projectId;
    public String projectName;
    public String surveyId;
    public String surveyName;
    public String startText;
    public String endText;
    public String screenoutTexts;
    public boolean autoExport;

    /**
     * The listener is stored only through a WeakReference, and the three singletons are fetched
     * once here.
     */
    protected SurveyController(ProgressListener messageHandler) {
        SurveyUtils.log("Constructor GMobilingress");

        this.context = SurveyManager.getInstance();
        this.database = AppDatabase.getInstance();
        this.translations = Translations.getInstance();

        this.messageHandler = new WeakReference<>(messageHandler);
    }

    // rotates the order by offset; with autoExclusive the last element keeps its place
    private static Set<Integer> rotateOrder(Set<Integer> order, int offset, boolean autoExclusive) {
        // Offset 0 returns the given set itself, not a copy.
        if (offset == 0) return order;

        // With autoExclusive the last element is left out of the rotation and added back at the
        // end, so the set then needs at least two elements.
        int size = order.size();
        if (autoExclusive) {
            size--;
        }

        // A non-negative offset keeps j in range. Example: order [1,2,3,4] with offset 5 and no
        // autoExclusive gives shift 1 and the order [4,1,2,3]. With autoExclusive the size is 3
        // and the shift 2, so the first three become [2,3,1] and 4 stays last.
        int shift = offset % size;
        if (shift == 0) return order;

        LinkedHashSet<Integer> tOrder = new LinkedHashSet<>();
        Integer[] old = order.toArray(new Integer[0]);

        for (int i = 0; i < size; i++) {
            int j = (i - shift + size) % size;

            tOrder.add(old[j]);
        }
        if (autoExclusive) {
            tOrder.add(old[size]);
        }
        return tOrder;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Called on user activity: it postpones the next update check by 30 minutes through
     * isUpdateCheckDue and lets a later check run again after a skip.
     */
    public void recordActivity() {
        lastActivityTime = System.currentTimeMillis();
        updateCheckSkipped = false;
    }

    public boolean isUsingLocation() {
        return usesLocation;
    }

    public void setUsesLocation(boolean usesLocation) {
        this.usesLocation = usesLocation;
    }

    /**
     * Makes getExportFilename return the given name instead of the default built from the project,
     * survey and questionnaire ids.
     */
    public void setCustomExportName(String customExportName) {
        exportNameMode = 1;
        this.customExportName = customExportName;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int val) {
        this.statusCode = val;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        SurveyUtils.log("finalize: GMobilingress");
    }

    /**
     * The queued script runs in the finalJS slot of the next page built by renderSurveyPage.
     */
    public void appendJs(String val) {
        finalJs.append(val);
    }

    /**
     * Renders the given buttons template into buttons.tpl and uses the rendered text as the
     * template of a fresh engine. Callers can then still set placeholders the inner template
     * carries, such as btnBackDisplay.
     */
    private TemplateEngine buildButtonsTemplate(String template) {
        TemplateEngine buttons0 = context.createSettings("buttons.tpl");
        buttons0.set("buttonsPosition", context.getButtonPosition().toString());
        buttons0.set("buttons", context.createSettings(template).render(false));

        TemplateEngine result = new TemplateEngine();
        result.template = buttons0.render(false);
        return result;
    }

    /**
     * Builds the common frame of every screen from site.tpl: layout direction, logo, stylesheets,
     * box and font sizes, date picker texts and the button bar. A null buttons template hides the
     * footer.
     */
    private TemplateEngine buildSitePage(String language, TemplateEngine buttons) {

        TemplateEngine site = context.createSettings("site.tpl");
        site.set("applicationStatus", "state_" + context.getMode());
        site.set("fastClick", AppUtils.getFastClickScript());
        site.set("viewport", buildTitle());
        site.set("buttonsPosition", context.getButtonPosition().toString());
        // When a fallback URL is also set, the next block overwrites this plain logo with a
        // variant that carries an onerror handler.
        if (surveyLogoUrl != null) {
            site.set("surveyLogo", String.format(Locale.US, "<img src='%s' id='surveyLogo' alt='' />", surveyLogoUrl));
        }
        if (surveyLogoUrl != null && surveyLogoFallbackUrl != null) {
            site.set("surveyLogo", String.format(Locale.US,
                    "<img src='%s' onerror='this.src=\"%s\";' id='surveyLogo' alt='' />", surveyLogoFallbackUrl, surveyLogoUrl));
        }
        // Languages listed as right-to-left get rtl as the base direction; all others get ltr.
        if (Arrays.asList(AppConstants.rightToLeftLanguages).contains(language)) {
            site.set("baseDirection", "rtl");
        } else {
            site.set("baseDirection", "ltr");
        }
        site.set("hamburgemenu", SurveyUtils.getHamburgerMenu());

        // css region --------------------------------------------------------------------------------------
        site.set("css", "");
        // Stylesheet imports are appended in a fixed order. The optional customer and survey
        // sheets follow the general ones, and only when their files exist, so under CSS cascading
        // their rules come later.
        site.append("css", "@import \"./general/fonts/roboto.css\";\n");
        site.append("css", "@import \"./general/general.css\";\n");
        site.append("css", "@import \"./general/DateTimePicker.css\";\n");
        site.append("css", "@import \"./general/lightbox.css\";\n");
        File fCustomerCSS = new File(context.getGeneralDir(), "customer.css");
        if (fCustomerCSS.exists()) {
            site.append("css", "@import \"./general/customer.css\";\n");
        }
        File fSurveyCSS = new File(context.getCurrentSurveyDir(), "survey.css");
        if (fSurveyCSS.exists()) {
            site.append("css", "@import \"./current_survey/survey.css\";\n");
        }
        site.append("css", "\n");

        // boxes.css
        float scale = SurveyUtils.parseIntOrZero(context.getBoxesSize()) / 100f;
        // The boxes size setting is a percentage: 150 gives scale 1.5, so a 35 pixel box becomes
        // 52 after the cast drops the fraction of 52.5. An unparsable setting gives scale 0.
        TemplateEngine boxesTpl = context.createSettings("boxes.css");
        boxesTpl.set("boxesWidth", (int) (boxWidth * scale));
        boxesTpl.set("boxesHeight", (int) (boxHeight * scale));
        boxesTpl.set("boxes", boxesContent);
        site.append("css", boxesTpl.render() + "\n");

        TemplateEngine sizesTpl = context.createSettings("sizes.css");
        sizesTpl.set("fontSize", context.getFontSize());
        int fontSizeInputs = SurveyUtils.parseIntOrZero(context.getFontSizeInputs());
        sizesTpl.set("fontSizeInputs", fontSizeInputs);
        // Textareas get 90 percent of the input font size, truncated: 16 becomes 14.
        sizesTpl.set("fontSizeTextarea", (int) ((float) fontSizeInputs * 0.9));
        site.append("css", sizesTpl.render() + "\n");
        // <--
        site.append("css", "\n\n");

        // DateTimePickerSettings region -------------------------------------------------------------------
        site.set("DateTimePicker", buildDateTimePickerSettings());
        // <--

        if (buttons == null) {
            // Without buttons the footer is hidden. Inline position puts the buttons into the
            // content slot buttons1 and also hides the footer; other positions use the footer slot
            // buttons2.
            site.set("footerDisplay", "none");
        } else {
            if (context.getButtonPosition() == AppConstants.DisplayLayout.inline) {
                site.set("buttons1", buttons.render());
                site.set("footerDisplay", "none");
            } else {
                site.set("buttons2", buttons.render());
            }
        }
        return site;
    }

    /**
     * Renders the current question page or the end page. renderQuestions must run first, because
     * it sets finished, displayedQuestionIds and the queued script that the buttons and the
     * finalJS slot depend on.
     */
    public String renderSurveyPage() {
        String content = renderQuestions();

        TemplateEngine buttons = buildButtonsTemplate("surveyButtons.tpl");
        // All three buttons start hidden; the blocks below reveal back and continue when they have
        // a non-empty caption.
        buttons.set("btnStartDisplay", "none");
        buttons.set("btnBackDisplay", "none");
        buttons.set("btnContinueDisplay", "none");

        buttons.set("btnStartValue", "start");
        buttons.set("btnBackValue", "back");
        buttons.set("btnContinueValue", "back");

        // Back appears only on a running interview that has not disabled it and that has an order
        // token to return to; loadFromJson pushes such tokens on page changes.
        if (!finished && !backDisabled) {
            if (state.orderTokens.size() > 0) {
                String s = getBackButtonText();
                if (!"".equals(s)) {
                    buttons.set("btnBackDisplay", "");
                    buttons.set("btnBackValue", s);
                }
            }
        }

        // Continue does not depend on finished, so it also shows on the end page whenever its
        // caption is not empty.
        String s = getContinueButtonText();
        if (!"".equals(s)) {
            buttons.set("btnContinueDisplay", "");
            buttons.set("btnContinueValue", s);
        }

        TemplateEngine site = buildSitePage(language, buttons);
        site.set("content", content);
        site.set("additionalContent", additionalContent);
        site.set("commands", renderCommandTable());

        // Only top placement inserts the progress bar inline; other placements render no bar here.
        if (context.getProgressbarPosition() == AppConstants.Placement.top) {
            site.set("progressBarInline", renderProgressBar());
        }

        String surveyStatus = "survey";
        // Status 5 and status 31 both mark the end page.
        if (statusCode > 4) {
            surveyStatus = "end";
        }
        site.set("surveyStatus", surveyStatus);

        String finalJsText;
        // The queued script is taken and the buffer emptied, so each script runs on exactly one
        // page.
        String finalJs0 = finalJs.toString();
        if (finalJs.length() == 0) {
            finalJsText = "";
        } else {
            finalJsText = finalJs0;
        }
        finalJs.setLength(0);
        site.set("finalJS", finalJsText);

        QuestionDefinition currentQuestion = getCurrentQuestion();
        if (currentQuestion != null) {
            context.log(String.format(Locale.US, "obtainCurrentPage: Page: %d, FID: %d", currentQuestion.page, currentQuestion.getId()));
        } else {
            context.log("obtainCurrentPage: Page: NULL, FID: NULL, surveyStatus " + surveyStatus);
        }

        // Notifies the manager after the page data is prepared and before the final render.
        context.onResume();

        return site.render();
    }

    /**
     * The percentage from calculateProgress goes into the progress bar template.
     */
    private String renderProgressBar() {
        int progress = calculateProgress();

        TemplateEngine pb = context.createSettings("progressbar01.tpl");
        pb.set("progress", progress);

        return pb.render();
    }

    /**
     * Renders the debug table of recorded evaluations, but only while the one-time flag is set and
     * the log is not empty.
     */
    private String renderCommandTable() {
        if (!context.isShowCommandTableOnce()) {
            return "";
        }

        if (commandLog.size() == 0) {
            return "";
        }

        TemplateEngine t0 = context.createSettings("commandTable.tpl");
        t0.set("position", translations.translateIn(language, "thCommandPosition"));
        t0.set("type", translations.translateIn(language, "thCommandType"));
        t0.set("unparsed", translations.translateIn(language, "thCommandUnparsed"));
        t0.set("parsed", translations.translateIn(language, "thCommandParsed"));
        t0.set("return", translations.translateIn(language, "thCommandReturn"));

        TemplateEngine tr0 = context.createSettings("commandTableRow.tpl");

        StringBuilder sb = new StringBuilder();
        // A single row template is reused; resetKeepAlignment clears the previous row's values
        // before each command.
        for (Command c : commandLog) {
            tr0.resetKeepAlignment();
            tr0.set("position", c.position);
            tr0.set("type", c.type.toString());
            // The iff command type is displayed as if.
            if (c.type == CommandType.iff) {
                tr0.set("type", "if");
            }
            tr0.set("unparsed", c.unparsed);
            tr0.set("parsed", c.parsed);
            tr0.set("result", c.result);

            sb.append(tr0.render());
        }

        t0.set("content", sb.toString());
        // Clearing the log here means every recorded command appears in exactly one table.
        commandLog.clear();
        return t0.render();
    }

    /**
     * Emits JavaScript assignments for the date picker with translated, quote-escaped names. Days
     * run from Sunday to Saturday, and each key is looked up in the current language.
     */
    private String buildDateTimePickerSettings() {
        StringBuilder result = new StringBuilder("\n\n\n// DateTimePickerSettings\n\n");
        String format = "DateTimePicker.days = ['%s', '%s', '%s', '%s', '%s', '%s', '%s'];\n";
        String days = String.format(format,
                SurveyUtils.escapeQuotes(translations.translateIn(language, "So//weekday Sunday")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Mo//weekday Monday")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Di//weekday Tuesday")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Mi//weekday Wednesday")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Do//weekday Thursday")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Fr//weekday Friday")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Sa//weekday Saturday")));
        result.append(days);

        format = "DateTimePicker.months = ['%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s'];\n";
        String months = String.format(format,
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Januar")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Februar")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "M\u00e4rz")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "April")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Mai")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Juni")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Juli")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "August")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "September")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Oktober")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "November")),
                SurveyUtils.escapeQuotes(translations.translateIn(language, "Dezember")));
        result.append(months);

        // Also sets the calendar week abbreviation and the captions for today, now and the clock.
        result.append(String.format("DateTimePicker.calendarWeekAbbreviation = '%s';\n", SurveyUtils.escapeQuotes(translations.translateIn(language, "KW"))));
        result.append(String.format("DateTimePicker.buttonTodayValue = '%s';\n", SurveyUtils.escapeQuotes(translations.translateIn(language, "Heute"))));
        result.append(String.format("DateTimePicker.buttonNowValue = '%s';\n", SurveyUtils.escapeQuotes(translations.translateIn(language, "Jetzt"))));
        result.append(String.format("DateTimePicker.clockValue = '%s';\n", SurveyUtils.escapeQuotes(translations.translateIn(language, "Uhr"))));
        return result.toString();
    }

    /**
     * Caption of the continue button: the last displayed question's own caption for the language,
     * or else the translated default. The last displayed id must exist in the questionnaire.
     */
    private String getContinueButtonText() {
        Integer lastQId = ListUtils.lastElement(displayedQuestionIds);
        if (lastQId != null) {
            String n = questionnaire.questions.get(lastQId).nextButtonTextFor(language);
            if (n != null) {
                return n;
            }
        }
        return translations.translateIn(language, "cont");
    }

    /**
     * Same lookup as for the continue caption, applied to the back button.
     */
    private String getBackButtonText() {
        Integer lastQId = ListUtils.lastElement(displayedQuestionIds);
        if (lastQId != null) {
            String b = questionnaire.questions.get(lastQId).backButtonTextFor(language);
            if (b != null) {
                return b;
            }
        }
        return translations.translateIn(language, "back");
    }

    /**
     * Builds the HTML of the page that holds currentQuestionId. Each question of that page is
     * shown when goBack forced it or when its showIf holds, and the shown ids are recorded for
     * submission and order tracking.
     */
    private String renderQuestions() {
        displayedQuestionIds.clear();
        renderedFieldKeys.clear();
        questionTexts.clear();
        SafeStringBuilder sb = new SafeStringBuilder();

        // No current question means the interview is over, so the end or screenout text is
        // rendered instead.
        QuestionDefinition q = getCurrentQuestion();
        if (q == null) {
            return renderSurveyEnd();
        }

        currentPageId = q.page;
        // Element ids restart for each page.
        elementCounter = 0;

        String pageText = "";
        String qSeparator = null;
        boolean first = true;
        // groupedQuestionIds maps a page to its question ids in order; the page id comes from the
        // current question.
        for (int i = 0; i < state.groupedQuestionIds.get(currentPageId).size(); i++) {
            Integer fid = state.groupedQuestionIds.get(currentPageId).get(i);
            QuestionDefinition question = questionnaire.questions.get(fid);
            if (i == 0) {
                // The page text is taken from the first question of the page, even when that
                // question is hidden.
                pageText = question.pageText;
            }
            // Forced ids are compared as strings because goBack keeps them split from the order
            // token.
            boolean show = forcedQuestionIds != null ? forcedQuestionIds.contains(String.valueOf(fid))
                    : testCondition(question.showIf, fid, CommandType.showif, "Q" + fid);
            if (show) {
                displayedQuestionIds.add(fid);
                // Reset for every shown question, so the last shown question's min_display_time
                // decides. Example: "4.5" gives minDisplayTime 4500.0.
                minDisplaySeconds = .0;
                if (question.minDisplayTime != null) {
                    minDisplaySeconds = SurveyUtils.parseDoubleOrZero(question.minDisplayTime);
                }
                if (!first) {
                    if (qSeparator == null) {
                        // The separator template is rendered at most once per page and is placed
                        // only between shown questions.
                        qSeparator = context.createSettings("questionSeparator.tpl").render();
                    }
                    sb.append(qSeparator);
                    sb.append("\n");
                }
                sb.append(renderQuestion(fid));
                sb.append("\n");
                // Ends as the last shown question, which later decides the next step in
                // resolveNextQuestion.
                currentQuestionId = fid;
                first = false;
            }
        }

        // Forced ids serve a single render only.
        forcedQuestionIds = null;
        if (sb.length() == 0) {

            // Nothing was shown on this page, so currentQuestionId still holds the page's starting
            // question. The walk moves to that question's next step and renders the new page
            // recursively, once per empty page; with no next step a fixed text is returned.
            Integer nextQid = state.questions.get(currentQuestionId).next;
            if (nextQid != null) {
                currentQuestionId = nextQid;
                return renderQuestions();
            }

            return "kein Inhalt - Ende anzeigen?";
        }
        // allQuestionOrder keeps every display in sequence, including repeats after going back.
        state.allQuestionOrder.addAll(displayedQuestionIds);
        if (displayedQuestionIds.size() > 0) {
            // The last shown question becomes the selected id that is saved as current_FID.
            state.selectedId = displayedQuestionIds.get(displayedQuestionIds.size() - 1);
        }

        if (displayedQuestionIds.size() > 1) {
            // The page text appears only on pages with more than one shown question.
            if (!"".equals(pageText)) {
                TemplateEngine tprtc = context.createSettings("pageText.tpl");
                tprtc.set("page_text", pageText);
                sb.prepend(tprtc.render() + "\n");
            }
        }

        if (minDisplaySeconds != 0) {
            // Example: a minimum display time of 4.5 seconds is passed to the template as 4500.0.
            TemplateEngine tpl = context.createSettings("minDisplayTime.tpl");
            tpl.set("minDisplayTime", String.valueOf(minDisplaySeconds * 1000));
            finalJs.append(tpl.render());
            finalJs.append("\n\n");
        }

        // Placeholders in the whole page are resolved last, after every question and answer has
        // been rendered.
        return processVariables(sb.toString());
    }

    /**
     * Renders the closing text. It marks the interview finished and, unless the interview was
     * resumed, queues a surveyStart command after 300 ms when auto start is on.
     */
    private String renderSurveyEnd() {
        finished = true;

        if (!resumed && autoStartSurvey) {
            appendJs("$(function() {setTimeout('sendCommand(\"surveyStart\")', 300)});");
        }

        // A screenout takes priority over the normal end and has its own status.
        if (screenoutCode != null) {
            return renderScreenout();
        }

        // Status 5 is set before saving, so saveResult also stores quota counts and raises the
        // complete count.
        statusCode = 5;
        saveAndNotify();
        // The save posts 22 to the listener, and this call posts 75 before the end text is built.
        postStatus(75);
        return renderEndText();
    }

    private String renderScreenout() {
        statusCode = 31;
        saveAndNotify();

        String s = translations.translateIn(language, "strSCREENOUT");
        // Codes other than 1 get their number appended to the translated default.
        if (screenoutCode != 1) {
            s += screenoutCode;
        }
        if (screenoutTexts != null) {
            // screenoutTexts holds texts separated by ---, picked by the 1-based code. Example:
            // "A---B" with code 2 gives "B". With code 3 there is no third text, so the default
            // plus 3 remains; an empty chosen text also keeps the default.
            String[] screenouts = screenoutTexts.split("---");
            if (screenouts.length >= screenoutCode && !"".equals(screenouts[screenoutCode - 1])) {
                s = screenouts[screenoutCode - 1].trim();
            }

        }

        TemplateEngine div = context.createSettings("simpleDiv.tpl");
        div.set("params", "id='txtScreenout'");

        // Line breaks become <br /> and showtext conditions are resolved, with 0 as the question
        // scope.
        SafeStringBuilder content = new SafeStringBuilder(s);
        SurveyUtils.convertNewlinesToBr(content);
        processShowText(content, 0);

        div.set("content", content.toString());
        return div.render();
    }

    /**
     * Runs a text through the shared pipeline: line breaks to <br />, the pending embedded input,
     * showtext conditions, media tokens and script blocks. Because showtext runs before media,
     * media inside a hidden block is dropped without being looked up.
     */
    protected String processText(String text, Integer questionId) {
        SafeStringBuilder sb = new SafeStringBuilder(text);

        SurveyUtils.convertNewlinesToBr(sb);
        // The pending input field is inserted into the first processed text that contains its key;
        // the key is then cleared, so it is used only once.
        if (!pendingInputKey.equals("") && sb.contains(pendingInputKey)) {
            sb.replaceBounded(pendingInputKey, pendingInputValue);
            pendingInputKey = "";
        }

        processShowText(sb, questionId);

        processMedia(sb);
        processScripts(sb, questionId);

        return sb.toString();
    }

    /**
     * Builds one question block: the text with an optional footer, the answers, the error message,
     * the reset button and type-specific scripts. markStart records the display start on the
     * question's FlowStep.
     */
    private String renderQuestion(Integer questionId) {
        TemplateEngine q = context.createSettings("question.tpl");

        FlowStep fs = state.questions.get(questionId);
        fs.markStart();

        QuestionDefinition question = questionnaire.questions.get(questionId);

        // Ranking values are validated before the answers are rendered, so invalid ranks are
        // already cleared in the shown fields.
        if (question.type == QuestionDefinition.QuestionType.ranking) {
            validateRanking(question);
        }
        // A [footer] marker splits the processed text. The first part is the question text; the
        // second becomes the footer only when there are exactly two parts.
        String parts[] = processText(question.textFor(language), questionId).split("\\[footer\\]");
        String questionText = "";
        if (parts.length > 0) {
            questionText = parts[0];
        }
        // question text can get inline-inputs in table questions
        if (question.type == QuestionDefinition.QuestionType.table) {
            // replaceInlineInputs also adds each inline field key to renderedFieldKeys.
            questionText = replaceInlineInputs(questionId, questionText);
        }

        // A plain-text copy is kept under Q plus the id.
        questionTexts.put("Q" + questionId, processVariables(SurveyUtils.stripTags(questionText)));

        if (question.type == QuestionDefinition.QuestionType.inputsingle) {
            // An inputsingle question with a dynamic datalist gets the text field and show-all
            // button from renderDatalistDynamic below its text.
            if (question.datalistDynamic != null) {
                StringBuilder sb0 = new StringBuilder();
                sb0.append(questionText);

                sb0.append(renderDatalistDynamic(question));
                questionText = sb0.toString();
            }
        }

        q.set("id", "Q" + questionId);
        q.set("question", questionText);

        // Answers are rendered after the question text; this also fills shownAnswers, which
        // replacePlurals reads at the end.
        String answers = renderAnswers(questionId);
        q.set("answers", answers);

        if (parts.length == 2) {

            // question text can get inline-inputs in table questions
            String footer = parts[1];
            if (question.type == QuestionDefinition.QuestionType.table) {
                footer = replaceInlineInputs(questionId, footer);
            }
            // strip a leading line break from the footer
            if (footer.startsWith("<br />")) {
                // Six characters is the length of <br />.
                footer = footer.substring(6);
            }
            q.set("footer", footer);
        }

        // Error messages come from the FlowStep; an empty one shows nothing.
        String errorMessage = state.questions.get(questionId).errorMessage;
        if (errorMessage != null && !"".equals(errorMessage)) {
            TemplateEngine err = context.createSettings("error.tpl");
            err.set("error", errorMessage);
            q.set("error", err.render());
        }

        if (question.hasResetButton()) {
            TemplateEngine btnReset = context.createSettings("resetButton.tpl");
            btnReset.set("FID", questionId.intValue());
            q.set("resetButton", btnReset.render());
        }

        SafeStringBuilder result = new SafeStringBuilder(q.render());

        if (question.type == QuestionDefinition.QuestionType.interviewer) {
            // Interviewer questions with a positive autoforward time submit themselves: 2.5
            // seconds becomes a sendData timeout of 2500.0 ms.
            if (question.autoforwardTime > 0.0 && sendDataScriptEnabled) {
                result.append("<script type=\"text/javascript\"> ");
                result.append("window.setTimeout(\"sendData()\", " + question.autoforwardTime.doubleValue() * 1000.0 + " ); ");
                result.append("</script>");
            }
        }

        if (question.type == QuestionDefinition.QuestionType.ranking) {
            appendRankingScript(questionId, result);
        }


        // Only these two placeholders are replaced within the block; all others are left for
        // processVariables on the whole page.
        result.replaceBounded("%Q_NUMBER%", String.valueOf(questionId));
        result.replaceBounded("%QUESTIONNAIRE_VERSION%", String.valueOf(questionnaire.getVersion()));

        replacePlurals(result, questionId);
        return result.toString();

    }

    /**
     * Resolves {plural:one:many} tokens: the first variant when exactly one answer was shown, the
     * second otherwise. Example: {plural:item:items} with three shown answers gives items.
     */
    private void replacePlurals(SafeStringBuilder sb, Integer questionId) {
        if (!sb.contains("{plural:")) {
            return;
        }

        Pattern pattern = Pattern.compile("\\{plural:(.*?):(.*?)\\}");
        Matcher matcher = pattern.matcher(sb.toString());
        while (matcher.find()) {
            // shownAnswers is filled by renderAnswers, so this must run after the answers are
            // rendered.
            if (state.questions.get(questionId).shownAnswers.size() == 1) {
                sb.replaceBounded(matcher.group(), matcher.group(1));
            } else {
                sb.replaceBounded(matcher.group(), matcher.group(2));
            }
        }

    }

    /**
     * Appends a script that registers the question HTML and the rank labels, then calls
     * initRanking for the element Q plus the id. Labels come from getAnswerValue for indexes 0 up
     * to the ranking count, with single quotes escaped for the JavaScript string.
     */
    private void appendRankingScript(Integer questionId, SafeStringBuilder script) {
        String elementId;

        script.append("\n");
        script.append("<script type=\"text/javascript\">").append("\n");
        script.append("/*<![CDATA[*/").append("\n\n");
        elementId = "Q" + questionId;
        QuestionDefinition question = questionnaire.questions.get(questionId);
        script.append("rankingQuestions['" + elementId + "'] = dge('" + elementId + "_question').innerHTML;").append("\n\n");
        script.append("rankingValues['" + elementId + "'] = new Array();").append("\n");

        for (int i = 0; i < question.getRankingCount(); i++) {
            String s = question.getAnswerValue(i, language);
            s = s.replace("'", "\\'");

            script.append("rankingValues['" + elementId + "'].push('" + s + "');");
            script.append("\n");
        }
        script.append("\n");

        script.append("initRanking('" + elementId + "');").append("\n\n");

        script.append("/*]]>*/").append("\n");
        script.append("</script>").append("\n\n");
    }

    /**
     * Chooses the answer rendering by question type. Datalist types return early, and rating types
     * may switch to the transposed or mobile layout; all others loop over the answers in the
     * chosen order. shownAnswers is cleared first and refilled with each answer that passes its
     * showIf.
     */
    private String renderAnswers(Integer questionId) {
        QuestionDefinition question = questionnaire.questions.get(questionId);
        FlowStep fs = state.questions.get(questionId);

        fs.shownAnswers.clear();

        TemplateEngine a = context.createSettings("answers.tpl");
        a.set("FID", questionId.intValue());

        if (question.type == QuestionDefinition.QuestionType.inputmultiple) {
            a.set("answers", renderDatalistMultiple(question, fs));
            return a.render();
        }

        if (question.type == QuestionDefinition.QuestionType.inputsingle) {
            a.set("answers", renderDatalistSingle(question, "", question.datalistDynamic == null));
            return a.render();
        }

        // Questions without answers render nothing, not even the answers template.
        if (question.answers.size() == 0) {
            return "";
        }

        if (question.type == QuestionDefinition.QuestionType.table) {
            buildColumnMask(question, fs);
        }

        if ((question.type == QuestionDefinition.QuestionType.rating) || (question.type == QuestionDefinition.QuestionType.ratingmultiple)) {
            // Column masks are recomputed on each render, so showcolumn conditions follow the
            // current answers.
            calculateColumnMasks(question, fs);

            // Any switchAxes value other than off renders the transposed layout, unless the
            // question uses a dropdown.
            boolean renderAxesVariantFlipped = (question.switchAxes != QuestionDefinition.Randomization.off) && !question.dropdown;
            if (renderAxesVariantFlipped) {
                return renderSwitchAxes(question, fs);
            }
            // The mobile layout is used when the question asks for it, or on a mobile device for
            // questions set to standard.
            boolean renderRatingTable = (question.displayType == AppConstants.DeviceClass.mobile)
                    || ("mobile".equals(context.getDeviceTypeName()) && (question.displayType == AppConstants.DeviceClass.standard));
            if (renderRatingTable) {
                return renderRatingTable(question, fs);
            }

            // Example: visibleColumns 5 gives a column count of 6, or 7 with answer hints.
            int c = fs.visibleColumns + 1;
            if (question.hasAnswerHints) {
                c++;
            }
            columnCount = String.valueOf(c);
        }

        SafeStringBuilder aSB = new SafeStringBuilder();

        answerCount = 0;
        int offset = 0;
        // With several stored answer orders, the variant is (tan + session id) modulo the count:
        // tan 7, session 3 and four orders pick variant 2.
        if (question.answerOrderCount > 1) {
            offset = (tan + context.getSessionId()) % question.answerOrderCount;
            context.log("using aOrder #" + offset);
        }
        ArrayList<Integer> aOrder = question.sortedAnswerIds(offset, language);

        boolean showAutoComplete = false;
        SelectBuilder dropdown = null;

        for (int idx = 0; idx < aOrder.size(); idx++) {
            int aid = aOrder.get(idx);

            Question answer = question.answers.get(aid);
            // Answers that fail showIf are skipped entirely and do not count toward answerCount.
            boolean isShown = testCondition(answer.showIf, question.questionId,
                    CommandType.showif, "Q" + question.questionId + "A" + aid);
            if (!isShown) {
                continue;
            }

            fs.shownAnswers.add(aid);

            switch (answer.answerType) {
                case single:
                    aSB.append(renderSingleAnswer(questionId, answer));
                    break;
                case single_dropdown:
                    // The first single_dropdown answer creates one select for all of them and
                    // writes a row holding the marker xxxDROPDOWNxxx; later dropdown answers only
                    // add options. After the loop the marker is replaced by the rendered select,
                    // so every option is included.
                    if (!showAutoComplete) {
                        String key = "Q" + question.questionId;

                        dropdown = new SelectBuilder(key);
                        dropdown.setCssClass("combobox");
                        dropdown.emptyOptionFirst = true;
                        dropdown.setSelected(state.fieldValues.get(key));
                        renderedFieldKeys.add(key);
                        // A non-empty first-value caption becomes an option with an empty value.
                        if (!question.dropdownFirstValueFor(language).equals("")) {
                            dropdown.addOption("", question.dropdownFirstValueFor(language));
                        }

                        TemplateEngine aa = context.createSettings("answerInput.tpl");
                        aa.set("class", "answer");
                        aa.set("answer", "<!>");
                        aa.set("colspan", "1");
                        aa.set("class_answer_input_form", "answer_input_form");
                        aa.set("class_answer_input_text", "answer_input_text");
                        aa.set("text", "xxxDROPDOWNxxx");

                        aSB.append(aa.render());
                    }
                    dropdown.addOption(aid, answer.getTextForKey(language));
                    showAutoComplete = true;

                    break;
                case multiple:
                    aSB.append(renderMultipleAnswer(questionId, answer));
                    break;
                case input:
                    aSB.append(renderInputAnswer(question, answer));
                    break;
                case interviewer:
                    // In rating questions, interviewer rows also emit the header rows, so headers
                    // repeat around them just as for rating answers.
                    if (question.type == QuestionDefinition.QuestionType.rating || question.type == QuestionDefinition.QuestionType.ratingmultiple) {
                        aSB.append(renderRatingValues(question, answer, "value_description"));
                        aSB.append(renderRatingValues(question, answer, "value"));
                    }
                    aSB.append(renderInterviewerAnswer(questionId, answer));
                    break;
                case rating:
                    // The header rows are requested before each rating answer, but
                    // renderRatingValues emits them only at the configured repeat positions.
                    aSB.append(renderRatingValues(question, answer, "value_description"));
                    aSB.append(renderRatingValues(question, answer, "value"));
                    aSB.append(renderRatingAnswer(question, answer));
                    break;
                case ranking:
                    aSB.append(renderRankingAnswer(questionId, answer));
                    break;
                case table:
                    aSB.append(renderTableAnswer(questionId, answer));
                    break;
                default:
                    // Unknown answer types render a full-width row with a translated error that
                    // names the type.
                    aSB.append("<tr><td colspan=\"").append(columnCount).append("\">");
                    aSB.append(translations.formatIn(language, "errorNotImplementedAnswerType",
                            new Object[]{String.valueOf(answer.answerType)}));
                    aSB.append("</td></tr>");
                    break;
            }
            // Counted after rendering: an embedded input answer has already decremented the count,
            // so its net effect is zero.
            answerCount++;
            aSB.append("\n");

        }

        if (showAutoComplete) {
            aSB.replaceBounded("xxxDROPDOWNxxx", dropdown.render());
        }

        a.set("answers", aSB.toString());
        return a.render();
    }

    /**
     * Mobile layout of rating questions: one div per shown answer with its text, then for each
     * visible dimension a header and the fields, then an optional hint. Columns are rotated as in
     * the standard layout when column rotation is on.
     */
    private String renderRatingTable(QuestionDefinition question, FlowStep fs) {
        SafeStringBuilder sbResultHTML = new SafeStringBuilder();

        TemplateEngine tAT = context.createSettings("answerTable.tpl");
        TemplateEngine tH = context.createSettings("tableHead.tpl");
        TemplateEngine tC = context.createSettings("tableCell.tpl");

        TemplateEngine tS = context.createSettings(String.format("answerSingle.%s.tpl", context.getBoxesPosition().toString()));
        TemplateEngine tM = context.createSettings(String.format("answerMultiple.%s.tpl", context.getBoxesPosition().toString()));
        TemplateEngine ca = context.createSettings("answers.tpl");

        // Rotation offset for rating columns; 0 keeps the configured order when the question has
        // no column rotation.
        int diffClusters = tan + context.getSessionId();
        if (!question.columnRotation) {
            diffClusters = 0;
        }

        int offset = 0;
        if (question.answerOrderCount > 1) {
            offset = (tan + context.getSessionId()) % question.answerOrderCount;
            context.log("using aOrder #" + offset);
        }
        ArrayList<Integer> aOrder = question.sortedAnswerIds(offset, language);

        String ansTr;
        boolean isFirst = true;

        for (int idx = 0; idx < aOrder.size(); idx++) {
            int aid = aOrder.get(idx);

            Question answer = question.answers.get(aid);
            boolean isShown = testCondition(answer.showIf, question.questionId,
                    CommandType.showif, "Q" + question.questionId + "A" + aid);
            if (!isShown) {
                continue;
            }

            fs.shownAnswers.add(aid);

            TemplateEngine answerRowTemplate = context.createSettings("simpleDiv.tpl");
            answerRowTemplate.set("params", String.format(Locale.US, "id='answer_tr_Q%dA%d'", question.questionId, aid));
            answerRowTemplate.set("content", "");

            // create SPACE column
            TemplateEngine spaceTemplate = context.createSettings("simpleDiv.tpl");
            // Every answer row after the first starts with a spacer div.
            if (!isFirst) {
                spaceTemplate.set("params", "class='answer_rating_answer_space'");
                spaceTemplate.set("content", "<!---->");
                answerRowTemplate.append("content", spaceTemplate.render());
            }

            ca.resetKeepAlignment();
            ca.set("FID", question.questionId + "A" + aid);
            ca.set("answers", "");

            // Input answers render their field directly. When the field is to be embedded into the
            // next answer, renderInputAnswer returns an empty string and this row is skipped.
            if (answer.answerType == Question.AnswerType.input) {
                String inputHtml = renderInputAnswer(question, answer);
                if (!"".equals(inputHtml)) {
                    SurveyUtils.log("obtainQuestionRatingMobile: ");
                    ca.append("answers", inputHtml);
                }
                if (!"".equals(pendingInputKey)) {
                    continue;
                }
            } else {
                ansTr = "answer_rating_text";
                // Answers listed in the FlowStep's errorAnswers get the error class.
                if (fs.errorAnswers.contains(answer.number)) {
                    ansTr += " error";
                }
                // create DESCRIPTION column
                spaceTemplate.set("params", "class='" + ansTr + "'");
                spaceTemplate.set("content", processText(answer.getTextForKey(language), question.questionId));
                answerRowTemplate.append("content", spaceTemplate.render());

                // for all DIMENSION of the rating
                boolean isDimenionFirst = true;
                for (Integer dim : question.ratings.keySet()) {
                    // Dimensions whose mask is 0 have no visible column and are skipped.
                    if (state.questions.get(question.questionId).columnMasks.get(dim) == 0) {
                        continue;
                    }
                    String ratingHint = question.ratings.get(dim).getValue(language);
                    // Each visible dimension starts with its label when it has one. A single-value
                    // rating dimension shows its only value as the label instead, and later
                    // dimensions without either get a spacer.
                    if (ratingHint != null && !"".equals(ratingHint)) {
                        tH.resetKeepAlignment();
                        tH.set("additional", " colspan='2'");
                        tH.set("class", "answer_rating_value_description_text_mobile");
                        tH.set("content", ratingHint);

                        tAT.resetKeepAlignment();
                        tAT.set("content", tH.render());

                        ca.append("answers", tAT.render());
                    } else if (question.type == QuestionDefinition.QuestionType.rating && question.ratings.get(dim).getCount() == 1) {
                        tH.resetKeepAlignment();
                        tH.set("additional", " colspan='2'");
                        tH.set("class", "answer_rating_value_description_text_mobile");
                        tH.set("content", processText(question.ratings.get(dim).getValueFor(1, language), question.questionId));

                        tAT.resetKeepAlignment();
                        tAT.set("content", tH.render());

                        ca.append("answers", tAT.render());
                    } else if (!isDimenionFirst) {
                        tC.resetKeepAlignment();
                        tC.set("additional", " colspan='2'");
                        tC.set("class", "answer_rating_dimension_space");
                        tC.set("content", "<!---->");

                        tAT.resetKeepAlignment();
                        tAT.set("content", tC.render());

                        ca.append("answers", tAT.render());
                    }

                    // Field key per answer and dimension, for example Q4A2_1. Its stored value is
                    // a column number for single choice or a bitmask for multiple choice.
                    String key = String.format(Locale.US, "Q%dA%d_%d", question.questionId, answer.number, dim);
                    int storedValue = SurveyUtils.parseIntOrZero(state.fieldValues.get(key));
                    // An exclusive column that is checked disables all other columns of this
                    // dimension.
                    int exclusionBit = findExclusiveColumn(question, dim, storedValue);

                    for (int cl : rotateOrder(question.ratings.get(dim).getIndices(), diffClusters, question.lastColumnFixed)) {
                        // Column cl owns the bit 2 to the power of cl - 1, so column 3 has bit 4.
                        // Columns whose bit is missing from the mask are hidden.
                        int offsett = (int) Math.pow(2, cl - 1);
                        if ((fs.columnMasks.get(dim) & offsett) == 0) {
                            continue;
                        }

                        switch (question.type) {
                            case ratingmultiple: {
                                String entryName1 = String.format(Locale.US, "%s_%d", key, cl);
                                // The stored value is a bitmask of checked columns: 5 checks
                                // columns 1 and 3.
                                boolean isChecked = ((offsett & storedValue) > 0);
                                String autoexclusive = "";
                                // Exclusive columns carry a data attribute that names the checkbox
                                // for the client script.
                                if (question.ratings.get(dim).exclusiveColumns.get(cl)) {
                                    autoexclusive = String.format(Locale.US, " data-exclusive_multiplematrix='%s'", entryName1);
                                }

                                tM.resetKeepAlignment();
                                tM.set("class", "answer pointer");
                                tM.set("answer", processText(question.ratings.get(dim).getValueFor(cl, language), question.questionId));
                                tM.set("id", entryName1);
                                // While an exclusive column is checked, every other column is
                                // shown unchecked and disabled.
                                if (exclusionBit >= 0 && exclusionBit != cl) {
                                    tM.set("checkbox", HtmlFieldBuilder.checkboxInput(entryName1, "1", false, entryName1, autoexclusive + " disabled='disabled'"));
                                } else {
                                    tM.set("checkbox", HtmlFieldBuilder.checkboxInput(entryName1, "1", isChecked, entryName1, autoexclusive));
                                }

                                ca.append("answers", tM.render());
                                break;
                            }
                            default: {
                                // A dimension with a single value gets a free text field of width
                                // 20 in place of choices.
                                if (question.ratings.get(dim).getCount() == 1) {
                                    Question typeQuestion = new Question();
                                    typeQuestion.displayType = "s";
                                    typeQuestion.inputCols = "20";
                                    typeQuestion.inputRows = "1";
                                    String questionER = HtmlFieldBuilder.questionField(key, state.fieldValues.get(key), typeQuestion, "");

                                    TemplateEngine aa = context.createSettings("answerInput.tpl");
                                    aa.set("colspan", "1");
                                    aa.set("alignment", "right");
                                    aa.set("class", "answer");
                                    aa.set("class_answer_input_form", "answer_input_form");
                                    aa.set("class_answer_input_text", "answer_input_text");
                                    aa.set("answer", "<!---->");
                                    aa.set("text", questionER);

                                    ca.append("answers", aa.render());
                                    break;
                                }
                                // The element id uses cl - 1, while cl itself and the stored value
                                // are passed to radioField; column 3 gets the id suffix _2.
                                String entryName = String.format(Locale.US, "%s_%d", key, cl - 1);
                                tS.resetKeepAlignment();
                                tS.set("class", "answer pointer");
                                tS.set("answer", processText(question.ratings.get(dim).getValueFor(cl, language), question.questionId));
                                tS.set("id", entryName);
                                tS.set("radio", HtmlFieldBuilder.radioField(key, cl, storedValue, entryName, ""));
                                ca.append("answers", tS.render());
                                break;
                            }
                        }
                    }
                    isDimenionFirst = false;
                }
            }

            // create INPUT
            answerRowTemplate.append("content", ca.render());

            // create HINT column
            if (question.hasAnswerHints) {
                // The hint div reuses spaceTemplate with whatever params it last received.
                spaceTemplate.set("content", processText(answer.getHintForKey(language), question.questionId));
                answerRowTemplate.append("content", spaceTemplate.render());
            }

            sbResultHTML.append(answerRowTemplate.render());

            isFirst = false;
        }
        return sbResultHTML.toString();
    }

    /**
     * Returns the first exclusive column, in key order, whose bit is set in the stored mask, or -1
     * when there is none. Only ratingmultiple dimensions that have an exclusive column are
     * checked. Example: column 4 exclusive and stored value 9 (bits 1 and 8) gives 4.
     */
    private int findExclusiveColumn(QuestionDefinition question, int dim, Integer storedValue) {
        int exclusionBit = -1;
        if (question.type == QuestionDefinition.QuestionType.ratingmultiple && question.ratings.get(dim).hasExclusiveColumn()) {
            for (Integer cl : question.ratings.get(dim).exclusiveColumns.keySet()) {
                int offsett = (int) Math.pow(2, cl - 1);
                if (question.ratings.get(dim).exclusiveColumns.get(cl) && ((offsett & storedValue) > 0)) {
                    exclusionBit = cl;
                    break;
                }
            }
        }
        return exclusionBit;
    }

    /**
     * Transposed rating layout: a header row lists the shown answers, then each visible column of
     * each dimension becomes a row with one cell per shown answer. Interviewer answers are left
     * out of both the header and the cells.
     */
    private String renderSwitchAxes(QuestionDefinition question, FlowStep fs) {
        TemplateEngine ca = context.createSettings("answers.tpl");
        ca.set("FID", question.questionId);
        ca.set("answers", "");

        int offset = 0;
        if (question.answerOrderCount > 1) {
            offset = (tan + context.getSessionId()) % question.answerOrderCount;
            context.log("using aOrder #" + offset);
        }

        ArrayList<Integer> aOrder = question.sortedAnswerIds(offset, language);

        TemplateEngine ansrating = context.createSettings("answerRating.tpl");
        ansrating.set("answer", "&nbsp;");
        ansrating.set("class", "answer_rating_value");
        ansrating.set("class1", "answer_rating_text_value");
        ansrating.set("rating", "");

        TemplateEngine ansheader = context.createSettings("tableHead.tpl");
        TemplateEngine anscells = context.createSettings("tableCell.tpl");

        // This first pass fills shownAnswers and the header; the later loops render cells only for
        // the answers it kept.
        for (int idx = 0; idx < aOrder.size(); idx++) {
            int aid = aOrder.get(idx);
            Question answer = question.answers.get(aid);
            if (answer.answerType == Question.AnswerType.interviewer) {
                continue;
            }
            boolean isShown = testCondition(answer.showIf, question.questionId,
                    CommandType.showif, "Q" + question.questionId + "A" + aid);
            if (!isShown) {
                continue;
            }
            fs.shownAnswers.add(aid);

            ansheader.set("class", "answer_rating_value_text");
            if (fs.errorAnswers.contains(answer.number)) {
                ansheader.append("class", " error");
            }
            ansheader.set("content", processText(answer.getTextForKey(language), question.questionId));
            ansrating.append("rating", ansheader.render());
        }
        ca.append("answers", ansrating.render());

        int diffClusters = tan + context.getSessionId();
        if (!question.columnRotation) {
            diffClusters = 0;
        }

        // For ratingmultiple, maps a field key to the exclusive column found checked for it, so
        // the cell pass can disable that key's other columns. When a key is already mapped,
        // scanning the remaining answers for that column stops.
        HashMap<String, Integer> disabledMultiple = new HashMap<>();
        if (question.type == QuestionDefinition.QuestionType.ratingmultiple) {
            for (Integer dim : question.ratings.keySet()) {
                if (state.questions.get(question.questionId).columnMasks.get(dim) == 0) {
                    continue;
                }
                for (int cl : rotateOrder(question.ratings.get(dim).getIndices(), diffClusters, question.lastColumnFixed)) {
                    int offsett = (int) Math.pow(2, cl - 1);
                    if ((fs.columnMasks.get(dim) & offsett) == 0) {
                        continue;
                    }
                    for (int idx = 0; idx < aOrder.size(); idx++) {
                        int aid = aOrder.get(idx);

                        if (!fs.shownAnswers.contains(aid)) {
                            continue;
                        }
                        Question answer = question.answers.get(aid);
                        if (answer.answerType == Question.AnswerType.interviewer) {
                            continue;
                        }

                        String key = "Q" + question.questionId + "A" + answer.number + "_" + dim;
                        int storedValue = SurveyUtils.parseIntOrZero(state.fieldValues.get(key));
                        boolean exclusiveShouldBeSet = ((storedValue & offsett) > 0);
                        if (exclusiveShouldBeSet && question.ratings.get(dim).exclusiveColumns.get(cl)) {
                            if (disabledMultiple.containsKey(key)) {
                                break;
                            }
                            disabledMultiple.put(key, cl);
                        }
                    }
                }
            }
        }

        boolean isFirst = true;
        for (Integer dim : question.ratings.keySet()) {
            if (state.questions.get(question.questionId).columnMasks.get(dim) == 0) {
                continue;
            }

            String ratingHint = question.ratings.get(dim).getValue(language);
            // A description row precedes a dimension when the dimension has a label, and always
            // between dimensions. Its colspan covers all answer cells plus the label column.
            if ((ratingHint != null && !"".equals(ratingHint)) || !isFirst) {
                ansrating.resetKeepAlignment();
                ansrating.set("class", "answer");
                ansrating.set("class1", "answer_rating_switchaxes_description");
                ansrating.set("additional", " colspan=\"" + (fs.shownAnswers.size() + 1) + "\"");
                ansrating.set("answer", processText(ratingHint, question.questionId));
                ca.append("answers", ansrating.render());
            }

            for (int cl : rotateOrder(question.ratings.get(dim).getIndices(), diffClusters, question.lastColumnFixed)) {
                int offsett = (int) Math.pow(2, cl - 1);
                if ((fs.columnMasks.get(dim) & offsett) == 0) {
                    continue;
                }

                ansrating.resetKeepAlignment();
                ansrating.set("class", "answer hoverline");
                ansrating.set("class1", "answer_rating_text");
                ansrating.set("answer", processText(question.ratings.get(dim).getValueFor(cl, language), question.questionId));
                ansrating.set("rating", "");

                // every second cell gets the alternate class
                int cellCounter = 0;
                for (int idx = 0; idx < aOrder.size(); idx++) {
                    int aid = aOrder.get(idx);
                    if (!fs.shownAnswers.contains(aid)) {
                        continue;
                    }

                    Question answer = question.answers.get(aid);
                    if (answer.answerType == Question.AnswerType.interviewer) {
                        continue;
                    }

                    String key = "Q" + question.questionId + "A" + answer.number + "_" + dim;
                    renderedFieldKeys.add(key);
                    int storedValue = SurveyUtils.parseIntOrZero(state.fieldValues.get(key));
                    anscells.resetKeepAlignment();
                    anscells.set("class", "answer_rating_form");
                    // cellCounter runs 0, then 1, is set to -1 and incremented back to 0, so every
                    // second cell gets answer_rating_form_1.
                    if (cellCounter == 1) {
                        anscells.set("class", "answer_rating_form_1");
                        cellCounter = -1;
                    }

                    if (question.type == QuestionDefinition.QuestionType.rating) {
                        String entryName = key + "_" + (cl - 1);
                        String autoClass = "";
                        String hoveredClass = " box-container";
                        // Unique mode marks the radios for the client script. It disables a cell
                        // in this row when the answer already stores a different column, leaving
                        // only the chosen column active for that answer.
                        if (question.switchAxes == QuestionDefinition.Randomization.unique) {
                            autoClass = String.format(Locale.US, " data-switchaxesunique='%d'", question.questionId);
                            if (storedValue != 0 && cl != storedValue) {
                                autoClass += " disabled='disabled'";
                            }
                        }

                        anscells.append("class", hoveredClass);
                        anscells.set("additional", " data-for='" + entryName + "'");
                        anscells.set("content", HtmlFieldBuilder.radioField(key, cl, storedValue, entryName, autoClass));
                    }
                    if (question.type == QuestionDefinition.QuestionType.ratingmultiple) {
                        boolean isChecked = ((storedValue & offsett) > 0);
                        String entryName = key + "_" + cl;

                        String hoveredClass = " box-container";
                        anscells.append("class", hoveredClass);
                        anscells.set("additional", " data-for='" + entryName + "'");

                        String autoClass = "";
                        if (question.ratings.get(dim).exclusiveColumns.get(cl)) {
                            autoClass = String.format(Locale.US, " data-exclusive_multiplematrix='%s'", entryName);
                        }
                        // When a key has a checked exclusive column in another row, this checkbox
                        // is shown unchecked and disabled.
                        if (disabledMultiple.containsKey(key) && (disabledMultiple.get(key).intValue() != cl)) {
                            autoClass += " disabled='disabled'";
                            isChecked = false;
                        }

                        anscells.set("content", HtmlFieldBuilder.checkboxInput(entryName, "1", isChecked, entryName, autoClass));
                    }

                    ansrating.append("rating", anscells.render());
                    cellCounter++;
                }
                ca.append("answers", ansrating.render());
            }
            isFirst = false;
        }

        return ca.render();
    }

    /**
     * A table answer row: cells are built from the answer text, then inline tokens in the rendered
     * row are turned into fields.
     */
    private String renderTableAnswer(Integer questionId, Question answer) {
        TemplateEngine td = context.createSettings("answerTable.tpl");

        String rendered = renderTableCells(questionId, answer);
        td.set("content", rendered);
        applyAnswerClass(td, answer, null);
        return replaceInlineInputs(questionId, td.render());
    }

    /**
     * Replaces inline tokens {type:args} with form fields for the question. args holds a comma
     * list whose first item is appended to Q plus the id to form the field key, followed by
     * semicolon options such as showif:, dropdown: and dropdownfirstvalue:. Example:
     * {input:A2,s,30;showif:Q1==1} in question 12 gives the field Q12A2.
     */
    private String replaceInlineInputs(Integer questionId, String text) {
        SafeStringBuilder sb = new SafeStringBuilder(text);
        Pattern pattern = Pattern.compile("\\{(single|multiple|input|hidden):(.*?)\\}");
        Matcher matcher = pattern.matcher(text);
        QuestionDefinition question = questionnaire.questions.get(questionId);

        while (matcher.find()) {
            String[] fila = matcher.group(2).split(";");
            String[] qdata = fila[0].split(",");

            String filah = matcher.group(2).toLowerCase(Locale.GERMAN);

            // show or hide answers based on command ":showif"
            boolean validInline = true;
            // Every token is counted, hidden ones included, so ids are r or m plus a number that
            // runs per page.
            elementCounter++;
            String key = "Q" + questionId + qdata[0];
            QuestionId qId = new QuestionId(key);
            for (String arg : fila) {
                if (arg.contains("showif:")) {
                    // The option must begin the argument, since the first seven characters,
                    // showif:, are cut off.
                    String command = arg.substring(7).trim();
                    validInline = testCondition(command, questionId, CommandType.showif, key);
                    break;
                }
            }
            if (!validInline) {
                // A failed showif removes the token and adds no field key.
                sb.replaceBounded(matcher.group(0), "");
                continue;
            }
            if (!renderedFieldKeys.contains(key)) {
                renderedFieldKeys.add(key);
            }

            // add inline-questiontype "HIDDEN_INPUT"
            if ("hidden".equals(matcher.group(1).toLowerCase(Locale.US))) {
                String defValue = state.fieldValues.get(key);
                // Hidden fields default to the second list item while nothing is stored; the
                // stored value must not be null.
                if (defValue.equals("") && qdata.length >= 2) {
                    defValue = qdata[1];
                }
                sb.replaceBounded(matcher.group(0), HtmlFieldBuilder.hiddenInput(key, defValue, key));
            }

            // add inline-questiontype "SINGLE"
            if ("single".equals(matcher.group(1).toLowerCase(Locale.US))) {
                // Single tokens default to value 1; an unparsable value becomes 0.
                int value = 1;
                if (qdata.length > 1) {
                    value = SurveyUtils.parseIntOrZero(qdata[1]);
                }

                TemplateEngine singleAnswer = context.createSettings("answerTableRadio.tpl");
                singleAnswer.set("id", "r" + elementCounter);
                singleAnswer.set("content", HtmlFieldBuilder.radioField(key, value, SurveyUtils.parseIntOrZero(state.fieldValues.get(key)), "r" + elementCounter, ""));
                sb.replaceBounded(matcher.group(0), singleAnswer.render());
            }

            // add inline-questiontype "MULTIPLE"
            if ("multiple".equals(matcher.group(1).toLowerCase(Locale.US))) {
                // Multiple tokens check against the second list item, with 1 as the default.
                String checkValue = "1";
                if (qdata.length > 1) {
                    checkValue = qdata[1];
                }
                TemplateEngine mac = context.createSettings("answerTableCheckbox.tpl");
                mac.set("id", "m" + elementCounter);
                mac.set("content", HtmlFieldBuilder.checkboxIfEqual(key, checkValue, state.fieldValues.get(key), "m" + elementCounter, ""));
                sb.replaceBounded(matcher.group(0), mac.render());
            }

            // add inline-questiontype "DATALIST" with style "DROPDOWN"
            if ("input".equals(matcher.group(1).toLowerCase(Locale.US))) {
                boolean isDropdownDatalist = false;
                Datalist dropdownList = null;
                // Detection uses the lowercased args, while the name is read, as written, from the
                // argument that contains dropdown:.
                if (filah.contains("dropdown:")) {
                    String dlname = "";
                    for (String arg : fila) {
                        if (arg.contains("dropdown:")) {
                            dlname = arg.substring(9).trim();
                            break;
                        }
                    }
                    // The datalist is found by name. Without a match no dropdown is built and a
                    // plain field is rendered instead.
                    for (Map.Entry<Integer, Datalist> entry : dataLists.entrySet()) {
                        dropdownList = entry.getValue();
                        if (dropdownList.name.equals(dlname)) {
                            isDropdownDatalist = true;
                            break;
                        }
                    }
                }
                if (isDropdownDatalist) {
                    SelectBuilder dropdown = new SelectBuilder(key);
                    dropdown.setCssClass("combobox");
                    dropdown.setSelected(state.fieldValues.get(key));

                    if (filah.contains("dropdownfirstvalue:")) {
                        for (String arg : fila) {
                            if (arg.contains("dropdownfirstvalue:")) {
                                String value = arg.substring(19).trim();
                                dropdown.addOption("", value);
                                break;
                            }
                        }
                    }
                    for (String id : dropdownList.items.keySet()) {
                        // Each datalist item has its own showIf; hidden items get no option.
                        boolean showif = testCondition(dropdownList.items.get(id).getShowIf(), questionId, CommandType.showif,
                                "Q" + questionId + qdata[0] + ", DL-ID " + id);
                        if (!showif) continue;
                        String value = dropdownList.items.get(id).getValue();
                        dropdown.addOption(id, value);
                    }
                    sb.replaceBounded(matcher.group(0), dropdown.render());
                } else {
                    Question typeQuestion = null;
                    if (question.answerLookup != null) {
                        // Field settings come from the answer with the same number when the
                        // question has a lookup. Its number is overwritten, and if it has no
                        // display type, the list supplies type, columns and rows, with defaults s,
                        // 20 and 1.
                        typeQuestion = question.answerLookup.get(qId.answerNo);
                    }
                    if (typeQuestion == null) {
                        typeQuestion = new Question();
                    }

                    typeQuestion.number = qId.answerNo;
                    if (typeQuestion.displayType == null) {
                        typeQuestion.displayType = qdata.length < 2 ? "s" : qdata[1];
                        typeQuestion.inputCols = qdata.length < 3 ? "20" : qdata[2];
                        typeQuestion.inputRows = qdata.length < 4 ? "1" : qdata[3];
                    }
                    if ("photo".equals(typeQuestion.displayType)) {
                        typeQuestion.hint = translations.translateIn(language, "capturePhoto");
                    }

                    sb.replaceBounded(matcher.group(0), HtmlFieldBuilder.questionFieldDefault(key, state.fieldValues.get(key), typeQuestion));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Splits the answer text on | into cells: cell 0 is the row text and the rest are answer
     * cells. With column rotation the answer cells are reordered by rotateOrder. Example:
     * Row|a|b|c with offset 1 gives the order 0, 3, 1, 2, so the cells read Row, c, a, b.
     */
    private String renderTableCells(Integer questionId, Question answer) {
        QuestionDefinition question = questionnaire.questions.get(questionId);
        FlowStep fs = state.questions.get(questionId);
        SafeStringBuilder sb = new SafeStringBuilder();

        String[] cellTexts = answer.getTextForKey(language).split("\\|");
        LinkedHashSet<Integer> rotatedOrder = new LinkedHashSet<>();

        for (int i = 1; i < cellTexts.length; i++) {
            rotatedOrder.add(i);
        }
        if (question.columnRotation) {
            rotatedOrder = (LinkedHashSet<Integer>) rotateOrder(rotatedOrder, tan + context.getSessionId(), false);
        }
        ArrayList<Integer> aOrder = new ArrayList<>();
        aOrder.add(0);
        aOrder.addAll(rotatedOrder);
        TemplateEngine td = context.createSettings("answerTableCell.tpl");

        for (int idx = 0; idx < cellTexts.length; idx++) {
            // check for "showcolumn" conditions and skip cells marked "false".
            //  idx == 0: cell contains question text
            //  idx  > 0: cell contains answer
            if (idx > 0) {
                // A cell is hidden when the table's column mask holds 0 at its position; the check
                // uses the position, not the original column index.
                if (question.items != null && question.items.size() >= idx) {
                    if (fs.columnMasks != null && fs.columnMasks.containsKey(idx) && fs.columnMasks.get(idx) == 0) {
                        continue;
                    }
                }
            }
            if (idx == 0) {
                td.set("class", "answer_table_text");
            } else {
                // Answer cell classes alternate by position, and odd positions get
                // answer_table_form_1.
                if (idx % 2 == 0) {
                    td.set("class", "answer_table_form");
                } else {
                    td.set("class", "answer_table_form_1");
                }
            }
            String cellText = cellTexts[aOrder.get(idx)].trim();
            td.set("content", processText(cellText, questionId));
            sb.append(td.render());
        }
        return sb.toString();
    }

    /**
     * Ranking answers keep their rank in a hidden field named Q plus the id, A plus the number.
     */
    private String renderRankingAnswer(int questionId, Question answer) {
        String key = "Q" + questionId + "A" + answer.number;
        renderedFieldKeys.add(key);

        TemplateEngine ar = context.createSettings(String.format("answerRanking.%s.tpl", context.getBoxesPosition().toString()));
        ar.set("answer", processText(answer.getTextForKey(language), questionId));
        ar.set("Q", "Q" + questionId);
        ar.set("id", key);
        applyAnswerClass(ar, answer, "pointer");
        ar.set("ranking", HtmlFieldBuilder.hiddenInput(key, state.fieldValues.get(key), key));
        return ar.render();
    }

    /**
     * Standard rating row: the answer text, then for each visible dimension a spacer (after the
     * first) and either a text field, a dropdown, or one radio or checkbox cell per visible
     * column, then an optional hint cell.
     */
    private String renderRatingAnswer(QuestionDefinition question, Question answer) {
        TemplateEngine ar = context.createSettings("answerRating.tpl");
        ar.set("class1", "answer_rating_text");

        ar.set("answer", processText(answer.getTextForKey(language), question.questionId));

        TemplateEngine tC = context.createSettings("tableCell.tpl");
        StringBuilder sb = new StringBuilder();

        int diffClusters = tan + context.getSessionId();
        FlowStep fs = state.questions.get(question.questionId);

        boolean isFirst = true;
        // every second cell gets the alternate class
        int cellCounter = 0;
        for (Integer dim : question.ratings.keySet()) {
            if (state.questions.get(question.questionId).columnMasks.get(dim) == 0) {
                continue;
            }

            if (!isFirst) {
                tC.set("class", "answer_rating_form_space");
                tC.set("content", "&nbsp;");
                sb.append("\n");
                sb.append(tC.render());
                tC.resetKeepAlignment();
            }

            String key = "Q" + question.questionId + "A" + answer.number + "_" + dim;
            renderedFieldKeys.add(key);
            tC.set("class", "answer_rating_form");
            // Single-value dimensions of non-multiple ratings get a text field.
            if ((question.type != QuestionDefinition.QuestionType.ratingmultiple) && (question.ratings.get(dim).getCount() == 1)) {
                Question typeQuestion = new Question();
                typeQuestion.displayType = "s";
                typeQuestion.inputCols = "20";
                typeQuestion.inputRows = "1";
                tC.set("content", HtmlFieldBuilder.questionFieldDefault(key, state.fieldValues.get(key), typeQuestion));
                sb.append("\n");
                sb.append(tC.render());
            } else if (((question.type != QuestionDefinition.QuestionType.ratingmultiple) && question.dropdown)) {
                SelectBuilder dropdown = new SelectBuilder(key);
                dropdown.setCssClass("combobox");
                dropdown.setSelected(state.fieldValues.get(key));
                if (!question.dropdownFirstValueFor(language).equals("")) {
                    dropdown.addOption("", question.dropdownFirstValueFor(language));
                } else {
                    dropdown.addOption("", "");
                }

                // diffClusters is computed once per call and set to zero here when the question
                // has no column rotation.
                if (!question.columnRotation) {
                    diffClusters = 0;
                }
                for (int cl : rotateOrder(question.ratings.get(dim).getIndices(), diffClusters, question.lastColumnFixed)) {
                    int offsett = (int) Math.pow(2, cl - 1);
                    if ((offsett & fs.columnMasks.get(dim)) == 0) {
                        continue;
                    }

                    String value = question.ratings.get(dim).getValueFor(cl, language);
                    dropdown.addOption(cl, value);
                }
                tC.set("content", dropdown.render());
                sb.append("\n");
                sb.append(tC.render());
            } else {
                int storedValue = SurveyUtils.parseIntOrZero(state.fieldValues.get(key));
                if (!question.columnRotation) {
                    diffClusters = 0;
                }

                int exclusionBit = findExclusiveColumn(question, dim, storedValue);

                for (int cl : rotateOrder(question.ratings.get(dim).getIndices(), diffClusters, question.lastColumnFixed)) {
                    int offsett = (int) Math.pow(2, cl - 1);
                    if ((fs.columnMasks.get(dim) & offsett) == 0) {
                        continue;
                    }
                    // Counts visible cells only; the cell ids in this method come from the field
                    // key, not from this counter.
                    elementCounter++;

                    tC.set("class", "answer_rating_form");
                    // Same alternation as in the transposed layout: every second cell across all
                    // dimensions uses answer_rating_form_1.
                    if (cellCounter == 1) {
                        tC.set("class", "answer_rating_form_1");
                        cellCounter = -1;
                    }
                    if (question.type == QuestionDefinition.QuestionType.rating) {
                        String entryName = key + "_" + (cl - 1);

                        tC.append("class", " box-container");
                        tC.set("additional", " data-for='" + entryName + "'");
                        tC.set("content", HtmlFieldBuilder.radioField(key, cl, storedValue, entryName, ""));
                    }
                    if (question.type == QuestionDefinition.QuestionType.ratingmultiple) {
                        String entryName = key + "_" + cl;

                        tC.append("class", " box-container");
                        tC.set("additional", " data-for='" + entryName + "'");

                        boolean isChecked = ((offsett & storedValue) > 0);
                        String autoExclusive = "";
                        if (question.ratings.get(dim).exclusiveColumns.get(cl)) {
                            autoExclusive = String.format(Locale.US, " data-exclusive_multiplematrix='%s'", entryName);
                        }
                        if (exclusionBit >= 0 && exclusionBit != cl) {
                            tC.set("content", HtmlFieldBuilder.checkboxInput(entryName, "1", false, entryName, autoExclusive + " disabled='disabled'"));
                        } else {
                            tC.set("content", HtmlFieldBuilder.checkboxInput(entryName, "1", isChecked, entryName, autoExclusive));
                        }
                    }
                    sb.append("\n");
                    sb.append(tC.render());
                    cellCounter++;
                }
            }
            if (isFirst) {
                isFirst = false;
            }
            tC.resetKeepAlignment();
        }

        // create HINT column
        if (question.hasAnswerHints) {
            tC.set("class", "answer_rating_text_1");
            tC.set("content", processText(answer.getHintForKey(language), question.questionId));
            sb.append("\n");
            sb.append(tC.render());
        }

        applyAnswerClass(ar, answer, "hoverline");

        ar.set("rating", sb.toString());
        return ar.render();
    }

    /**
     * Interviewer rows span the column count set in renderAnswers; for non-rating questions that
     * count keeps its previous value.
     */
    private String renderInterviewerAnswer(Integer questionId, Question answer) {
        TemplateEngine ai = context.createSettings("answerInterviewer.tpl");
        ai.set("colspan", columnCount);
        ai.set("content", processText(answer.getTextForKey(language), questionId));
        applyAnswerClass(ai, answer, "hoverline");
        return ai.render();
    }

    /**
     * Renders a header row of dimension labels (value_description) or of column labels (value)
     * above the answer rows. A repeat of 0 shows it only before the first answer, and a positive
     * repeat before every n-th answer: with repeat 3 it appears at answer counts 0, 3 and 6.
     * Dropdown ratings get no column label row.
     */
    private String renderRatingValues(QuestionDefinition question, Question answer, String valueType) {
        if (question.dropdown && valueType.equals("value")) {
            return "";
        }
        int valueRepeat;
        if (valueType.equals("value_description")) {
            valueRepeat = question.ratingDescriptionRepeat;
        } else {
            valueRepeat = question.ratingRepeat;
        }
        if (valueRepeat == 0 && answerCount != 0) {
            return "";
        }
        if (valueRepeat > 0 && answerCount % valueRepeat != 0) {
            return "";
        }
        TemplateEngine ar = context.createSettings("answerRating.tpl");

        ar.set("answer", "&nbsp;");
        if (valueType.equals("value_description")) {
            ar.set("class", "answer_rating_value_description");
            ar.set("class1", "answer_rating_text_description");
        } else {
            ar.set("class", "answer_rating_value");
            ar.set("class1", "answer_rating_text_value");
        }

        TemplateEngine tC = context.createSettings("tableCell.tpl");
        TemplateEngine tH = context.createSettings("tableHead.tpl");

        StringBuilder sb = new StringBuilder();

        FlowStep fs = state.questions.get(question.questionId);

        boolean isFirst = true;
        for (Integer dim : question.ratings.keySet()) {
            if (state.questions.get(question.questionId).columnMasks.get(dim) == 0) {
                continue;
            }
            if (!isFirst) {
                tC.set("class", "answer_rating_form_space");
                tC.set("content", "&nbsp;");
                if (valueType.equals("value_description")) {
                    tC.set("class", "answer_rating_value_description_space");
                } else {
                    tC.set("class", "answer_rating_value_space");
                }
                sb.append("\n");
                sb.append(tC.render());
                tC.resetKeepAlignment();
            }

            if (valueType.equals("value_description")) {
                tH.set("class", "answer_rating_value_description_text");

                String ratingLabel = question.ratings.get(dim).getValue(language);
                // A dimension without a label suppresses the whole description row.
                if (ratingLabel == null) {
                    return "";
                }
                tH.set("content", processText(question.ratings.get(dim).getValue(language), question.questionId));

                if (!question.dropdown) {
                    // The label spans the dimension's visible columns: mask 11 (binary 1011) gives
                    // colspan 3.
                    tH.set("additional", " colspan=\"" + (Integer.bitCount(fs.columnMasks.get(dim))) + "\"");
                }
                sb.append("\n");
                sb.append(tH.render());
            } else {
                // Column labels follow the same rotation as the answer cells so that they line up.
                int offset = tan + context.getSessionId();
                if (!question.columnRotation) {
                    offset = 0;
                }
                for (Integer cl : rotateOrder(question.ratings.get(dim).getIndices(), offset, question.lastColumnFixed)) {
                    if (((int) Math.pow(2, cl - 1) & fs.columnMasks.get(dim)) == 0) {
                        continue;
                    }
                    tH.set("class", "answer_rating_value_text");

                    tH.set("content", processText(question.ratings.get(dim).getValueFor(cl, language), question.questionId));

                    if (question.ratingWidth != null) {
                        tH.set("style", " style=\"width:" + question.ratingWidth + "px;\"");
                    }
                    sb.append("\n");
                    sb.append(tH.render());

                }
            }
            if (isFirst) {
                isFirst = false;
            }
            tC.resetKeepAlignment();
            tH.resetKeepAlignment();
        }

        // create HINT column
        if (question.hasAnswerHints) {
            if (valueType.equals("value_description")) {
                tC.set("class", "answer_rating_text_description");
            } else {
                tC.set("class", "answer_rating_text_value");
            }
            tC.set("content", "&nbsp;");
            sb.append("\n");
            sb.append(tC.render());
        }
        ar.set("rating", sb.toString());
        String renderedRating = "" + ar.render();
        return renderedRating + "\n\n";
    }

    /**
     * Renders an input answer as a form field inside a row. It instead hands the field to the next
     * answer when that answer's text contains %A<number>,input%. Media display types get a
     * translated hint first.
     */
    private String renderInputAnswer(QuestionDefinition question, Question answer) {
        int questionId = question.questionId;

        pendingInputKey = "";
        if ("photo".equals(answer.displayType)) {
            answer.hint = translations.translateIn(language, "capturePhoto");
        }
        if ("video".equals(answer.displayType)) {
            answer.hint = translations.translateIn(language, "captureVideo");
        }
        if ("record".equals(answer.displayType)) {
            answer.hint = translations.translateIn(language, "recordSound");
        }
        if ("barcode".equals(answer.displayType)) {
            answer.hint = translations.translateIn(language, "scanBarcode");
        }
        if ("signature".equals(answer.displayType)) {
            answer.hint = translations.translateIn(language, "captureSignature");
        }
        if ("location".equals(answer.displayType)) {
            answer.hint = translations.translateIn(language, "requestLocation");
        }

        int currentNo = answer.number;
        // Example: answer 3 is embedded when the text of answer 4 contains %A3,input%; only then
        // does the key stay set.
        Question nextAnswer = question.answers.get(currentNo + 1);
        if (nextAnswer != null) {
            pendingInputKey = "%A" + currentNo + ",input%";
            if (!nextAnswer.getTextForKey(language).contains(pendingInputKey)) {
                pendingInputKey = "";
            }
        }

        String key = "Q" + questionId + "A" + answer.number;

        renderedFieldKeys.add(key);

        String stored = state.fieldValues.get(key);
        // input_value is used only while nothing is stored; stored must not be null.
        String value = (answer.defaultValue != null && stored.equals("")) ? answer.defaultValue : stored;

        String answerContent = processText(answer.getTextForKey(language), questionId);
        questionTexts.put(key, processVariables(SurveyUtils.stripTags(answerContent)));

        String inputContent = "";
        // An empty inputDatalist renders a plain field. dropdown uses the datalist selected by the
        // numeric code and returns a translated error row when that datalist is missing or empty.
        if (answer.inputDatalist.equals("")) {

            inputContent = HtmlFieldBuilder.questionField(key, value, answer, "");

        } else if (answer.inputDatalist.equals("dropdown")) {

            if (!dataLists.containsKey(answer.getNumericCode())) {
                return renderErrorRow("errorDatalist");
            }
            Datalist dropdownList = dataLists.get(answer.getNumericCode());
            if (dropdownList.items.size() == 0) {
                return renderErrorRow("errorDatalistData");
            }

            // A dynamic datalist leaves the field to the subclass's buildAnswer.
            if (answer.datalistDynamic != null) {
                inputContent = buildAnswer(questionId, key, value, answer, "");
            } else {
                SelectBuilder dropdown = new SelectBuilder(key);
                dropdown.setId(key);
                dropdown.setSelected(value);
                dropdown.setCssClass("combobox");
                dropdown.addOption("", answer.getDropdownFirstValueForKey(language));
                for (String id : dropdownList.items.keySet()) {
                    boolean showif = testCondition(dropdownList.items.get(id).getShowIf(), questionId, CommandType.showif,
                            "Q" + questionId + "A" + answer.number + ", DL-ID" + dropdownList.items.get(id).getId());
                    if (!showif) continue;
                    String value0 = dropdownList.items.get(id).getValue();
                    dropdown.addOption(id, value0);
                }
                inputContent = dropdown.render();
            }
        }

        // Embedded case: the field is stored for processText of the next answer, the answer count
        // is undone and no row is produced.
        if (!pendingInputKey.equals("")) {
            pendingInputValue = inputContent;
            answerCount--;
            return "";
        }

        // Rating questions span all visible columns: each visible dimension counts its label
        // column plus its column bits, minus one overall. Masks 7 and 3 give (1+3)+(1+2)-1 = 6,
        // and rating questions add one for hints.
        int colspan = 1;
        if ((question.type == QuestionDefinition.QuestionType.rating) || (question.type == QuestionDefinition.QuestionType.ratingmultiple)) {
            FlowStep fs = state.questions.get(question.questionId);
            int columns = 0;
            for (Integer dim : question.ratings.keySet()) {
                if (fs.columnMasks.get(dim) == 0) {
                    continue;
                }
                columns += 1;
                columns += Integer.bitCount(fs.columnMasks.get(dim));
            }
            colspan = columns - 1;
        }
        if (question.type == QuestionDefinition.QuestionType.rating) {
            if (question.hasAnswerHints) {
                colspan++;
            }
        }

        TemplateEngine ai;
        // With boxes not on the right, questions other than input and rating types put text, field
        // and hint together in one cell. Otherwise an answer without a hint gets text and field in
        // separate cells, and an answer with a hint uses the inner-text template spanning one more
        // column.
        if ((context.getBoxesPosition() != AppConstants.Side.right) &&
                (question.type != QuestionDefinition.QuestionType.input) &&
                (question.type != QuestionDefinition.QuestionType.rating) &&
                (question.type != QuestionDefinition.QuestionType.ratingmultiple)) {

            ai = context.createSettings("answerInput.tpl");
            ai.set("colspan", colspan);
            ai.set("answer", "<!>");
            ai.set("class_answer_input_form", "answer_input_form");
            ai.set("class_answer_input_text", "answer_input_text");
            ai.set("text", answerContent + "<br />" + inputContent + processText(answer.getHintForKey(language), questionId));

        } else {
            if (answer.getHintForKey(language).equals("")) {
                ai = context.createSettings("answerInput.tpl");
                ai.set("colspan", colspan);
                ai.set("answer", answerContent);
                ai.set("class_answer_input_form", "answer_input_form");
                ai.set("class_answer_input_text", "answer_input_text");
                if ((question.type == QuestionDefinition.QuestionType.input)
                        || (question.type == QuestionDefinition.QuestionType.rating)
                        || (question.type == QuestionDefinition.QuestionType.ratingmultiple)) {

                    ai.set("class_answer_input_form", "answer_input_form answer_input_form1");
                    ai.set("class_answer_input_text", "answer_input_text answer_input_text1");
                }
                ai.set("text", inputContent);

            } else {
                ai = context.createSettings("answerInputInnerText.tpl");
                ai.set("colspan", colspan + 1);
                ai.set("content", answerContent + inputContent + processText(answer.getHintForKey(language), questionId));
            }
        }

        if ("location".equals(answer.displayType)) {
            // A location field without text hides the extra row.
            if ("".equals(answerContent)) {
                HtmlFieldBuilder.hideAdditionalRow(ai);
            }
        }

        applyAnswerClass(ai, answer, "hoverline");

        ai.set("trName", key);
        return ai.render();
    }

    /**
     * Checkbox field named Q plus the id, A plus the number. A stored 1 on an exclusive answer
     * queues exclusiveMultiple, so the client function runs when the page loads with that option
     * checked.
     */
    private String renderMultipleAnswer(int questionId, Question answer) {
        String key = "Q" + questionId + "A" + answer.number;
        renderedFieldKeys.add(key);
        Integer value = SurveyUtils.parseIntOrNull(state.fieldValues.get(key));

        TemplateEngine am = context.createSettings(String.format("answerMultiple.%s.tpl", context.getBoxesPosition().toString()));
        am.set("answer", processText(answer.getTextForKey(language), questionId));
        am.set("id", key);

        applyAnswerClass(am, answer, "pointer");
        String exclusive = "";
        if (answer.exclusive) {
            String js = String.format(Locale.US, "exclusiveMultiple('Q%d', '%s');", questionId, key);
            exclusive = String.format(Locale.US, " data-exclusive_multiple='Q%d,%s'", questionId, key);
            if (value != null) {
                if (value == 1) {
                    appendJs(js);
                }
            }
        }
        am.set("checkbox", HtmlFieldBuilder.checkboxField(key, value, key, exclusive));
        return am.render();
    }

    /**
     * Computes for each dimension a bitmask of the columns whose showcolumn condition holds and
     * counts the visible columns. It adds one separator column for each dimension after the first
     * in key order that has any visible column. Example: dimension 1 with columns 1 and 2 and
     * dimension 2 with column 1 give masks 3 and 1 and visibleColumns 4.
     */
    private void calculateColumnMasks(QuestionDefinition question, FlowStep fs) {
        if (fs.columnMasks == null) {
            fs.columnMasks = new HashMap<>();
        } else {
            fs.columnMasks.clear();
        }
        fs.visibleColumns = 0;

        boolean isFirst = true;
        for (Integer d : question.ratings.keySet()) {
            int mask = 0;
            for (Integer c : question.ratings.get(d).showColumnConditions.keySet()) {
                String condition = question.ratings.get(d).showColumnConditions.get(c);
                // The literal true skips both the evaluator and the command log.
                boolean showif = "true".equals(condition) ||
                        testCondition(condition, question.questionId, CommandType.showcolumn,
                                "Q" + question.questionId + ", Dim " + d + ", Col " + c);
                if (showif) {
                    int offset = (int) Math.pow(2, c - 1);
                    mask += offset;
                    fs.visibleColumns++;
                }
            }
            fs.columnMasks.put(d, mask);
            if ((mask > 0 && !isFirst)) {
                fs.visibleColumns++;
            }
            isFirst = false;
        }
    }

    /**
     * Table questions get one entry per item condition: positions 1, 2 and so on map to 1 when
     * shown and 0 when hidden. Without items the mask stays empty and all cells show.
     */
    private void buildColumnMask(QuestionDefinition question, FlowStep fs) {
        if (fs.columnMasks == null) {
            fs.columnMasks = new HashMap<>();
        } else {
            fs.columnMasks.clear();
        }

        if (question.items == null) return;

        int idx = 0;
        for (String condition : question.items) {
            idx++;
            if (testCondition(condition, question.questionId, CommandType.showcolumn, "Question " + question.questionId + ", Col " + idx)) {
                fs.columnMasks.put(idx, 1);
            } else {
                fs.columnMasks.put(idx, 0);
            }
        }
    }

    /**
     * All radios of a question share the name Q plus the id and carry the answer number; the
     * element id adds A plus the number. Settings items are FormItems, which skip autoforward and
     * are marked as not uncheckable.
     */
    private String renderSingleAnswer(int questionId, Question answer) {
        boolean isFormItem = answer instanceof FormItem;

        TemplateEngine as = context.createSettings(String.format("answerSingle.%s.tpl", context.getBoxesPosition().toString()));

        String key = "Q" + questionId;
        String id = String.format(Locale.US, "Q%dA%d", questionId, answer.number);
        as.set("answer", processText(answer.getTextForKey(language), questionId));
        as.set("id", id);
        renderedFieldKeys.add(key);
        Integer value = SurveyUtils.parseIntOrNull(state.fieldValues.get(key));
        applyAnswerClass(as, answer, "pointer");

        String autoforward = "";
        if (!isFormItem) {
            if (questionnaire.questions.get(questionId).autoforward) {
                autoforward = " data-autoforward='1'";
            }
        }
        String dataparms = autoforward;
        if (isFormItem) {
            dataparms += "data-notuncheckable='true'";
        }
        as.set("radio", HtmlFieldBuilder.radioField(key, answer.number, value, id, dataparms));
        return as.render();
    }

    /**
     * Sets the class to answer, adds error when the answer's FlowStep lists it in errorAnswers,
     * and appends the extra class.
     */
    private void applyAnswerClass(TemplateEngine tpl, Question answer, String additionalClass) {
        String errorCode = "";
        if (state.questions.get(answer.questionId).errorAnswers.contains(answer.number)) {
            errorCode = " error";
        }
        String classField = "answer" + errorCode;
        if (additionalClass != null) {
            classField += " " + additionalClass;
        }
        tpl.set("class", classField);

    }

    /**
     * Checkbox list for an inputmultiple question over its datalist. Stored item ids from the
     * question's answer fields are first collected into the FlowStep's values. Each item that
     * passes its showIf is then rendered, checked when its id is among them.
     */
    private String renderDatalistMultiple(QuestionDefinition question, FlowStep fs) {
        if (!dataLists.containsKey(question.resolveDatalistId())) {
            return renderErrorRow("errorDatalist");
        }
        Datalist datalist = dataLists.get(question.resolveDatalistId());
        if (datalist.items.size() == 0) {
            return renderErrorRow("errorDatalistData");
        }

        TemplateEngine am = context.createSettings(String.format("answerMultiple.%s.tpl", context.getBoxesPosition().toString()));

        SafeStringBuilder result = new SafeStringBuilder();

        int idx = 0;

        for (String answerKey : question.answerFields.keySet()) {
            String id0 = state.fieldValues.get(answerKey);
            // Empty fields and ids already collected are skipped.
            if (id0.equals("") || fs.values.contains(id0)) {
                continue;
            }
            fs.values.add(id0);
        }

        Map<String, DatalistItem> items = datalist.getItems(question);
        for (String id : items.keySet()) {
            DatalistItem dlItem = items.get(id);
            am.resetKeepAlignment();
            elementCounter++;
            // idx counts every item, hidden ones too, so the checkbox name Q plus the id, _im plus
            // idx, stays tied to the item's position; applyProperties ignores such _im keys.
            idx++;
            boolean showif = testCondition(dlItem.getShowIf(), question.questionId, CommandType.showif,
                    "Q" + question.questionId + ", DL-ID " + dlItem.getId());
            if (!showif) continue;

            String identifier = "m" + elementCounter;
            am.set("answer", processText(dlItem.getValue(), question.questionId));
            am.set("id", identifier);
            am.set("FID", question.questionId);

            String name = "Q" + question.questionId + "_im" + idx;
            am.set("class", "answer pointer");
            am.set("checkbox", HtmlFieldBuilder.checkboxInput(name, id, fs.values.contains(id), identifier, ""));
            result.append(am.render());
        }
        return result.toString();
    }

    /**
     * Renders the choices of an inputsingle datalist question, either as radios or as one
     * dropdown. Without useAll, typed text narrows the list to matching, selected, optioned or
     * flagged items; useAll lists every item up to the cap. A null predicted text counts as empty.
     */
    public String renderDatalistSingle(QuestionDefinition question, String predicted, boolean useAll) {

        if (predicted == null) {
            predicted = "";
        }
        if (!dataLists.containsKey(question.resolveDatalistId())) {
            return renderErrorRow("errorDatalist");
        }
        Datalist datalist = dataLists.get(question.resolveDatalistId());
        if (datalist.items.size() == 0) {
            return renderErrorRow("errorDatalistData");
        }
        String answerKey = "Q" + question.questionId;
        // With nothing typed, nothing stored and no fixed options, a hidden placeholder row is
        // returned.
        if (!useAll && "".equals(predicted) && "".equals(state.fieldValues.get(answerKey))) {
            if (!question.hasOptions()) {
                return "<tr style=\"display:none\"><td></td></tr>";
            }
        }

        TemplateEngine as = context.createSettings(String.format("answerSingle.%s.tpl", context.getBoxesPosition().toString()));

        SafeStringBuilder result = new SafeStringBuilder();

        SelectBuilder dropdown = null;
        if (question.dropdown) {
            dropdown = new SelectBuilder("Q" + question.questionId);
            dropdown.setCssClass("combobox");
            dropdown.emptyOptionFirst = true;
            dropdown.setSelected(state.fieldValues.get(answerKey));
        }

        Map<String, DatalistItem> items = datalist.getItems(question);

        ArrayList<String> currentDynamicResults = new ArrayList<>();
        // 0: prefix match, 1: any token contained, 2: all tokens contained
        int dynamicType = "all".equals(question.getDatalistDynamic()) ? 1 : 0;
        if ("all_and".equals(question.getDatalistDynamic())) {
            dynamicType = 2;
        }

        ArrayList<String> tokens = null;
        if (dynamicType == 1 || dynamicType == 2) {
            // The token modes split the typed text on spaces, in lower case.
            StringTokenizer st = new StringTokenizer(predicted.toLowerCase(Locale.US), " ");
            tokens = new ArrayList<>();
            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken());
            }
        }

        // Example for the typed text new york: mode 0 keeps values starting with new york, mode 1
        // keeps values containing new or york, and mode 2 keeps values containing both.
        if (!"".equals(predicted)) {
            if (!useAll) {
                for (String id : items.keySet()) {
                    DatalistItem dlItem = items.get(id);
                    switch (dynamicType) {
                        case 1:
                            for (String t : tokens) {
                                if (dlItem.getValue().toLowerCase(Locale.US).contains(t)) {
                                    currentDynamicResults.add(id);
                                    break;
                                }
                            }
                            break;
                        case 2:
                            boolean allFound = true;
                            for (String t : tokens) {
                                if (!dlItem.getValue().toLowerCase(Locale.US).contains(t)) {
                                    allFound = false;
                                    break;
                                }
                            }
                            if (allFound) {
                                currentDynamicResults.add(id);
                            }
                            break;
                        default:
                            if (dlItem.getValue().toLowerCase(Locale.US).startsWith(predicted.toLowerCase(Locale.US))) {
                                currentDynamicResults.add(id);
                            }
                            break;
                    }
                }
            }
        }

        int counter = 0;

        for (String id : items.keySet()) {
            DatalistItem dlItem = items.get(id);
            as.resetKeepAlignment();

            // Without useAll, an item is listed only if it is the stored value, a fixed option, a
            // match for the typed text, or a flagged item when nothing matched. With useAll every
            // item is listed until 420 have been, after which the same exceptions apply.
            boolean hideAnswer = useAll ? false : true;
            if (counter >= 420) {
                hideAnswer = true;
            }
            if (id.equals(state.fieldValues.get(answerKey))) {
                hideAnswer = false;
            }
            if (question.hasOption(id)) {
                hideAnswer = false;
            }
            if (!"".equals(predicted)) {
                if (currentDynamicResults.contains(id)) {
                    hideAnswer = false;
                }
                if ((currentDynamicResults.size() == 0) && question.hasFlag(id)) {
                    hideAnswer = false;
                }
            }

            if (hideAnswer) {
                continue;
            }

            boolean showif = testCondition(dlItem.getShowIf(), question.questionId, CommandType.showif,
                    "Q" + question.questionId + ", DL-ID " + dlItem.getId());
            if (!showif) continue;
            elementCounter++;
            counter++;

            if (question.dropdown) {
                dropdown.addOption(id, dlItem.getValue());
            } else {
                String identifier = "r" + elementCounter;
                as.set("answer", processText(dlItem.getValue(), question.questionId));
                as.set("id", identifier);
                as.set("class", "answer pointer");

                String autoforward = "";
                if (question.autoforward) {
                    autoforward = " data-autoforward='true'";
                }
                as.set("radio", HtmlFieldBuilder.radioFieldFromStrings(answerKey, id, state.fieldValues.get(answerKey), identifier, autoforward));
                result.append(as.render());
            }
        }
        // The dropdown is emitted once, in its own row, after all options have been added.
        if (question.dropdown) {
            result.append("<tr><td>");
            result.append(dropdown.render());
            result.append("</td></tr>");
        }

        // An empty result gives the hidden placeholder row; otherwise the subclass wraps the rows.
        if (result.length() == 0) {
            return "<tr style=\"display:none\"><td></td></tr>";
        }

        return renderDatalistDropdownRows(result);

    }

    /**
     * A table cell with the dynamic text field and script from the subclass, followed by a
     * show-all button whose onclick body the subclass writes into js.
     */
    private String renderDatalistDynamic(QuestionDefinition question) {
        SafeStringBuilder sbResult = new SafeStringBuilder();
        sbResult.append("<div>");
        String key = "Q" + question.questionId;
        Question typeQuestion = new Question();
        typeQuestion.displayType = "s";
        sbResult.append("<table class=\"tblInputDatalistDynamic\"><tr><td>");
        StringBuilder js = new StringBuilder();
        js.append("onclick=\"");
        buildDatalistDynamicScript(question, key, typeQuestion, sbResult, js);
        js.append("\"");
        sbResult.append("\n");
        sbResult.append(HtmlFieldBuilder.buttonInput("btn" + key, translations.translateIn(language, "showAllAnswers"), "i_btn" + key, "submit dynamicListButton", js.toString()));
        sbResult.append("</td></tr></table>");

        sbResult.append("</div>");
        return sbResult.toString();
    }

    /**
     * Checks the values of shown ranking answers and clears those of hidden ones. The given ranks
     * must be integers that, once sorted, run 1, 2, 3 without gaps. For example 2,1,3 is kept,
     * while 1,3 or any non-number clears every shown rank; empty answers are ignored.
     */
    private void validateRanking(QuestionDefinition question) {
        ArrayList<String> ranks = new ArrayList<>();

        for (Integer aid : question.answers.keySet()) {
            Question answer = question.answers.get(aid);
            if (answer.answerType != Question.AnswerType.ranking) continue;

            String answerId = "Q" + question.questionId + "A" + aid;
            boolean isShown = testCondition(question.answers.get(aid).showIf, question.questionId,
                    CommandType.showif, answerId);

            if (!isShown) {
                state.fieldValues.put(answerId, "");
                continue;
            }
            ranks.add(answerId);
        }

        // the given ranks must be numbers running from 1 without gaps
        ArrayList<Integer> r = new ArrayList<>();

        boolean empty = true;
        boolean result = true;
        for (String f : ranks) {
            if (state.fieldValues.get(f).equals("")) {
                continue;
            }
            empty = false;
            try {
                r.add(Integer.valueOf(state.fieldValues.get(f)));
            } catch (Exception e) {
                result = false;
                break;
            }
        }
        // The gap check runs only when at least one rank was given.
        if (!empty || r.size() != 0) {
            if (result) {
                Collections.sort(r);
                for (int i = 0; i < r.size(); i++) {
                    if ((r.get(i)) != (i + 1)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        if (!result) {
            for (String f : ranks) {
                state.fieldValues.put(f, "");
            }
        }
    }

    /**
     * Evaluates a condition and records it for the command table. Null or empty means true without
     * logging, and the literals true, false, 1 and 0 skip the evaluator. Anything else is
     * evaluated in the scope of the given question: it is true unless the result text is 0, and
     * false on failure. A missing evaluator yields true.
     */
    public boolean testCondition(String conditionExpression, Integer currentQuestionId, CommandType cmdType, String docString) {
        Command command = new Command(docString, cmdType, conditionExpression);
        boolean result;
        if (conditionExpression == null) {
            result = true;
            command.resolved = true;
        } else {
            // Surrounding spaces are trimmed, so " 1 " counts as the literal 1.
            conditionExpression = conditionExpression.trim();
            command.unparsed = conditionExpression;

            if (conditionExpression.equals("")) {
                result = true;
                command.resolved = true;
            } else if (conditionExpression.equals("false")) {
                result = false;
                command.parsed = "false";
            } else if (conditionExpression.equals("true")) {
                result = true;
                command.parsed = "true";
            } else if (conditionExpression.equals("0")) {
                result = false;
                command.parsed = "false";
            } else if (conditionExpression.equals("1")) {
                result = true;
                command.parsed = "true";
            } else {
                if (evaluator == null) {
                    result = true;
                    String error = "myEval ist nicht initialisiert in GMobilingress::testCondition";
                    command.parsed = error;
                    SurveyUtils.logDebug(error);
                } else {
                    evaluator.scopeId = currentQuestionId;

                    ScriptResult evaluated = evaluator.evaluate(conditionExpression);
                    evalDebugInfo = evaluator.getLastError();
                    command.parsed = evaluated.note;
                    if (evaluated.success && (evaluated.text != null)) {
                        // Example: a result text of 2 or of yes is true; only exactly 0 is false.
                        result = !evaluated.text.equals("0");
                    } else {
                        result = false;
                    }
                }
            }
        }
        command.result = result ? "true" : "false";
        if (!command.resolved) {
            // Only these command types are logged, and only when a description is given; quota
            // checks pass null and stay unlogged.
            if (cmdType == CommandType.showif || cmdType == CommandType.jumpif
                    || cmdType == CommandType.showcolumn || cmdType == CommandType.showtext
                    || cmdType == CommandType.iff
                    || cmdType == CommandType.get_item_sorted || cmdType == CommandType.numeric) {
                if (docString != null) {
                    recordCommand(command);
                }
            }
        }
        return result;
    }

    /**
     * Adds a command unless one with the same hash is already logged. Entries added to the log
     * directly, such as jump and set commands, get their hash computed here when needed.
     */
    private void recordCommand(Command command) {
        command.computeHash();
        for (Command entry : commandLog) {
            if (entry.getHash() == null) {
                entry.computeHash();
            }

            if (entry.getHash().equals(command.getHash())) {
                return;
            }

        }
        if (commandLog.contains(command)) {
            return;
        }

        commandLog.add(command);
    }

    /**
     * Any exception from the lookup, like an unknown id, yields null, which callers treat as the
     * end of the interview.
     */
    public QuestionDefinition getCurrentQuestion() {
        try {
            return questionnaire.questions.get(getCurrentQuestionId());
        } catch (Exception e) {
            return null;
        }
    }

    private Integer getCurrentQuestionId() {
        return currentQuestionId;
    }

    /**
     * Login screen in the app's own language. When the update dialog has not been shown, a check
     * is due and the device is online, the update screen appears instead.
     */
    public String renderLogin() {
        if (!updateDialogShown && isUpdateCheckDue() && AppUtils.checkOnline()) {
            return renderUpdate();
        }
        TemplateEngine site = buildSitePage(translations.getLanguage(), null);

        TemplateEngine tpl = context.createSettings("login.tpl");

        // Benutzerauswahl
        String users = "<input type=\"text\" id=\"username\" />";
        tpl.set("users", users);
        tpl.set("strLoginButton", translations.translate("login"));
        tpl.set("strUser", translations.translate("user"));
        tpl.set("strPassword", translations.translate("password"));

        // The refresh action is offered only when online and when settings do not hide it.
        if (AppUtils.checkOnline() && !context.isHideRefreshButton()) {
            tpl.set("checkForUpdates", translations.translateIn(language, "checkForUpdates"));
        } else {
            tpl.set("checkForUpdatesStyle", "display:none;");
        }
        site.set("content", tpl.render());

        String tmp = SurveyUtils.readTemplate("login.js");
        site.set("js", tmp);
        return site.render();
    }

    /**
     * Start screen of the current survey. The start button shows only when the survey state is ok
     * and the survey is not active; an active survey shows its period text in place of the start
     * text.
     */
    public String renderStart() {
        if (isUpdateCheckDue() && AppUtils.checkOnline()) {
            return renderUpdate();
        }
        TemplateEngine buttons = buildButtonsTemplate("surveyButtons.tpl");
        buttons.set("btnStartDisplay", "none");
        buttons.set("btnBackDisplay", "none");
        buttons.set("btnContinueDisplay", "none");

        buttons.set("btnStartValue", translations.translateIn(language, "startSurvey"));
        buttons.set("btnBackValue", "back");
        buttons.set("btnContinueValue", "continue");

        SurveyInfo currentSurvey = context.getCurrentSurvey();
        // This local state is the survey state and shadows the InterviewState field.
        SurveyInfo.SurveyState state = currentSurvey.getState();
        boolean active = currentSurvey.isActive();

        if (state == SurveyInfo.SurveyState.ok) {
            buttons.set("btnStartDisplay", "");
        }

        if (active) {
            buttons.set("btnStartDisplay", "none");
        }

        TemplateEngine site = buildSitePage(language, buttons);

        String preContent = "";
        site.set("preContent", preContent);
        if (timeDifferenceWarning) {
            // Notices for a clock difference and for new surveys are added above the content, and
            // the new-surveys notice appears only once.
            TemplateEngine div = context.createSettings("startSurveyExtraInfo.tpl");
            div.set("id", "timedifferencewarning");
            div.set("text", translations.translateIn(language, "timedifferencewarning"));
            site.append("preContent", div.render());
        }
        if (newSurveysAvailable) {
            TemplateEngine div = context.createSettings("startSurveyExtraInfo.tpl");
            div.set("id", "newSurveysAvailable");
            div.set("text", translations.translateIn(language, "newSurveysAvailable"));
            site.append("preContent", div.render());
            newSurveysAvailable = false;
        }

        site.set("surveyStatus", "start");
        if (state == SurveyInfo.SurveyState.ok) {
            site.set("content", renderStartText());
            site.set("additionalContent", additionalContent);
            if (active) {
                site.set("content", currentSurvey.getPeriodText(language));
            }
        } else {
            // Any other survey state shows its status message.
            site.set("content", SurveyUtils.getStatusMessage(state));
        }

        if (AppUtils.checkOnline() && !context.isHideRefreshButton()) {
            TemplateEngine btnCheck = context.createSettings("btnCheckForUpdates.tpl");
            btnCheck.set("checkForUpdates", translations.translateIn(language, "checkForUpdates"));
            site.set("checkForUpdates", btnCheck.render());
        }

        return site.render();
    }

    /**
     * A lastActivityTime of 0, as after resetUpdateTimer, makes a check due at once.
     */
    private boolean isUpdateCheckDue() {
        if (lastActivityTime <= 0) {
            return true;
        }
        long passedTime = System.currentTimeMillis() - lastActivityTime;

        // check no more than 1 time per 30 minutes
        return passedTime > 30 * 60 * 1000;
    }

    /**
     * Runs the update check on a new thread and reports through the listener: 52 with a text on
     * any failure, 50 when no usable release exists, and 51 at the end. Message 51 tells whether
     * the questionnaire id or version changes and how many partial results exist for the current
     * version. Survey states from the server are applied to all known surveys.
     */
    public void checkForUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throttle throttle = new Throttle(250);

                SurveyInfo currentSurvey = context.getCurrentSurvey();
                int questionnaireId = questionnaire.getId();
                int questionnaireVersion = questionnaire.getVersion();

                HttpPostRequest request = CheckSurveysRunnable.buildRequest();
                String response = request.getResponse();

                SurveyUtils.log("checkUpdate run: " + response);

                // The skip flag is read only after the throttle wait, so markUpdateSkipped during
                // the request or the wait stops the thread without any message.
                throttle.waitForInterval();
                if (updateCheckSkipped) {
                    SurveyUtils.log("skippedUpdateCheck: Thread checkUpdate() terminated");
                    return;
                }

                Exception e = request.getError();
                if (e != null) {
                    SurveyUtils.logError("checkUpdate", e);
                    Message msg = new Message();
                    msg.what = 52;
                    msg.label = e.toString();
                    postMessage(msg);
                    return;
                }
                try {
                    JSONObject responseData = new JSONObject(response);

                    if (responseData.has("serverTime")) {
                        Date serverTime = DateUtil.parseUtcDateTime(responseData.getString("serverTime"));
                        Date clientTime = new Date();

                        long difference = serverTime.getTime() - clientTime.getTime();
                        // 20 minutes is 1,200,000 ms; a larger gap in either direction sets the
                        // warning.
                        if (Math.abs(difference) > 1000 * 60 * 20) {
                            timeDifferenceWarning = true;
                        }
                    }

                    if (!responseData.getBoolean("success")) {
                        SurveyUtils.logDebug("no success in checkUpdate");
                        Message msg = new Message();
                        msg.what = 52;
                        msg.label = translations.translate("updateCheckFailed");
                        postMessage(msg);
                        return;
                    }

                    // Multi-survey mode starts off. It is turned on by new surveys, by more than
                    // one enabled survey, or by several surveys while the current one is locked.
                    context.setMultiSurvey(false);
                    if (responseData.has("MI_ID") && responseData.has("name")) {
                        context.setInfo(responseData.getInt("MI_ID"), responseData.getString("name"));
                    }

                    // new surveys?
                    if (responseData.has("new_surveys")) {
                        context.setMultiSurvey(true);
                        newSurveysAvailable = true;
                    }

                    JSONArray elements = responseData.getJSONArray("data");

                    JSONObject firstElement = null;
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject singleElement = elements.getJSONObject(i);
                        int P_ID = singleElement.getInt("P_ID");
                        int S_ID = singleElement.getInt("S_ID");
                        String onlineState = singleElement.getString("state");
                        // Server entries are matched to local surveys by keys of the form
                        // P_ID_S_ID; the entry for the current survey is kept for the release
                        // check.
                        String key = "" + P_ID + "_" + S_ID;
                        for (SurveyInfo surveyInfo : context.getSurveys()) {
                            if (key.equals(surveyInfo.getKey())) {
                                surveyInfo.setState(onlineState);
                            }
                        }
                        if (key.equals(currentSurvey.getKey())) {
                            firstElement = singleElement;
                        }
                    }
                    if (context.getEnabledSurveyCount() > 1) {
                        context.setMultiSurvey(true);
                    } else if (context.getSurveys().size() > 1) {
                        if (context.getCurrentSurvey().getState() == SurveyInfo.SurveyState.locked) {
                            context.setMultiSurvey(true);
                        }
                    }
                    if (firstElement == null) {
                        return;
                    }

                    // set new online state for current database

                    String onlineState = firstElement.getString("state");
                    // The current survey's online state is written to the database before the
                    // release checks.
                    database.execute("UPDATE surveys SET online_state = %s WHERE P_ID = %s AND S_ID = %s", onlineState,
                            currentSurvey.getMandantId(), currentSurvey.getSurveyId());
                    database.flush();
                    if (!firstElement.has("released")) {
                        postStatus(50);
                        return;
                    }
                    String released = firstElement.getString("released");
                    if ("".equals(released)) {
                        postStatus(50);
                        return;
                    }

                    String currentExportTime = currentSurvey.getExportTime();
                    // A comparison result of 0 or more ends the check with 50; the dates are
                    // compared in the SQL date-time format.
                    int compareUpdate = DateUtil.compareDates("datetimeSQL", currentExportTime, released);

                    if (compareUpdate >= 0) {
                        postStatus(50);
                        return;
                    }

                    int filesize = firstElement.getInt("filesize");
                    // A release without a file size is treated as no update.
                    if (filesize == 0) {
                        SurveyUtils.logDebug("checkUpdate: no filesize of updatefile");
                        postStatus(50);
                        return;
                    }

                    if (firstElement.has("Q_ID")) {
                        questionnaireId = firstElement.getInt("Q_ID");
                    }
                    if (firstElement.has("questionnaire_version")) {
                        questionnaireVersion = firstElement.getInt("questionnaire_version");
                    }
                    // Stored for the progress calculation in downloadUpdate.
                    updateFileSize = filesize;

                } catch (Exception e1) {
                    SurveyUtils.logException(e1);
                    Message msg = new Message();
                    msg.what = 52;
                    msg.label = e1.toString();
                    postMessage(msg);

                    return;
                }

                // ask if questionnaire version has changed, and if there are partials for current version
                Message msgUpdate = new Message();
                msgUpdate.what = 51;
                // enabled is true when the server's questionnaire id or version differs from the
                // loaded one; size counts the partial results (STC_ID 4) for the current
                // questionnaire version.
                msgUpdate.enabled = questionnaireId != questionnaire.getId() || questionnaireVersion != questionnaire.getVersion().intValue();
                String where = String.format(Locale.US, "P_ID = \"%s\" AND S_ID = \"%s\" AND Q_ID = \"%s\" AND q_version = \"%s\" AND STC_ID = 4 ",
                        projectId, surveyId, String.valueOf(questionnaire.id), String.valueOf(questionnaire.getVersion()));
                msgUpdate.size = database.queryInt("results", where);

                postMessage(msgUpdate);
            }
        }).start();
    }

    /**
     * Update screen with translated captions and animation styles; the page itself carries no
     * buttons.
     */
    private String renderUpdate() {
        TemplateEngine site = buildSitePage(translations.getLanguage(), null);
        site.append("css", SurveyUtils.readTemplate("css_animations.css"));

        TemplateEngine tpl = context.createSettings("update.tpl");
        tpl.set("buttonPartialsCaption", translations.translate("buttonPartialsCaption"));
        tpl.set("buttonUpdateCaption", translations.translate("buttonUpdateCaption"));
        tpl.set("checkingForUpdates", translations.translate("checkingForUpdates"));
        tpl.set("skipUpdateCheck", translations.translate("skipUpdateCheck"));
        tpl.set("updateAvailable", translations.translate("updateAvailable"));

        site.set("content", tpl.render());
        return site.render();
    }

    /**
     * Start text with line breaks, showtext conditions and media resolved; an empty or missing
     * text uses the translated default.
     */
    private String renderStartText() {
        TemplateEngine div = context.createSettings("simpleDiv.tpl");
        div.set("params", "id='txtStart'");
        if (SurveyUtils.isNullOrEmpty(startText)) {
            div.set("content", translations.translateIn(language, "strStart"));
        } else {
            SafeStringBuilder content = new SafeStringBuilder(startText);
            SurveyUtils.convertNewlinesToBr(content);
            processShowText(content, 0);
            processMedia(content);
            div.set("content", content.toString());
        }
        return div.render();
    }

    /**
     * Same processing, applied to the end text.
     */
    private String renderEndText() {
        TemplateEngine div = context.createSettings("simpleDiv.tpl");
        div.set("params", "id='txtEnd'");
        if (SurveyUtils.isNullOrEmpty(endText)) {
            div.set("content", translations.translateIn(language, "strEnd"));
        } else {
            SafeStringBuilder content = new SafeStringBuilder(endText);
            SurveyUtils.convertNewlinesToBr(content);
            processShowText(content, 0);
            processMedia(content);
            div.set("content", content.toString());
        }
        return div.render();
    }

    /**
     * Replaces {img:key}, {sound:key} and {video:key} tokens, each with optional ;options, by
     * HTML. A key containing % is resolved through processVariables and matched against the media
     * ids. Unknown keys give a red question-mark box.
     */
    private void processMedia(SafeStringBuilder template) {
        boolean noTokens = !template.contains("{img:");
        noTokens = noTokens && !template.contains("{sound:");
        noTokens = noTokens && !template.contains("{video:");
        if (noTokens) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        Pattern pattern = Pattern.compile("\\{(img|sound|video):(.[^{]*?)(;(.[^{]*)?)?\\}");
        Matcher matcher = pattern.matcher(template.toString());

        // Example: {img:logo;zoom} for a source named logo with extension jpg gives
        // ./multimedia/images/logo_1.jpg wrapped in a lightbox link to logo_2.jpg; without options
        // only the image appears.
        while (matcher.find()) {
            String key = matcher.group(2);
            if (key.contains("%")) {
                String resolvedId = processVariables(key);

                for (Map.Entry<String, HtmlMediaSource> media : mediaFiles.entrySet()) {
                    if (media.getValue().id.equals(resolvedId)) {
                        key = media.getKey();
                        break;
                    }
                }
            }
            HtmlMediaSource htmlMediaSource = mediaFiles.get(key);

            if (htmlMediaSource == null) {
                htmlMediaSource = new HtmlMediaSource();
                htmlMediaSource.name = "-900";
                htmlMediaSource.type = HtmlMediaSource.MediaType.notFound;
            }

            boolean replace = false;
            sb.setLength(0);
            switch (htmlMediaSource.type) {
                case notFound:
                    replace = true;
                    sb.append("<div style='display:inline-block;width:75px;height:50px;border:1px solid #F00;background:#FFF;color:#F00;font-weight:bold;font-size:20pt;'>?</div>");
                    break;
                case image:
                    replace = true;
                    if (matcher.group(4) != null) {
                        sb.append("<a href=\"");
                        sb.append("./multimedia/images/");
                        sb.append(htmlMediaSource.name).append("_2.").append(htmlMediaSource.extensions);
                        sb.append("\" data-lightbox=\"x\">");
                    }
                    sb.append("<img src=\"");
                    sb.append("./multimedia/images/");
                    sb.append(htmlMediaSource.name).append("_1.").append(htmlMediaSource.extensions);
                    sb.append("\" ");
                    sb.append("alt=\"\" ");
                    sb.append("style=\"max-width:100%;\" ");
                    sb.append("/>");
                    if (matcher.group(4) != null) {
                        sb.append("</a>");
                    }
                    break;
                case sound:
                    replace = true;
                    sb.append("<audio controls");
                    if (matcher.group(4) != null) {
                        // Audio and video start playing automatically when the options contain
                        // autostart.
                        if (matcher.group(4).contains("autostart")) {
                            sb.append(" autoplay");
                        }
                    }
                    sb.append(" onplay=\"mmPlay(this);\"");
                    sb.append(">");
                    htmlMediaSource.appendTo(sb);
                    sb.append("</audio>");
                    break;
                case video:
                    replace = true;
                    sb.append("<video width=\"320\" height=\"240\" controls=\"controls\"");
                    if (matcher.group(4) != null) {
                        if (matcher.group(4).contains("autostart")) {
                            sb.append(" autoplay");
                        }
                    }
                    sb.append(" onplay=\"mmPlay(this);\" onclick=\"videoClick(this)\"");
                    sb.append(">");
                    htmlMediaSource.appendTo(sb);
                    sb.append("</video>");
                    break;
                default:
                    break;
            }
            if (replace) {
                template.replaceBounded(matcher.group(0), sb.toString());
            }
        }
    }

    /**
     * Starts a new interview: it inserts a results row, which sets tan and uniqueId, then sets a
     * fresh state, the start time, the first question and status 4.
     */
    public void startNewSurvey() {
        if (evaluator == null) {
            evaluator = new Evaluator();
        }

        context.markRefreshed();
        tan = createResult();
        state = new InterviewState().setup();
        startTime = System.currentTimeMillis();
        currentQuestionId = state.firstQuestionId;
        finished = false;
        screenoutCode = null;
        statusCode = 4;
        this.randomSeed = random.nextLong();
        context.log("mi.startNewSurvey, tan: " + tan);
    }

    /**
     * Resumes a saved interview identified by tan and uniqueId, returning false when no row
     * matches. It restores the state, start time and current question, and marks the interview as
     * resumed, which suppresses auto start at the end.
     */
    public boolean loadPartial(String tan, String uniqueId) {
        Object cursor = database.queryObject("SELECT * FROM results WHERE tan=%s AND uniqueId=%s", SurveyUtils.parseIntOrZero(tan), uniqueId);
        if (database.isCursorEmpty(cursor)) {
            SurveyUtils.logDebug("loadPartial: " + tan + " " + uniqueId + " - NOT FOUND");
            database.closeCursor(cursor);
            return false;
        }
        if (evaluator == null) {
            evaluator = new Evaluator();
        }

        this.tan = database.getIntField(cursor, "tan");
        state = new InterviewState().fromRecord(cursor);
        startTime = database.getLongColumn(cursor, "start");
        currentQuestionId = database.getIntField(cursor, "current_FID");
        this.uniqueId = database.getField(cursor, "uniqueID");

        finished = false;
        screenoutCode = null;
        statusCode = 4;
        resumed = true;

        database.closeCursor(cursor);
        return true;
    }

    public int getTan() {
        return tan;
    }

    /**
     * Progress in percent. It is 100 when finished, or the question's own statusbar value when
     * set. Otherwise it is the pages reached in questionOrder up to the current question, minus
     * one, over the number of pages: 5 pages with the current question on the third give (3 - 1) /
     * 5 * 100 = 40.
     */
    private int calculateProgress() {
        if (finished) {
            return 100;
        }
        QuestionDefinition question = questionnaire.questions.get(currentQuestionId);
        if (question.statusbarValue != null) {
            return question.statusbarValue;
        }
        double g = state.groupedQuestionIds.size();
        double c = 0;

        if (!finished) {
            if (currentPageId != null) {
                int p = -1;
                // A page counts each time the page number changes while walking questionOrder, and
                // the walk stops at the current question.
                for (int i = 0; i < state.questionOrder.size(); i++) {
                    int fid = state.questionOrder.get(i);
                    if (p != questionnaire.questions.get(fid).page) {
                        p = questionnaire.questions.get(fid).page;
                        c += 1;
                    }
                    if (fid == currentQuestionId.intValue()) {
                        break;
                    }
                }
            }
        }
        return Double.valueOf((c - 1) / g * 100).intValue();
    }

    /**
     * Creates the results row of a new interview and returns its tan. The row carries system info
     * and a settings JSON with export data, globals, time zone, device and session seed, plus a
     * new uniqueId and STC_ID 0. The survey's interview count is raised first.
     */
    private int createResult() {
        JSONObject settings = new JSONObject();
        try {
            settings.put("survey_export_version", exportVersion);
            settings.put("survey_export_A_ID", adminId);
            settings.put("survey_export_A_Name", adminName);
            settings.put("survey_export_time", this.exportTime);
            settings.put("survey_export_url", exportUrl);
            settings.put("survey_import_url", importUrl);
            JSONObject globals = new JSONObject();
            for (String key : globalVars.keySet()) {
                globals.put(key, globalVars.get(key));
            }
            settings.put("global_vars", globals);
            settings.put("timezone", TimeZone.getDefault().getID());
            settings.put("device_name", context.info.getName());
            settings.put("device_type", context.info.getDeviceType());
            settings.put("platform", AppUtils.platform.toString());
            settings.put("rndSeed", context.getSessionId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = "";
        try {
            jsonString = settings.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        database.execute("UPDATE surveys SET  all_interview_count = all_interview_count + 1  , not_exported_interviews = 1 WHERE P_ID=%1$s AND S_ID=%2$s",
                projectId,
                surveyId);
        database.setModified(true);
        database.insert("INSERT INTO results (P_ID, S_ID, Q_ID, I_ID, q_version, system_info, json_extra, uniqueID, STC_ID, exported, paused) VALUES (%s, %s, %s, %s, %s, %s, %s, %s, 0, 0, 0)",
                projectId,
                surveyId,
                String.valueOf(questionnaire.id),
                context.surveyStore.interviewerId,
                String.valueOf(questionnaire.version),
                context.info.toString(),
                jsonString,
                createUniqueId());

        // The new tan is read back as the highest tan for this project, survey and questionnaire,
        // which relies on the new row having the largest tan.
        Object cursor = database.queryObject("SELECT tan FROM results WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s ORDER BY tan DESC",
                projectId,
                surveyId,
                String.valueOf(questionnaire.id));
        int tan = database.getIntField(cursor, "tan");
        database.closeCursor(cursor);
        return tan;
    }

    /**
     * Stores and returns a new random uniqueId for the current interview.
     */
    private String createUniqueId() {
        uniqueId = SurveyUtils.randomId();
        return uniqueId;
    }

    /**
     * Replaces {_script_:name} with the evaluated script block of that name, with variables
     * resolved in the result. Unknown names remain in the text.
     */
    protected CharSequence processScripts(CharSequence text, Integer questionId) {
        SafeStringBuilder template = SafeStringBuilder.wrap(text);
        boolean noScripts = !template.contains("{_script_:");
        if (noScripts) {
            return template;
        }

        Pattern pattern = Pattern.compile("\\{_script_:(.*?)\\}");
        Matcher matcher = pattern.matcher(template.toString());

        while (matcher.find()) {
            if (!scriptBlocks.containsKey(matcher.group(1))) {
                continue;
            }
            String result = scriptBlocks.get(matcher.group(1)).evaluate();
            result = processVariables(result);
            template.replaceBounded(matcher.group(0), result);
        }
        return template;
    }

    /**
     * Both entry points resolve placeholders starting at depth 0.
     */
    protected String processVariables(String template) {
        return processPlaceholders(template, 0);
    }

    protected String processTemplateText(CharSequence template) {
        return processPlaceholders(template, 0);
    }

    /**
     * Resolves placeholders: built-in values, interviewer data, field values, result texts,
     * globals and quotas. Passes repeat while a pass changes something and a % remains, up to six
     * passes (depths 0 to 5), so values that contain placeholders are resolved too.
     */
    private String processPlaceholders(CharSequence text, int depth) {
        SafeStringBuilder template = SafeStringBuilder.wrap(text);

        // Bare result references are wrapped first: Q5,result2 followed by a space becomes
        // %Q5,result2% followed by a space. The appended space lets a reference at the very end of
        // the text match.
        if (template.contains(",result")) {
            template.append(" ");
            Matcher matcher;
            Pattern pattern = Pattern.compile("(Q[0-9]+,(result |result([0-9]*) ))");
            matcher = pattern.matcher(template.toString());
            while (matcher.find()) {
                String key = matcher.group(0);
                template.replaceBounded(key, String.format("%%%s%% ", key.trim()));
            }
        }

        if (!template.contains("%")) {
            return template.toString();
        }
        // Record recursion depth, to limit it
        if (depth > 5) {
            return template.toString();
        }
        int deeper = depth + 1;

        Interviewer interviewer = context.surveyStore;
        String before = template.toString();

        // Built-in placeholders: %TAN%, the interviewer id, language, survey type, device, survey
        // name and description, the duration in seconds and the questionnaire version.
        template.replaceBounded("%TAN%", String.valueOf(tan));
        template.replaceBounded("%I_ID%", String.valueOf(context.surveyStore.interviewerId));
        template.replaceBounded("%LANGUAGE%", language);
        template.replaceBounded("%SURVEY_TYPE%", "mobil");

        template.replaceBounded("%DEVICE%", context.info.getDeviceType());
        template.replaceBounded("%SURVEY_NAME%", surveyName);
        template.replaceBounded("%SURVEY_DESCRIPTION%", surveyDescription);

        template.replaceBounded("%DURATION%", String.valueOf(getDurationSeconds()));
        template.replaceBounded("%QUESTIONNAIRE_VERSION%", String.valueOf(questionnaire.getVersion()));

        // fill in data for logged in user if applicable
        if (template.contains("%interviewer_name%")) {
            if (interviewer != null) {
                template.replaceBounded("%interviewer_name%", interviewer.login);
            } else {
                template.replaceBounded("%interviewer_name%", "");
            }

        }
        if (template.contains("%interviewer_data")) {
            Pattern pattern = Pattern.compile("%interviewer_data([0-9]*)%");
            Matcher matcher = pattern.matcher(template.toString());
            while (matcher.find()) {
                if (interviewer == null) {
                    template.replaceBounded(matcher.group(0), "");
                    continue;
                }
                // %interviewer_data3% gives value 3 of the interviewer store; without digits the
                // id is 0.
                Integer id = SurveyUtils.parseIntOrZero(matcher.group(1));
                String data = interviewer.getValue(id);
                template.replaceBounded(matcher.group(0), data);
            }
        }

        // fill in question values
        for (String f : state.fieldValues.keySet()) {
            // Stops early once no %Q remains. A null field value is stored as empty. Values are
            // HTML-escaped and newlines become <br />, so %Q4A1% holding a<b shows as a&lt;b.
            if (!template.contains("%Q")) {
                break;
            }
            if (state.fieldValues.get(f) == null) {
                state.fieldValues.put(f, "");
            }
            template.replaceBounded("%" + f + "%", escapeHtml(state.fieldValues.get(f)).replace("\n", "<br />"));
        }
        // fill in result texts
        for (String f : state.orderKeys.keySet()) {
            if (!template.contains("%Q")) {
                break;
            }
            // Only result keys present both in orderKeys and in the text are resolved through
            // renderResultValue.
            if (!f.contains(",result")) {
                continue;
            }
            if (!template.contains("%" + f + "%")) {
                continue;
            }
            template.replaceBounded("%" + f + "%", renderResultValue(f));
        }

        // fill in global values
        for (String f : globalVars.keySet()) {
            if (!template.contains("%" + f + "%")) {
                continue;
            }
            template.replaceBounded("%" + f + "%", globalVars.get(f));
        }
        processQuotations(template);

        // If nothing got replaced, stop processing
        if (template.contentEquals(before)) {
            // A pass without any change ends the recursion, even when a % is left.
            return template.toString();
        }

        // Media tokens brought in by replaced values are resolved before the next pass.
        processMedia(template);

        if (template.contains("%")) {
            return processPlaceholders(template, deeper);
        } else {
            return template.toString();
        }
    }



    /**
     * Escapes &, <, >, double and single quotes. The & in an existing entity is escaped like any
     * other character, so &amp; becomes &amp;amp;.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces quota placeholders. %quota_N% or %quotation_N% becomes the local plus online count,
     * and %quota_complete_N% becomes 1 when that count has reached the quantity, else 0.
     * %in_quota_N% becomes 1 when the quota's command holds; unknown quota ids stay in the text.
     */
    private String processQuotations(CharSequence template) {
        SafeStringBuilder sb = SafeStringBuilder.wrap(template);
        boolean hasQuotation = sb.contains("%quotation_");
        boolean hasQuota = sb.contains("%quota_");
        if (!(hasQuotation || hasQuota)) {
            return sb.toString();
        }

        Matcher matcher;
        Quota quote;

        // The first pattern needs digits right after the prefix, so complete_ tokens are left for
        // the second pattern. Example: local 4, online 6 and quantity 10 give the count 10 and
        // complete 1.
        Pattern pattern = Pattern.compile("%(quotation_|quota_)([0-9]*)%");
        matcher = pattern.matcher(sb.toString());
        while (matcher.find()) {
            int id = Integer.valueOf(matcher.group(2));
            if (!quotas.containsKey(id)) {
                continue;
            }
            quote = quotas.get(id);
            int count = quote.localCount + quote.onlineCount;
            sb.replaceBounded(matcher.group(0), String.valueOf(count));
        }
        pattern = Pattern.compile("%(quotation_|quota_)complete_([0-9]*)%");
        matcher = pattern.matcher(sb.toString());
        while (matcher.find()) {
            int id = Integer.valueOf(matcher.group(2));
            if (!quotas.containsKey(id)) {
                continue;
            }
            quote = quotas.get(id);
            String result = "0";
            if ((quote.localCount + quote.onlineCount) >= quote.quantity) {
                result = "1";
            }
            sb.replaceBounded(matcher.group(0), result);
        }
        pattern = Pattern.compile("%in_(quotation_|quota_)([0-9]*)%");
        matcher = pattern.matcher(sb.toString());
        while (matcher.find()) {
            int id = Integer.valueOf(matcher.group(2));
            if (!quotas.containsKey(id)) {
                continue;
            }
            quote = quotas.get(id);
            String result = "0";
            // Quota commands are evaluated without a question scope and without logging.
            boolean isInside = testCondition(quote.command, null, CommandType.whatever, null);
            if (isInside) {
                result = "1";
            }
            sb.replaceBounded(matcher.group(0), result);
        }

        return sb.toString();
    }

    /**
     * Builds the display text for a result reference such as Q7,result or Q7,result2, chosen by
     * question type. It can yield ranks, datalist values or fields, chosen answer texts, input
     * values, ratings or rankings, joined with commas.
     */
    private String renderResultValue(String template) {
        QuestionId qId = new QuestionId(template);

        SafeStringBuilder result = new SafeStringBuilder();

        QuestionDefinition question = questionnaire.questions.get(qId.questionNo);
        if (question.type == QuestionDefinition.QuestionType.ranking) {
            // find answer by rank ("resultX")
            if (!template.endsWith("result")) {
                // For ranking, resultN returns the text of the answer whose stored rank is N, or
                // empty when there is none; a non-ranking answer met before that also returns
                // empty.
                String rank = template.substring(template.indexOf("result") + 6);
                for (int aid : question.answers.keySet()) {
                    Question answer = question.answers.get(aid);
                    if (answer.answerType != Question.AnswerType.ranking) {
                        return "";
                    }
                    String answerId = "Q" + qId.questionNo + "A" + aid;
                    if (state.fieldValues.get(answerId).equals(rank)) {
                        return processShowText(question.answers.get(aid).getTextForKey(language), question.questionId).toString();
                    }
                }
                // rank not found
                return "";
            }
        }
        if (question.type == QuestionDefinition.QuestionType.ratingmultiple) {
            // A plain result of a ratingmultiple question is empty.
            if (template.endsWith("result")) {
                return "";
            }
        }
        if (question.type == QuestionDefinition.QuestionType.inputsingle) {
            String currQuestionId = "Q" + qId.questionNo;
            if (!state.fieldValues.get(currQuestionId).equals("")) {
                int datalistnumber = question.resolveDatalistId();
                if (datalistnumber != 0) {
                    String dlitemid = state.fieldValues.get(currQuestionId);
                    DatalistItem dlItem = dataLists.get(datalistnumber).items.get(dlitemid);
                    if (dlItem != null) {
                        // Datalist results: resultdescription gives the item description, result
                        // or result1 gives its value, and resultN gives the extra field with key N
                        // - 1, so result3 reads field 2.
                        if (template.endsWith("resultdescription")) {
                            result.append(dlItem.getDescription());
                        } else {
                            String offsetstr = "1";
                            if (!template.endsWith("result")) {
                                offsetstr = template.substring(template.indexOf("result") + 6);
                            }
                            String offset = String.valueOf(Integer.valueOf(offsetstr) - 1);
                            if (offsetstr.equals("1")) {
                                result.append(dlItem.getValue());
                            } else {
                                if (dlItem.fields.containsKey(offset)) {
                                    result.append(dlItem.fields.get(offset));
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean all = false;
        for (int aid : question.answers.keySet()) {
            // A reference that names an answer limits the loop to that answer.
            if ((qId.answerNo != null) && (aid != qId.answerNo)) {
                continue;
            }
            // The all flag adds the comma before the next answer's text once a previous answer has
            // produced output.
            if (all) {
                result.append(", ");
                all = false;
            }

            Question answer = question.answers.get(aid);

            String answerId = "Q" + qId.questionNo + "A" + aid;

            switch (answer.answerType) {
                case single:
                case single_dropdown:
                    // Single answers appear only when the question field holds this answer's
                    // number.
                    if (!state.fieldValues.get("Q" + qId.questionNo).equals(String.valueOf(aid))) {
                        continue;
                    }
                    result.append(answer.getTextForKey(language));
                    break;
                case multiple:
                    if (!state.fieldValues.get(answerId).equals("1")) {
                        continue;
                    }
                    result.append(answer.getTextForKey(language));
                    break;
                case input:
                    if (state.fieldValues.get(answerId).equals("")) {
                        continue;
                    }
                    String iAnswer = state.fieldValues.get(answerId);
                    // Input answers with a numeric code look up the stored id in that datalist;
                    // other inputs show the answer text, the escaped value and the hint.
                    if (answer.getNumericCode() > 0) {
                        DatalistItem dlItem = dataLists.get(answer.getNumericCode()).items.get(iAnswer);
                        if (dlItem == null) {
                            continue;
                        }
                        if (template.endsWith("resultdescription")) {
                            result.append(dlItem.getDescription());
                            all = true;
                            continue;
                        }
                        String offsetstr = "1";
                        if (!template.endsWith("result")) {
                            offsetstr = template.substring(template.indexOf("result") + 6);
                        }
                        String offset = String.valueOf(Integer.valueOf(offsetstr) - 1);
                        if (offsetstr.equals("1")) {
                            result.append(dlItem.getValue());
                        } else {
                            if (dlItem.fields.containsKey(offset)) {
                                result.append(dlItem.fields.get(offset));
                            }
                        }
                    } else {
                        result.append(answer.getTextForKey(language)).append(" ");
                        result.append(escapeHtml(iAnswer));
                        String hint = answer.getHintForKey(language);
                        if (!"".equals(hint)) {
                            result.append(" ").append(hint);
                        }
                    }
                    break;
                case rating:
                    // A reference with a sub-answer gives one dimension's value. Otherwise each
                    // non-empty dimension appears as label: value, inside parentheses after the
                    // answer text.
                    if (qId.subAnswerNo != null) {
                        result.append(getRatingValue(question, aid, qId.subAnswerNo));
                        continue;
                    }
                    StringBuilder ratings = new StringBuilder();
                    boolean nofirst = false;
                    boolean foundOne = false;
                    for (int dim : question.ratings.keySet()) {
                        String rvalue = getRatingValue(question, aid, dim);
                        if (rvalue.equals("")) {
                            continue;
                        }
                        if (!nofirst) {
                            nofirst = true;
                        } else {
                            ratings.append(", ");
                        }
                        if ((question.ratings.get(dim).getValue(language) != null) &&
                                (!question.ratings.get(dim).getValue(language).equals(""))) {
                            ratings.append(question.ratings.get(dim).getValue(language));
                            ratings.append(": ");
                        }
                        ratings.append(rvalue);
                        foundOne = true;
                    }
                    if (foundOne) {
                        result.append(answer.getTextForKey(language)).append(" (");
                        result.append(ratings);
                        result.append(")");
                        all = true;
                    }
                    continue;
                case ranking:
                    if (state.fieldValues.get(answerId).equals("")) {
                        continue;
                    }
                    result.append(answer.getTextForKey(language)).append(" (");
                    // The stored rank selects the label at rank - 1; a non-numeric rank is shown
                    // escaped, as stored.
                    try {
                        result.append(question.getAnswerValue((Integer.valueOf(state.fieldValues.get(answerId)) - 1), language));
                    } catch (Exception e) {
                        result.append(escapeHtml(state.fieldValues.get(answerId)));
                    }
                    result.append(")");
                    all = true;
                    continue;
                case inputmultiple:
                    if (state.fieldValues.get(answerId).equals("") || !dataLists.containsKey(question.resolveDatalistId())) {
                        continue;
                    }
                    Datalist dlS = dataLists.get(question.resolveDatalistId());
                    try {
                        result.append(dlS.items.get(state.fieldValues.get(answerId)).getValue());
                        all = true;
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                default:
                    continue;
            }
            all = true;
        }
        // A trailing comma left by the last entry is removed.
        if (result.length() > 2) {
            if (result.substring(result.length() - 2).equals(", ")) {
                result.delete(result.length() - 2, result.length());
            }
        }
        processShowText(result, question.questionId);
        return result.toString();
    }

    /**
     * Resolves [showtext:condition{text}] blocks, which may also open with {. The text is kept
     * when the condition holds; otherwise the block is removed. Escaped brackets in kept text
     * become plain brackets, and DOTALL lets a block span lines. Example: [showtext:Q1==1{Thanks}]
     * becomes Thanks when Q1 is 1.
     */
    private CharSequence processShowText(CharSequence template, Integer questionId) {
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        SafeStringBuilder result = SafeStringBuilder.wrap(template);
        boolean noConditionals = !result.contains("showtext:");
        if (noConditionals) {
            return result;
        }

        Pattern pattern = Pattern.compile("(\\[|\\{)showtext:(.*?)\\{(.*?)\\}\\]", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(result.toString());

        while (matcher.find()) {
            String command = matcher.group(2);
            boolean showtext = testCondition(command, questionId, CommandType.showtext, "Q" + questionId);
            if (showtext) {
                result.replaceBounded(matcher.group(0), matcher.group(3).replace("\\[", "[").replace("\\]", "]"));
            } else {
                result.replaceBounded(matcher.group(0), "");
            }
        }
        processTemplateText(result);
        return result;
    }

    /**
     * Reads the stored value of one answer and dimension. For multi-value dimensions the stored
     * column number is turned into its label, or empty when it is not numeric; single-value
     * dimensions return the typed text.
     */
    private String getRatingValue(QuestionDefinition question, int aid, int dim) {
        RatingDimension rating = question.ratings.get(dim);
        String key = "Q" + question.questionId + "A" + aid + "_" + dim;
        String rvalue = state.fieldValues.get(key);
        if (rating.getCount() != 1) {
            try {
                rvalue = rating.getValueFor(Integer.valueOf(rvalue), language);
            } catch (Exception e) {
                rvalue = "";
            }
        }
        return rvalue;
    }

    /**
     * One-column row with a translated error text.
     */
    private String renderErrorRow(String errorID) {
        TemplateEngine ai = context.createSettings("answerInterviewer.tpl");
        ai.set("content", translations.translateIn(language, errorID));
        ai.set("colspan", "1");
        ai.set("class", "answer_0");
        return ai.render();
    }

    /**
     * Applies a submitted page: JSON string values become field values and the page is validated.
     * Only a valid page goes on to run set commands, jump conditions and the step to the next
     * question. It must follow the render of that page, as it works on displayedQuestionIds.
     */
    public void loadFromJson(String json) {
        commandLog.clear();
        Iterator<String> it;
        Properties properties = new Properties();
        try {
            JSONObject jsonObject = new JSONObject(json);
            it = jsonObject.keys();
            String key;
            while (it.hasNext()) {
                key = it.next();
                properties.setProperty(key, jsonObject.getString(key));
            }
            applyProperties(properties);

            QuestionPageValidator validator = new QuestionPageValidator(properties);
            if (!validator.isValid()) {
                return;
            }

            applySetCommands();
            applyJumpIf();
            resolveNextQuestion();

            Integer currentPage = null;
            QuestionDefinition currentQuestion = getCurrentQuestion();
            if (currentQuestion != null) {
                currentPage = currentQuestion.page;
            }
            // When the next question lies on another page, or the interview ends, the ids just
            // shown are pushed as an order token so goBack can return to them.
            if (currentPage == null || !currentPage.equals(currentPageId)) {
                state.orderTokens.add(joinDisplayedIds());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the displayed ids with commas: 3, 4 and 5 give 3,4,5.
     */
    private String joinDisplayedIds() {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < displayedQuestionIds.size(); i++) {
            if (i > 0) {
                q.append(",");
            }
            q.append(displayedQuestionIds.get(i));
        }
        return q.toString();
    }

    /**
     * Picks the next question. A screenout on any displayed question ends the interview at once
     * with that code. A jump moves relative to the question's position in questionOrder, and the
     * furthest target wins; without jumps the current question's next step is taken. Questions
     * whose showIf fails are then skipped.
     */
    private void resolveNextQuestion() {
        boolean hasNext = false;
        int currentIdx = -1;
        int nextIdx = -1;
        for (int qid : displayedQuestionIds) {
            FlowStep fs = state.questions.get(qid);
            if (fs.screenout != null) {
                currentQuestionId = null;
                screenoutCode = fs.screenout;
                Command command = new Command("Q" + qid, CommandType.jump, "");
                command.result = "SCREENOUT" + screenoutCode;
                commandLog.add(command);
                return;
            }
            if (fs.jump == null) {
                continue;
            }

            for (int i = 0; i < state.questionOrder.size(); i++) {
                if (state.questionOrder.get(i) == qid) {
                    currentIdx = i;
                    break;
                }
            }
            // Example: a question at index 4 with jump 3 targets index 7. An index beyond the
            // order leaves currentQuestionId null, which ends the interview.
            nextIdx = Math.max(nextIdx, fs.jump + currentIdx);
            currentQuestionId = null;
            try {
                currentQuestionId = state.questionOrder.get(nextIdx);
                Command command = new Command("Q" + qid, CommandType.jump, "");
                command.result = "+" + nextIdx;
                commandLog.add(command);

            } catch (Exception e) {
            }
            hasNext = true;
        }
        if (!hasNext) {
            currentQuestionId = state.questions.get(currentQuestionId).next;
        }

        if (currentQuestionId == null) {
            return;
        }
        // The walk follows next steps until it reaches a shown question or the end.
        while ((!testCondition(getCurrentQuestion().showIf, getCurrentQuestion().questionId, CommandType.showif, "Q" + getCurrentQuestion().questionId))) {
            currentQuestionId = state.questions.get(currentQuestionId).next;
            if (currentQuestionId == null) {
                break;
            }
        }
    }

    /**
     * First resets the answer fields of displayed questions, so fields absent from the submission,
     * such as unchecked boxes, become empty; single-choice fields Q plus the id start at 0. Then
     * every submitted key is stored, except _im datalist checkboxes.
     */
    private void applyProperties(Properties properties) {
        for (Integer fid : displayedQuestionIds) {
            for (String key : questionnaire.questions.get(fid).answerFields.keySet()) {
                state.fieldValues.put(key, "");
            }
            if (questionnaire.questions.get(fid).type == QuestionDefinition.QuestionType.single) {
                String key = "Q" + fid;
                if (questionnaire.questions.get(fid).answerFields.containsKey(key)) {
                    state.fieldValues.put(key, "0");
                }
            }
        }
        for (Object k : properties.keySet()) {
            String key = k.toString();
            if (key.contains("_im")) {
                continue;
            }
            state.fieldValues.put(key, properties.get(k).toString());
        }
    }

    /**
     * Runs the forward set commands of displayed questions in page order. A leading = is stripped
     * from the value, and the stripped value is kept. Targets are interviewer data, the language
     * (only a known one, after which 23 is posted), the question order, or an existing field;
     * other names are logged without effect.
     */
    private void applySetCommands() {
        for (Integer fid : displayedQuestionIds) {
            FlowStep fs = state.questions.get(fid);
            for (int i = 0; i < fs.assignments.size(); i++) {
                Assignment assignment = fs.assignments.get(i);
                if (assignment.setBack) {
                    continue;
                }
                Command command = new Command("Q" + fid, CommandType.set, assignment.name + " = " + assignment.value);
                commandLog.add(command);
                if (assignment.value.startsWith("=")) {
                    assignment.value = assignment.value.substring(1).trim();
                }

                if (assignment.name.startsWith("%interviewer_data")) {
                    applyInterviewerData(assignment, fid, command);
                } else if ("%LANGUAGE%".equals(assignment.name)) {
                    ScriptResult langResult = evaluator.evaluate(assignment.value);
                    if (languages.containsKey(langResult.text)) {
                        language = langResult.text;
                        postStatus(23);
                    }
                } else if ("QUESTION_ORDER_START".equals(assignment.name)) {
                    applyQuestionOrder(assignment, fid, command);
                } else if (state.fieldValues.containsKey(assignment.name)) {
                    evaluator.scopeId = fid;
                    ScriptResult result = evaluator.evaluate(assignment.value);
                    command.parsed = result.note;
                    if (result.success) {
                        state.fieldValues.put(assignment.name, result.text);
                        command.result = result.text;
                    }
                }
            }
        }
    }

    /**
     * Evaluates the value once for each interviewer_data placeholder in the name and stores the
     * result under that number in the interviewer store.
     */
    private void applyInterviewerData(Assignment assignment, Integer questionId, Command ocmd) {
        Pattern unknownVarPattern = Pattern.compile("%interviewer_data([0-9]*)%");
        Matcher varMatcher = unknownVarPattern.matcher(assignment.name);
        while (varMatcher.find()) {
            Integer dataId = SurveyUtils.parseIntOrZero(varMatcher.group(1));
            evaluator.scopeId = questionId;
            ScriptResult result = evaluator.evaluate(assignment.value);
            if (result.success) {
                ocmd.result = result.text;
                context.surveyStore.putValue(dataId, result.text);
            }
        }
    }

    /**
     * Evaluates a new question order, stores it and rebuilds the page groups, so later pages
     * follow the new order.
     */
    private void applyQuestionOrder(Assignment assignment, Integer questionId, Command ocmd) {
        evaluator.scopeId = questionId;
        ScriptResult result = evaluator.evaluate(assignment.value);
        if (result.success) {
            ocmd.result = result.text;
            Pseudotan pt = new Pseudotan(0);
            pt.setValues(result.text);
            state.setQuestionOrder(pt.values);
            state.rebuildGroups();
        }
    }

    /**
     * Finds the first displayed question with a true jump condition, in page order and condition
     * order, and records its jump target or screenout on its FlowStep. All other displayed steps
     * lose their earlier jumps and screenouts; with no true condition nothing changes.
     */
    private void applyJumpIf() {
        // This local holds the jump target and hides the field of the same name.
        Integer currentQuestionId = null;
        Integer rndQuestionId = null;
        Integer rndScreenout = null;
        for (int fid : displayedQuestionIds) {
            QuestionDefinition question = questionnaire.questions.get(fid);
            for (int i = 0; i < question.getJumpIfCount(); i++) {
                JumpIf jumpIf = question.getJumpIf(i);
                if (testCondition(jumpIf.expression, fid, CommandType.jumpif, "Q" + fid)) {
                    rndQuestionId = fid;
                    rndScreenout = jumpIf.screenoutTarget;
                    currentQuestionId = jumpIf.jumpTarget;
                    break;
                }
            }
            if (rndQuestionId != null) {
                break;
            }
        }
        if (rndQuestionId == null) {
            return;
        }
        for (int fid : displayedQuestionIds) {
            FlowStep fs = state.questions.get(fid);
            fs.screenout = null;
            fs.jump = null;
            if ((rndQuestionId == fid) && (rndScreenout != null)) {
                fs.screenout = rndScreenout;
            }
            if ((rndQuestionId == fid) && (currentQuestionId != null)) {
                fs.jump = currentQuestionId;
            }
        }
    }

    /**
     * Saves without notifying the listener.
     */
    public void saveProgress() {
        saveResult(statusCode, false);
    }

    public void saveAndNotify() {
        saveResult(statusCode, true);
    }

    /**
     * Writes the interview to its results row: status, times, question orders, the selected
     * question and the order tokens. It also writes all field values as JSON per question with
     * display start and end, plus attached files, language, comment and interviewer. The command
     * table flag is cleared here once. Status 5 also stores quota counts and raises the survey's
     * complete count.
     */
    private void saveResult(int statusCode, boolean withMessage) {
        if (context.isShowCommandTableOnce()) {
            context.setShowCommandTableOnce(false);
            AppUtils.setPref("pref_show_command_table_once", "0");
        }
        SurveyUtils.log("saving result, tan: " + getTan() + ", STC_ID: " + statusCode);
        if (statusCode == 5) {
            state.saveQuotationCounts();
        }
        JSONArray answers = new JSONArray();
        try {
            // Every question of the questionnaire is written, whether shown or not, with each
            // answer field and its timing.
            for (int qid : questionnaire.questions.keySet()) {
                QuestionDefinition question = questionnaire.questions.get(qid);
                JSONObject answer = new JSONObject();
                answer.put("FID", qid);
                for (String condition : question.answerFields.keySet()) {
                    answer.put(condition, state.fieldValues.get(condition));
                }
                FlowStep fs = state.questions.get(qid);
                String key = "Q" + qid;
                answer.put(key + "_start", fs.startTime);
                answer.put(key + "_end", fs.endTime);

                answers.put(answer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = "";
        try {
            jsonString = answers.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json_data_extra = "";
        try {
            JSONObject extra = new JSONObject();
            JSONObject auxFileNames = new JSONObject();
            for (String key : state.files.keySet()) {
                auxFileNames.put(key, state.files.get(key));
            }
            if (auxFileNames.length() > 0) {
                extra.put("files", auxFileNames);
            }
            json_data_extra = extra.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String sql = "UPDATE results SET STC_ID = %2$s, start = %3$s, end = %4$s, q_order_start = %5$s, q_order_all = %6$s, current_FID = %7$s, q_order = %8$s, json_data = %9$s, language = %10$s, json_data_extra = %11$s, comment = %12$s, exported = 0, I_ID = %13$s WHERE tan = %1$s";
        database.execute(sql,
                getTan(),
                statusCode,
                startTime,
                System.currentTimeMillis(),
                state.questionOrderString().toString(),
                state.allQuestionOrderString().toString(),
                state.getSelectedId(),
                state.orderTokensString().toString(),
                jsonString,
                language,
                json_data_extra,
                state.getComment(),
                context.surveyStore.interviewerId
        );

        if (statusCode == 5) {
            sql = "UPDATE surveys SET  complete_interview_count = complete_interview_count + 1  WHERE P_ID=%s AND S_ID=%s";
            database.execute(sql, projectId, surveyId);
        }
        // Flushed before the listener receives 22.
        database.flush();
        if (withMessage) {
            postStatus(22);
        }
    }

    /**
     * Returns to the previous page: it resets the FlowSteps of the current page, replays the back
     * set commands, and pops the last order token into forcedQuestionIds. Example: the token 7,8
     * forces questions 7 and 8 and makes 8 current. With no token, nothing else changes.
     */
    public void goBack() {
        context.log("mi.goBack");
        context.markRefreshed();

        if (state.orderTokens.isEmpty()) {
            SurveyUtils.logDebug("qOrder ist leer, ich kann nicht weiter zur\u00fcck");
            return;
        }

        for (int fid : displayedQuestionIds) {
            state.questions.get(fid).reset();
        }
        commandLog.clear();
        restoreBackCommands();
        String a = ListUtils.lastElement(state.orderTokens);
        forcedQuestionIds = Arrays.asList(a.split(","));
        currentQuestionId = SurveyUtils.parseIntOrNull(ListUtils.lastElement(forcedQuestionIds));

        ListUtils.removeLast(state.orderTokens);
    }

    /**
     * Applies the set commands marked setBack from the questions of the current page, before that
     * page is left.
     */
    private void restoreBackCommands() {
        for (int fid : displayedQuestionIds) {
            QuestionDefinition question = questionnaire.questions.get(fid);

            if (question.sets == null) {
                continue;
            }
            for (int i = 0; i < question.sets.size(); i++) {
                Assignment assignment = question.sets.get(i);
                if (!assignment.setBack) {
                    continue;
                }
                Command command = new Command("Q" + fid, CommandType.set, assignment.name + " = " + assignment.value);
                commandLog.add(command);

                if (assignment.name.startsWith("%interviewer_data")) {
                    applyInterviewerData(assignment, fid, command);
                }

                if (!state.fieldValues.containsKey(assignment.name)) {
                    continue;
                }

                evaluator.scopeId = fid;
                ScriptResult result = evaluator.evaluate(assignment.value);
                command.result = result.text;
                if (result.success) {
                    state.fieldValues.put(assignment.name, result.text);
                }
            }
        }
    }

    /**
     * Results screen: counts per status for the questionnaire (all above 0, complete 5, partial 4,
     * screenout 31) and the same for a logged-in interviewer. It also shows the first and last end
     * time and the quota table. A delete button appears only when results exist and deletion is
     * allowed.
     */
    public String renderResults() {
        String where = "P_ID=\"" + projectId + "\" AND S_ID=\"" + surveyId + "\" AND Q_ID=\"" + this.questionnaire.id + "\"";
        int allResults = database.queryInt("results", where + " AND STC_ID > 0");

        TemplateEngine buttons = allResults > 0 && deleteAllowed ? buildButtonsTemplate("resultsButtons.tpl") : null;
        if (buttons != null) {
            buttons.set("btnDeleteResultsValue", translations.translate("btnDeleteResults"));
        }

        TemplateEngine site = buildSitePage(translations.getLanguage(), buttons);

        TemplateEngine tpl = context.createSettings("results.tpl");

        tpl.set("interviews", allResults);
        tpl.set("interviews_complete", database.queryInt("results", where + " AND STC_ID = 5"));
        tpl.set("interviews_partial", database.queryInt("results", where + " AND STC_ID = 4"));
        tpl.set("interviews_screenout", database.queryInt("results", where + " AND STC_ID = 31"));

        tpl.set("results", translations.translate("statistic"));
        tpl.set("statisticInterviews", translations.translate("statisticInterviews"));
        tpl.set("statisticCompleteInterviews", translations.translate("statisticCompleteInterviews"));
        tpl.set("statisticPartialInterviews", translations.translate("statisticPartialInterviews"));
        tpl.set("Screenout", translations.translate("Screenout"));

        tpl.set("statisticFirstInterview", translations.translate("statisticFirstInterview"));
        tpl.set("statisticLastInterview", translations.translate("statisticLastInterview"));
        tpl.set("statisticOverall", translations.translate("statisticOverall"));

        if (context.surveyStore.interviewerId > 0) {
            int uid = context.surveyStore.interviewerId;
            tpl.set("interviewerName", context.surveyStore.login);
            tpl.set("interviews_I", database.queryInt("results", where + " AND I_ID = " + uid + " AND STC_ID > 0"));
            tpl.set("interviews_complete_I", database.queryInt("results", where + " AND I_ID = " + uid + " AND STC_ID = 5"));
            tpl.set("interviews_partial_I", database.queryInt("results", where + " AND I_ID = " + uid + " AND STC_ID = 4"));
            tpl.set("interviews_screenout_I", database.queryInt("results", where + " AND I_ID = " + uid + " AND STC_ID = 31"));
        } else {
            tpl.set("hide", " style=\"display:none;\"");
        }

        String sql = "SELECT MIN(end) AS first, MAX(end) AS last FROM results WHERE " + where;
        Object cursor = database.querySingle(sql);
        tpl.set("first_interview", DateUtil.formatTimestamp(database.getLongColumn(cursor, "first")));
        tpl.set("last_interview", DateUtil.formatTimestamp(database.getLongColumn(cursor, "last")));
        database.closeCursor(cursor);

        tpl.set("quotations", renderQuotations());

        site.set("content", tpl.render());
        return site.render();
    }

    /**
     * Quota table with freshly loaded local counts; it is empty when no quotas exist. Erroneous
     * quotas show a translated text in place of the count.
     */
    private String renderQuotations() {
        if (quotas.size() == 0) {
            return "";

        }
        loadQuotaCounts();

        StringBuilder sb = new StringBuilder();

        TemplateEngine qr = context.createSettings("quotation_row.tpl");

        qr.set("class", "quotation_head");
        qr.set("id", translations.translate("quotationQuote"));
        qr.set("quantity", translations.translate("quotationQuantity"));
        qr.set("description", translations.translate("quotationDescription"));
        qr.set("interviewsLocal", translations.translate("quotationInterviewsLocal"));

        qr.set("classId", "numericHead");
        qr.set("classQuantity", "numericHead");
        qr.set("classInterviewsLocal", "numericHead");
        sb.append(qr.render());

        sb.append("\n");

        for (int qid : quotas.keySet()) {
            Quota q = quotas.get(qid);
            qr.resetKeepAlignment();
            qr.set("class", "quotation");
            qr.set("classId", "numeric");
            qr.set("classQuantity", "numeric");
            qr.set("classInterviewsLocal", "numeric");
            qr.set("id", qid);
            qr.set("quantity", q.quantity.intValue());
            qr.set("description", q.description);
            qr.set("interviewsLocal", q.localCount);

            if (q.isErroneous) {
                qr.set("classInterviewsLocal", "");
                qr.set("interviewsLocal", translations.translate("quotationErroneous"));
            }
            sb.append(qr.render());
            sb.append("\n");
        }

        TemplateEngine tpl = context.createSettings("quotations.tpl");
        tpl.set("quotations", sb.toString());
        return tpl.render();
    }

    /**
     * Sets local counts to zero, then fills them from the counted quotation rows of this
     * questionnaire. The lookup map is keyed by quotationId, which must equal the id read from the
     * cursor as text for a row to find its quota.
     */
    public void loadQuotaCounts() {
        HashMap<Object, Quota> quotations = new HashMap<>();
        for (int qid : quotas.keySet()) {
            quotations.put(quotas.get(qid).quotationId, quotas.get(qid));
            quotas.get(qid).localCount = 0;
        }

        String s = "SELECT a.id AS id, count(b.tan) AS cnt FROM quotations AS a INNER JOIN quotation_count AS b ON a.id = b.id WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s GROUP BY a.id";
        Object cursor = database.queryObject(s, projectId, surveyId, Integer.valueOf(questionnaire.id));
        // Cursor loop used throughout this class: read the current row while the cursor is not
        // empty, and stop when hasNextRow finds no further row.
        while (!database.isCursorEmpty(cursor)) {
            quotations.get(database.getField(cursor, "id")).localCount = database.getIntField(cursor, "cnt");
            if (!database.hasNextRow(cursor)) {
                break;
            }
        }
        database.closeCursor(cursor);
    }

    public void requestRedraw() {
        postStatus(1);
    }

    /**
     * Rebuilds quota counts from all complete results of this questionnaire in tan order, parsing
     * each saved answer set and storing its counts. It sends 2 with the percentage whenever that
     * grows, then 3. Afterwards tan and state belong to the last parsed result.
     */
    public synchronized void recalculateResults() {
        for (int qid : quotas.keySet()) {
            quotas.get(qid).localCount = 0;
        }

        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        database.deleteQuotationCounts(projectId, surveyId);
        database.flush();

        String sql = "SELECT tan, json_data FROM results WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s AND STC_ID=%s ORDER BY tan";

        Object cursor = database.queryObject(sql, projectId, surveyId, String.valueOf(this.questionnaire.id), Integer.valueOf(5));

        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> jsons = new ArrayList<>();
        while (!database.isCursorEmpty(cursor)) {
            ids.add(database.getIntField(cursor, "tan"));
            jsons.add(database.getField(cursor, "json_data"));
            if (!database.hasNextRow(cursor)) {
                break;
            }
        }
        database.closeCursor(cursor);

        state = null;
        int max = ids.size();
        double current = 0;
        long perc;
        long lastPerc = 0;
        for (int idx = 0; idx < max; idx++) {
            this.tan = ids.get(idx);

            state = new InterviewState().parseAnswers(jsons.get(idx));
            state.saveQuotationCounts();

            current += 1;
            // Example: with 200 results, the percentage grows by 1 every 2 results.
            perc = Math.round(current / max * 100);
            if (perc > lastPerc) {
                Message msg = new Message();
                msg.what = 2;
                msg.progress = perc;
                postMessage(msg);
                lastPerc = perc;
            }
        }
        notifyFinished();
        database.flush();
    }

    /**
     * Resets the stored and in-memory quota counts and error flags, then has the subclass reload
     * the questions.
     */
    public void resetQuotas() {
        database.resetQuotationCounts(projectId, surveyId);
        for (int qid : quotas.keySet()) {
            quotas.get(qid).localCount = 0;
            quotas.get(qid).isErroneous = false;
        }
        reloadQuestions();
    }

    /**
     * Partials screen listing the saved partial interviews (STC_ID 4) of the current questionnaire
     * version, newest end first; without any row the translated notice stays.
     */
    public String renderPartials(String message) {
        TemplateEngine site = buildSitePage(translations.getLanguage(), null);
        TemplateEngine tpl = context.createSettings("partials.tpl");

        tpl.set("partialsTitle", translations.translate("partials"));
        tpl.set("content", translations.translate("noPartialsExisting"));

        TemplateEngine tr = context.createSettings("partialsTableRow.tpl");

        StringBuilder sb = new StringBuilder();

        String sql = "SELECT tan, end, comment, uniqueID FROM results WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s AND q_version=%s AND STC_ID = 4 " +
                "ORDER BY end DESC ";
        Object cursor = database.queryObject(sql, projectId, surveyId, String.valueOf(this.questionnaire.id), String.valueOf(this.questionnaire.getVersion()));
        while (!database.isCursorEmpty(cursor)) {
            tr.resetKeepAlignment();
            tr.set("mTan", database.getField(cursor, "tan"));
            tr.set("time", DateUtil.formatTimestamp(database.getLongColumn(cursor, "end")));
            tr.set("comment", database.getStringOrEmpty(cursor, "comment"));
            tr.set("uniqueID", database.getStringOrEmpty(cursor, "uniqueID"));
            sb.append(tr.render());

            if (!database.hasNextRow(cursor)) {
                break;
            }
        }
        database.closeCursor(cursor);

        if (sb.length() > 0) {
            TemplateEngine table = context.createSettings("partialsTable.tpl");
            table.set("mTan", translations.translate("mTan"));
            table.set("time", translations.translate("endTime"));
            table.set("comment", translations.translate("comment"));
            table.set("rows", sb.toString());
            tpl.set("content", table.render());
        }
        site.set("content", tpl.render());
        return site.render();
    }

    /**
     * About screen with project, survey, questionnaire, interviewer, server and device data plus
     * globals and interviewer values. The start and end rows are hidden when the survey has no
     * such time.
     */
    public String renderAbout() {
        TemplateEngine site = buildSitePage(translations.getLanguage(), null);
        TemplateEngine tpl = context.createSettings("about.tpl");
        tpl.set("aboutTitle", translations.translate("menuInformations"));
        tpl.set("customerNumberTitle", translations.translate("strCustomerNumber"));
        tpl.set("customerNumberValue", "1");

        tpl.set("projectTitle", translations.translate("mandant"));
        tpl.set("projectValue", projectName);
        tpl.set("projectID", projectId);

        tpl.set("surveyTitle", translations.translate("strSurvey"));
        tpl.set("surveyValue", surveyName);
        tpl.set("surveyID", surveyId);

        tpl.set("surveyCreateTitle", translations.translate("strCreateTime"));
        tpl.set("surveyCreateValue", DateUtil.convertDate(exportTime, "datetimeK", "datetime"));

        tpl.set("questionnaireTitle", translations.translate("strQuestionnaire"));
        tpl.set("questionnaireValue", questionnaire.getName());
        tpl.set("questionnaireID", String.valueOf(questionnaire.getId()));

        tpl.set("questionnaireVersionTitle", translations.translate("strQuestionnaireVersion"));
        tpl.set("questionnaireVersionValue", questionnaire.getVersion().intValue());

        SurveyInfo info = context.getCurrentSurvey();
        String startTime = info.getStartFormatted();
        String endTime = info.getEndFormatted();
        if (startTime == null) {
            tpl.set("startTimeDisplay", "none");
        } else {
            tpl.set("startTimeTitle", translations.translate("SurveyStart"));
            tpl.set("startTimeValue", startTime);
        }
        if (endTime == null) {
            tpl.set("endTimeDisplay", "none");
        } else {
            tpl.set("endTimeTitle", translations.translate("SurveyEnd"));
            tpl.set("endTimeValue", endTime);
        }

        tpl.set("interviewerTitle", translations.translate("strInterviewer"));
        if (context.surveyStore.interviewerId == 0) {
            tpl.set("interviewerValue", translations.translate("strNoInterviewerLoggedIn"));
            tpl.set("interviewerID", "&nbsp;");
        } else {
            tpl.set("interviewerValue", context.surveyStore.login);
            tpl.set("interviewerID", String.valueOf(context.surveyStore.interviewerId));
        }

        tpl.set("urlTitle", translations.translate("strSystemUrl"));
        tpl.set("urlValue", AppUtils.getServerUrl("https://demo.survey.example/"));

        tpl.set("appVersionTitle", translations.translate("strAppVersion"));
        tpl.set("appVersionValue", context.info.getVersion());
        tpl.set("installTimeTitle", translations.translate("strInstallTime"));
        tpl.set("installTimeValue", context.info.getInstallTimeText());
        tpl.set("deviceTypeTitle", translations.translate("strDeviceType"));
        tpl.set("deviceTypeValue", context.info.getDeviceType());
        tpl.set("deviceNameTitle", translations.translate("strDeviceName"));
        tpl.set("deviceNameValue", context.info.getName());
        tpl.set("osTitle", translations.translate("strOS"));
        tpl.set("osValue", context.info.getOsVersion());

        tpl.set("globals", renderGlobals());
        tpl.set("interviewerData", renderInterviewerData());

        site.set("content", tpl.render());
        return site.render();
    }

    /**
     * Interviewer values sorted by id and named interviewer_data plus the id; empty when the store
     * has no ids.
     */
    private String renderInterviewerData() {

        if (context.surveyStore.getValueIds() == null) {
            return "";
        }

        TemplateEngine ae = context.createSettings("aboutInterviewerData.tpl");
        ae.set("title", translations.translate("interviewerData"));
        ae.set("name", translations.translate("interviewerDataName"));
        ae.set("value", translations.translate("interviewerDataValue"));
        List<Integer> l = new ArrayList<>(context.surveyStore.getValueIds());
        Collections.sort(l);

        StringBuilder sb = new StringBuilder();
        TemplateEngine tEntry = context.createSettings("aboutInterviewerDataRow.tpl");

        for (Integer id : l) {
            tEntry.resetKeepAlignment();
            tEntry.set("name", "interviewer_data" + id);
            tEntry.set("value", context.surveyStore.getValue(id));
            sb.append(tEntry.render());
        }
        ae.set("rows", sb.toString());
        return ae.render();
    }

    /**
     * Editable list of globals with their defaults; double quotes in values are escaped for use in
     * an attribute.
     */
    private String renderGlobals() {
        if (globalVars.size() <= 0) {
            return "";
        }

        TemplateEngine ae = context.createSettings("aboutGlobals.tpl");
        ae.set("title", translations.translate("globalVars"));
        ae.set("name", translations.translate("globalVarsName"));
        ae.set("value", translations.translate("globalVarsValue"));
        ae.set("defaultValue", translations.translate("globalVarsDefaultValue"));
        ae.set("btnSave", translations.translate("globalVarsBtnSave"));
        ae.set("saved", translations.translate("globalVarsSaved"));

        StringBuilder sb = new StringBuilder();
        TemplateEngine tEntry = context.createSettings("aboutGlobalsRow.tpl");

        for (String name : globalVars.keySet()) {
            tEntry.resetKeepAlignment();
            tEntry.set("name", name);
            tEntry.set("value", globalVars.get(name).replace("\"", "&quot;"));
            tEntry.set("defaultValue", globalVarDefaults.get(name));

            sb.append(tEntry.render());
        }
        ae.set("rows", sb.toString());
        return ae.render();
    }

    /**
     * Settings screen, built with the survey renderers applied to settings items.
     */
    public String renderSettings() {
        TemplateEngine buttons = buildButtonsTemplate("settingsButtons.tpl");
        buttons.set("saveSettingsButtonCaption", translations.translate("saveSettingsButtonCaption"));

        TemplateEngine site = buildSitePage(translations.getLanguage(), buttons);

        site.set("content", renderSettingsQuestions());
        return site.render();
    }

    /**
     * Loads preference values into a fresh state and renders each settings question with its items
     * meant for all platforms or the current one. Only single, multiple and input items appear.
     * Questions and items whose visibility is show are skipped.
     */
    private String renderSettingsQuestions() {
        questionTexts.clear();

        StringBuilder result = new StringBuilder();
        TemplateEngine questionTemplate = context.createSettings("question.tpl");
        TemplateEngine answersTemplate = context.createSettings("answers.tpl");

        loadSettingsState();

        for (SurveyItem question : context.getQuestions()) {
            if (question.getVisibility() == SurveyItem.Visibility.show) {
                continue;
            }
            questionTemplate.resetKeepAlignment();
            String elementId = "Q" + question.questionId;
            questionTemplate.set("id", elementId);
            questionTemplate.set("question", question.textFor(null));

            answersTemplate.resetKeepAlignment();
            answersTemplate.set("FID", question.questionId);
            StringBuilder answer = new StringBuilder();
            for (Integer aid : question.answers.keySet()) {
                FormItem item = (FormItem) question.answers.get(aid);

                if (item.getVisibility() == FormItem.Visibility.show) {
                    continue;
                }
                if ((item.getDisplayMode() != AppConstants.Platform.all) && (item.getDisplayMode() != AppUtils.platform)) {
                    continue;
                }
                switch (item.answerType) {
                    case single:
                        answer.append(renderSingleAnswer(question.getId(), item));
                        break;
                    case multiple:
                        answer.append(renderMultipleAnswer(question.getId(), item));
                        break;
                    case input:
                        questionTexts.put("Q" + question.getId(), question.textFor(null));
                        questionTexts.put("Q" + question.getId() + "A" + item.number, item.getTextForKey(null));
                        answer.append(renderInputAnswer(question, item));
                        break;
                    default:
                        break;
                }
            }
            answersTemplate.set("answers", answer.toString());
            questionTemplate.set("answers", answersTemplate.render());
            result.append(questionTemplate.render());
        }
        TemplateEngine settings = context.createSettings("settings.tpl");
        settings.set("headline", translations.translate("settingHeadline"));
        settings.set("content", result.toString());
        return settings.render();
    }

    /**
     * Replaces state with a fresh InterviewState filled from the preferences, so any interview held
     * in state is dropped. A single-choice setting maps its saved value back to the answer with
     * that value (the last match wins), or to "" when nothing matches.
     */
    private void loadSettingsState() {
        state = new InterviewState();
        for (SurveyItem question : context.getQuestions()) {
            state.questions.put(question.getId(), new FlowStep(question.getId()));
            switch (question.type) {
                case single:
                    String savedValue = AppUtils.getPref(question.getKey(), question.getCaption());
                    String itemKey = "";

                    for (int aid : question.answers.keySet()) {
                        if (((FormItem) question.answers.get(aid)).getLabel().equals(savedValue)) {
                            itemKey = String.valueOf(aid);
                        }
                    }
                    String key = String.format(Locale.US, "Q%d", question.getId());

                    state.fieldValues.put(key, itemKey);
                    break;
                case input:
                case multiple:
                    for (int aid : question.answers.keySet()) {
                        FormItem item = (FormItem) question.answers.get(aid);
                        // Input and multiple items read their preference under the normalized key,
                        // with the hint as the default.
                        savedValue = AppUtils.getPref(item.getKeyNormalized(), item.getHint());
                        key = String.format(Locale.US, "Q%dA%d", question.getId(), aid);
                        state.fieldValues.put(key, savedValue);
                    }
                    break;
                default:
                    SurveyUtils.logDebug("settingsSetupResults: unimplemented SettingQuestion.type " + question.type);
            }
        }
    }

    /**
     * Whole seconds since the start: 90,500 ms gives 90.
     */
    private int getDurationSeconds() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Fills every field: keys containing A, such as Q3A2, get a random 0 or 1, and other keys,
     * such as Q3, get 1.
     */
    public void randomizeAnswers() {
        for (String key : state.fieldValues.keySet()) {
            if (key.contains("A")) {
                state.fieldValues.put(key, String.valueOf(random.nextInt(2)));
            } else {
                state.fieldValues.put(key, "1");
            }
        }
    }

    /**
     * Counts the results of this questionnaire, with an optional filter appended after a space.
     * Rows still at STC_ID 0 or null, as createResult inserts them before a save, are deleted
     * first.
     */
    private int countResults(String filter) {
        database.execute("DELETE FROM results WHERE STC_ID = 0 OR STC_ID IS NULL");
        database.flush();
        String where = String.format(Locale.US, "P_ID=\"%s\" AND S_ID=\"%s\" AND Q_ID=\"%d\"",
                projectId,
                surveyId,
                questionnaire.getId());
        if (filter != null) {
            where += " " + filter;
        }
        return database.queryInt("results", where);
    }

    public int countAllResults() {
        return countResults(null);
    }

    /**
     * Export screen with the total and unexported counts, the last export times when they can be
     * read, the default or custom file name, and an optional message and error.
     */
    public String renderExport(String message, String errormessage) {

        int count = countAllResults();
        int countNew = countResults("AND exported = 0");
        String sql = "SELECT  last_export_offline, last_export_online,  last_export_auto  FROM surveys  WHERE P_ID = %s AND S_ID = %s";
        Object cursor = database.queryObject(sql, projectId, surveyId);

        String last_export_offline = null;
        String last_export_online = null;
        String last_export_auto = null;
        try {
            last_export_offline = database.getField(cursor, "last_export_offline");
            last_export_online = database.getField(cursor, "last_export_online");
            last_export_auto = database.getField(cursor, "last_export_auto");
        } catch (Exception e) {

        }
        database.closeCursor(cursor);

        StringBuilder exportText = new StringBuilder();
        if (last_export_offline != null) {
            exportText.append(translations.translate("exportLastOffline")).append(":\t").append(last_export_offline).append("<br />");
        }
        if (last_export_online != null) {
            exportText.append(translations.translate("exportLastOnline")).append(":\t").append(last_export_online).append("<br />");
        }
        if (last_export_auto != null) {
            exportText.append(translations.translate("exportLastAuto")).append(":\t").append(last_export_auto).append("<br />");
        }
        TemplateEngine buttons = buildButtonsTemplate("exportButtons.tpl");
        buttons.set("exportStart", translations.translate("exportStart"));
        buttons.set("btnExportResetDisplay", "none");

        TemplateEngine site = buildSitePage(translations.getLanguage(), buttons);

        TemplateEngine tpl = context.createSettings("export.tpl");
        tpl.set("exportTitle", translations.translate("export"));
        tpl.set("exportOnline", translations.translate("exportOnline"));
        tpl.set("exportLocal", translations.translate("exportLocal"));
        tpl.set("exportAll", translations.translate("exportAll"));
        tpl.set("exportNew", translations.translate("exportNew"));
        tpl.set("exportStart", translations.translate("exportStart"));

        tpl.set("exportFolder", exportFolder);
        tpl.set("exportFilename", getExportFilename());

        tpl.set("platform", AppUtils.platform.toString());

        tpl.set("numAll", count);
        tpl.set("numNew", countNew);

        tpl.set("location", context.localLabel);
        tpl.set("limitation", context.newLabel);

        tpl.set("exportInfo", exportText.toString());
        if (!"".equals(message)) {
            tpl.set("additionalMessage", message);
        }

        tpl.set("errorMessageDisplay", "none");
        if (!"".equals(errormessage)) {
            tpl.set("errorMessageDisplay", "block");
            tpl.set("errorMessage", errormessage);
        }
        site.set("content", tpl.render());
        return site.render();
    }

    /**
     * Marks all exported results of the survey as not exported and flags the survey as having
     * unexported interviews.
     */
    public void resetExport() {

        database.execute("UPDATE results set exported = 0 WHERE P_ID = %s AND S_ID = %s AND exported = 1", projectId, surveyId);
        database.execute("UPDATE surveys set not_exported_interviews = 1 WHERE P_ID = %s AND S_ID = %s", projectId, surveyId);
        database.flush();
    }

    /**
     * Default name example: project 12, survey 3 and questionnaire 45 give ingress_mobil_12_3_45.
     */
    private String getExportFilename() {
        if (this.exportNameMode != 1) {
            return String.format(Locale.US, "ingress_mobil_%s_%s_%d",
                    projectId,
                    surveyId,
                    questionnaire.getId());
        }
        return this.customExportName;
    }

    public void appendNote(String note) {
        state.appendNote(note);
    }

    /**
     * Downloads the survey's new release on a new thread into P_ID_S_ID.suz in 64 KiB chunks,
     * posting 53 with the percentage whenever it grows. It then stores the survey info, makes it
     * current, reloads the surveys and posts 54. Failures are logged, and the final reload and 54
     * still happen.
     */
    public void downloadUpdate() {
        new Thread(new Runnable() {
            public void run() {
                BufferedInputStream input = null;
                FileOutputStream output = null;
                try {
                    double dFilesize = updateFileSize;
                    input = new BufferedInputStream(
                            new URL(AppUtils.getServerUrl("https://demo.survey.example/") + "?m=6040" +
                             "&action=downloadNewRelease" +
                             "&P_ID=" + projectId +
                             "&S_ID=" + surveyId
                            ).openStream());
                    File targetFile = new File(context.getSurveysDir(), projectId + "_" + surveyId + ".suz");
                    output = new FileOutputStream(targetFile);

                    byte data[] = new byte[65536];
                    int count;
                    int total = 0;
                    long perc;
                    long lastPerc = 0;
                    while ((count = input.read(data, 0, 65536)) != -1) {
                        output.write(data, 0, count);

                        total += count;
                        // Example: with updateFileSize 1,000,000, one full chunk gives 7 percent.
                        perc = Math.round(total / dFilesize * 100);
                        if (perc > lastPerc) {
                            Message msg = new Message();
                            msg.what = 53;
                            msg.progress = perc;
                            postMessage(msg);
                            lastPerc = perc;
                        }
                    }

                    SurveyInfo surveyInfo = SurveyUtils.loadSurveyFromFile(targetFile);
                    FileWriter output2 = new FileWriter(new File(context.getSurveyInfoDir(), projectId + "_" + surveyId + ".info"));
                    output2.write(surveyInfo.getRawText().toString());
                    output2.close();

                    context.setCurrentSurvey(surveyInfo);
                } catch (Exception e) {
                    SurveyUtils.logError("doSurveyUpdate: ", e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                context.loadSurveys();

                postStatus(54);
            }
        }).start();

    }


    /**
     * Passes a status code to the listener, or only logs when the listener has been collected.
     */
    private void postStatus(int what) {
        ProgressListener handler = messageHandler.get();
        if (handler != null) {
            handler.onProgress(what);
        } else {
            SurveyUtils.logDebug("messageHandler is null with emtpy message " + what);
        }
    }

    private void postMessage(Message msg) {
        ProgressListener handler = messageHandler.get();
        if (handler != null) {
            handler.onEvent(msg);
        } else {
            SurveyUtils.logDebug("messageHandler is null with message.what " + msg.what);
        }
    }

    /**
     * Makes a running update check stop after its wait.
     */
    public synchronized void markUpdateSkipped() {
        SurveyUtils.log("skippedUpdateCheck");
        updateCheckSkipped = true;
    }

    /**
     * Takes a JSON array of one-entry objects, such as [{"region":"north"}], and stores each name
     * and value as a global. A parse error is logged, and the entries stored before it stay.
     */
    public void loadAboutGlobals(String json) {
        try {
            JSONArray jso = new JSONArray(json);
            for (int idx = 0; idx < jso.length(); idx++) {
                JSONObject mO = jso.getJSONObject(idx);
                String name = mO.names().getString(0);
                String value = mO.getString(name);

                globalVars.put(name, value);
            }
        } catch (JSONException e) {
            SurveyUtils.logError("saveAboutGlobals: ", e);
        }
    }

    public void notifyFinished() {
        postStatus(3);
    }

    /**
     * Makes the next update check due at once.
     */
    public void resetUpdateTimer() {
        lastActivityTime = 0;
    }

    /**
     * Markup for the viewport slot of every page.
     */
    protected abstract String buildTitle();

    /**
     * Field markup for dynamic datalist dropdown inputs.
     */
    protected abstract String buildAnswer(int questionId, String key, String value, Question answer, String attributes);

    /**
     * Wraps the rows built by renderDatalistSingle.
     */
    protected abstract String renderDatalistDropdownRows(SafeStringBuilder rows);

    /**
     * Appends the dynamic text field to sb and the onclick body to js, which the caller opens and
     * closes with quotes.
     */
    protected abstract void buildDatalistDynamicScript(QuestionDefinition question, String key, Question typeQuestion, SafeStringBuilder sb, StringBuilder js);

    /**
     * Reloads the questions; called after the quotas are reset.
     */
    protected abstract void reloadQuestions();
}
