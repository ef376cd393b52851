/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.c;

import com.google.zxing.common.PerspectiveTransform;

/** A perspective transform from one quadrilateral to another. */
public class k {
	final PerspectiveTransform transform;

	private k(PerspectiveTransform transform) {
		this.transform = transform;
	}

	public static k a(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
			float x0p, float y0p, float x1p, float y1p, float x2p, float y2p, float x3p, float y3p) {
		return new k(PerspectiveTransform.quadrilateralToQuadrilateral(x0, y0, x1, y1, x2, y2, x3, y3,
				x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p));
	}
}
