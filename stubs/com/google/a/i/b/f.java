/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.i.b;

/** The three finder patterns: a() bottom left, b() top left, c() top right. */
public class f {
	private final d bottomLeft, topLeft, topRight;

	public f(d bottomLeft, d topLeft, d topRight) {
		this.bottomLeft = bottomLeft;
		this.topLeft = topLeft;
		this.topRight = topRight;
	}

	public d a() {
		return bottomLeft;
	}

	public d b() {
		return topLeft;
	}

	public d c() {
		return topRight;
	}
}
