/*
 * Holds one rating dimension of a question: display maps by column, default values by position,
 * and named value sets. Single named values fall back to defaultValue, and positional lookups fall
 * back to the positional defaults.
 */
package de.evmevik.survey;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;


class RatingDimension {
	private final int questionId;
	final int dimension;
	final LinkedHashMap<Integer, String> showColumnConditions = new LinkedHashMap<>();
	final LinkedHashMap<Integer, Boolean> exclusiveColumns = new LinkedHashMap<>();
	final LinkedHashMap<Integer, String> icons = new LinkedHashMap<>();
	final LinkedHashMap<Integer, String> iconsOn = new LinkedHashMap<>();
	private final LinkedHashMap<Integer, String> defaultValues = new LinkedHashMap<>();
	private HashMap<String, String> valuesByName;
	private HashMap<String, LinkedHashMap<Integer, String>> valuesByNameAndIndex;
	private boolean exclusiveColumn = false;
	private String defaultValue;

	RatingDimension(QuestionDefinition question) {
		questionId = question.questionId;
		// Numbered from 1 by the ratings already on the question; a question holding two ratings
		// gives 3.
		dimension = question.ratings.size() + 1;
	}

	boolean hasExclusiveColumn() {
		return exclusiveColumn;
	}

	void markExclusiveColumn() {
		exclusiveColumn = true;
	}

	void setDefaultValue(String str) {
		defaultValue = str;
	}

	@Override
	public String toString() {
		StringBuilder sbd = new StringBuilder("RatingDimension ");

		sbd.append(" Q_ID:");
		sbd.append(questionId);
		sbd.append(", Dim: ");
		sbd.append(dimension);
		if (defaultValue != null) {
			sbd.append(" (");
			sbd.append(defaultValue);
			sbd.append(")");
		}
		return sbd.toString();
	}

	void putDefault(int i, String str) {
		defaultValues.put(i, str);
	}

	void putValue(String name, String value) {
		if (valuesByName == null) {
			valuesByName = new HashMap<>();
		}
		valuesByName.put(name, value);
	}

	/**
	 * Splits a comma list into values keyed from position 1. An empty entry takes the default of
	 * its position. For example, "a,,c" gives {1: a, 2: defaultValues.get(2), 3: c}.
	 */
	void putValues(String name, String value) {
		if (valuesByNameAndIndex == null) {
			valuesByNameAndIndex = new HashMap<>();
		}

		// escaped commas are masked so that splitting keeps them inside a value
		boolean replaced = value.contains("\\,");
		// Marker string used only to hide escaped commas from the split.
		String replaceString = "HOPZOPKJLKJOIHJKLGLKJFK28172KJ";
		if (replaced) {
			value = value.replace("\\,", replaceString);
		}

		LinkedHashMap<Integer, String> values = new LinkedHashMap<>();
		// String.split drops trailing empty strings, so "a,b," yields two positions, not three,
		// and position 3 then falls back in getValueFor.
		String[] svalues = value.split(",");
		for (int i = 0; i < svalues.length; i++) {
			String v = svalues[i].trim();
			if ("".equals(v)) {
				v = defaultValues.get(i + 1);
			}
			if (replaced) {
				v = v.replace(replaceString, ",");
			}
			values.put(i + 1, v);
		}
		valuesByNameAndIndex.put(name, values);
	}

	/**
	 * A null, unknown or never-set name returns defaultValue.
	 */
	String getValue(String v) {
		if (valuesByName != null && v != null && valuesByName.containsKey(v)) {
			return valuesByName.get(v);
		}
		return defaultValue;
	}

	int getCount() {
		// Positions are defined by putDefault, so named lists longer than the defaults are not
		// counted.
		return defaultValues.size();
	}

	/**
	 * Falls back per position: if the named list "x" was set from "a", position 2 returns
	 * defaultValues.get(2).
	 */
	String getValueFor(int position, String v) {
		if (valuesByNameAndIndex != null && v != null && valuesByNameAndIndex.containsKey(v)) {
			if (valuesByNameAndIndex.get(v).get(position) != null) {
				return valuesByNameAndIndex.get(v).get(position);
			}
		}
		return defaultValues.get(position);
	}

	Set<Integer> getIndices() {
		// The key set view is backed by the map, in the order the defaults were put.
		return defaultValues.keySet();
	}

	@SuppressWarnings("UnusedDeclaration")
	boolean isExclusive(int position) {
		return exclusiveColumns.get(position);
	}
}
