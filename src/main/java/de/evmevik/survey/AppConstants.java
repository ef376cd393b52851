/*
 * Groups app-wide constants: the language codes whose text runs right to left, and small enums for
 * layout, platform, page, connection, export, choice, placement, side, script scope and device
 * class.
 */
package de.evmevik.survey;

public class AppConstants {
	
    /**
     * Hebrew is listed under both iw and he so that either code matches.
     */
    public static final String[] rightToLeftLanguages = {
            "ar", // (العربية) Arabic
            "iw", // (עברית) Hebrew
            "ur", // (اردو) Urdu
            "he", // (עברית) Hebrew
    };	
	
	public enum DisplayLayout { inline, bottom }

	public enum Platform { android, desktop, all }

	public enum SurveyPage {
		whatever, selectSurvey, loginMask, surveyStart, inSurvey, statistic, about, export, refreshingQuotasDone, partials, settings, surveyEnd, autoExportVisible, refreshingQuotas
	}
	
	public enum ConnectionMode { auto, offline, online }

	public enum ExportScope { all, unexported }

	public enum ChoiceMode {
		multi, single
	}

	public enum ExportFormat {
		zip, files
	}

	public enum Placement {
		not, top
	}

	public enum Side {
		left, right
	}

	public enum ScriptScope {
		global, javascript
	}


	public enum DeviceClass {
		standard, mobile, tablet, desktop
	}
	
	

}
