/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a;

import com.google.zxing.ResultPoint;

/** A point in the image: a() x, b() y, a(p, p) the distance of two points. */
public class p extends ResultPoint {
	public p(float x, float y) {
		super(x, y);
	}

	public float a() {
		return getX();
	}

	public float b() {
		return getY();
	}

	public static float a(p first, p second) {
		return ResultPoint.distance(first, second);
	}
}
