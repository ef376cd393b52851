package de.evmevik.survey;

/**
 * A message to the ProgressListener: its code in what, a progress percentage or a text in label.
 * label and path start empty rather than null.
 */
public class Message {

    public boolean enabled;
    public int what;
    public long progress;
    public int size;
    public String label = "";
    public String path = "";
}
