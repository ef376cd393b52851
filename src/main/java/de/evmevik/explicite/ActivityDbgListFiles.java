/*
 * Shows a debug listing of the app's private files directory in a TextView, built once in
 * onCreate. buildFileListing writes the root path and hands one StringBuilder to
 * appendDirectoryListing. That method lists files before subdirectories and recurses depth-first
 * into each subdirectory, using the static indentDepth counter to indent each nested level by two
 * spaces.
 */
package de.evmevik.explicite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import de.evmevik.mobilingressv3_1.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ActivityDbgListFiles extends AppCompatActivity {

    private SimpleDateFormat dateFormat;
    /**
     * Static, so it is shared across instances; the recursion raises it before each descent and
     * lowers it afterwards, bringing it back to 0 once a listing completes.
     */
    private static int indentDepth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbg_list_files);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        TextView tv_file_list = (TextView) findViewById(R.id.tv_file_list);
        tv_file_list.setText(buildFileListing());
    }

    private String buildFileListing() {
        // start with the private files directory
        File rootFileDir = getFilesDir();
        StringBuilder sb = new StringBuilder(rootFileDir.getAbsolutePath());
        appendDirectoryListing(sb,rootFileDir);
        return sb.toString();
    }

    private void appendDirectoryListing(StringBuilder sb, File directory) {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, so that entry gets no
        // counts and no children.
        if (files == null) {
            return;
        }

        ArrayList<File> al_files = new ArrayList<>();
        ArrayList<File> al_dirs = new ArrayList<>();

        for (File f : files) {
            if (f.isDirectory()) {
                al_dirs.add(f);
            } else {
                al_files.add(f);
            }
        }
        // File sorts by its path, so entries come out in name order within one directory.
        Collections.sort(al_files);
        Collections.sort(al_dirs);

        // The counts follow the path or Dir line on the same line, directories first: 2 subfolders
        // and 3 files give " (2, 3)".
        sb.append(String.format(Locale.US," (%d, %d)", al_dirs.size(), al_files.size()));

        for (File f : al_files) {

            sb.append("\n");
            for (int i=0; i < indentDepth; i++) {
                sb.append("  ");
            }
            // Shows the name, the size in bytes and the modification time through dateFormat,
            // which onCreate must set before the listing is built.
            sb.append(String.format(Locale.US,"- %s [%d - %s]", f.getName(), f.length(), dateFormat.format(new Date(f.lastModified()))));
        }

        for (File f : al_dirs) {
            sb.append("\n");
            for (int i=0; i < indentDepth; i++) {
                sb.append("  ");
            }
            sb.append(String.format("Dir: %s",f.getName()));
            indentDepth++;
            appendDirectoryListing(sb, f);
            indentDepth--;
        }
    }
}
