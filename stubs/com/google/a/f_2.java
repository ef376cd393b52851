/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a;

/** The code's format is not valid. */
public class f_2 extends Exception {
	public f_2(Throwable cause) {
		super(cause);
	}
}
