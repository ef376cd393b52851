/*
 * Runs as a single shared instance that owns the app's survey-side state. It derives the working
 * directories from a base directory and loads survey descriptors from survey_info, adding their
 * online state from the database. It also deletes surveys from both disk and database. For
 * settings, it reads questions and answers from tpl/settings.xml, writes submitted answers to
 * preferences, and reloads them into typed fields that its getters expose. Before setBaseDir,
 * setController and the info field are set, the methods that use them cannot work.
 */
package de.evmevik.survey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;
import de.evmevik.explicite.Evaluator;
import de.evmevik.explicite.AppSurveyController;

@SuppressWarnings("ConstantConditions")
public class SurveyManager {

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static final SurveyManager INSTANCE = new SurveyManager();
	/**
	 * Caches template text by marker for translate(); this is separate from the Translations
	 * singleton used while parsing settings.
	 */
	private final HashMap<String, String> translations = new HashMap<>();
	private final ArrayList<SurveyInfo> surveys = new ArrayList<>();
	private final ArrayList<SurveyInfo> selectedSurveys = new ArrayList<>();
	/**
	 * Holds at most 750 timestamped log lines for getLog.
	 */
	private final BoundedList<String> logLines = new BoundedList<>(750);
	/**
	 * Random number from 0 to 999999, fixed for the life of this process.
	 */
	private final int sessionId = new Random().nextInt(1000000);
	public SystemInfo info;
	public Interviewer surveyStore;
	/**
	 * All null until setBaseDir runs; each directory is a fixed child of baseDir.
	 */
	private File baseDir, surveysDir, surveyInfoDir, generalDir, currentSurveyDir;
	private long lastRefreshTime;
	private String baseDirPath;
	private SurveyInfo currentSurvey;
	private AppSurveyController controller;
	private String sessionName;
	/**
	 * Settings questions in XML order, rebuilt by readSettingsXML and read by saveSettings and
	 * loadPreferencedValues.
	 */
	private ArrayList<SurveyItem> questions;
	public boolean enabled = false;
	private boolean hideMenuButton = false;
	private boolean hideRefreshButton = false;
	public String localLabel = "local";

	public String newLabel = "new";
	private AppConstants.SurveyPage mode = AppConstants.SurveyPage.whatever;

	// preferences
	private AppConstants.DisplayLayout buttonPosition = AppConstants.DisplayLayout.inline;
	private AppConstants.Side boxesPosition = AppConstants.Side.right;
	private AppConstants.Placement progressbarPosition = AppConstants.Placement.top;
	private AppConstants.DeviceClass deviceType = AppConstants.DeviceClass.standard;
	private boolean showCommandTableOnce = false;
	private boolean showCommandTableAlways = false;
	private boolean keepScreenOn = false;
	private boolean touchToClick = false;
	/**
	 * Defaults used until loadPreferencedValues runs. fontSize is a number, while fontSizeInputs
	 * and boxesSize are percentages.
	 */
	private String fontSize = "12";
	private String fontSizeInputs = "100";
	private String boxesSize = "100";
	/**
	 * Recomputed by loadSurveys: true when more than one survey is enabled.
	 */
	private boolean multiSurvey = false;

	private SurveyManager() {
	}

	public static SurveyManager getInstance() {
		return INSTANCE;
	}

	public int getSessionId() {
		return sessionId;
	}

	public boolean isHideMenuButton() {
		return hideMenuButton;
	}

	public boolean isHideRefreshButton() {
		return hideRefreshButton;
	}

	public ArrayList<SurveyInfo> getSelectedSurveys() {
		return selectedSurveys;
	}

	public AppConstants.SurveyPage getMode() {
		return mode;
	}

	public void setMode(AppConstants.SurveyPage mode) {
		this.mode = mode;
	}

	public String getFontSize() {
		return fontSize;
	}

	public String getFontSizeInputs() {
		return fontSizeInputs;
	}

	public String getBoxesSize() {
		return boxesSize;
	}

	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public boolean isTouchToClick() {
		return touchToClick;
	}

	public AppConstants.Placement getProgressbarPosition() {
		return progressbarPosition;
	}

	public AppConstants.Side getBoxesPosition() {
		return boxesPosition;
	}

	public String getDeviceTypeName() {
		// Needs info to be set; the standard device class reports the system version instead of
		// the enum name.
		if (deviceType == AppConstants.DeviceClass.standard) return info.getVersion();
		return String.valueOf(deviceType);
	}

	public boolean isShowCommandTableOnce() {
		return showCommandTableOnce;
	}

	public void setShowCommandTableOnce(boolean set) {
		showCommandTableOnce = set;
	}

	ArrayList<SurveyItem> getQuestions() {
		return questions;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
		// Uses forward slashes with a trailing slash, so "C:\data" becomes "C:/data/" and callers
		// can append relative paths directly.
		baseDirPath = String.format("%s/", this.baseDir.getAbsolutePath().replace("\\", "/"));
		surveysDir = new File(this.baseDir, "surveys");
		surveyInfoDir = new File(this.baseDir, "survey_info");
		generalDir = new File(this.baseDir, "general");
		currentSurveyDir = new File(this.baseDir, "current_survey");
	}

	public String getBaseDirPath() {
		return baseDirPath;
	}

	public File getSurveyInfoDir() {
		return surveyInfoDir;
	}

	public File getGeneralDir() {
		return generalDir;
	}

	public File getSurveysDir() {
		return surveysDir;
	}

	public File getCurrentSurveyDir() {
		return currentSurveyDir;
	}

	public ArrayList<SurveyInfo> getSurveys() {
		return surveys;
	}

	public SurveyInfo getCurrentSurvey() {
		return currentSurvey;
	}

	public void setCurrentSurvey(SurveyInfo surveyInfo) {
		currentSurvey = surveyInfo;
	}

	/**
	 * Rebuilds the survey list from every file in survey_info, reading each file line by line into
	 * a SurveyInfo.
	 */
	public void loadSurveys() {
		surveys.clear();
		multiSurvey = false;
		// Returning here leaves the list empty and multiSurvey false.
		if (surveyInfoDir == null) return;
		File[] files = surveyInfoDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			SurveyInfo surveyInfo = new SurveyInfo();
			try (BufferedReader in = new BufferedReader(new FileReader(surveyInfoDir + "/" + file.getName()), 1024)) {
				String line;
				while ((line = in.readLine()) != null) {
					surveyInfo.appendLine(line);
				}
			} catch (IOException e) {
				// A read failure is only logged; the partly filled SurveyInfo is still queried and
				// added below.
				SurveyUtils.logException(e);
			}
			AppDatabase database = AppDatabase.getInstance();
			Object cursor = database.queryObject("SELECT online_state FROM surveys WHERE P_ID = %s AND S_ID = %s", surveyInfo.getMandantId(), surveyInfo.getSurveyId());
			// With no matching surveys row, the state stays at whatever SurveyInfo set by default.
			if (database.isCursorEmpty(cursor)) SurveyUtils.logDebug("Survey not found!");
			else surveyInfo.setState(database.getField(cursor, "online_state"));
			database.closeCursor(cursor);
			surveys.add(surveyInfo);
		}
		// getEnabledSurveyCount reads info, so info must be set before loading.
		if (getEnabledSurveyCount() > 1) {
			multiSurvey = true;
		}

		Collections.sort(surveys, new Comparator() {
			public int compare(Object sa, Object sb) {
				return compareByName((SurveyInfo) sa, (SurveyInfo) sb);
			}

			int compareByName(SurveyInfo sia, SurveyInfo sib) {
				// Sorts case-insensitively by S_Name, falling back to S_ID when S_Name is absent,
				// so "beta" and "Alpha" end up as "Alpha", "beta".
				return sia.getProperties().getProperty("S_Name", sia.getProperties().getProperty("S_ID")).toLowerCase(Locale.US).compareTo(sib.getProperties().getProperty("S_Name", sib.getProperties().getProperty("S_ID")).toLowerCase(Locale.US));
			}

		});
	}

	public void deleteSurvey(SurveyInfo surveyInfo) {
		// The file names come from the survey key; the results of both delete calls are ignored,
		// so a missing file does not stop the database cleanup.
		new File(getSurveyInfoDir(), String.format("%s.info", surveyInfo.getKey())).delete();
		(new File(getSurveysDir(), String.format("%s.suz", surveyInfo.getKey()))).delete();
		AppDatabase database = AppDatabase.getInstance();
		String MID = surveyInfo.getMandantId();
		String SID = surveyInfo.getSurveyId();
		database.deleteResults(MID, SID);
		database.execute("DELETE FROM quotations WHERE P_ID = %s AND S_ID = %s", MID, SID);
		database.execute("DELETE FROM surveys WHERE P_ID = %s AND S_ID = %s", MID, SID);
		// Flushes the results, quotations and surveys deletions before the per-survey directory is
		// removed.
		database.flush();
		SurveyUtils.deleteRecursively(AppUtils.getSurveyDir(MID, SID, false));
	}

	public void setController(ProgressListener progressListener) {
		// Each call builds a new controller, replacing any earlier one together with its state and
		// evaluator.
		this.controller = new AppSurveyController(progressListener);
	}

	public AppSurveyController getController() {
		return controller;
	}

	public String getSessionName() {
		return sessionName;
	}

	/**
	 * Pull-parses the settings template into questions numbered from 1, each with answers numbered
	 * from 1. Unknown tags are logged and skipped. Preferences are loaded at the end even if
	 * parsing failed partway.
	 */
	public void readSettingsXML() {
		questions = new ArrayList<>();
		SurveyItem question = null;
		FormItem answer;
		int qNr = 0, aNr = 0;
		SettingTag current = null;
		int eventType;
		Translations translations = Translations.getInstance();
		try {
			XmlPullParser xmlParser = SurveyUtils.openSurveyXml("tpl/settings.xml");
			eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					try {
						// Tag names are lowercased before the enum lookup, so "Question" is
						// treated as question.
						current = SettingTag.valueOf(xmlParser.getName().toLowerCase(Locale.US));
					} catch (Exception e) {
						SurveyUtils.logError("readSettingsXML: unsupported tag-name " + xmlParser.getName(), e);
						current = null;
					}
					if (current == SettingTag.settings) {
						// root element - no saving
					} else if (current == SettingTag.question) {
						qNr++;
						question = new SurveyItem(qNr, xmlParser.getAttributeValue(null, "type"));
						questions.add(question);
						question.setKey(xmlParser.getAttributeValue(null, "pref"));
						question.setCaption(xmlParser.getAttributeValue(null, "default"));
						// These two keys get fixed defaults in place of the XML default attribute.
						if ("pref_boxes_position".equals(question.getKey())) question.setCaption("right");
						if ("pref_show_progressbar".equals(question.getKey())) question.setCaption("not");
						String attr = xmlParser.getAttributeValue(null, "debug");
						if (attr != null) {
							try {
								question.setVisibility(SurveyItem.Visibility.valueOf(attr));
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug("readSettingsXML: undefined SettingQuestion.DebugVisibilities " + attr);
							}
						}
						attr = xmlParser.getAttributeValue(null, "content");
						if (attr != null) question.setQuestionText(translations.translate(attr));
						// Answer numbers restart per question, so ids read like Q2A1, Q2A2.
						aNr = 0;
					}
					if (current == SettingTag.answer) {
						aNr++;
						answer = new FormItem(aNr, question);
						answer.setKey(xmlParser.getAttributeValue(null, "pref"));
						answer.setLabel(xmlParser.getAttributeValue(null, "value"));
						answer.setHint(xmlParser.getAttributeValue(null, "default"));
						// Fixed defaults replace the XML default for these three size inputs.
						if ("pref_fontsize".equals(answer.getKeyNormalized())) answer.setHint(String.valueOf(14));
						if ("pref_fontsize_inputs".equals(answer.getKeyNormalized())) answer.setHint(String.valueOf(100));
						if ("pref_boxes_size".equals(answer.getKeyNormalized())) answer.setHint(String.valueOf(100));
						String attr = xmlParser.getAttributeValue(null, "debug");
						if (attr != null) {
							try {
								answer.setVisibility(FormItem.Visibility.valueOf(attr));
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug("readSettingsXML: undefined SettingAnswer.DebugVisibilities " + attr);
							}
						}
						attr = xmlParser.getAttributeValue(null, "platform");
						if (attr != null) {
							try {
								answer.setDisplayMode(AppConstants.Platform.valueOf(attr));
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug("readSettingsXML: undefined Constants.Platforms " + attr);
							}
						}
						String contentSub = xmlParser.getAttributeValue(null, "content_sub");
						String content = xmlParser.getAttributeValue(null, "content");
						if (content != null) {
							content = translations.translate(content);
							if (contentSub != null)
								content = String.format("%s<br /><small>%s</small>", content, translations.translate(contentSub));
							answer.setDefaultText(content);
						}

						if (xmlParser.getAttributeValue(null, "input_cols") != null) {
							answer.inputCols = xmlParser.getAttributeValue(null, "input_cols");
						}
						if (xmlParser.getAttributeValue(null, "input_numeric") != null) {
							answer.numeric = true;
						}
						answer.numericExpression = xmlParser.getAttributeValue(null, "input_numeric_expression");
						if (answer.numericExpression != null) {
							// $X$ stands for this answer's own field; for question 2, answer 3 it
							// becomes "%Q2A3%".
							answer.numericExpression = answer.numericExpression.replace("$X$", "%Q" + qNr + "A" + aNr + "%");
						}
						question.answers.put(aNr, answer);
					}
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			SurveyUtils.logError("readSettingsXML", e);
		}
		loadPreferencedValues();
	}

	/**
	 * Expects a JSON object with keys "Q<q>A<a>" for input and multiple answers and "Q<q>" for
	 * single questions. A JSON error stops processing, but the settings already saved stay, and
	 * fields are reloaded either way.
	 */
	public void saveSettings(String anAnswer) {
		JSONObject jsnResponse;
		try {
			jsnResponse = new JSONObject(anAnswer);
			for (SurveyItem q : questions) {
				String setting;
				switch (q.type) {
					case input:
						for (int key : q.answers.keySet()) {
							FormItem a = (FormItem) q.answers.get(key);
							setting = a.getKeyNormalized();
							String question = String.format(Locale.US, "Q%dA%d", q.getId(), key);
							// getString throws when the key is missing, which ends the whole save
							// at this point.
							String input = jsnResponse.getString(question);
							// The raw text goes into the controller's field values before
							// validation; only the stored preference falls back to the hint when
							// the text is invalid.
							getController().state.fieldValues.put(question, input);
							if (!isValidInput(input, a)) input = a.getHint();
							AppUtils.setPref(setting, input);
						}
						break;
					case multiple:
						for (int key : q.answers.keySet()) {
							FormItem a = (FormItem) q.answers.get(key);
							setting = a.getKeyNormalized();
							String question = String.format(Locale.US, "Q%dA%d", q.getId(), key);
							String input = "0";
							// A checkbox that is absent or holds anything other than "1" is stored
							// as "0".
							if (jsnResponse.has(question) && "1".equals(jsnResponse.getString(question))) {
								input = "1";
							}
							AppUtils.setPref(setting, input);
						}
						break;
					case single:
						setting = q.getKey();
						// Stores the label of the answer whose number was chosen; if no answer has
						// that number, the preference is left unchanged.
						int nr = jsnResponse.getInt(String.format(Locale.US, "Q%d", q.getId()));
						for (int key : q.answers.keySet()) {
							if (key == nr) {
								AppUtils.setPref(setting, ((FormItem) q.answers.get(key)).getLabel());
							}
						}
						break;
					default:
						SurveyUtils.logDebug(String.format(Locale.US, "saveSettings: unimplemented question-type %s", q.type));
						break;
				}
			}
		} catch (JSONException e) {
			SurveyUtils.logError("saveSettings: JSONException", e);
		}
		loadPreferencedValues();
	}

	/**
	 * Non-numeric answers always pass. Numeric text must consist only of digits, dots and minus
	 * signs and must also parse as a double, so "1.2.3" and "-" fail. When a condition is present
	 * it decides the result, using the controller, which must exist.
	 */
	private boolean isValidInput(String input, FormItem a) {
		if (a.numeric) {
			if (!Pattern.matches("[0-9.-]+", input)) return false;
			try {
				Double.valueOf(input);
			} catch (NumberFormatException e) {
				return false;
			}
			if (a.numericExpression != null) {
				// The evaluator is created on first use.
				if (getController().evaluator == null) getController().evaluator = new Evaluator();
				return getController().testCondition(a.numericExpression, a.number, null, null);
			}
		}
		return true;
	}

	/**
	 * Copies each known preference into its field, using the answer hint or question caption as
	 * the default. Unknown keys are only logged.
	 */
	private void loadPreferencedValues() {
		String key;
		String value;
		for (SurveyItem q : questions) {
			switch (q.type) {
				case input:
					for (int i : q.answers.keySet()) {
						FormItem answer = (FormItem) q.answers.get(i);
						key = answer.getKeyNormalized();
						if ("pref_fontsize".equals(key)) {
							fontSize = AppUtils.getPref("pref_fontsize", answer.getHint());
						} else if ("pref_fontsize_inputs".equals(key)) {
							fontSizeInputs = AppUtils.getPref("pref_fontsize_inputs", answer.getHint());
						} else if ("pref_boxes_size".equals(key)) {
							boxesSize = AppUtils.getPref("pref_boxes_size", answer.getHint());
						} else {
							SurveyUtils.logDebug(String.format(Locale.US, "loadPreferencedValues: unimplemented input-answer Q%dA%d", q.getId(), i));
						}
					}
					break;
				case multiple:
					for (int i : q.answers.keySet()) {
						FormItem answer = (FormItem) q.answers.get(i);
						key = answer.getKeyNormalized();
						if ("pref_touch_to_click".equals(key)) {
							touchToClick = SurveyUtils.isTruthy(AppUtils.getPref("pref_touch_to_click", answer.getHint()));
						} else if ("pref_keep_screen_on".equals(key)) {
							keepScreenOn = SurveyUtils.isTruthy(AppUtils.getPref("pref_keep_screen_on", answer.getHint()));
						} else if ("pref_show_command_table_once".equals(key)) {
							showCommandTableOnce = SurveyUtils.isTruthy(AppUtils.getPref("pref_show_command_table_once", answer.getHint()));
						} else if ("pref_show_command_table_always".equals(key)) {
							showCommandTableAlways = SurveyUtils.isTruthy(AppUtils.getPref("pref_show_command_table_always", answer.getHint()));
						} else if ("pref_hide_menu_button".equals(key)) {
							hideMenuButton = SurveyUtils.isTruthy(AppUtils.getPref("pref_hide_menu_button", answer.getHint()));
						} else if ("pref_hide_refresh_button".equals(key)) {
							hideRefreshButton = SurveyUtils.isTruthy(AppUtils.getPref("pref_hide_refresh_button", answer.getHint()));
						} else {
							SurveyUtils.logDebug(String.format(Locale.US, "loadPreferencedValues: unimplemented multiple-answer Q%dA%d", q.getId(), i));
						}
					}
					break;
				case single:
					key = q.getKey();
					switch (key) {
						case "pref_button_position":
							value = AppUtils.getPref("pref_button_position", q.getCaption());
							try {
								// An unknown enum name keeps the previous value.
								buttonPosition = AppConstants.DisplayLayout.valueOf(value);
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug(String.format("loadPreferencedValues: undefined value %s for Constants.ButtonPositions", value));
							}
							break;
						case "pref_boxes_position":
							value = AppUtils.getPref("pref_boxes_position", q.getCaption());
							try {
								boxesPosition = AppConstants.Side.valueOf(value);
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug(String.format("loadPreferencedValues: undefined value %s for Constants.BoxesPositions", value));
							}
							break;
						case "pref_show_progressbar":
							value = AppUtils.getPref("pref_show_progressbar", q.getCaption());
							try {
								progressbarPosition = AppConstants.Placement.valueOf(value);
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug(String.format("loadPreferencedValues: undefined value %s for Constants.ProgressbarPositions", value));
							}
							break;
						case "pref_device_type":
							value = AppUtils.getPref("pref_device_type", q.getCaption());
							try {
								deviceType = AppConstants.DeviceClass.valueOf(value);
							} catch (IllegalArgumentException e) {
								SurveyUtils.logDebug(String.format("loadPreferencedValues: undefined value %s for Constants.DeviceTypes", value));
							}
							break;
						default:
							SurveyUtils.logDebug(String.format(Locale.US, "loadPreferencedValues: unimplemented question Q%d", q.getId()));
							break;
					}
					break;
				default:
					SurveyUtils.logDebug(String.format(Locale.US, "loadPreferencedValues: unimplemented question-type %s", q.type));
					break;
			}
		}
	}

	public AppConstants.DisplayLayout getButtonPosition() {
		return buttonPosition;
	}

	public float getFontSizeFloat() {
		float size = 12;
		try {
			// Falls back to 12 when fontSize does not parse.
			size = Float.valueOf(fontSize);
		} catch (Exception ignore) {
		}
		return size;
	}

	public float getInputFontSize() {
		float size = getFontSizeFloat();
		float ds = 1;
		try {
			// fontSizeInputs is a percentage, so font size 14 with "120" gives 16.8. An unparsable
			// value leaves the factor at 1.
			ds = Float.valueOf(fontSizeInputs) / 100;
		} catch (Exception ignore) {
		}
		return size * ds;
	}

	public String translate(String aMarker) {
		// Each marker's template is read once and cached; whatever readTemplate returns is what
		// later calls get.
		if (!translations.containsKey(aMarker))
			translations.put(aMarker, SurveyUtils.readTemplate(aMarker));
		return translations.get(aMarker);
	}

	public TemplateEngine createSettings(String aTemplate) {
		TemplateEngine settings = new TemplateEngine();
		if (aTemplate != null) settings.template = translate(aTemplate);
		// Every template engine gets the current boxes alignment and the platform as variables.
		settings.set("alignment", getBoxesPosition().toString());
		settings.set("platform", AppUtils.platform.toString());
		return settings;
	}

	public void log(String aMessage) {
		SurveyUtils.log("log: " + aMessage);
		// Goes both to the general log and, with a timestamp, to the bounded buffer returned by
		// getLog.
		logLines.add(DateFormatter.formatNow() + " - " + aMessage);
	}

	public String getLog() {
		return logLines.joinLines();
	}

	public void setFieldManagement(boolean set) {
		// Updates the in-memory info and the info table, then flushes, so both agree.
		info.setUsingFieldManagement(set);
		AppDatabase database = AppDatabase.getInstance();
		database.execute("UPDATE info SET isUsingFieldManagement = %d", set ? 1 : 0);
		database.flush();
	}

	public void setInfo(int uniqueId, String name) {
		info.setUniqueId(uniqueId);
		info.setDisplayName(name);
		AppDatabase database = AppDatabase.getInstance();
		database.execute("UPDATE info SET uniqueID = %d, name = %s", uniqueId, name);
		database.flush();
	}

	public void clearSelectedSurveys() {
		selectedSurveys.clear();
	}

	public void addSelectedSurvey(SurveyInfo surveyInfo) {
		selectedSurveys.add(surveyInfo);
	}

	public boolean isMultiSurvey() {
		return multiSurvey;
	}

	public void setMultiSurvey(boolean set) {
		multiSurvey = set;
	}

	public int getEnabledSurveyCount() {
		// Without field management every loaded survey counts; with it, only surveys that are not
		// locked do, so 3 surveys with 1 locked gives 2.
		if (!info.isUsingFieldManagement()) return surveys.size();
		int result = 0;
		for (SurveyInfo survey : surveys) {
			if (survey.getState() == SurveyInfo.SurveyState.locked) continue;
			result++;
		}
		return result;
	}

	public void markRefreshed() {
		lastRefreshTime = System.currentTimeMillis();
		// Requires a controller whose evaluator already exists.
		getController().evaluator.reset();
	}

	public void onResume() {
	}

	public void onDataChanged(String key) {
	}

	/**
	 * Constant names match the lowercased XML tag names that readSettingsXML looks up by name.
	 */
	private enum SettingTag {
		settings,
		question,
		answer
	}
}
