/*
 * Holds default settings; the choice mode defaults to multiple selection.
 */
package de.evmevik.survey;

import de.evmevik.survey.AppConstants.ChoiceMode;

public class Defaults {

	public static final ChoiceMode defaultMode = ChoiceMode.multi;

}
