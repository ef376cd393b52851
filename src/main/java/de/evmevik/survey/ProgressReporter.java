/*
 * Turns upload progress into listener events: start records the total and reports startCode
 * through onProgress, then each setProgress call sends a Message with progressCode and the rounded
 * percentage.
 */
package de.evmevik.survey;

/// <summary> Progress reporter </summary>
public class ProgressReporter extends HttpPostRequest {
    private int total;

    int startCode = 35;
    int progressCode = 36;

    final ProgressListener listener;

    public ProgressReporter(String url, ProgressListener listener) {
        super(url);
        this.listener = listener;
    }

    @Override
    public void start(int total) {
        this.total = total;
        if (listener != null && startCode > 0)
            listener.onProgress(startCode);
    }

    @Override
    public void setProgress(int current) {
        // Example: current 3 of total 8 gives 3 / 8 * 100 = 37.5, which rounds to 38.
        long percent = Math.round((double) current / total * 100);
        if (listener != null) {
            Message message = new Message();
            message.what = progressCode;
            message.progress = percent;
            listener.onEvent(message);
        }
    }
}
