/*
 * Fills placeholders of the form {$key} in template from values, then applies rawMap's keys as
 * literal search texts. render(true) also strips any {$...} placeholder left unfilled; set stores
 * null as an empty string.
 */
package de.evmevik.survey;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Ersetzt Platzhalter der Form {$name} in einer Vorlage.
 */
public class TemplateEngine {
	private final HashMap<String, String> values = new HashMap<>();
	String template;
	private HashMap<String, String> rawMap;

	String render(final boolean deleteUnusedFields) {
		final SafeStringBuilder rendered = new SafeStringBuilder(template);
		for (final String key : values.keySet()) {
			rendered.replaceBounded("{$" + key + "}", values.get(key));
		}
		if (rawMap != null) {
			for (final String key : rawMap.keySet()) {
				rendered.replaceBounded(key, rawMap.get(key));
			}
		}
		// The non-greedy pattern removes each placeholder on its own: "{$a} x {$b}" becomes " x ".
		return !deleteUnusedFields ? rendered.toString() :
							   Pattern.compile("\\{\\$.*?\\}").matcher(rendered).replaceAll("");
	}

	public String render() {
		return render(true);
	}

	public void set(final String key, final String value) {
		if (value == null) {
			SurveyUtils.logDebug(String.format("TemplateEngine.set: Das Value von %s ist null!", key));
			values.put(key, "");
		}
		else {
			values.put(key, value);
		}
	}

	void set(final String key, final int value) {
		set(key, Integer.valueOf(value).toString());
	}

	void append(final String key, final String value) {
		values.put(key, values.get(key) + value);
	}

	/**
	 * Clears all values except alignment and background, which are kept only when set.
	 */
	void resetKeepAlignment() {
		final String alignment = values.get("alignment");
		final String background = values.get("background");
		values.clear();
		if (alignment != null) {
			values.put("alignment", alignment);
		}
		if (background != null) {
			values.put("background", background);
		}
	}
}
