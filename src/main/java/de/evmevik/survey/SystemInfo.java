package de.evmevik.survey;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <code>SystemInfo</code> hält Angaben zum Gerät, zum Betriebssystem und zur Version der Anwendung.
 */
public class SystemInfo {
	private int uniqueId;
	private Long installTime;
	private boolean usingFieldManagement;
	private final String libVersion = "3.5.4";
	private String osVersion = "unknown";
	private String osName = "unknown";
	private String sysName = "unknown";
	private String displayName = "";
	private String appName = null;
	private String version = "unknown";
	private String deviceType = "mobile";
	private boolean allSurveys;
	private boolean autoExportForced;

	/**
	 * Gibt den Anzeigenamen zurück; ist keiner gesetzt, den Systemnamen.
	 *
	 * @return Anzeigename oder der systeminterne Name.
	 */
	String getName() {
		// Only the empty string falls back to sysName. A null display name is returned as null.
		return "".equals(displayName) ? sysName : displayName;
	}

	/**
	 * Setzt einen eigenen Anzeigenamen.
	 */
	void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public boolean isUsingFieldManagement() {
		return usingFieldManagement;
	}

	void setUsingFieldManagement(final boolean usingFieldManagement) {
		this.usingFieldManagement = usingFieldManagement;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	void setUniqueId(final int uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(final String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(final String osName) {
		if (osName != null) {
			this.osName = osName;
		} else {
			// ohne Angabe wird das Betriebssystem aus "os.name" bestimmt
			try {
				// If "os.name" is unset, the null result throws here and is caught below, leaving
				// osName unchanged.
				final String OS = System.getProperty("os.name").toLowerCase();
				if (OS.contains("win")) {
					this.osName = "windows";
				} else if (OS.contains("mac")) {
					this.osName = "mac";
				}
				// This check runs after the windows/mac branch, so a match here overrides it. If
				// nothing matches, osName keeps its previous value, "unknown" at first.
				if (OS.contains("nix") || OS.contains("nux") || OS.contains("aix")) {
					this.osName = "unix/linux";
				}
			} catch (final Exception e) {
				System.err.println("setOsName Exception");
				e.printStackTrace();
			}
		}
	}

	/** standard, mobile, tablet or desktop. */
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(final String deviceType) {
		this.deviceType = deviceType;
	}

	/** Exports and location requests cover every survey, not only those with auto_export. */
	public boolean isAllSurveys() {
		return allSurveys;
	}

	/** Every survey exports each interview online, whatever its auto_export says. */
	public boolean isAutoExportForced() {
		return autoExportForced;
	}

	public void setSysName(final String sysName) {
		this.sysName = sysName;
	}

	public void setAppName(final String appName) {
		this.appName = appName;
	}

	/**
	 * Setzt die Installationszeit als Timestamp in Millisekunden.
	 */
	public void setInstallTime(final long installTime) {
		this.installTime = installTime;
	}

	/**
	 * Gibt die Installationszeit formatiert zurück
	 */
	String getInstallTimeText() {
		// installTime stays null until setInstallTime is called, which gives "". The formatter
		// uses the JVM default time zone, not UTC.
		return (installTime == null) ? ""
					: new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(installTime);
	}

	/**
	 * Gibt das aktuelle Locale als Sprache-Land zurück, ergänzt um die gewählte
	 * Übersetzungssprache, sofern diese nicht "default" ist.
	 */
	public String getLocale() {
		final Locale locale = Locale.getDefault();
		// Gives text like "de-DE". A locale without a country yields "de-", and a translation
		// language other than "default" is appended as "de-DE/en".
		final String localeTag = String.format("%s-%s", locale.getLanguage(), locale.getCountry());
		final String lang = Translations.getInstance().getLanguage();
		return "default".equals(lang)
					? localeTag
					: String.format("%s/%s", localeTag, lang);
	}

	@Override
	public String toString() {
		final StringBuilder versionAnteil = new StringBuilder();
		versionAnteil.append(osName);
		if (appName != null) {
			versionAnteil.append(", Name: ").append(appName);
		}
		versionAnteil.append(", SysName: ").append(sysName);
		versionAnteil.append(", Version: ").append(getVersionInfo());
		versionAnteil.append(", installed: ").append(getInstallTimeText());
		versionAnteil.append(", OS: ").append(osVersion);
		versionAnteil.append(", locale: ").append(getLocale());

		return versionAnteil.toString();
	}

	/**
	 * Gibt Version als Text zurück.
	 * @return Versionstext.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Setzt die Version als Text.
	 * @param version Versionstext.
	 */
	public void setVersion(final String version) {
		this.version = version;
	}

	String getVersionInfo() {
		final String buildNumber = "debug".equals("23560") ? "23560" : "build23560";
		return String.format(Locale.US, "%s %s", getLibVersion(), buildNumber);
	}

	public String getLibVersion() {
		return libVersion;
	}
}
