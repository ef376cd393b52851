/*
 * Static helpers that tie the survey code to Android. They open assets, place survey directories
 * under the app's external files folder, resolve intents and content URIs, and trigger media
 * scans. They also read and write a private preferences file, build the FastClick script block,
 * parse locale tags, check connectivity through ConnectionHelper, and create temporary cache
 * files. All of them reach Android services through MyApplication.getInstance().
 */
package de.evmevik.explicite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import de.evmevik.survey.AppConstants;
import de.evmevik.survey.SurveyManager;
import de.evmevik.survey.SurveyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Tells shared survey code that it runs on Android.
     */
    public static final AppConstants.Platform platform = AppConstants.Platform.android;

    // -----------------------------------------------------------------------------------------------------------------

    public static int getVersionCode() {
		// Fixed at 1 rather than read from the package.
		return 1;
	}

	/**
	 * Order of two datalist items that are both flagged: 0, so they keep the datalist's order
	 * in the stable sort.
	 */
	public static int getFlaggedSortOrder() {
		return 0;
	}

    // -----------------------------------------------------------------------------------------------------------------

	public static InputStream openAsset(String path) {
        try {
            return MyApplication.getInstance().getAssets().open(path);
        } catch (IOException e) {
            // A missing or unreadable asset gives null, so callers must check for it.
            return null;
        }
	}

	// -----------------------------------------------------------------------------------------------------------------

	public static File getSurveyDir(String projectID, String surveyID, boolean create) {
		// Project "12" and survey "3" give the folder Project12_Survey3.
		String dirName = String.format(Locale.US, "Project%s_Survey%s", projectID, surveyID);

		File weldDir = new File(MyApplication.getInstance().getExternalFilesDir(null), dirName);
		if(create) {
			// The result of mkdirs is ignored. With create=false the directory may not exist.
			weldDir.mkdirs();
		}
		return weldDir;
	}

	// -----------------------------------------------------------------------------------------------------------------

	static boolean isIntentResolvable(String action) {
		PackageManager packageManager = MyApplication.getInstance().getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity accepts an intent with this action in the default
		// category.
		return list.size() > 0;
	}

	static String getRealPathFromUri(Uri contentUri) {
		Cursor cursor = null;
		String filePath = "";
		try {
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			// Asks the content resolver for the DATA column of the URI.
			cursor = MyApplication.getInstance().getContentResolver().query(contentUri, filePathColumn, null, null, null);
			if (cursor == null) {
				throw new RuntimeException("cursor is null in getRealPathFromURI");
			}

			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
		} catch(Exception e) {
			// Any failure, including a URI with no rows, is logged, and the method returns the
			// empty string.
			SurveyUtils.logError("getRealPathFromURI: ", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return filePath;
	}

	public static void scanFile(File cameraTempFile) {
		// Asks the media scanner to index the file and also sends the scan broadcast for the same
		// URI.
		MediaScannerConnection.scanFile(MyApplication.getInstance(), new String[]{cameraTempFile.getAbsolutePath()}, null, null);

		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(cameraTempFile);
		mediaScanIntent.setData(contentUri);
		MyApplication.getInstance().sendBroadcast(mediaScanIntent);
	}

	// -----------------------------------------------------------------------------------------------------------------

	private static SharedPreferences preferences;
	public static String getPref(String key, String initial) {
		// Returns initial when the key is not stored.
		return getPreferences().getString(key, initial);
	}

	/**
	 * The server base address: the setting pref_server_url where one is given, else the address
	 * the caller names.
	 */
	public static String getServerUrl(String defaultUrl) {
		// Trimming makes a value of only spaces count as unset, so "  " returns defaultUrl.
		String url = getPref("pref_server_url", "").trim();
		return url.isEmpty() ? defaultUrl : url;
	}

	@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
	public static void setPref(String key, String value) {
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putString(key, value);
		// commit writes synchronously on the calling thread, which is why the lint warnings are
		// suppressed.
		ed.commit();
	}

	private static SharedPreferences getPreferences() {
		// Loaded on first use and reused afterwards.
		if(preferences == null) {
			preferences = MyApplication.getInstance().getSharedPreferences(
					"de.evmevik.mobilingressv3_1",
					Context.MODE_PRIVATE);
		}
		return preferences;
	}


    // -----------------------------------------------------------------------------------------------------------------

    public static String getFastClickScript() {
        if(!SurveyManager.getInstance().isTouchToClick()) {
            // Returns an HTML comment instead of the scripts when touch-to-click is off.
            return "<!-- fastclick unused -->";
        }
        return "<script type=\"text/javascript\" src=\"./general/fastclick.min.js\"></script>\n"
                + "<script type=\"application/javascript\">\n"
                + "$(function() { FastClick.attach(document.body); });\n"
                + "</script>\n";
    }

	// -----------------------------------------------------------------------------------------------------------------

	public static Locale parseLocale(String localeStr) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21, BCP 47 tags are parsed directly.
			return Locale.forLanguageTag(localeStr);
		}
		// Older devices split on '-': "de" gives Locale("de"), "de-AT" gives ("de","AT"), and
		// three or more parts use only the first three. An underscore-separated tag is not split.
		final String[] locale = localeStr.split("-");
		switch (locale.length) {
			case 1:
				return new Locale(locale[0]);
			case 2:
				return new Locale(locale[0], locale[1]);
			default:
				return new Locale(locale[0], locale[1], locale[2]);
		}

	}

	// -----------------------------------------------------------------------------------------------------------------

    public static boolean checkOnline() {
        final ConnectionHelper.ConnectionType conType = ConnectionHelper.getConnectionType(MyApplication.getInstance());
        // WIFI or MOBILE counts as online, and the result is written to the survey log.
        final boolean isOnline = conType != ConnectionHelper.ConnectionType.NOT_CONNECTED;
        SurveyManager manager = SurveyManager.getInstance();
        if (isOnline) {
            manager.log("isOnline: true");
        } else {
            manager.log("isOnline: false");
        }

        return isOnline;
    }

	// -----------------------------------------------------------------------------------------------------------------

	public static File createCacheFile(String prefix, String suffix) throws IOException {
		File cacheDir = MyApplication.getInstance().getCacheDir();
		// The dot is added here: suffix "jpg" becomes ".jpg". createTempFile puts a unique part
		// between the prefix and the suffix and needs a prefix of at least three characters.
		return File.createTempFile(prefix, "."+suffix, cacheDir);
	}
}
