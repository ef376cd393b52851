/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.c;

import com.google.zxing.common.BitMatrix;

/** A bit matrix: e() width, f() height, a(x, y) whether the pixel is black. */
public class b_2 {
	public final BitMatrix matrix;

	public b_2(BitMatrix matrix) {
		this.matrix = matrix;
	}

	public int e() {
		return matrix.getWidth();
	}

	public int f() {
		return matrix.getHeight();
	}

	public boolean a(int x, int y) {
		return matrix.get(x, y);
	}
}
