/*
 * Plain holder for a result: a success flag, text, an error string, a note that starts empty
 * rather than null, and a file; toString lists all of them but note.
 */
package de.evmevik.survey;

import java.io.File;

public class ScriptResult {
    public String error;
    public String text;
    public String note = "";
    public File file;
    public boolean success;

    @Override
    public String toString() {
        return       "ScriptResult:\n"
                + "  bool: " + success + "\n"
                + "  file: " + file + "\n"
                + "   str: " + text + "\n"
                + " error: " + error
                + "\n= = = = = = = = = = =";
    }
}
