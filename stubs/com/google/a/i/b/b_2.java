/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.i.b;

import com.google.a.j;
import com.google.a.q;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.qrcode.detector.FinderAccess;

/** Looks for an alignment pattern in one region of the image. */
public class b_2 {
	private final com.google.a.c.b_2 image;
	private final int left, top, width, height;
	private final float moduleSize;
	private final q callback;

	public b_2(com.google.a.c.b_2 image, int left, int top, int width, int height, float moduleSize, q callback) {
		this.image = image;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.moduleSize = moduleSize;
		this.callback = callback;
	}

	public a_2 a() throws j {
		try {
			ResultPoint found = FinderAccess.findAlignmentPattern(image.matrix, left, top, width, height, moduleSize, callback);
			return new a_2(found.getX(), found.getY());
		} catch (NotFoundException e) {
			throw j.a();
		}
	}
}
