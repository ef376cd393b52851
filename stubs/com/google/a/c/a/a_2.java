/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.c.a;

import com.google.zxing.common.detector.MathUtils;

/** Math helpers: a(float) rounds, a(x1, y1, x2, y2) the distance. */
public class a_2 {
	public static int a(float d) {
		return MathUtils.round(d);
	}

	public static float a(int aX, int aY, int bX, int bY) {
		return MathUtils.distance(aX, aY, bX, bY);
	}
}
