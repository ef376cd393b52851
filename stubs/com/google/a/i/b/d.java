/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.i.b;

import com.google.a.p;

/** A finder pattern found in the image. */
public class d extends p {
	public d(float x, float y) {
		super(x, y);
	}
}
