package de.evmevik.survey;

/**
 * Operations the survey code calls on the main screen; runOnUiThread is the member meant for
 * handing work to the UI thread.
 */
public interface MainView {
    void setEnabled(boolean enabled);

    void runOnUiThread(Runnable r);
    void setStatus (String text);
    void setProgressValue(int value);
    void setMaxValue(int maxValue);
    void setBusy(boolean busy);
    void setHeadline(String headline);
    void setTitle(String headline);
    void setUrl(String url);

    void hideMenu();

    void refreshView();

    void openSettings();

    void openAbout();

    void finishView();

    boolean isOnline();

    void showToast(String message);

    void showDialog();

    void enableButtons();

    void disableButtons();

    String getUserAgent();

    void showLoading();
    void hideLoading();

    void showMenu();
    void showMessage(AppConstants.ExportScope scope, String message);
    void clearScreen();
    void reloadPage();
    void dismiss();
    void resetView();
    void confirmDeleteResults();
}
