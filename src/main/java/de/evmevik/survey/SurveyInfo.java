package de.evmevik.survey;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds one survey header as key-value pairs plus the raw lines they came from. getKey identifies
 * the survey as "P_ID_S_ID".
 */
public class SurveyInfo {
    private int index;
    private SurveyState state = SurveyState.ok;
    private final Properties properties = new Properties();
	private final StringBuilder rawText;

	/**
	 * Statuswerte einer Umfrage.
	 */
	public enum SurveyState {
		undefined,
		ok,
		deleted,
		notMobile,
		locked,
		archived,
		notAssigned,
	}

	/**
	 * P_ID and S_ID default to "1", so getKey gives "1_1" before any line sets them. Appended
	 * lines overwrite these defaults.
	 */
	public SurveyInfo() {
		properties.put("P_ID", "1");
		properties.put("S_ID", "1");
		rawText = new StringBuilder();
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public SurveyState getState() {
		return state;
	}

	/**
	 * Bestimmt Status der Umfrage.
	 *
	 * @param state Statuswert als Text.
	 */
	public void setState(final String state) {
		// A null text throws NullPointerException, because switching on a null String does.
		switch (state) {
		case "ok":
			this.state = SurveyState.ok;
			break;
		case "deleted":
			this.state = SurveyState.deleted;
			break;
		case "notMobile":
			this.state = SurveyState.notMobile;
			break;
		case "locked":
			this.state = SurveyState.locked;
			break;
		case "archived":
			this.state = SurveyState.archived;
			break;
		case "notAssigned":
			this.state = SurveyState.notAssigned;
			break;
		default:
			SurveyUtils.logDebug("setOnlineSurveyState: undefined state " + state);
			this.state = SurveyState.undefined;
			break;
		}
	}

	/**
	 * Fügt dem Rohtext eine Zeile hinzu und setzt die Daten im {@link Properties}.
	 * @param line Text, Key-Value-Paar durch Doppelpunkt getrennt
	 * @return Die SurveyInfo selbst (für Verkettung).
	 */
	public SurveyInfo appendLine(final String line) {
		// The separator goes only between lines, so the raw text never ends with one.
		if (rawText.length() > 0) {
			rawText.append(System.getProperty("line.separator"));
		}
		rawText.append(line);
		// The limit of 2 keeps colons inside the value: "ExportTime: 10:30" gives key "ExportTime"
		// and value "10:30". Only the value is trimmed. A line without a colon, such as an empty
		// one, stays in the raw text only.
		final String[] pair = line.split(":", 2);
		if (pair.length == 2)
			properties.put(pair[0], pair[1].trim());
		return this;
	}

	/**
	 * Collection Key that identifies this Object (for example, for usage in Map)
	 * @return Collection Key (combined of Mandant_ID and SurveyID)
	 */
	public String getKey() {
		return String.format(Locale.US, "%s_%s", getMandantId(), getSurveyId());
	}

	/**
	 * Returns the backing Properties itself, so a put by a caller changes what every getter here
	 * returns.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Returns the live builder, so changes made through it alter this object's raw text.
	 */
	public StringBuilder getRawText() {
		return rawText;
	}

	@Override
	public String toString() {
		return properties.toString();
	}

	public String getMandantName() {
		return properties.getProperty("P_Name", "Mandant: " + properties.getProperty("P_ID"));
	}

	public String getSurveyName() {
		return properties.getProperty("S_Name", "Survey: " + properties.getProperty("S_ID"));
	}

	/**
	 * Without Q_ID the fallback concatenates null and reads "Questionnaire: null".
	 */
	public String getQuestionnaireName() {
		return properties.getProperty("Q_Name", "Questionnaire: " + properties.getProperty("Q_ID"));
	}

	public String getExportTime() {
		return properties.getProperty("ExportTime");
	}

	public String getSurveyId() {
		return properties.getProperty("S_ID");
	}

	public String getMandantId() {
		return properties.getProperty("P_ID");
	}

	public String getQuestionnaireId() {
		return properties.getProperty("Q_ID");
	}

	public String getQuestionnaireVersion() {
		return properties.getProperty("Q_Version", "0");
	}

	private String getStartTimeText() {
		return properties.getProperty("StartTime");
	}

	private String getEndTimeText() {
		return properties.getProperty("EndTime");
	}

	private Date getStartTime() {
		final String startText = getStartTimeText();
		if (startText == null) {
			return null;
		}
		return DateUtil.parseUtcDateTime(startText);
	}

	private Date getEndTime() {
		final String endText = getEndTimeText();
		if (endText == null) {
			return null;
		}
		return DateUtil.parseUtcDateTime(endText);
	}

	String getStartFormatted() {
		final Date date = getStartTime();
		if (date == null) {
			return null;
		}
		return DateUtil.formatDate(date, "datetime");
	}

	String getEndFormatted() {
		final Date date = getEndTime();
		if (date == null) {
			return null;
		}
		return DateUtil.formatDate(date, "datetime");
	}

	public int getSurveyIdNumber() {
		return SurveyUtils.parseIntOrZero(properties.getProperty("S_ID"));
	}

	public int getMandantIdNumber() {
		return SurveyUtils.parseIntOrZero(properties.getProperty("P_ID"));
	}

	/**
	 * Prüft, ob zumindest Start- oder Endzeit der Umfrage gesetzt ist.
	 * @return true, wenn Start- oder Endzeit gesetzt ist.
	 */
	public boolean hasTimes() {
		return (getStartTimeText() != null || getEndTimeText() != null);
	}

	/**
	 * Ermittelt den Zeitraumtext der Umfrage aus Start- und Endzeit (begrenzt/begrenzt, begrenzt/offen, offen/begrenzt).
	 * @param languageCode Sprache
	 * @return Zeitraumtext zur Anzeige
	 */
	public String getPeriodText(final String languageCode) {
		final Translations translations = Translations.getInstance();
		final String start = getStartFormatted();
		final String end = getEndFormatted();
		// With neither time set, the last branch formats "surveyTxtTo" with a null argument.
		// hasTimes tells callers whether a period exists.
		if (start != null && end != null) {
			return translations.formatIn(languageCode, "surveyTxtFromTo", new Object[]{start, end });
		}
		if (start != null) {
			return translations.formatIn(languageCode, "surveyTxtFrom", new Object[]{start});
		} else {
			return translations.formatIn(languageCode, "surveyTxtTo", new Object[]{end});
		}
	}

	/**
	 * Ermittelt, ob der aktuelle Zeitpunkt außerhalb des Zeitraums der Umfrage liegt.
	 * @return <code>true</code>, wenn vor der Startzeit oder nach der Endzeit;
	 *         <code>false</code>, wenn keine Zeiten gesetzt sind.
	 */
	public boolean isActive() {
		final Date start = getStartTime();
		final Date end = getEndTime();
		if (start == null && end == null) {
			return false;
		} else {
			final Date now = new Date();
			if ((start != null && now.before(start)) || (end != null && now.after(end))) {
				return true;
			}
			return false;
		}
	}
}
