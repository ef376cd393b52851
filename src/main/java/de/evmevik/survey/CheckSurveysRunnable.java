/*
 * Asks the survey server for the state of the locally known surveys and redraws the survey
 * selection page in a MainView from the answer. buildRequest packs device data and each stored
 * survey into a POST, and run sends it. processResponse then updates SurveyManager's survey
 * states, new surveys and field management flag. Only after that does it choose one of three
 * views: new version, field management actions or survey list. updatedSurveys and serverTime are
 * written by processResponse and read later by showSurveyList, so the order of calls matters. The
 * view is held weakly, so every method fetches it again and stops quietly once it has been
 * collected.
 */
package de.evmevik.survey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import de.evmevik.explicite.AppUtils;

class CheckSurveysRunnable implements Runnable {

	/**
	 * Weak so that a pending check does not keep a closed view alive; each method reads it again
	 * rather than caching it.
	 */
	private final WeakReference<MainView> webViewRef;
	private final SurveyManager appState;
	private final Translations stringResources;

	/**
	 * Keys of surveys whose server release is newer than their local export time; filled during
	 * processResponse and used by showSurveyList to mark rows with an update notice.
	 */
	private final ArrayList<String> updatedSurveys = new ArrayList<>();
	/**
	 * When set before run, the server request is skipped and the list is drawn from local state
	 * alone.
	 */
	boolean stopped;
	/**
	 * Set only when the response carries a serverTime; stays null otherwise, which turns off the
	 * clock difference warning.
	 */
	private Date serverTime;

	CheckSurveysRunnable(MainView webView) {
		webViewRef = new WeakReference<>(webView);
		appState = SurveyManager.getInstance();
		stringResources = Translations.getInstance();
	}

	/**
	 * Static so the same request can be built without a view. Surveys are sent as indexed
	 * parameters in the order of getSurveys, so two stored surveys give survey[0], survey_name[0],
	 * … survey[1], survey_name[1].
	 */
	static HttpPostRequest buildRequest() {
		SurveyManager appState = SurveyManager.getInstance();
		String url = AppUtils.getServerUrl("https://demo.survey.example/");
		HttpPostRequest req = new HttpPostRequest(url);

		req.addParam("m", "6040");
		req.addParam("action", "checkSurveys");

		req.addParam("MI_ID", appState.info.getUniqueId());
		req.addParam("isUsingFieldManagement", appState.info.isUsingFieldManagement() ? 1 : 0);
		req.addParam("deviceName", appState.info.getName());
		req.addParam("deviceType", appState.info.getDeviceType());
		req.addParam("os", appState.info.getOsVersion());
		req.addParam("osName", appState.info.getOsName());
		req.addParam("platform", AppUtils.platform.toString());
		req.addParam("appType", Defaults.defaultMode.toString());
		req.addParam("os_simple", "apk");
		req.addParam("arch", 32);
		req.addParam("version", appState.info.getVersion());


		// single_ps is a flag whose presence matters, so it is sent with an empty value and only
		// in single mode.
		if (Defaults.defaultMode == AppConstants.ChoiceMode.single) {
			req.addParam("single_ps", "");
		}
		String pushToken = AppUtils.getPref("pref_push_token", "");
		// The push token is omitted rather than sent empty when no preference is stored.
		if (!"".equals(pushToken)) {
			req.addParam("pushToken", pushToken);
		}

		int i = 0;
		for (SurveyInfo s : appState.getSurveys()) {
			req.addParam("survey[" + i + "]", s.getKey());
			req.addParam("survey_name[" + i + "]", s.getSurveyName());
			req.addParam("survey_questionnaire[" + i + "]", s.getQuestionnaireId());
			req.addParam("survey_questionnaire_name[" + i + "]", s.getQuestionnaireName());
			req.addParam("survey_questionnaire_version[" + i + "]", s.getQuestionnaireVersion());
			req.addParam("survey_export_time[" + i + "]", s.getExportTime());
			i++;
		}

		return req;
	}

	@SuppressWarnings("HardcodedFileSeparator")
	@Override
	public void run() {
		// Offline or stopped still draws the list from what is stored, so the user gets a usable
		// page without the server.
		MainView webView = webViewRef.get();
		if (webView == null) {
			return;
		}


		if (!AppUtils.checkOnline() || stopped) {
			showSurveyList();
			return;
		}

		// The throttle is created before the send and waited on after it, so its 300 interval
		// spans the request.
		Throttle throttle = new Throttle(300);
		HttpPostRequest req = buildRequest();
		String result = req.send();
		SurveyUtils.log("run: " + result);

		throttle.waitForInterval();


		Exception ex = req.getError();
		if (ex == null) {
			processResponse(result);
		} else {
			// A pending skip flag is consumed here, so a skipped check leaves the page unchanged
			// even on failure and the next check runs normally.
			if (webView.isSurveyCheckSkipped()) {
				webView.setSurveyCheckSkipped(false);
				return;
			}

			String message = ex.toString();
			appState.log("CheckSurveysStateRunnable Exception " + message);
			SurveyUtils.logError("showSelectSurvey", ex);

			// The error text is HTML-escaped before it is put inside a single-quoted script
			// string.
			webView.runScript("$('#running_icon').hide();");
			String theStatus = SurveyUtils.escapeHtml(stringResources.translate("unsuccessfulSurveyStateCheck")) + "<br />";
			theStatus += SurveyUtils.escapeHtml(stringResources.format("prefixMessage", message));
			webView.runScript("$('#theStatus').html('" + theStatus + "');");
		}
	}

	private void processResponse(String result) {
		MainView webView = webViewRef.get();
		if (webView == null) {
			return;
		}

		// These defaults stay in force when the response lacks the keys or parsing fails part way,
		// so a broken answer falls through to the plain survey list.
		boolean fieldManagement = false;
		boolean anyActionNeeded = false;
		boolean showNewVersionAvailable = false;

		try {
			JSONObject json = new JSONObject(result);
			// An unsuccessful answer returns before any view is drawn, so the page keeps its
			// waiting state.
			if (!json.getBoolean("success")) {
				SurveyUtils.log("processResponse: success ist false");
				SurveyUtils.log("processResponse: errorCode:" + json.getInt("error"));
				SurveyUtils.log("processResponse: errorText:" + json.getString("errorText"));
				return;
			}

			if (json.has("serverTime")) {
				serverTime = DateUtil.parseUtcDateTime(json.getString("serverTime"));
			}
			if (json.has("isUsingFieldManagement")) {
				fieldManagement = json.getBoolean("isUsingFieldManagement");
			}
			if (json.has("any_action_needed")) {
				anyActionNeeded = json.getBoolean("any_action_needed");
			}
			if (json.has("versionAvailable")) {
				String versionAvailable = json.getString("versionAvailable");
				String current = appState.info.getVersion();
				// A positive compareVersions result means the server offers a newer version than
				// the running one; for example, "2.1" against "2.0" would choose the new version
				// view.
				showNewVersionAvailable = (SurveyUtils.compareVersions(versionAvailable, current) > 0);
			}

			if (json.has("MI_ID") && json.has("name")) {
				appState.setInfo(json.getInt("MI_ID"), json.getString("name"));
			}

			// Written even when the key is absent, which resets field management to false.
			appState.setFieldManagement(fieldManagement);

			if (fieldManagement) {
				webView.requestMicrophonePermission();
				webView.refreshMenu(53);
				webView.requestLocation();
			}

			JSONArray data = json.getJSONArray("data");
			// Each row is matched to a stored survey by both P_ID and S_ID; rows with no match are
			// ignored.
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.getJSONObject(i);
				int psId = row.getInt("P_ID");
				int surId = row.getInt("S_ID");
				// only the first matching survey is updated
				for (SurveyInfo s : appState.getSurveys()) {
					if (psId != s.getMandantIdNumber()) {
						continue;
					}
					if (surId != s.getSurveyIdNumber()) {
						continue;
					}

					s.setState(row.getString("state"));

					if (s.getState() == SurveyInfo.SurveyState.ok) {
						if (row.has("filesize") && row.has("released")) {
							String released = row.getString("released");

							// Only surveys in state ok with filesize and released present can be
							// marked. A negative comparison of the export time against the release
							// time adds the key to updatedSurveys.
							if (DateUtil.compareDates("datetimeSQL", s.getExportTime(), released) < 0) {
								this.updatedSurveys.add(s.getKey());
							}
						}
					}

					break;
				}
			}

			// The selected list is cleared before new_surveys are read, so it holds only the
			// surveys offered by this response, or none if the key is missing.
			appState.clearSelectedSurveys();
			if (json.has("new_surveys")) {
				data = json.getJSONArray("new_surveys");
				for (int i = 0; i < data.length(); i++) {
					JSONObject row = data.getJSONObject(i);
					SurveyInfo s = new SurveyInfo();
					s.appendLine("P_ID: " + row.getString("P_ID"));
					s.appendLine("P_Name: " + row.getString("P_Name"));
					s.appendLine("S_ID: " + row.getString("S_ID"));
					s.appendLine("S_Name: " + row.getString("S_Name"));
					// The row's filesize is stored through setIndex.
					s.setIndex(row.getInt("filesize"));
					appState.addSelectedSurvey(s);
				}
			}

			appState.log("processResponse all done");

		} catch (Exception ex) {
			appState.log("processResponse Exception " + ex.getMessage());
			SurveyUtils.logError("processResponse", ex);
		}


		// The skip flag is checked after the state updates, so skipping suppresses only the redraw
		// and not the data changes.
		if (webView.isSurveyCheckSkipped()) {
			webView.setSurveyCheckSkipped(false);
			return;
		}

		// A new version wins over field management actions, and those win over the list.
		if (showNewVersionAvailable) {
			showNewVersionAvailable();
		} else if (anyActionNeeded) {
			showFieldManagementActions();
		} else {
			showSurveyList();
		}
	}

	private void showNewVersionAvailable() {
		MainView webView = webViewRef.get();

		if (webView == null) {
			return;
		}

		webView.runScript("$('#pleasewait').hide();");

		String theHeadline = stringResources.translate("newVersionAvailable");
		String js = String.format(Locale.US, "$('#headline').html('%s');", SurveyUtils.escapeHtml(theHeadline));
		webView.runScript(js);

		// The button is escaped again as a whole, because it is put into a single-quoted script
		// argument.
		String content = "<input type=\"button\" class=\"submit\" value=\"" +
				SurveyUtils.escapeHtml(stringResources.translate("downloadNewVersion")) +
				"\" onclick=\"sendCommand('downloadNewVersion')\">";
		js = String.format("addSurveyItem('%s', '%s')", "no_surveys_available", SurveyUtils.escapeHtml(content));
		webView.runScript(js);
	}

	private void showFieldManagementActions() {
		MainView webView = webViewRef.get();
		if (webView == null) {
			return;
		}
		webView.runScript("$('#pleasewait').hide();");

		String theHeadline = stringResources.translate("fieldManagement");
		// The headline goes through escapeJsString here, where the other views use escapeHtml.
		String js = String.format(Locale.US, "$('#headline').html('%s');", SurveyUtils.escapeJsString(theHeadline));
		webView.runScript(js);

		TemplateEngine template = new TemplateEngine();
		template.template = SurveyUtils.readTemplate("fieldManagementActions.tpl");
		template.set("dropSurveysHeadline", stringResources.translate("fieldManagementDropSurveys"));
		// Both sections start hidden and are shown only when they have at least one entry.
		template.set("dropSurveysStyle", "display:none;");
		template.set("addSurveysHeadline", stringResources.translate("fieldManagementAddSurveys"));
		template.set("addSurveysStyle", "display:none;");
		template.set("buttonValue", stringResources.translate("fieldManagementPerformActionsButton"));

		ArrayList<SurveyInfo> theSurveys = appState.getSurveys();

		if (theSurveys.size() > 0) {
			StringBuilder str = new StringBuilder();
			SurveyInfo.SurveyState state;
			for (SurveyInfo s : theSurveys) {
				state = s.getState();
				// Only surveys in these four states are listed for removal; for example, a survey
				// in state ok or locked never appears here.
				if (state == SurveyInfo.SurveyState.deleted
						|| state == SurveyInfo.SurveyState.archived
						|| state == SurveyInfo.SurveyState.notMobile
						|| state == SurveyInfo.SurveyState.notAssigned) {
					str
							.append("<li>")
							.append(stringResources.translate("mandant"))
							.append(": <b>")
							.append(SurveyUtils.escapeHtml(s.getMandantName()))
							.append("</b>")
							.append(", ").append(stringResources.translate("strSurvey"))
							.append(": <b>")
							.append(SurveyUtils.escapeHtml(s.getSurveyName()))
							.append("</b>")
							.append("<br />")
							.append(SurveyUtils.getStatusMessage(s.getState()))
							.append("</li>");
				}
			}
			if (str.length() > 0) {
				template.set("dropSurveysStyle", "");
				template.set("dropSurveys", str.toString());
			}
		}

		// The add section lists the surveys collected from new_surveys by the last
		// processResponse.
		theSurveys = appState.getSelectedSurveys();
		if (theSurveys.size() > 0) {
			StringBuilder str = new StringBuilder();
			for (SurveyInfo s : theSurveys) {
				str
						.append("<li>")
						.append(stringResources.translate("mandant"))
						.append(": <b>")
						.append(SurveyUtils.escapeHtml(s.getMandantName()))
						.append("</b>")
						.append(", ").append(stringResources.translate("strSurvey"))
						.append(": <b>")
						.append(SurveyUtils.escapeHtml(s.getSurveyName()))
						.append("</b>")
						.append("</li>");
			}

			template.set("addSurveysStyle", "");
			template.set("addSurveys", str.toString());
		}

		// The whole rendered template is escaped once and placed as a single item under the
		// no_surveys_available key.
		String content = SurveyUtils.escapeHtml(template.render());
		js = String.format("addSurveyItem('%s', '%s')", "no_surveys_available", content);
		webView.runScript(js);

	}

	@SuppressWarnings("HardcodedFileSeparator")
	private void showSurveyList() {

		MainView webView = webViewRef.get();
		if (webView == null) {
			return;
		}
		webView.runScript("$('#pleasewait').hide();");

		int count = appState.getEnabledSurveyCount();
		// With no enabled survey, only the notice and the update button are shown.
		if (count == 0) {
			String js = String.format("addSurveyItem('%s', '%s')", "no_surveys_available", SurveyUtils.escapeHtml(stringResources.translate("no_surveys_available")));
			webView.runScript(js);
			webView.runScript("$('#btnCheckForUpdates').show();");
			return;
		}


		// With exactly one enabled survey the list is skipped. The first survey that is not locked
		// under field management becomes current and loads directly.
		if (count == 1) {
			SurveyUtils.log("showList: nur eine nicht gesperrte Befragung vorhanden");

			for (SurveyInfo s : appState.getSurveys()) {
				if (s.getState() != SurveyInfo.SurveyState.locked || !appState.info.isUsingFieldManagement()) {
					appState.setCurrentSurvey(s);
					break;
				}
			}
			webView.runScript("sendCommand('loadTheOneSurvey')");
			return;
		}



		String theHeadline = stringResources.translate("selectSurveyHeadline");
		String js = String.format("$('#headline').html('%s')", SurveyUtils.escapeHtml(theHeadline));
		webView.runScript(js);

		if (serverTime != null) {
			long diff = serverTime.getTime() - new Date().getTime();
			// Twenty minutes is 1,200,000 ms; a server clock 25 minutes ahead gives a difference
			// of 1,500,000, which shows the warning, in either direction.
			if (Math.abs(diff) > 20L * 60L * 1000L) {
				webView.runScript("$('#timedifferencewarning').show(600);");
			}
		}

		TemplateEngine tpl = new TemplateEngine();
		tpl.template = SurveyUtils.readTemplate("selectSurveyRow.tpl");

		boolean fieldManagement = appState.info.isUsingFieldManagement();
		// Checkboxes for selection and deletion appear only without field management; the delete
		// button below follows the same flag.
		boolean showCheckBox = !fieldManagement;

		Throttle throttle = new Throttle(50);


		for (SurveyInfo s : appState.getSurveys()) {
			// Locked surveys are hidden only under field management, matching the single survey
			// choice above.
			if (s.getState() == SurveyInfo.SurveyState.locked && appState.info.isUsingFieldManagement()) {
				continue;
			}

			// The single template object is reused for every row, so it is reset before each
			// survey's values are set.
			tpl.resetKeepAlignment();
			String key = s.getKey();
			tpl.set("ssr_id", key);

			tpl.set("P_ID", s.getMandantId());
			tpl.set("S_ID", s.getSurveyId());

			tpl.set("name", s.getSurveyName());
			tpl.set("strMandant", stringResources.translate("mandant"));
			tpl.set("mandant", s.getMandantName());
			tpl.set("strExportTime", stringResources.translate("exportTime"));
			tpl.set("exportTime", s.getExportTime());

			if (!showCheckBox) {
				tpl.set("style_td_cb", "display:none;");
			}

			if (s.getState() == SurveyInfo.SurveyState.ok) {

				// An available update replaces the period text, so a marked survey shows only the
				// update notice.
				if (this.updatedSurveys.contains(key)) {
					String timeText = stringResources.translate("updateAvailable");
					tpl.set("statusClass", "lineUpdate");
					tpl.set("status", timeText);
				} else {
					// Surveys without times hide the status cell. Surveys with times show their
					// period, highlighted as lineUpdate while active.
					if (s.hasTimes()) {
						tpl.set("statusClass", "lineStatus");
						if (s.isActive()) {
							tpl.set("statusClass", "lineUpdate");
						}

						tpl.set("status", s.getPeriodText(stringResources.getLanguage()));
					} else {
						tpl.set("statusStyle", "display:none;");
					}
				}

			} else {

				String timeText = SurveyUtils.getStatusMessage(s.getState());
				tpl.set("statusClass", "lineStatus");
				tpl.set("status", timeText);
			}

			js = String.format("addSurveyItem('%s', '%s')", key, SurveyUtils.escapeHtml(tpl.render()));
			webView.runScript(js);

			// Paces the rows with a 50 interval between script calls.
			throttle.waitForInterval();
		}

		webView.runScript("$('#btnCheckForUpdates').show();");

		if (showCheckBox) {
			webView.runScript("$('#btnDelete').show();");
		}

	}

}
