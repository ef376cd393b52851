/*
 * Builds the HTML for a select element. Callers set the name, id, CSS class, options and selected
 * key, then render writes the tag and its options in insertion order. The option whose key equals
 * the selected key is marked selected.
 */
package de.evmevik.survey;

import java.util.LinkedHashMap;

class SelectBuilder {

	private final String name;
	private String extraAttributes = "";
	/**
	 * Keys become option values and map values become labels; adding an existing key replaces its
	 * label but keeps its first position.
	 */
	private final LinkedHashMap<String, String> options = new LinkedHashMap<>();
	private String selected = "";

	private String id;

	private String cssClass;

	boolean emptyOptionFirst;

	SelectBuilder(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	void addOption(String key, String name) {
		options.put(key, name);
	}

	void addOption(int id, String name) {
		addOption(Integer.valueOf(id).toString(), name);
	}

	void setSelected(String key) {
		this.selected = key;
	}

	String render() {
		StringBuilder b = new StringBuilder();
		b.append("<select name=\"");
		b.append(name).append("\"");
		if (!"".equals(extraAttributes)) {
			b.append(" ");
			b.append(extraAttributes);
		}
		if (id != null) {
			b.append(" id=\"");
			b.append(id).append("\"");
		}
		// When the shared SurveyManager asks for touch-to-click, needsclick is appended to the
		// cssClass field itself, so each render call with the flag on appends it again.
		if (SurveyManager.getInstance().isTouchToClick()) {
			if (cssClass == null) {
				cssClass = "needsclick";
			} else {
				cssClass += " needsclick";
			}
		}
		if (cssClass != null) {
			b.append(" class=\"");
			b.append(cssClass).append("\"");
		}
		b.append(">\n");
		if (emptyOptionFirst) {
			b.append("<option></option>");
		}
		for (String key : options.keySet()) {
			b.append("<option");
			b.append(" value=\"").append(key).append("\"");
			if (key.equals(selected)) {
				b.append(" selected=\"selected\"");
			}
			b.append(">");
			b.append(options.get(key));
			b.append("</option>");
		}
		b.append("</select>\n");
		return b.toString();
	}
}
