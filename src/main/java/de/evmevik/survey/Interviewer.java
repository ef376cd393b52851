/*
 * Interviewer record with login data, an optional map of extra values by integer key, and a
 * derived MD5 auth token.
 */
package de.evmevik.survey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class Interviewer {
    /**
     * System's ID
     */
    public int interviewerId = 0;
    public String login = "";
    public String name = "";
    public String password;
    /**
     * Created on the first putValue, so it stays null until a value is stored.
     */
    private HashMap<Integer, String> values;

    public void putValue(Integer interviewerKey, String value) {
        if (values == null)
            values = new HashMap<>();
        values.put(interviewerKey, value);
    }

    public String getValue(Integer interviewerKey) {
        if (values == null)
            return "";

        if(!values.containsKey(interviewerKey))
            return "";

        return values.get(interviewerKey);
    }

    /**
     * Returns null, not an empty set, when nothing was ever stored, so callers must check for
     * null.
     */
    public Set<Integer> getValueIds() {
        if(values==null)
            return null;
        return values.keySet();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Interviewer %d %s (%s) - %s", interviewerId, name, login, super.toString());
    }

    public String getAuthToken() {
        // Hashes "1", the id, the name and the password joined without separators; a null password
        // is formatted as "null".
        return Md5Util.md5(String.format(Locale.US, "%s%d%s%s", "1", interviewerId, name, password));
    }
}
