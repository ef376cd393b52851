/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.c;

import com.google.a.p;
import com.google.zxing.common.DetectorResult;

/** A detected code: the sampled bits and the points found. */
public class g extends DetectorResult {
	public g(b_2 bits, p[] points) {
		super(bits.matrix, points);
	}
}
