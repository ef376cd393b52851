package de.evmevik.survey;

/**
 * Plain field holder; label and path start empty rather than null.
 */
public class Slot {

    public boolean enabled;
    public int count;
    public long timestamp;
    public int size;
    public String label = "";
    public String path = "";
}
