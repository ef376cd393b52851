/*
 * Callbacks the survey logic uses to drive its screen: showing pages, errors and progress, running
 * scripts, playing audio, requesting device permissions and location, exporting and resetting
 * state. The methods state what the view must do; the implementing class decides how.
 */
package de.evmevik.survey;

public interface MainView {
    void setSurveyCheckSkipped(boolean skipped);

    void runOnUiThread(Runnable r);
    void showError(String text);
    void setScreen(int screen);
    void refreshMenu(int code);
    void setBusy(boolean busy);
    void showPage(String page);
    void playRecording(String audioPath);
    void runScript(String script);

    void requestStoragePermission();

    void requestLocationPermission();

    void requestMicrophonePermission();

    void openAbout();

    void openMenu();

    boolean isSurveyCheckSkipped();

    void showSurveyName(String surveyName);

    void onLoggedIn();

    void enableButtons();

    void showLocation();

    String getLocationText();

    void onLanguageChanged();
    void downloadNewVersion();

    void requestCameraPermission();
    void exportToFile(AppConstants.ExportScope scope, String filename);
    void clearHistory();
    void applySettings();
    void requestLocation();
    void resetView();
    void confirmDeleteResults();
}
