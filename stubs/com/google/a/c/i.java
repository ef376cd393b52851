/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.c;

import com.google.a.j;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.GridSampler;

/** The grid sampler: a() the instance, a(image, width, height, transform) the sampled bits. */
public class i {
	private static final i instance = new i();

	public static i a() {
		return instance;
	}

	public b_2 a(b_2 image, int width, int height, k transform) {
		try {
			return new b_2(GridSampler.getInstance().sampleGrid(image.matrix, width, height, transform.transform));
		} catch (NotFoundException e) {
			throw j.a();
		}
	}
}
