/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.i.a;

import com.google.a.f_2;
import com.google.zxing.FormatException;
import com.google.zxing.qrcode.decoder.Version;

/** A QR-code version: a(dimension) the version it suggests, d() its dimension, b() its alignment pattern centres. */
public class j {
	private final Version version;

	private j(Version version) {
		this.version = version;
	}

	public static j a(int dimension) throws f_2 {
		try {
			return new j(Version.getProvisionalVersionForDimension(dimension));
		} catch (FormatException e) {
			throw new f_2(e);
		}
	}

	public int d() {
		return version.getDimensionForVersion();
	}

	public int[] b() {
		return version.getAlignmentPatternCenters();
	}
}
