/*
 * Turns numeric progress codes from background tasks, and string commands sent from the page's
 * JavaScript, into screen changes on a MainView and mode changes in the shared SurveyManager.
 * JavaScript enters through dispatchCommand, handleRsCommand and handleRbCommand, which either
 * redraw at once or start worker threads such as exports, extraction, quota recalculation and
 * field-management sync. Those workers report back through onProgress or onEvent, keyed by
 * Message.what. Whole pages go through evaluateScript, which posts to the UI thread, while small
 * updates go through runScript. The mode stored in SurveyManager decides what
 * refreshCurrentScreen, applySurveyInput, finishPage and several export codes redraw, so each show
 * method sets the mode before it renders. A typical start runs from asset extraction through
 * reading settings and loading surveys to either the auto-export page or the survey list.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;
import de.evmevik.explicite.AppSurveyController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ProgressListener lets the presenter hand itself to the export, extraction and sync
 * tasks it starts.
 */
public class SurveyPresenter implements ProgressListener {

    /**
     * Held weakly so the presenter does not keep the view alive; getActivity returns null once the
     * view is gone, and evaluateScript, runScript and showExportFromMessage return early in that
     * case.
     */
    private final WeakReference<MainView> activityRef;
    /**
     * Process-wide singleton shared with worker threads, which may fetch it again themselves, as
     * sendResultsAndContinue does; its mode and stored interviewer drive most routing decisions
     * here.
     */
    private final SurveyManager state;
    private final Translations resources;

    public SurveyPresenter(MainView activity) {
        this.activityRef = new WeakReference<>(activity);
        state = SurveyManager.getInstance();
        resources = Translations.getInstance();
    }

    /**
     * The text is escaped before it is placed inside the single-quoted JavaScript literal, so a
     * quote in a translation cannot end the string early.
     */
    private void setHeadline(String text) {
        String script = String.format(Locale.US, "setProgressHeadline('%s')", SurveyUtils.escapeJsString(text));
        runScript(script);
    }

    /**
     * Chooses the handling by message.what, and codes listed together share one branch. Branches
     * that switch screens post their work with runOnUiThread because the caller may be a worker
     * thread, while script-only branches call straight through. Any code not listed reaches the
     * default branch, which only logs it.
     */
    @Override
    public void onEvent(Message message) {
        switch (message.what) {
            case 40:
                getActivity().showLocation();
                break;
            // The mode changes right away on the calling thread, while the screen switch is queued
            // for the UI thread.
            case 75:
                state.log("processMessage: MSG_QUESTIONNAIRE_END");
                state.setMode(AppConstants.SurveyPage.surveyEnd);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setScreen(8);
                    }
                });
                break;
            case 1:
                state.log("processMessage: MSG_REFRESHING_QUOTAS_START");
                state.setMode(AppConstants.SurveyPage.refreshingQuotas);
                // The progress page is given the command name startRefreshQuotasTask, which
                // dispatchCommand answers by running recalculateResults on a new thread.
                evaluateScript(new PageBuilder().buildProgressPage(Translations.getInstance().translate("refreshing_quotas"), "startRefreshQuotasTask"));
                break;
            case 2:
            case 12:
            case 53:
            case 55:
            case 71:
            case 102:
                // message.progress is concatenated as a bare number into the script call.
                runScript("setProgress(" + message.progress + ");");
                break;
            case 3:
                state.log("processMessage: MSG_REFRESHING_QUOTAS_DONE");
                state.setMode(AppConstants.SurveyPage.refreshingQuotasDone);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once quotas are recalculated, routing decides between login, the
                        // logged-in path and the start page.
                        routeToStart();
                    }
                });
                break;
            case 4:
                SurveyUtils.log("processMessage: MSG_EXTRACT_ASSETS_DONE");
                final MainView activity = getActivity();
                // Returns before posting when the view is gone, because the posted work relies on
                // the view.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters: history is cleared, settings are read before surveys are
                        // loaded, and only then does checkSurveysState choose between the
                        // auto-export page and the survey list.
                        getActivity().clearHistory();
                        state.readSettingsXML();
                        state.loadSurveys();
                        checkSurveysState();
                    }
                });
                break;
            case 10:
                state.log("processMessage: MSG_EXPORT_RUNNING_LOCAL");
                setHeadline(resources.translate("collectingResults"));
                break;
            case 11:
                state.log("processMessage: MSG_EXPORT_RUNNING_ONLINE");
                setHeadline(resources.translate("collectingAndUploadingResults"));
                break;
            case 13:
                setHeadline(resources.translate("exportCreateResultsFile"));
                break;
            case 14:
                state.log("processMessage: MSG_EXPORT_START");
                // Hides the export configuration and buttons and reveals the progress element
                // before any export progress codes arrive.
                runScript("$('#exportConfig').hide(); $('.buttons').hide(); $('#progress').show();");
                break;
            case 15:
                if (state == null) break;
                state.log("processMessage: MSG_EXPORT_LOCAL_DONE");
                // Re-renders the export screen with message.label as the error text and
                // message.path as the prefix.
                showExportFromMessage(message);
                break;
            case 16:
                state.log("processMessage: MSG_EXPORT_LOCAL_FAILURE");
                getActivity().showError(message.label);
                break;
            case 17:
                if (state == null) break;
                state.log("processMessage: MSG_EXPORT_ONLINE_DONE");

                // When the visible auto-export page is active, the page's own checkSurvey()
                // continues the flow instead of the export screen being rendered.
                if (state.getMode() == AppConstants.SurveyPage.autoExportVisible) {
                    runScript("checkSurvey()");
                } else
                    showExportFromMessage(message);
                break;
            case 18:
                if (state == null) break;
                state.log("processMessage: MSG_EXPORT_ONLINE_FAILURE");
                if (state.getMode() == AppConstants.SurveyPage.autoExportVisible) {
                    // The two translated parts are escaped separately and joined by a literal <br
                    // /> so that the line break markup survives escaping; message.path fills the
                    // prefixMessage template.
                    String onlineExportFailedMessage = SurveyUtils.escapeJsString(resources.translate("unsuccessfulOnlineExportAuto")) + "<br />" + SurveyUtils.escapeJsString(resources.format("prefixMessage", message.path));
                    runScript("onError('" + onlineExportFailedMessage + "')");
                } else
                    showExportFromMessage(message);
                break;
            case 19:
                if (state == null) break;
                state.log("processMessage: MSG_EXPORT_START_UPLOAD");
                setHeadline(resources.translate("exportUploadingFiles"));
                // Each export phase resets the progress bar to zero under its new headline.
                runScript("setProgress(0);");
                break;
            case 20:
                if (state == null) break;
                state.log("processMessage: MSG_EXPORT_START_ZIPPING");
                setHeadline(resources.translate("exportZippingFiles"));
                runScript("setProgress(0);");
                break;
            case 21:
                if (state == null) break;
                state.log("processMessage: MSG_EXPORT_START_MOVING_FILES");
                setHeadline(resources.translate("exportMovingFiles"));
                runScript("setProgress(0);");
                break;
            case 22:
                startUnexportedExport();
                break;
            case 23:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onLanguageChanged();
                    }
                });
                break;
            case 30:
                // The permission requests are called directly on the calling thread, not posted.
                getActivity().requestCameraPermission();
                break;
            case 31:
                getActivity().requestStoragePermission();
                break;
            case 32:
                getActivity().requestLocationPermission();
                break;
            case 33:
                getActivity().requestMicrophonePermission();
                break;
            case 35:
            case 103:
                // These codes reset and reveal the second progress bar (progress1), while the
                // codes below only move it.
                runScript("setProgress1(0);$('#progress1').show();");
                break;
            case 36:
            case 104:
                runScript("setProgress1(" + message.progress + ");");
                break;
            case 50:
                // A missing SurveyManager or controller is only logged and leaves the screen
                // unchanged.
                if (state == null || state.getController() == null) {
                    SurveyUtils.log("processMessage: MSG_NO_SURVEY_UPDATE_AVAILABLE: App terminated");
                } else {
                    state.log("processMessage: no survey update available - showing start");
                    // Activity is recorded before routing so the controller sees the update check
                    // as finished.
                    state.getController().recordActivity();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            routeToStart();
                        }
                    });
                }
                break;
            case 51:
                state.log("processMessage: MSG_SURVEY_UPDATE_AVAILABLE");
                String messageEscaped = "";
                // The notice stays empty unless the message is enabled and carries a positive
                // size; for example a size of 3 passes 3 to the plural form of partialsAvailable,
                // while a size of 0 sends '' to showUpdateAvailable.
                if (message.enabled && message.size > 0) {
                    messageEscaped = SurveyUtils.escapeJsString(resources.translatePlural("partialsAvailable", message.size));
                }
                runScript(String.format(Locale.US, "showUpdateAvailable('%s')", messageEscaped));
                break;
            case 52:
                if (state == null || state.getController() == null) {
                    SurveyUtils.log("processMessage: MSG_SURVEY_UPDATE_FAILED: App terminated");
                } else {
                    state.getController().recordActivity();
                    // A non-empty label is shown as the failure reason in #theStatus with the
                    // running icon hidden; an empty label continues to the start route as if no
                    // failure text applied. The skipUpdateCheck command also arrives here through
                    // onProgress(52).
                    if (!("".equals(message.label))) {
                        getActivity().runScript("$('#running_icon').hide();");
                        String messageEscaped2 = SurveyUtils.escapeJsString(resources.translate("unsuccessfulSurveyUpdateCheck")) + "<br />" + SurveyUtils.escapeJsString(resources.format("prefixMessage", message.label));
                        getActivity().runScript("$('#theStatus').html('" + messageEscaped2 + "');");
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                routeToStart();
                            }
                        });
                    }
                }
                break;
            case 54:
                state.log("processMessage: MSG_SURVEY_UPDATE_DONE");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finished survey update is followed by extracting the survey, through
                        // the same progress page that selecting a survey uses.
                        startSurveyExtraction();
                    }
                });
                break;
            case 70:
                // The label itself becomes the progress headline.
                setHeadline(message.label);
                break;
            case 100:
                state.log("processMessage: MSG_FIELDMANAGEMENT_ACTIONS_DONE");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The survey list is redrawn once the field-management actions are done.
                        showSelectSurvey();
                    }
                });
                break;
            case 101:
                runScript("setProgress(0);");
                break;
            default:
                state.log("unimplemented message " + message.what);
        }
    }

    @Override
    public void onProgress(int value) {
        // Wraps a bare code in a fresh Message with only what set, so branches that read progress,
        // label or path see that Message's default values.
        Message message = new Message();
        message.what = value;
        onEvent(message);
    }

    private void startSurveyExtraction() {
        // The progress page carries the command name startExtractSurveyTask, for which
        // dispatchCommand runs a SurveyExtractor on a new thread.
        evaluateScript(new PageBuilder().buildProgressPage(resources.translate("extractingSurvey"), "startExtractSurveyTask"));
    }

    private void startSurvey() {
        // Mode and screen are switched before the controller starts a new survey, and rendering
        // comes last so the page shows the fresh survey.
        state.setMode(AppConstants.SurveyPage.inSurvey);
        getActivity().setScreen(3);
        state.getController().startNewSurvey();
        evaluateScript(state.getController().renderSurveyPage());
    }

    /**
     * The incoming string is stored into the controller's language field and then the view is
     * redrawn to match the mode. continueSurvey never sets inSurvey, so at most one of the two
     * redraws runs; any other mode stores the value without redrawing.
     */
    public void applySurveyInput(String json) {
        state.getController().language = json;
        if (state.getMode() == AppConstants.SurveyPage.surveyStart) continueSurvey();
        if (state.getMode() == AppConstants.SurveyPage.inSurvey) updateSurveyView();
    }

    /**
     * Only these four modes are redrawn, and any other mode leaves the screen as it is. Each show
     * method keeps or sets its own mode, so at most one of the checks fires.
     */
    public void refreshCurrentScreen() {
        if (state.getMode() == AppConstants.SurveyPage.selectSurvey) showSelectSurvey();
        if (state.getMode() == AppConstants.SurveyPage.loginMask) showLogin();
        if (state.getMode() == AppConstants.SurveyPage.statistic) showStatistic();
        if (state.getMode() == AppConstants.SurveyPage.about) showAbout();
    }

    /**
     * Runs on a new thread; marks the manager refreshed, logs the current page and question id (or
     * NULL when there is no current question), feeds the JSON answers to the controller and
     * renders the resulting page. The render reaches the UI thread through evaluateScript. The
     * nextPage command sends "{}", an object with no answers.
     */
    private void sendResultsAndContinue(final String results) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SurveyManager manager = SurveyManager.getInstance();
                manager.markRefreshed();
                QuestionDefinition question = manager.getController().getCurrentQuestion();
                if (question != null)
                    manager.log(String.format(Locale.US, "weiter: Page: %d, FID: %d, sent results: %s", question.page, question.getId(), results));
                else
                    manager.log("weiter: Page: NULL, FID: NULL, sent results: " + results);
                manager.getController().loadFromJson(results);
                evaluateScript(manager.getController().renderSurveyPage());
            }
        });
        thread.start();
    }

    /**
     * Steps the controller back on the calling thread; only the render is posted to the UI thread.
     */
    private void goBack() {
        state.getController().goBack();
        evaluateScript(state.getController().renderSurveyPage());
    }

    /**
     * Returns with a log entry when the manager or controller is missing. Otherwise the export
     * mode is set before screen 6 is shown, a location is requested only when the all-surveys flag
     * is set, and the export page is rendered with the given error text and prefix, which
     * exportReset passes as two empty strings.
     */
    public void showExport(String errors, String prefix) {
        if (state == null || state.getController() == null) {
            SurveyUtils.log("showExport: App terminated");
            return;
        }
        state.setMode(AppConstants.SurveyPage.export);
        getActivity().setScreen(6);
        if (state.info.isAllSurveys()) {
            getActivity().requestLocation();
        }
        evaluateScript(state.getController().renderExport(errors, prefix));
    }

    public void showStatistic() {
        state.setMode(AppConstants.SurveyPage.statistic);
        getActivity().setScreen(4);
        evaluateScript(state.getController().renderResults());
    }

    /**
     * On the survey list there is no survey-specific page to use, so a generic about page is built
     * and the mode stays selectSurvey; refreshCurrentScreen would then redraw the list rather than
     * this page. Everywhere else the mode becomes about and the controller renders its own about
     * page.
     */
    public void showAbout() {
        if (state.getMode() == AppConstants.SurveyPage.selectSurvey) {
            getActivity().setScreen(5);
            evaluateScript(new PageBuilder().buildAboutPage());
        } else {
            state.setMode(AppConstants.SurveyPage.about);
            getActivity().setScreen(5);
            evaluateScript(state.getController().renderAbout());
        }
    }

    public void showLogin() {
        state.setMode(AppConstants.SurveyPage.loginMask);
        getActivity().setScreen(1);
        evaluateScript(state.getController().renderLogin());
    }

    public void updateSurveyView() {
        evaluateScript(state.getController().renderSurveyPage());
    }

    /**
     * Takes one of three paths. A set updateDialogShown flag, left by showPartials when it had to
     * send the user to login, is cleared and the partials list is shown again. A resumed
     * controller also goes to the partials list and has its resumed flag cleared after the call.
     * Otherwise the start page is rendered after language, mode, screen and menu are refreshed.
     */
    public void continueSurvey() {
        AppSurveyController controller = state.getController();
        if (controller.updateDialogShown) {
            controller.updateDialogShown = false;
            showPartials("");
            return;
        }
        if (controller.isResumed()) {
            showPartials("");
            controller.setResumed(false);
        } else {
            getActivity().onLanguageChanged();
            state.setMode(AppConstants.SurveyPage.surveyStart);
            getActivity().setScreen(2);
            getActivity().refreshMenu(52);
            evaluateScript(controller.renderStart());
        }
    }

    /**
     * When the controller has no interviewers and the stored interviewer is missing or has a
     * non-zero id, a new Interviewer replaces it, so a survey without interviewers never needs a
     * login and goes on to continueSurvey. With interviewers present the stored id decides: for
     * interviewers {5, 7}, a stored id of 7 leads to onLoggedIn, while a stored id of 9 or no
     * stored interviewer leads to showLogin.
     */
    private void routeToStart() {
        AppSurveyController controller = state.getController();
        getActivity().showSurveyName(controller.surveyName);
        if ((controller.interviewers.size() == 0) && ((state.surveyStore == null) || (state.surveyStore.interviewerId != 0))) {
            state.surveyStore = new Interviewer();
        }
        boolean needsLogin = false;
        if (state.surveyStore == null) {
            needsLogin = true;
        }
        if ((state.surveyStore != null) && (controller.interviewers.size() > 0) && (!controller.interviewers.containsKey(state.surveyStore.interviewerId))) {
            needsLogin = true;
        }
        if ((state.surveyStore != null) && (controller.interviewers.size() > 0) && (controller.interviewers.containsKey(state.surveyStore.interviewerId))) {
            getActivity().onLoggedIn();
        } else {
            if (needsLogin) {
                showLogin();
            } else {
                continueSurvey();
            }
        }
    }

    private void checkAndEnterSurvey(String projectId, String surveyId) {
        // When loadPartial returns false nothing changes and the current screen stays.
        boolean proceedOk = state.getController().loadPartial(projectId, surveyId);
        if (proceedOk) {
            state.setMode(AppConstants.SurveyPage.inSurvey);
            getActivity().setScreen(3);
            evaluateScript(state.getController().renderSurveyPage());
        }
    }

    /**
     * Makes the same login decision as routeToStart but has no logged-in shortcut. When a login is
     * needed it sets updateDialogShown, so the next continueSurvey call returns to this partials
     * list instead of the start page.
     */
    public void showPartials(String subPage) {
        AppSurveyController controller = state.getController();
        getActivity().showSurveyName(controller.surveyName);
        if ((controller.interviewers.size() == 0) && ((state.surveyStore == null) || (state.surveyStore.interviewerId != 0))) {
            state.surveyStore = new Interviewer();
        }
        boolean needsLogin = false;
        if (state.surveyStore == null) {
            needsLogin = true;
        }
        if ((state.surveyStore != null) && (controller.interviewers.size() > 0) && (!controller.interviewers.containsKey(state.surveyStore.interviewerId))) {
            needsLogin = true;
        }
        if (needsLogin) {
            controller.updateDialogShown = true;
            showLogin();
        } else {
            state.setMode(AppConstants.SurveyPage.partials);
            getActivity().setScreen(7);
            evaluateScript(state.getController().renderPartials(subPage));
        }
    }

    private void startSurveyUpdate() {
        getActivity().setScreen(0);
        // The progress page names doSurveyUpdate, which dispatchCommand answers by calling
        // downloadUpdate on the UI thread.
        evaluateScript(new PageBuilder().buildProgressPage(Translations.getInstance().translate("downloadingNewVersion"), "doSurveyUpdate"));
    }

    public void showSettings() {
        state.setMode(AppConstants.SurveyPage.settings);
        getActivity().setScreen(9);
        evaluateScript(state.getController().renderSettings());
    }

    /**
     * Stores the page's object string into the controller's language field. With partialFinish
     * set, the start page begins a survey and any other mode asks the page to sendData(); without
     * it, the current view is only redrawn. onLanguageChanged runs afterwards on every path.
     * partialFinish comes from Boolean.valueOf, so only a "true" string in any letter case counts.
     */
    private void finishPage(String articleObject, Boolean partialFinish) {
        state.getController().language = articleObject;
        if (partialFinish) {
            if (state.getMode() == AppConstants.SurveyPage.surveyStart) {
                startSurvey();
            } else {
                runScript("sendData();");
            }
        } else {
            if (state.getMode() == AppConstants.SurveyPage.surveyStart) {
                continueSurvey();
            } else {
                updateSurveyView();
            }
        }
        getActivity().onLanguageChanged();
    }

    public void saveAndShowStatistic() {
        // Progress is saved before the statistic page is rendered.
        state.getController().saveProgress();
        showStatistic();
    }

    private MainView getActivity() {
        return activityRef.get();
    }

    /**
     * Skips silently when the view is gone; otherwise showPage runs on the UI thread, which lets
     * worker threads such as sendResultsAndContinue call this method.
     */
    private void evaluateScript(final String script) {
        MainView activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().showPage(script);
            }
        });
    }

    private void startUnexportedExport() {
        AppSurveyController controller = state.getController();
        // Does nothing unless the controller has autoExport set.
        if (!controller.autoExport) return;
        // Passes null where startExport passes this presenter, and uses the unexported scope with
        // the controller's project, survey and questionnaire ids; the task is made verbose and put
        // in auto mode before its thread starts.
        ExportImmediatelyRunnable exportImmediatelyTask = new ExportImmediatelyRunnable(null, AppConstants.ExportScope.unexported, controller.projectId, controller.surveyId, controller.questionnaire.getId());
        exportImmediatelyTask.verbose = true;
        exportImmediatelyTask.setAutoMode();
        Thread thread = new Thread(exportImmediatelyTask);
        thread.start();
    }

    public void enableDeleteResults() {
        runScript("$('#btn_delete_results').prop('disabled', false);");
    }

    /**
     * Posts showExport to the UI thread, using message.label as the error text and message.path as
     * the prefix; it returns early when the view is gone.
     */
    private void showExportFromMessage(final Message message) {
        MainView activity = getActivity();
        if (null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showExport(message.label, message.path);
            }
        });
    }

    /**
     * Unlike evaluateScript, the script is handed to the view on the calling thread without
     * posting; it is dropped when the view is gone.
     */
    private void runScript(String script) {
        MainView activity = getActivity();
        if (activity == null) return;
        activity.runScript(script);
    }

    /**
     * Takes a comma-separated list of survey keys and compares each key with every loaded survey.
     * For "a,b" the surveys keyed a and b are deleted, and keys with no match are ignored. The
     * list is redrawn afterwards, and showSelectSurvey reloads the surveys first.
     */
    private void deleteSelectedSurveys(String surveysString) {
        ArrayList<SurveyInfo> surveys = state.getSurveys();
        for (String surveyId : surveysString.split(",")) {
            for (SurveyInfo surveyInfo : surveys) {
                if (surveyId.equals(surveyInfo.getKey()))
                    state.deleteSurvey(surveyInfo);
            }
        }
        showSelectSurvey();
    }

    /**
     * Returns false for a null name or password. Names are compared in lower case under Locale.US,
     * so "ABC" matches a stored "abc", and the first match in the key set's iteration order wins.
     * The stored password is compared with the MD5 of the given one, and only a full match stores
     * the interviewer in state.surveyStore and returns true.
     */
    private boolean checkLogin(String name, String password) {
        if ((name == null) || (password == null)) {
            return false;
        }
        Interviewer loginInterviewer = null;
        name = name.toLowerCase(Locale.US);
        Set<Integer> interviewersKeys = state.getController().interviewers.keySet();
        for (int interviewerId : interviewersKeys) {
            if (name.equals(state.getController().interviewers.get(interviewerId).name.toLowerCase(Locale.US))) {
                loginInterviewer = state.getController().interviewers.get(interviewerId);
                break;
            }
        }
        if (loginInterviewer == null) return false;
        if (!loginInterviewer.password.equals(Md5Util.md5(password))) return false;
        state.surveyStore = loginInterviewer;
        return true;
    }

    private void checkSurveysState() {
        AppDatabase database = AppDatabase.getInstance();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) AS cnt FROM results AS r ");
        // Without the all-surveys flag, the join keeps only result rows whose P_ID and S_ID belong
        // to a survey with auto_export=1.
        if (!state.info.isAllSurveys()) {
            sql.append(" INNER JOIN surveys AS s ON s.auto_export=1 AND r.P_ID = s.P_ID AND r.S_ID = s.S_ID ");
        }
        Object cursor = database.querySingle(sql.toString());
        boolean existsUnexportedResults = false;
        // An empty cursor counts as no results; a cnt of 3, for example, is greater than zero and
        // sets the flag.
        if (!database.isCursorEmpty(cursor)) {
            existsUnexportedResults = database.getIntField(cursor, "cnt") > 0;
        }
        // The cursor is closed before either screen is built, whichever branch follows.
        database.closeCursor(cursor);
        // The auto-export page is shown only when such results exist and the device is online; in
        // every other case the survey list is shown.
        if (existsUnexportedResults && AppUtils.checkOnline()) {
            state.setMode(AppConstants.SurveyPage.autoExportVisible);
            evaluateScript(new PageBuilder().buildAutoExportPage());
        } else {
            showSelectSurvey();
        }
    }

    private void checkAutoExport() {
        final MainView activity = getActivity();
        if (activity == null) return;
        Runnable runnable = new CheckSurveysRunnable(activity);
        // The stopped flag is set before the thread starts, so the runnable sees the skip from its
        // first step; the cast is needed because the variable is declared as Runnable.
        if (activity.isSurveyCheckSkipped()) {
            ((CheckSurveysRunnable) runnable).stopped = true;
        }
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void showSelectSurvey() {
        // Surveys are reloaded before the page is built, so deletions and sync results appear in
        // the list.
        getActivity().resetView();
        state.log("showSelectSurvey");
        state.setMode(AppConstants.SurveyPage.selectSurvey);
        state.loadSurveys();
        getActivity().setScreen(10);
        evaluateScript(new PageBuilder().buildSelectSurveyPage());
    }

    private void startExport(AppConstants.ExportScope exportScope) {
        AppSurveyController controller = state.getController();
        // Runs the online export on a new thread with this presenter and the controller's project,
        // survey and questionnaire ids.
        ExportImmediatelyRunnable exportImmediatelyTask = new ExportImmediatelyRunnable(this, exportScope, controller.projectId, controller.surveyId, controller.questionnaire.getId());
        Thread thread = new Thread(exportImmediatelyTask);
        thread.start();
    }

    public void exportToFile(AppConstants.ExportScope exportScope, File file) {
        AppSurveyController controller = state.getController();
        // Runs a local export into the given file on a new thread, with the same ids as
        // startExport.
        ExportLocalRunnable exportLocalTask = new ExportLocalRunnable(this, exportScope, controller.projectId, controller.surveyId, controller.questionnaire.getId(), file);
        Thread thread = new Thread(exportLocalTask);
        thread.start();
    }

    private void startExportFromJson(String object) {
        JSONObject params;
        // These defaults remain for any field that was not read before a JSONException, and the
        // error is only logged; preferences are saved even then.
        String location = "local";
        String amount = "new";
        String filename = "";
        AppConstants.ExportScope exportScope = AppConstants.ExportScope.unexported;
        try {
            params = new JSONObject(object);
            location = params.getString("location");
            amount = params.getString("limitation");
            filename = params.getString("filename");
        } catch (JSONException e) {
            SurveyUtils.logError("exportStart: ", e);
        }
        AppUtils.setPref("pref_export_location", location);
        AppUtils.setPref("pref_export_limitation", amount);
        state.localLabel = location;
        state.newLabel = amount;
        // Only "new" selects unexported results and any other limitation selects all; for example
        // {"location":"local","limitation":"all","filename":"x"} exports all results through the
        // view's exportToFile with filename x, while any location other than "local" starts the
        // online export.
        if ("new".equals(amount)) {
            exportScope = AppConstants.ExportScope.unexported;
        } else {
            exportScope = AppConstants.ExportScope.all;
        }
        if ("local".equals(location)) {
            getActivity().exportToFile(exportScope, filename);
        } else {
            startExport(exportScope);
        }
    }

    /**
     * Synchronous string query from JavaScript; unknown commands and any exception return an empty
     * string. A count that cannot be parsed becomes 0, so "3" yields the plural text for 3 and
     * "abc" the text for 0.
     */
    public String handleRsCommand(String command, String parameter1, String parameter2, String parameter3, String parameter4, String parameter5) {
        state.log("commandRS: " + command);
        try {
            switch (command) {
                case "currentDatetime":
                    return DateFormatter.formatCurrent(parameter1);
                case "deleteSurveysConfirmationString":
                    int number = SurveyUtils.parseIntOrZero(parameter1);
                    return resources.translatePlural("str_delete_x_surveys", number);
                default:
                    SurveyUtils.logDebug(String.format("undefined command %s in sendCommandRS", command));
            }
        } catch (Exception e) {
            SurveyUtils.logException(e);
        }
        return "";
    }

    /**
     * Synchronous yes/no query from JavaScript; unknown commands and any exception return false.
     */
    public boolean handleRbCommand(String command, String parameter1, String parameter2, String parameter3, String parameter4, String parameter5) {
        state.log("commandRB: " + command);
        try {
            switch (command) {
                case "checkLogin":
                    return checkLogin(parameter1, parameter2);
                default:
                    SurveyUtils.logDebug(String.format("undefined command %s in sendCommandRB", command));
            }
        } catch (Exception e) {
            SurveyUtils.logException(e);
        }
        return false;
    }


    /**
     * Dispatches a command from JavaScript to the respective processing Java method.
     *
     * @param name       Command to execute
     * @param parameter1 Primary string parameter
     * @param parameter2 Secondary string parameter
     * @param parameter3 Third string parameter
     * @param parameter4 Fourth string parameter
     * @param parameter5 Fifth string parameter
     */
    public void dispatchCommand(String name, String parameter1, String parameter2, String parameter3, String parameter4, String parameter5) {
        // Before any command runs, a location-using controller gets a script that sets
        // theLocation; any exception here, such as one from a missing view, is swallowed so the
        // command still runs.
        AppSurveyController controller = state.getController();
        try {
            if (controller.isUsingLocation())
                controller.appendJs(String.format(Locale.US, "theLocation = '%s';", getActivity().getLocationText()));
        } catch (Exception e) {
            // ignore
        }
        state.log("command: " + name);
        // Exceptions from any command are logged and never reach the JavaScript caller.
        try {
            switch (name) {
                // alert and log behave the same and skip empty parameters.
                case "alert": // fallthrough
                case "log":
                    SurveyUtils.log("ALERT:");
                    if (!("".equals(parameter1))) SurveyUtils.log(parameter1);
                    if (!("".equals(parameter2))) SurveyUtils.log(parameter2);
                    if (!("".equals(parameter3))) SurveyUtils.log(parameter3);
                    if (!("".equals(parameter4))) SurveyUtils.log(parameter4);
                    if (!("".equals(parameter5))) SurveyUtils.log(parameter5);
                    break;
                case "currentPage":
                    updateSurveyView();
                    break;
                case "nextPage":
                    sendResultsAndContinue("{}");
                    break;
                case "deleteSurveys":
                    // Posted to the UI thread because deleting ends in redrawing the survey list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deleteSelectedSurveys(parameter1);
                        }
                    });
                    break;
                case "selectSurvey":
                    SurveyUtils.log("sendCommand: " + parameter1);
                    ArrayList<SurveyInfo> surveys = state.getSurveys();
                    // The first survey whose key equals the parameter becomes current and
                    // extraction starts; when no key matches nothing happens.
                    for (SurveyInfo surveyInfo : surveys) {
                        if (parameter1.equals(surveyInfo.getKey())) {
                            state.setCurrentSurvey(surveyInfo);
                            startSurveyExtraction();
                            break;
                        }
                    }
                    break;
                case "surveyStart":
                    // A location is requested before the survey starts whenever the controller
                    // uses location or the all-surveys flag is set.
                    if (state.getController().isUsingLocation() || state.info.isAllSurveys()) {
                        getActivity().requestLocation();
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSurvey();
                        }
                    });
                    break;
                case "results":
                    // On a finished survey the page's results are not sent; the start flow is
                    // shown on the UI thread and the method returns at once.
                    if (state.getController().isFinished()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                state.log("click auf weiter am Ende");
                                continueSurvey();
                            }
                        });
                        return;
                    }
                    if (state.getController().isUsingLocation() || state.info.isAllSurveys()) {
                        getActivity().requestLocation();
                    }
                    // The answers are sent on a worker thread, after the location request.
                    sendResultsAndContinue(parameter1);
                    break;
                case "surveyBack":
                    goBack();
                    break;
                case "deleteResults":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().confirmDeleteResults();
                        }
                    });
                    break;
                case "chooseOneLanguage":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishPage(parameter1, Boolean.valueOf(parameter2));
                        }
                    });
                    break;
                case "exportReset":
                    // The export is reset on the calling thread before the empty export screen is
                    // posted.
                    state.getController().resetExport();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showExport("", "");
                        }
                    });
                    break;
                case "exportStart":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            state.log("command: exportStart: " + parameter1);
                            startExportFromJson(parameter1);
                        }
                    });
                    break;
                case "loadPartial":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkAndEnterSurvey(parameter1, parameter2);
                        }
                    });
                    break;
                case "doneLoadingSiteUpdate":
                    // Lets the controller check for updates once the update page has loaded.
                    controller.checkForUpdates();
                    break;
                case "skipUpdateCheck":
                    controller.markUpdateSkipped();
                    // After marking the skip, code 52 is fed through onProgress, the same branch
                    // that handles a failed update check.
                    onProgress(52);
                    break;
                case "doSurveyUpdateInit":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSurveyUpdate();
                        }
                    });
                    break;
                case "doSurveyUpdate":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            state.getController().downloadUpdate();
                        }
                    });
                    break;
                case "startExtractSurveyTask":
                    // The extractor receives this presenter and runs on its own thread.
                    Thread thread = new Thread(new SurveyExtractor(this));
                    thread.start();
                    break;
                case "startRefreshQuotasTask":
                    // Quota recalculation runs on a plain Thread subclass off the calling thread.
                    Thread thread2 = new Thread() {
                        public void run() {
                            state.getController().recalculateResults();
                        }
                    };
                    thread2.start();
                    break;
                case "loginOk":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().onLoggedIn();
                        }
                    });
                    break;
                case "showPartials":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPartials("");
                        }
                    });
                    break;
                case "saveSettings":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            state.log("command: saveSettings: " + parameter1);
                            state.saveSettings(parameter1);
                            getActivity().applySettings();
                            showSettings();
                        }
                    });
                    break;
                case "downloadNewVersion":
                    MainView activity_ = getActivity();
                    if (activity_ == null) return;
                    activity_.downloadNewVersion();
                    break;
                case "performFieldManagementActions":
                    if (getActivity() == null) {
                        return;
                    }
                    // The survey list is cleared and both progress bars are shown before the sync
                    // task starts; code 100 in onEvent, logged as field management done, redraws
                    // the list.
                    runScript("$('#div_surveys').empty();");
                    runScript("$('#progress').show();");
                    runScript("$('#progress1').show();");
                    Thread thread3 = new Thread(new SurveySyncTask(this));
                    thread3.start();
                    break;
                case "loadTheOneSurvey":
                    startSurveyExtraction();
                    break;
                case "showDynamicDataListKey":
                    // The numeric parameters go through Integer.valueOf, so non-numeric text
                    // throws and ends in the outer catch with only a log entry; the fourth
                    // parameter is the search text.
                    renderDynamicList(parameter1, Integer.valueOf(parameter2), Integer.valueOf(parameter3), parameter4);
                    break;
                case "showDynamicDataListSingleKey":
                    renderAnswers(Integer.valueOf(parameter1), parameter2, false);
                    break;
                case "showDynamicDataList":
                    // An empty search text lets every item pass the text filter, leaving only the
                    // show-if conditions to filter.
                    renderDynamicList(parameter1, Integer.valueOf(parameter2), Integer.valueOf(parameter3), "");
                    break;
                case "showDynamicDataListSingle":
                    // init is true here and false for the keyed variant, whose second parameter is
                    // the search string.
                    renderAnswers(Integer.valueOf(parameter1), "", true);
                    break;
                case "deleteRecord":
                    // The file path is looked up under the parameter key in
                    // controller.state.files. A key without a stored path makes new File throw,
                    // which the outer catch logs, leaving the map and the page unchanged.
                    File audioFile = new File(controller.state.files.get(parameter1));
                    audioFile.delete();
                    controller.state.files.remove(parameter1);
                    // Clears the hidden input, hides the recording block and re-enables the
                    // matching dummy control, with the key escaped for each position.
                    runScript(String.format("$('#i%1$s').val('');  $('#recorddiv%1$s').hide(); dge('dummy%1$s').disabled = false; ", SurveyUtils.escapeJsString(parameter1)));
                    state.log("command: deleteRecord: " + parameter1);
                    break;
                case "deletePhoto":
                    // Same pattern as deleteRecord: the file is deleted, the map entry is removed
                    // and the photo block is hidden.
                    File photoFile = new File(controller.state.files.get(parameter1));
                    photoFile.delete();
                    controller.state.files.remove(parameter1);
                    runScript("$('#i" + SurveyUtils.escapeJsString(parameter1) + "').val('');");
                    runScript("$('#photodiv" + SurveyUtils.escapeJsString(parameter1) + "').hide();");
                    state.log("command: deletePhoto: " + parameter1);
                    break;
                case "deleteVideo":
                    // Same pattern for videos, hiding the video block.
                    File videoFile = new File(controller.state.files.get(parameter1));
                    videoFile.delete();
                    controller.state.files.remove(parameter1);
                    runScript("$('#i" + SurveyUtils.escapeJsString(parameter1) + "').val('');");
                    runScript("$('#videodiv" + SurveyUtils.escapeJsString(parameter1) + "').hide();");
                    state.log("command: deleteVideo: " + parameter1);
                    break;
                case "deleteSignature":
                    // Same pattern for signatures, hiding the signature block.
                    File signatureFile = new File(controller.state.files.get(parameter1));
                    signatureFile.delete();
                    controller.state.files.remove(parameter1);
                    runScript("$('#i" + SurveyUtils.escapeJsString(parameter1) + "').val('');");
                    runScript("$('#signaturediv" + SurveyUtils.escapeJsString(parameter1) + "').hide();");
                    state.log("command: deleteSignature: " + parameter1);
                    break;
                case "saveAboutGlobals":
                    controller.loadAboutGlobals(parameter1);
                    // Re-enables the save button and shows the saved message once the globals are
                    // loaded.
                    runScript("$('#btnGlobalsSave').disable(false);showGlobalsSavedMessage();");
                    break;
                case "checkSurveysState":
                    // A check that is asked for reaches the server, also after an earlier skip.
                    getActivity().setSurveyCheckSkipped(false);
                    checkAutoExport();
                    break;
                case "skipCheckSurveysState":
                    // Marks the check as skipped, so checkAutoExport starts its runnable already
                    // stopped.
                    getActivity().setSurveyCheckSkipped(true);
                    checkAutoExport();
                    break;
                case "checkForUpdates":
                    // The update timer is reset before the start flow runs again.
                    state.getController().resetUpdateTimer();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            continueSurvey();
                        }
                    });
                    break;
                case "showMenu":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().openMenu();
                        }
                    });
                    break;
                case "stopCurrentSurvey":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Boolean.valueOf makes only a "true" string, in any letter case, set
                            // busy; anything else clears it.
                            getActivity().setBusy(Boolean.valueOf(parameter1));
                        }
                    });
                    break;
                case "playRecord":
                    MainView activity2 = getActivity();
                    if (activity2 == null) return;
                    // Plays the file stored under the parameter key in the controller's file map.
                    activity2.playRecording(controller.state.files.get(parameter1));
                    break;
                case "startExportOnlineAutoVisible":
                    // A limit that cannot be parsed becomes 0.
                    startExportTask(parameter1, parameter2, SurveyUtils.parseIntOrZero(parameter3));
                    break;
                case "exportOnlineAutoVisibleDone":
                    MainView activity3 = getActivity();
                    if (activity3 == null) {
                        return;
                    }
                    activity3.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After the visible auto export finishes, the survey list is shown on
                            // the UI thread.
                            showSelectSurvey();
                        }
                    });
                    break;
                default:
                    SurveyUtils.logDebug(String.format("undefined command %s", name));
            }
        } catch (Exception e) {
            SurveyUtils.logException(e);
        }
    }

    private void startExportTask(String executionId, String selectedSurvey, int limit) {
        // Fills the constructor slots that startExport fills from the controller with the
        // page-supplied execution id, selected survey and limit, using the unexported scope in
        // auto mode.
        ExportImmediatelyRunnable autoExportTask = new ExportImmediatelyRunnable(this, AppConstants.ExportScope.unexported, executionId, selectedSurvey, limit);
        autoExportTask.setAutoMode();
        Thread thread = new Thread(autoExportTask);
        thread.start();
    }

    /**
     * Builds a swapInnerHTML('answersQ<id>',"...") call whose second argument is the single-choice
     * datalist HTML for the question with that id, then runs it.
     */
    private void renderAnswers(Integer item_id, String search_string, boolean init) {
        SafeStringBuilder result = new SafeStringBuilder();
        AppSurveyController controller = state.getController();
        result.append("swapInnerHTML('answersQ");
        result.append(item_id);
        result.append("',\"");
        String answers = controller.renderDatalistSingle(controller.questionnaire.questions.get(item_id), search_string, init);
        // escape double quotes and drop line breaks for the JavaScript string literal
        answers = answers.replace("\"", "\\\"");
        // "\r\n" is removed before "\n"; in the reverse order a bare "\r" would be left behind in
        // the literal.
        answers = answers.replace("\r\n", "");
        answers = answers.replace("\n", "");
        result.append(answers);
        result.append("\");");
        runScript(result.toString());
    }

    /**
     * Returns without output when searchText is null. Otherwise it writes either a five-row select
     * of matching datalist values or a no-hits box into the element ld<qid>.
     */
    private void renderDynamicList(String qid, int item_id, int qnumber, String searchText) {
        if (searchText == null) {
            return;
        }
        AppSurveyController controller = state.getController();
        SafeStringBuilder result = new SafeStringBuilder();
        QuestionId questionId = new QuestionId(qid);
        // QuestionId splits qid into a question number and an answer number, and that answer's
        // dynamic datalist setting picks the matching mode.
        Question hintItem = controller.questionnaire.questions.get(questionId.questionNo).answers.get(questionId.answerNo);
        // "all": any search token matches, "all_and": every search token must match
        boolean matchAnyToken = "all".equals(hintItem.getDatalistDynamic());
        boolean matchAllTokens = "all_and".equals(hintItem.getDatalistDynamic());
        ArrayList<String> tokens = null;
        if (matchAnyToken || matchAllTokens) {
            // Tokens are split on spaces after lowercasing; for "red car" an "all" match needs
            // either word, such as "Red bike", while an "all_and" match needs both words.
            StringTokenizer st = new StringTokenizer(searchText.toLowerCase(Locale.US), " ");
            tokens = new ArrayList<>();
            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken());
            }
        }
        String qidJs = SurveyUtils.escapeJsString(qid);
        String resultPrefix = "dge('ld" + qidJs + "').innerHTML = ";
        boolean nodes = false;
        result.append(resultPrefix);
        // The qid appears inside an HTML attribute inside a single-quoted JavaScript string, so it
        // is HTML-escaped and then JavaScript-escaped. The \\' pairs become \' in the script and
        // therefore plain quotes around the onchange argument.
        String result_string = "'" + "<select style=\"position:absolute;z-index:999;\" size=\"5\" id=\"l" + SurveyUtils.escapeJsString(escapeHtml(qid)) + "\" " + "onchange=\"selectDynListItem(\\'" + SurveyUtils.escapeJsString(escapeHtml(qidJs)) + "\\')\">" + "";
        result.append(result_string);
        // Items come from the data list at index qnumber, narrowed by the question with id
        // item_id.
        Map<String, DatalistItem> dataListItems = controller.dataLists.get(qnumber).getItems(controller.questionnaire.questions.get(item_id));
        for (String key : dataListItems.keySet()) {
            DatalistItem dataListItem = dataListItems.get(key);
            // An empty search text skips the text filter, so every item is still checked against
            // its show-if condition.
            if (!("".equals(searchText))) {
                boolean matches;
                if (matchAnyToken) {
                    matches = false;
                    for (String token : tokens) {
                        if (dataListItem.getValue().toLowerCase(Locale.US).contains(token)) {
                            matches = true;
                        }
                    }
                } else if (matchAllTokens) {
                    matches = true;
                    for (String token : tokens) {
                        if (!(dataListItem.getValue().toLowerCase(Locale.US).contains(token))) {
                            matches = false;
                            break;
                        }
                    }
                } else {
                    // Without a token mode the whole search text must be a case-insensitive
                    // prefix: "re" matches "Red bike" but "bike" does not.
                    matches = dataListItem.getValue().toLowerCase(Locale.US).startsWith(searchText.toLowerCase(Locale.US));
                }
                if (!matches) {
                    continue;
                }
            }
            // The item's show-if condition is tested after text matching, so a matching item can
            // still be left out.
            if (!controller.testCondition(dataListItem.getShowIf(), item_id, CommandType.whatever, null)) {
                continue;
            }
            nodes = true;
            // Each value is HTML-escaped first and JavaScript-escaped second, matching the nesting
            // of an option inside the single-quoted string.
            String resultItem2 = SurveyUtils.escapeJsString(escapeHtml(dataListItem.getValue()));
            result.append("<option>").append(resultItem2).append("</option>");
        }
        result.append("</select>';");
        // When no option was added, the whole select is discarded and replaced by a no-hits box
        // that hides itself on click.
        if (!nodes) {
            result.clear();
            result.append(resultPrefix);
            String resultNoHit = "'<div onclick=\"this.style.display=\\'none\\';\">" + resources.translate("noHits") + "</div>';";
            result.append(resultNoHit);
        }
        runScript(result.toString());
    }

    /**
     * Returns "" for null and replaces the five characters & < > " ' with entities in one pass;
     * for example a<b becomes a&lt;b, and an existing &amp; becomes &amp;amp;.
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * Copies uniqueID and the field-management flag from the first row of the info table into
     * state.info, where any non-zero value of isUsingFieldManagement counts as true. An empty
     * table is only logged and leaves the values as they were, and the cursor is closed either
     * way.
     */
    public void updateSystemInfo() {
        AppDatabase database = AppDatabase.getInstance();
        Object cursor = database.querySingle("SELECT * FROM info");
        if (database.isCursorEmpty(cursor)) {
            SurveyUtils.logDebug("updateSystemInfos: info is empty");
        } else {
            state.info.setUniqueId(database.getIntField(cursor, "uniqueID"));
            state.info.setUsingFieldManagement(database.getIntField(cursor, "isUsingFieldManagement") != 0);
        }
        database.closeCursor(cursor);
    }
}
