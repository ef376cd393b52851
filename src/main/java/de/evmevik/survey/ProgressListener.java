package de.evmevik.survey;

/**
 * Receives plain progress codes via onProgress and richer events as a Message via onEvent.
 */
public interface ProgressListener {
    void onProgress(int code);
    void onEvent(Message message);

}
