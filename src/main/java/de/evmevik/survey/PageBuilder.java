/*
 * Builds complete HTML page strings from template files by filling named placeholders on a
 * TemplateEngine and rendering it. Each builder reads its page template, sets the platform, the
 * app logo, translated labels and the text direction, and imports the customer stylesheet when
 * that file exists in the survey manager's general directory. The auto-export page also queries
 * the database for surveys with pending exports and renders one sub-template per row into its
 * content placeholder. The others fill fixed values from translations and device info, or, for the
 * progress page, a headline and an onload command given by the caller.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;
import java.io.File;
import java.util.Arrays;

public class PageBuilder {

    String buildAutoExportPage() {
        SurveyManager surveyManager = SurveyManager.getInstance();
        Translations translations = Translations.getInstance();

        TemplateEngine t = new TemplateEngine();
        t.template = SurveyUtils.readTemplate("siteAutoExportVisible.tpl");

        t.set("platform", AppUtils.platform.toString());
        t.set("hamburgemenu", SurveyUtils.getHamburgerMenu());

        // The customer stylesheet is imported only when present; it is set before the animations
        // are appended because CSS @import rules must come first in a stylesheet.
        File cssFile = new File(surveyManager.getGeneralDir(), "customer.css"); // ToDo: define const general
        if (cssFile.exists())
            t.set("css", "@import \"./general/customer.css\";\n");
        t.append("css", SurveyUtils.readTemplate("css_animations.css"));
        t.set("appLogo", SurveyUtils.buildAppLogoTag());

        // Direction defaults to ltr and becomes rtl when the current language is listed in
        // AppConstants.rightToLeftLanguages.
        t.set("baseDirection", "ltr");
        if (Arrays.asList(AppConstants.rightToLeftLanguages).contains(translations.getLanguage()))
            t.set("baseDirection", "rtl");

        t.set("ok", translations.translate("ok"));
        t.set("automaticOnlineExport", translations.translate("automaticOnlineExport"));
        t.set("alreadyExportedAllData", translations.translate("alreadyExportedAllData"));
        t.set("exportedAllData", translations.translate("exportedAllData"));

        // noData starts as "false" and is switched to "true" after the loop when no survey row was
        // rendered.
        boolean visible = false;
        t.set("noData", "false");
        t.set("content", "");

        // One sub-template is reused for every row; it is reset before each row is filled, and
        // each render is appended to the page's content placeholder.
        TemplateEngine template = new TemplateEngine();
        template.template = SurveyUtils.readTemplate("autoExportVisibleSurvey.tpl");

        AppDatabase database = AppDatabase.getInstance();
        // Selects only surveys with automatic export enabled and interviews not yet exported,
        // sorted by project and then survey name, so the list order matches that sort.
        Object cursor = database.querySingle("SELECT P_ID, S_ID, Q_ID, project_name, survey_name" +
                " FROM surveys WHERE auto_export = 1 AND not_exported_interviews = 1 ORDER BY project_name, survey_name");

        // Each pass renders the row the cursor is on; the loop stops when the cursor is empty or
        // hasNextRow returns false.
        while (!database.isCursorEmpty(cursor)) {
            visible = true;
            template.resetKeepAlignment();

            template.set("project", database.getField(cursor, "project_name"));
            template.set("survey", database.getField(cursor, "survey_name"));
            template.set("P_ID", database.getField(cursor, "P_ID"));
            template.set("S_ID", database.getField(cursor, "S_ID"));
            template.set("Q_ID", database.getField(cursor, "Q_ID"));
            t.append("content", template.render());

            if (!database.hasNextRow(cursor))
                break;
        }
        // Reached both after the break and when the query returned no rows, so the cursor is
        // closed in both cases.
        database.closeCursor(cursor);
        if (!visible) {
            SurveyUtils.log("no autoExportNecessary");
            t.set("noData", "true");
        }
        return t.render();
    }

    String buildSelectSurveyPage() {
        SurveyManager surveyManager = SurveyManager.getInstance();
        Translations translations = Translations.getInstance();

        TemplateEngine t = new TemplateEngine();
        t.template = SurveyUtils.readTemplate("siteSelectSurvey.tpl");
        t.set("platform", AppUtils.platform.toString());

        t.set("btnDeleteSurveys", translations.translate("btn_delete_surveys"));
        t.set("checkForUpdates", translations.translate("checkForUpdates"));
        // The update check area is hidden when the device is offline or the survey manager asks to
        // hide the refresh button; otherwise the template's own style applies.
        if (!AppUtils.checkOnline() || surveyManager.isHideRefreshButton())
            t.set("divCheckForUpdatesStyle", "display:none;");
        t.set("ok", translations.translate("ok"));
        t.set("cancel", translations.translate("cancel"));

        t.set("hamburgemenu", SurveyUtils.getHamburgerMenu());

        t.set("checkingSurveysStatus", translations.translate("checkingSurveysStatus"));
        t.set("skipCheckSurveysState", translations.translate("skipUpdateCheck"));
        t.set("timedifferencewarning", translations.translate("timedifferencewarning"));

        File cssFile = new File(surveyManager.getGeneralDir(), "customer.css"); // ToDo: define const general
        if (cssFile.exists())
            t.set("css", "@import \"./general/customer.css\";\n");
        t.append("css", SurveyUtils.readTemplate("css_animations.css"));

        t.set("appLogo", SurveyUtils.buildAppLogoTag());
        t.set("baseDirection", "ltr");
        if (Arrays.asList(AppConstants.rightToLeftLanguages).contains(translations.getLanguage()))
            t.set("baseDirection", "rtl");

        // The translated fix password is shown on its own and also inserted into the delete
        // confirmation text through translations.format.
        String fixPassword = translations.translate("fix_password");
        t.set("fix_password", fixPassword);
        String message = translations.format("delete_confirm_fix_password1", fixPassword);
        t.set("delete_confirm_fix_password1", message);

        return t.render();
    }

    /**
     * Unlike the other pages, this one has no hamburger menu, platform value or animation styles,
     * only the caller's headline and onload command.
     */
    String buildProgressPage(String headline, String commandOnload) {
        SurveyManager surveyManager = SurveyManager.getInstance();
        Translations translations = Translations.getInstance();

        TemplateEngine t = new TemplateEngine();
        t.template = SurveyUtils.readTemplate("siteProgress.tpl");
        t.set("headline", headline);
        t.set("commandOnload", commandOnload);
        t.set("appLogo", SurveyUtils.buildAppLogoTag());

        t.set("baseDirection", "ltr");
        if (Arrays.asList(AppConstants.rightToLeftLanguages).contains(translations.getLanguage()))
            t.set("baseDirection", "rtl");

        File cssFile = new File(surveyManager.getGeneralDir(), "customer.css"); // ToDo: define const general
        if (cssFile.exists())
            t.set("css", "@import \"./general/customer.css\";\n");

        return t.render();
    }

    public String buildAboutPage() {
        SurveyManager surveyManager = SurveyManager.getInstance();
        Translations translations = Translations.getInstance();

        TemplateEngine t = new TemplateEngine();
        t.template = SurveyUtils.readTemplate("siteAboutSmall.tpl");
        t.set("platform", AppUtils.platform.toString());

        File cssFile = new File(surveyManager.getGeneralDir(), "customer.css"); // ToDo: define const general
        if (cssFile.exists())
            t.set("css", "@import \"./general/customer.css\";\n");
        t.set("appLogo", SurveyUtils.buildAppLogoTag());

        t.set("baseDirection", "ltr");
        if (Arrays.asList(AppConstants.rightToLeftLanguages).contains(translations.getLanguage()))
            t.set("baseDirection", "rtl");

        // Each row of the about page is a translated title paired with its value from
        // translations, AppUtils or the survey manager's device info.
        t.set("aboutTitle", translations.translate("menuInformations"));

        t.set("customerNumberTitle", translations.translate("strCustomerNumber"));
        t.set("customerNumberValue", "1");

        t.set("urlTitle", translations.translate("strSystemUrl"));
        // AppUtils supplies the configured server URL, and the argument serves as the fallback.
        t.set("urlValue", AppUtils.getServerUrl("https://demo.surveyhost.example/"));

        t.set("appVersionTitle", translations.translate("strAppVersion"));
        t.set("appVersionValue", surveyManager.info.getVersion());

        t.set("installTimeTitle", translations.translate("strInstallTime"));
        t.set("installTimeValue", surveyManager.info.getInstallTimeText());

        t.set("deviceTypeTitle", translations.translate("strDeviceType"));
        t.set("deviceTypeValue", surveyManager.info.getDeviceType());

        t.set("deviceNameTitle", translations.translate("strDeviceName"));
        t.set("deviceNameValue", surveyManager.info.getName());

        t.set("osTitle", translations.translate("strOS"));
        t.set("osValue", surveyManager.info.getOsName());

        return t.render();
    }
}
