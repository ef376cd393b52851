/*
 * Pairs a string key with an optional index that stays null when the one-argument constructor is
 * used.
 */
package de.evmevik.survey;

class KeyedIndex {
	private final String key;
	private Integer index = null;
	
	KeyedIndex(String key) {
		this.key = key;
	}
	
	KeyedIndex(String key, Integer index) {
		this(key);
		this.index = index;
	}
	
	String getKey() {
		return key;
	}
	
	Integer getIndex() {
		return index;
	}

}
