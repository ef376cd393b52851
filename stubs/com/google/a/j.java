/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a;

/** Nothing was found. */
public class j extends RuntimeException {
	public static j a() {
		return new j();
	}
}
