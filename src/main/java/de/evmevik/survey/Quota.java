/*
 * Holds one quota's counts, target quantity and error state, and derives an MD5 hash that
 * identifies the quota within the current project, survey and questionnaire.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppSurveyController;


class Quota {
	public int onlineCount = 0;
	int localCount = 0;
	Integer quantity;
	String quotationId;
	String description;
	String command;
	boolean isErroneous = false;
	String error = "";
	int quoteNumber;

	private String cachedHash;

	/**
	 * Builds the string projectId-surveyId-questionnaireId-command-description-quantity from the
	 * current controller, hashes it with MD5 and caches it. Later changes to these fields or to
	 * the controller leave the returned hash unchanged.
	 */
	String computeHash() {
		if (cachedHash == null) {
			SafeStringBuilder sbd = new SafeStringBuilder();
			AppSurveyController controller = SurveyManager.getInstance().getController();
			sbd.append(controller.projectId).append("-");
			sbd.append(controller.surveyId).append("-");
			sbd.append(controller.questionnaire.id).append("-");
			sbd.append(command).append("-");
			sbd.append(description).append("-");
			sbd.append(quantity);

			cachedHash = Md5Util.md5(sbd.toString());
		}
		return cachedHash;
	}

	@Override
	public String toString() {
		return "Quote " + quoteNumber + '\n' +
				" id: " + quotationId + '\n' +
				" localCount: " + localCount + '\n' +
				" onlineCount: " + onlineCount + '\n' +
				" isErroneous: " + isErroneous + '\n' +
				" error: " + error + '\n' +
				" quantity: " + quantity + '\n' +
				" description: " + description + '\n' +
				" command: " + command + '\n';
	}
}
