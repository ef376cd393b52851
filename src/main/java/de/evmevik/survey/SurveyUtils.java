/*
 * Static helpers for the survey code: reading and writing text files and streams, opening survey
 * XML and templates from assets or local files, unpacking a survey archive into the current survey
 * directory, and string, number and HTML conversions. Archives and hashed assets are read through
 * XorInputStream. openSurveyXml and readTemplate look first for an asset named by the md5 of its
 * name and fall back to the plain name. extractSurvey writes survey.xml and options.xml through
 * XorOutputStream over gzip, the layering that openXmlParser with compressed true reads back
 * through gzip and then XorInputStream.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SurveyUtils {

    /**
     * Reads line by line and joins the lines with \n. readLine strips \n, \r and \r\n endings, so
     * every output break is \n. The final trim drops blank lines and whitespace at both ends.
     * Closing the reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        reader.close();
        return sb.toString().trim();
    }

    /**
     * Any IOException, including a missing file, yields an empty string, so callers cannot tell a
     * missing file from an empty one.
     */
    public static String readFileQuietly(File surveyDir, String fileName) {
        File file = new File(surveyDir, fileName);
        String result;
        try {
            result = readFile(file);
        } catch (IOException e) {
            result = "";
        }
        return result;
    }

    public static String randomId() {
        // The id is the md5 of a random UUID's string form.
        return Md5Util.md5(UUID.randomUUID().toString());
    }

    public static String readFile(File file) throws IOException {
        // try-with-resources closes the stream even when reading throws; readStream closes it too,
        // and a second close has no effect.
        try (FileInputStream is = new FileInputStream(file)) {
            return readStream(is);
        }
    }

    public static void clearDirectory(File surveyDir) {
        // listFiles returns null when the path is not a directory or cannot be listed; such a path
        // is left alone.
        File[] files = surveyDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are emptied first because File.delete removes only empty directories.
            // surveyDir itself is kept; only its contents are deleted.
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            file.delete();
        }
    }


    public static boolean isTrue(String p1) {
        if (p1 != null) {
            if ("1".equals(p1)) {
                return true;
            }
        }
        // Only "1" or "true" in any letter case is accepted. Null, "yes" and " true" with a space
        // are false.
        return (p1 != null && "true".equals(p1.toLowerCase(Locale.US)));
    }

    public static Integer parseIntOrNull(String p1) {
        // Null, an empty string, a non-number, or a value outside int range such as "3000000000"
        // all give null.
        try {
            return Integer.valueOf(p1);
        } catch (Exception e) {
            return null;
        }
    }

    public static Integer parseIntOrZero(String p1) {
        Integer result = parseIntOrNull(p1);
        return result == null ? 0 : result;
    }

    public static Double parseDoubleOrNull(String value) {
        try {
            // Accepts whatever Double.valueOf accepts, such as "1e3" or "NaN". Null or unparsable
            // text gives null.
            return Double.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static Double parseDoubleOrZero(String value) {
        Double result = parseDoubleOrNull(value);
        return result == null ? 0.0 : result;
    }

    public static int booleanToInt(Boolean exportImages) {
        // Null counts as false, so the result is 1 only for true.
        return (exportImages != null && exportImages) ? 1 : 0;
    }


    public static XmlPullParser openSurveyXml(String resourceName) throws FileNotFoundException, XmlPullParserException {
        XmlPullParser result;
        boolean compressed;
        // prefer the encoded asset stored under the hashed file name, if present
        File file = new File(resourceName);
        // Only the file name is hashed, and the parent directory is kept. For "a/survey.xml" the
        // candidate is "a/" followed by the md5 of "survey.xml".
        String testName = Md5Util.md5(file.getName());
        String parentDir = file.getParent();
        if (parentDir != null) {
            testName = parentDir + "/" + testName;
        }
        compressed = resourceExists(testName);

        result = XmlPullParserFactory.newInstance().newPullParser();

        InputStream is;
        // The hashed asset is read through XorInputStream and the plain asset is read directly. In
        // both cases a null stream becomes FileNotFoundException before the parser receives it.
        if (compressed) {
            is = new XorInputStream(AppUtils.openAsset(testName), (byte) 5);
        } else {
            is = AppUtils.openAsset(resourceName);
        }
        if (is == null) {
            throw new FileNotFoundException(resourceName);
        }
        result.setInput(is, "UTF-8");
        return result;
    }

    /**
     * Layers GZIPInputStream and then XorInputStream when compressed is true, matching what
     * extractSurvey writes for the .xms files. The opened file stream is left open for the parser
     * to read, and most checked exceptions are rethrown as RuntimeException.
     */
    public static XmlPullParser openXmlParser(File file, boolean compressed) {
        XmlPullParser result;
        try {
            result = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
        if (compressed) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            GZIPInputStream gzipIs;
            try {
                // The GZIPInputStream constructor reads the gzip header at once, so a file that is
                // not gzip fails here.
                gzipIs = new GZIPInputStream(fis);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            XorInputStream xorIs = new XorInputStream(gzipIs, (byte) 5);
            try {
                result.setInput(xorIs, "UTF-8");
            } catch (XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                result.setInput(new FileInputStream(file), "UTF-8");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }


    /**
     * Synchronized on the class, so two extractions cannot interleave in the shared survey
     * directory. The archive at surveysDir/<key>.suz is read twice: the first pass sums entry
     * sizes for progress, and the second writes the entries.
     */
    static synchronized void extractSurvey(ProgressListener progressListener) {
        SurveyManager sm = SurveyManager.getInstance();
        ZipInputStream zipFile;

        // The old survey is removed first. A failed extraction empties the directory again and
        // throws, so no partial survey is read now or taken for the extracted one later.
        clearDirectory(sm.getCurrentSurveyDir()); // clear old survey dir
        // img is created up front, so it exists even when the archive holds no entries for it.
        new File(sm.getCurrentSurveyDir(), "img").mkdirs();

        try {

            long totalSize = 0;
            long currentSize = 0;
            long oldPercent = 0;
            FileInputStream fis = new FileInputStream(sm.getSurveysDir() + "/" + sm.getCurrentSurvey().getKey() + ".suz");
            zipFile = new ZipInputStream(new XorInputStream(fis, (byte) 5));
            ZipEntry sizeEntry;
            while ((sizeEntry = zipFile.getNextEntry()) != null) {
                // The total is the sum of the uncompressed sizes that the entries declare, and
                // serves as the 100 percent mark for progress.
                totalSize += sizeEntry.getSize();
            }
            zipFile.close();
            fis.close();


            fis = new FileInputStream(sm.getSurveysDir() + "/" + sm.getCurrentSurvey().getKey() + ".suz");
            zipFile = new ZipInputStream(new XorInputStream(fis, (byte) 5));
            ZipEntry surveyEntry;
            while ((surveyEntry = zipFile.getNextEntry()) != null) {
                int count;
                byte buf[] = new byte[2048];
                String currentName = surveyEntry.getName();

                File newFile = null;
                boolean compressed = false;
                // survey.xml and options.xml are renamed to .xms and marked for compressed
                // writing. Every other entry is copied byte for byte under its own name.
                if ("options.xml".equals(currentName)) {
                    currentName = "options.xms";
                    compressed = true;
                }
                if ("survey.xml".equals(currentName)) {
                    currentName = "survey.xms";
                    compressed = true;
                }
                newFile = new File(sm.getCurrentSurveyDir(), currentName);
                // Entry names are resolved against the survey directory and canonicalized, so a
                // name such as ../x that would land outside the directory is skipped and logged.
                if (!isInsideDirectory(sm.getCurrentSurveyDir(), newFile)) {
                    log("extractSelectedSurvey: skipping entry outside survey dir: " + surveyEntry.getName());
                    continue;
                }
                if (!surveyEntry.isDirectory()) {

                    // Parent folders are created for files in subfolders, whether or not the
                    // archive lists a directory entry for them first.
                    new File(newFile.getParent()).mkdirs();
                    FileOutputStream fos = new FileOutputStream(newFile.getPath());
                    OutputStream os;
                    GZIPOutputStream gzipOs = null;
                    if (compressed) {
                        gzipOs = new GZIPOutputStream(fos);
                        os = new XorOutputStream(gzipOs, (byte) 5);
                    } else {
                        os = fos;
                    }
                    BufferedOutputStream dest = new BufferedOutputStream(os, 2048);
                    // read returns -1 at the end of the current entry; getNextEntry then moves on
                    // to the next entry.
                    while ((count = zipFile.read(buf, 0, 2048)) != -1) {
                        currentSize += count;
                        // The percentage is bytes written so far over the total, rounded: 512 of
                        // 2048 gives 25. A message goes out only when the value rises, so each
                        // percentage is reported at most once.
                        long percent = Math.round(((double) currentSize / (double) totalSize) * 100);
                        if (progressListener != null && percent > oldPercent) {
                            Message message = new Message();
                            message.what = 55;
                            message.progress = percent;
                            progressListener.onEvent(message);
                            oldPercent = percent;
                        }
                        dest.write(buf, 0, count);
                    }
                    dest.flush();
                    dest.close();
                    if (compressed) {
                        gzipOs.close();
                    }
                    fos.close();
                } else {
                    newFile.mkdirs();
                }
            }

            zipFile.close();
            fis.close();

        } catch (FileNotFoundException e) {
            logError("extractSelectedSurvey: FileNotFoundException", e);
            clearDirectory(sm.getCurrentSurveyDir());
            throw new RuntimeException(e);
        } catch (IOException e) {
            logError("extractSelectedSurvey: IOException", e);
            clearDirectory(sm.getCurrentSurveyDir());
            throw new RuntimeException(e);
        } catch (Exception e) {
            logError("extractSelectedSurvey: sonstige Exception", e);
            clearDirectory(sm.getCurrentSurveyDir());
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is appended to
     * the base so that a sibling such as /data/survey2 does not pass as inside /data/survey. The
     * directory itself also counts as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * FileWriter replaces any existing content and uses the platform default charset. Failures to
     * write or to close go to logError and are not rethrown.
     */
    public static void writeTextFile(File file, String sb) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(sb);
        } catch (IOException e) {
            logError("unable to write to file " + file.getAbsolutePath(), e);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                logError("error writing file " + file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Each <nobreak>...</nobreak> block is swapped for a numbered placeholder before the newline
     * conversion, so its inner text keeps its raw newlines and the tags are dropped when it is
     * restored. Example: "a\n<nobreak>b\nc</nobreak>" ends as "a<br />b\nc".
     */
    public static void convertNewlinesToBr(SafeStringBuilder stringBuilder) {
        ArrayList<String> replaceValues = new ArrayList<>();
        boolean noBreaks = stringBuilder.contains("<nobreak>");
        if (noBreaks) {
            String contentCopy = stringBuilder.toString();
            // DOTALL lets a block span several lines, and the lazy .*? ends each block at its
            // nearest closing tag.
            final Pattern pattern = Pattern.compile("<nobreak>(.*?)</nobreak>", Pattern.DOTALL);
            final Matcher matcher = pattern.matcher(contentCopy);
            int i = 0;
            while (matcher.find()) {
                // The matcher runs over contentCopy because the builder itself is edited inside
                // this loop.
                stringBuilder.replaceBounded(matcher.group(0), "MYNOBREAKPROTECTOR55567775" + i);
                replaceValues.add(matcher.group(1));
                i++;
            }
        }
        // \r\n is folded first so it yields one <br /> instead of two. Lone \r follows, then every
        // \n.
        stringBuilder.replaceBounded("\r\n", "\n");
        stringBuilder.replaceBounded("\r", "\n");
        stringBuilder.replaceBounded("\n", "<br />");
        if (noBreaks) {
            // The highest number goes first, so placeholder 1 does not match the start of 10.
            for (int i = replaceValues.size() - 1; i >= 0; i--) {
                stringBuilder.replaceBounded("MYNOBREAKPROTECTOR55567775" + i, replaceValues.get(i));
            }
        }
    }

    /**
     * Formatting with a fixed locale keeps the decimal separators the same on every device.
     */
    public static void logFormatted(String format, Object... args) {
        log(String.format(Locale.CANADA, format, args));
    }


    public static void copyResourceToFile(String resourceFile, File localFile) {
        try {
            InputStream sourceStream;
            sourceStream = AppUtils.openAsset(resourceFile);
            if (sourceStream == null) {
                throw new RuntimeException("input stream is null for source " + resourceFile);
            }
            OutputStream destinationStream = new FileOutputStream(localFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = sourceStream.read(buffer)) != -1) {
                destinationStream.write(buffer, 0, length);
            }
            sourceStream.close();

            destinationStream.flush();
            destinationStream.close();
        } catch (Exception e) {

        }
    }

    /**
     * Only the info.txt metadata is read from the bundled survey.suz asset; the rest of the
     * archive is skipped.
     */
    public static SurveyInfo loadDefaultSurvey() {
        return readSurveyInfo(AppUtils.openAsset("survey.suz"));
    }

    public static SurveyInfo loadSurveyFromFile(File file) throws FileNotFoundException {
        return readSurveyInfo(new FileInputStream(file));
    }

    /**
     * Scans the archive entries and passes each line of every info.txt entry to appendLine,
     * skipping all other entries. An IOException returns the lines gathered so far. An archive
     * without info.txt returns a SurveyInfo with nothing appended.
     */
    private static SurveyInfo readSurveyInfo(InputStream is) {
        SurveyInfo result = new SurveyInfo();
        ZipInputStream z;
        try {
            z = new ZipInputStream(new XorInputStream(is, (byte) 5));
            ZipEntry surveyEntry;
            while ((surveyEntry = z.getNextEntry()) != null) {
                if (!surveyEntry.getName().equals("info.txt")) {
                    continue;
                }
                // The reader is not closed here, because closing it would close z before the
                // remaining entries are read.
                InputStreamReader r = new InputStreamReader(z);
                BufferedReader br = new BufferedReader(r, 1024);
                String line;
                while ((line = br.readLine()) != null) {
                    result.appendLine(line);
                }
            }
            z.close();
            is.close();
        } catch (IOException e) {
            return result;
        }
        return result;
    }

    /**
     * Any exception while opening counts as absent, and so does a null stream. An opened stream is
     * closed at once, so each check costs one open.
     */
    static boolean resourceExists(String filePath) {
        InputStream key;
        try {
            key = AppUtils.openAsset(filePath);
            if (key != null)
                key.close();
        } catch (Exception e) {
            // file not exists
            return false;
        }
        return key != null;
    }

    /**
     * Looks for tpl/ followed by the md5 of the path and reads it through XorInputStream; if it is
     * absent, tpl/<path> is read as it is. Any failure, including a missing template, becomes a
     * RuntimeException that names the plain path. readStream trims the result.
     */
    public static String readTemplate(String filePath) {
        String testName = Md5Util.md5(filePath);
        boolean compressed = resourceExists(String.format("tpl/%s", testName));
        InputStream raw;
        try {
            raw = compressed ? new XorInputStream(AppUtils.openAsset(String.format("tpl/%s", testName)), (byte) 5) : AppUtils.openAsset(String.format("tpl/%s", filePath));
            return readStream(raw);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error reading Asset-File tpl/%s", filePath), e);

        }
    }

    /**
     * Maps ./multimedia/ and ./img/ under current_survey and drops ./ from general and images. For
     * example, "./img/a.png" becomes "current_survey/img/a.png".
     */
    public static String rewriteMediaPaths(String content) {
        SafeStringBuilder b = new SafeStringBuilder(content);
        b.replaceBounded("./multimedia/", "current_survey/multimedia/");
        b.replaceBounded("./img/", "current_survey/img/");
        b.replaceBounded("./general/", "general/");
        b.replaceBounded("./images/", "images/");
        return b.toString();
    }

    /**
     * Each tag, including one that spans lines, becomes a space: "a<b>c</b>" gives "a c ". Any
     * Throwable from the regex leaves the text unchanged. Remaining \r characters are dropped and
     * \n becomes a space.
     */
    public static String stripTags(String input) {
        try {
            input = input.replaceAll("<(.|\n)*?>", " ");
        } catch (Throwable e) {
            log("strip: failed to stripTags");
        }
        return input.replace("\r", "").replace("\n", " ");
    }

    public static String escapeQuotes(String input) {
        return input.replace("'", "\\'");
    }

    /**
     * Tags become spaces before the trim, so input made only of tags, such as "<p>", ends up
     * empty.
     */
    public static String normalizeText(String text, boolean toLowerCase) {
        String result = stripTags(text).trim();
        return toLowerCase ? result.toLowerCase(Locale.US) : result;
    }

    /**
     * The separator goes only between elements. An empty array gives an empty string, and null
     * elements appear as "null".
     */
    public static String joinWith(CharSequence separator, Object[] it) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (Object t : it) {
            if (first) {
                first = false;
            } else {
                res.append(separator);
            }
            res.append(t);
        }
        return res.toString();
    }

    /**
     * & is replaced first so the entities added by the later steps are not escaped again: "<"
     * gives "&lt;", not "&amp;lt;".
     */
    public static String escapeHtml(String raw) {
        // Null passes through as null. Single quotes are left unchanged.
        if (raw == null) {
            return null;
        }
        String safe = raw.replace("&", "&amp;");
        safe = safe.replace("\"", "&quot;");
        safe = safe.replace("<", "&lt;");
        safe = safe.replace(">", "&gt;");
        return safe;
    }

    public static boolean isNullOrEmpty(String input) {
        return (input == null || input.length() == 0);
    }

    /**
     * Returns the text after the last dot: "a.b.png" gives "png". With no dot, lastIndexOf gives
     * -1, so the whole string is returned and "cover" gives "cover".
     */
    public static String getFileExtension(String surveyCoverImage) {
        return surveyCoverImage.substring(surveyCoverImage.lastIndexOf(".") + 1, surveyCoverImage.length());
    }

    /**
     * Copies with one FileChannel.transferTo call from position 0. Both channels are closed in
     * finally, and close failures go to logException.
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dest).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (Exception ex) {
                    logException(ex);
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        }
    }


    public static void logException(Throwable e) {
    }

    /**
     * Rejects paths ending in a space or a dot, then accepts any path whose canonical form can be
     * computed. The file does not need to exist.
     */
    public static boolean isValidPath(String path) {
        if (path.endsWith(" ")) {
            return false;
        }
        if (path.endsWith(".")) {
            return false;
        }
        File f = new File(path);
        try {
            f.getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a format such as %05d from pad, so 42 with pad 5 gives "00042". A number longer than
     * pad is not shortened.
     */
    static String formatZeroPadded(int number, int pad) {
        String format = String.format(Locale.US, "%%0%dd", pad);
        return String.format(format, number);
    }

    /**
     * Deletes children depth first, so each directory is already empty when its own delete runs.
     * path itself is deleted last.
     */
    public static void deleteRecursively(File path) {
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                deleteRecursively(child);
            }
        }
        path.delete();
    }

    /**
     * Unlike isTrue, every value counts as true except null, empty, "0" and "false" after trimming
     * and lower-casing. So " FALSE " is false and "no" is true.
     */
    public static boolean isTruthy(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.US);
        return !(v.equals("") || v.equals("0") || v.equals("false"));
    }

    public static void logError(String msg, Throwable e) {
    }

    public static void log(String format) {
    }

    public static void logDebug(String text) {

    }

    /**
     * The tag loads app_logo.svg, and its onerror handler switches to app_logo.png if the svg
     * fails to load.
     */
    static String buildAppLogoTag() {
        String appExtension = "png";
        if (!"".equals(appExtension)) {
            return String.format(Locale.US, "<img src='./general/app_logo.svg' onerror=\"this.src='./general/app_logo.%s';\" id='appLogo' alt='' />", appExtension);
        }
        return "";
    }

    /**
     * Returns an empty string when SurveyManager hides the menu button; otherwise it renders
     * hamburger.tpl through createSettings.
     */
    public static String getHamburgerMenu() {
        SurveyManager sm = SurveyManager.getInstance();
        if (sm.isHideMenuButton()) {
            return "";
        }
        TemplateEngine w = sm.createSettings("hamburger.tpl");
        return w.render();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }


    /**
     * Five states map to translated texts, ok and undefined map to fixed English words, and any
     * other value maps to an empty string.
     */
    public static String getStatusMessage(SurveyInfo.SurveyState status) {
        String statusText;
        Translations t = Translations.getInstance();
        switch (status) {
            case notMobile:
                statusText = t.translate("isNotAMobileSurvey");
                break;
            case locked:
                statusText = t.translate("isLocked");
                break;
            case archived:
                statusText = t.translate("isArchived");
                break;
            case deleted:
                statusText = t.translate("isDeleted");
                break;
            case notAssigned:
                statusText = t.translate("notAssigned");
                break;
            case ok:
                statusText = "ok";
                break;
            case undefined:
                statusText = "undefined";
                break;
            default:
                statusText = "";
        }
        return statusText;
    }


    /**
     * Requires a non-empty string, since substring with end -1 throws.
     */
    public static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before each quote
     * is not doubled again. Line breaks are removed, not escaped: it's becomes it\'s.
     */
    static String escapeJsString(String s) {
        s = s.replace("\\", "\\\\");
        s = s.replace("'", "\\'");
        s = s.replace("\r", "");
        s = s.replace("\n", "");
        return s;
    }

    /**
     * Returns -1, 0 or 1. After the shared leading parts, the first differing part is compared as
     * an integer, so 1.10 against 1.9 gives 1. If one version runs out of parts first, the longer
     * one is greater, so 1.2.0 is above 1.2.
     */
    public static int compareVersions(String v1, String v2) {
        String[] ver1 = v1.split("\\.");
        String[] ver2 = v2.split("\\.");

        // Skip common part
        int i = 0;
        while (i < ver1.length && i < ver2.length && ver1[i].equals(ver2[i])) {
            i++;
        }

        int result = 0;
        if (i < ver1.length && i < ver2.length) {
            result = Integer.valueOf(ver1[i]).compareTo(Integer.valueOf(ver2[i]));
        } else {
            result = ver1.length - ver2.length;
        }

        return Integer.signum(result);
    }

    /**
     * Euclid's algorithm by recursion: gcd(12, 18) calls gcd(18, 12), then gcd(12, 6), then gcd(6,
     * 0), and returns 6.
     */
    public static int gcd(int p, int q) {
        if (q == 0) {
            return p;
        } else {
            return gcd(q, p % q);
        }
    }

}
