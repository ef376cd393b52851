/*
 * Looks up UI texts by key in the app's language, reading XML language files lazily the first time
 * each language is asked for and merging them into one key-to-entry table. A lookup falls back
 * from a tagged language such as de-AT to its base language, then to the default file, and finally
 * to the key itself with any // comment cut off. Plural lookups pick a singular or plural form by
 * count and format the number in. Logging only runs while loading is set, which happens only
 * inside loadLanguages.
 */
package de.evmevik.survey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import de.evmevik.explicite.AppUtils;

public class Translations {

	/**
	 * Texts for one key, each map keyed by language code: the plain text, the form for a count of
	 * one, and the form for any other count.
	 */
	private class TranslationEntry {
		final HashMap<String, String> byLanguage = new HashMap<>();
		final HashMap<String, String> singular = new HashMap<>();
		final HashMap<String, String> plural = new HashMap<>();
	}

	private static final Translations instance = new Translations();
	private LinkedHashMap<String, Caption> languages;
	/**
	 * Languages whose file has been attempted, including missing or failed ones, so each is read
	 * at most once.
	 */
	private final ArrayList<String> readLanguages = new ArrayList<>();

	private final HashMap<String, TranslationEntry> translations = new HashMap<>();

	private boolean loading = false;

	private String language;

	/**
	 * The value default means follow the JVM locale, as currentLanguage shows.
	 */
	private Translations() {
		logDebug("Translation init");
		loadLanguage(null);
		this.language = "default";
	}

	public static Translations getInstance() {
		return instance;
	}

	/**
	 * Cuts everything from the first // and trims, e.g. "save // toolbar" becomes "save"; a key
	 * without // comes back untrimmed.
	 */
	private static String stripComment(String key) {
		int k = key.indexOf("//");
		if (-1 != k) {
			key = key.substring(0, k).trim();
		}
		return key;
	}

	/**
	 * Line breaks are dropped without a space and tabs become spaces, so multi-line XML text joins
	 * into one line.
	 */
	private static String normalize(String s) {
		return s.trim().replace("\n", "").replace("\r", "").replace("\t", " ");
	}

	public LinkedHashMap<String, Caption> getLanguages() {
		if (languages == null) {
			loadLanguages();
		}
		// The default entry's subtitle is refreshed on each call so it follows the current
		// language.
		languages.get("default").setSubtitle(translate("default-language-name"));
		return languages;
	}

	/**
	 * The default entry always comes first, followed by the listed languages in file order; a
	 * missing list file leaves only default. The earlier loading value is restored afterwards
	 * rather than cleared.
	 */
	private void loadLanguages() {
		boolean reloading = loading;
		loading = true;
		languages = new LinkedHashMap<>();
		Caption me = new Caption("default");
		me.setSubtitle("default");
		languages.put(me.getKey(), me);
		try {
			String tag = "";
			XmlPullParser xpp =
					SurveyUtils.openSurveyXml("language/translationLanguages.xml");

			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType =
					xpp.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();
				}

				if (eventType == XmlPullParser.START_TAG && "language".equals(tag)) {
					Caption language = new Caption(xpp.getAttributeValue(null, "language"));
					language.setTexts(xpp.getAttributeValue(null, "name"), xpp.getAttributeValue(null,
							"nameEnglish"));
					languages.put(language.getKey(), language);
				}

			}
		} catch (XmlPullParserException e) {
			logError("readTranslationLanguages: XmlPullParserException", e);
		} catch (FileNotFoundException e) {
			// okay
		} catch (IOException e) {
			logError("readTranslationLanguages: IOException", e);
		} catch (Exception e) {
			logError("readTranslationLanguages: OTHER Exception", e);
		}
		loading = reloading;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String translate(String key) {
		return translateIn(currentLanguage(), key);
	}

	public String translatePlural(String key, int n) {
		return translatePluralIn(currentLanguage(), key, n);
	}

	public String format(String key, Object... args) {
		return formatIn(currentLanguage(), key, args);
	}

	/**
	 * A key with no entry, or no text in any fallback language, yields the key with its comment
	 * stripped.
	 */
	public String translateIn(String language, String key) {
		loadLanguage(language);

		TranslationEntry entry = translations.get(key);
		if (entry == null) {
			logDebug(String.format("key does not exist in translations: %s", key));
			return stripComment(key);
		}

		String translation = lookupTranslation(language, key, entry.byLanguage);
		if (translation == null) {
			return stripComment(key);
		} else {
			return translation;
		}
	}

	public String translatePluralIn(String language, String key, int n) {
		loadLanguage(language);

		TranslationEntry entry = translations.get(key);
		if (entry == null) {
			logDebug(String.format("Translation: key does not exist in translations: %s", key));
			return stripComment(key);
		}

		// A count of exactly one picks the singular form; every other count, zero included, picks
		// the plural. If no form is found, the plain translation is returned unformatted.
		String translation = lookupTranslation(language, key, n == 1 ? entry.singular : entry.plural);
		if (translation == null) {
			return translateIn(language, key);
		}

		try {
			return String.format(translation, n);
		} catch (Exception e) {
		}

		// wenn String.format scheitert, dann werden die % durch %s ersetzt
		String mangled = translation.replace("%", "%s");
		// Example: a form "%i left" throws, becomes "%si left" and gives "3i left" for n = 3; if
		// the retry also fails, the raw form is returned with a prefix.
		try {
			return String.format(mangled, n);
		} catch (Exception e) {
		}

		return "(erroneous translation) " + translation;
	}

	/**
	 * If the arguments don't satisfy the text's format specifiers, the unformatted translation is
	 * logged and returned.
	 */
	public String formatIn(String language, String key, Object... args) {
		try {
			return String.format(translateIn(language, key), args);
		} catch (Exception e) {
			String msg = translateIn(language, key);
			logError(msg, e);
			return msg;
		}
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + //
				"alreadyReadLanguageFiles (" + readLanguages.size() + ") " + readLanguages + "\n" + //
				"translatedItems (" + translations.size() + ") " + translations.keySet();
	}

	/**
	 * Entries are merged by id into the shared table across files. The first non-empty content for
	 * a language wins in byLanguage, while a later singular or plural content replaces an earlier
	 * one. tag keeps the last start tag seen, so text is taken inside or right after a content
	 * element; whitespace-only text normalizes to empty and is skipped.
	 */
	private void readLanguageFile(String language) throws IOException, XmlPullParserException {
		XmlPullParser xpp;
		if ("default".equals(language)) {
			xpp = SurveyUtils.openSurveyXml("language/language.xml");
		} else {
			xpp = SurveyUtils.openSurveyXml("language/language_" + language + ".xml");
		}
		String tag = "";
		int eventType = xpp.getEventType();
		TranslationEntry currentEntry = null;
		String currentContentType = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				tag = xpp.getName().toLowerCase(Locale.US);
			}

			if (eventType == XmlPullParser.START_TAG && "text".equals(tag)) {
				String key = xpp.getAttributeValue(null, "id");
				if (translations.containsKey(key)) {
					currentEntry = translations.get(key);
				} else {
					currentEntry = new TranslationEntry();
					translations.put(key, currentEntry);
				}
			}

			if (eventType == XmlPullParser.START_TAG && tag.equals("content")) {
				currentContentType = xpp.getAttributeValue(null, "type");
			}

			if (eventType == XmlPullParser.TEXT && tag.equals("content")) {
				String value = normalize(xpp.getText());
				if (!"".equals(value)) {
					if (currentEntry.byLanguage.get(language) == null) { // do not overwrite
						currentEntry.byLanguage.put(language, value);
					}
					if (currentContentType != null) {
						if ("singular".equals(currentContentType)) {
							currentEntry.singular.put(language, value);
						} else if ("plural".equals(currentContentType)) {
							currentEntry.plural.put(language, value);
						}
					}
				}
			}

			eventType = xpp.next();
		}
	}

    private void logDebug(String message) {
		if (!loading) {
			return;
		}
        SurveyUtils.log(message);
	}

    private void logWarning(String message) {
		if (!loading) {
			return;
		}
        SurveyUtils.logDebug(message);
	}

    private void logError(String message, Throwable e) {
		if (!loading) {
			return;
		}
        SurveyUtils.logError(message, e);
	}

    private void logError(Throwable e) {
		if (!loading) {
			return;
		}
        SurveyUtils.logException(e);
	}

	/**
	 * A tagged language with a country, e.g. de-AT, first loads its base de, so language_de.xml is
	 * merged before language_de-AT.xml. The language is marked read even when its file is missing
	 * or broken, so it is never retried.
	 */
	private void loadLanguage(String language) {
		if (language == null) {
			language = "default";
		}
		if (readLanguages.contains(language)) {
			return;
		}

		if (language.contains("-")) {
			Locale l = AppUtils.parseLocale(language);
			if (!"".equals(l.getCountry())) {
				loadLanguage(l.getLanguage());
			}
		}

		logDebug(String.format("Translation: reading %s", language));

		try {
			readLanguageFile(language);
		} catch (FileNotFoundException e) {
			logWarning(String.format("Language: Datei nicht gefunden: %s", e.getMessage()));
		} catch (XmlPullParserException | IOException e) {
			logError(e);
		}

		readLanguages.add(language);
	}

	/**
	 * For any language but default, falls back to the base language of a tagged code and then to
	 * the default entry, e.g. de-AT missing but de present returns the de text. Returns null only
	 * when none of these exist.
	 */
	private String lookupTranslation(String language, String key, HashMap<String, String> map) {
		String translation = map.get(language);
		if (translation == null) {
			if (!"default".equals(language)) {
				logDebug(String.format("Translation: not translated in %s: %s", language, key));

				if (language.contains("-")) {
					Locale l = AppUtils.parseLocale(language);
					if (!"".equals(l.getCountry())) {
						String tr2 = map.get(l.getLanguage());
						if (tr2 != null) {
							translation = tr2;
							logDebug(String.format("Translation: verwende %s für %s", l.getLanguage(), key));
						}
					}
				}

				if (translation == null) {
					translation = map.get("default");
				}
			}
		}
		return translation;
	}

	/**
	 * The value default resolves to the JVM locale's language, such as en, so texts come from
	 * language_en.xml where present and otherwise from the default file.
	 */
	private String currentLanguage() {
		if (!language.equals("default")) {
			return language;
		}
		return Locale.getDefault().getLanguage();
	}
}
