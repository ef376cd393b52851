/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.i.b;

import com.google.a.p;

/** An alignment pattern found in the image. */
public class a_2 extends p {
	public a_2(float x, float y) {
		super(x, y);
	}
}
