/*
 * Names the kinds of script command that a Command records.
 */
package de.evmevik.survey;

public enum CommandType {
	whatever, set, showif, jump, jumpif, showcolumn, showtext, get_item_sorted, numeric, iff
}
