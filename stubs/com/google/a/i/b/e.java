/*
 * Stand-in for a ZXing class under the name the QR-code detector com.google.a.i.b.c uses; it
 * hands on to com.google.zxing:core.
 */
package com.google.a.i.b;

import com.google.a.e_2;
import com.google.a.j;
import com.google.a.q;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.qrcode.detector.FinderAccess;

import java.util.EnumMap;
import java.util.Map;

/** Finds the three finder patterns of a QR code. */
public class e {
	private final com.google.a.c.b_2 image;
	private final q callback;

	public e(com.google.a.c.b_2 image, q callback) {
		this.image = image;
		this.callback = callback;
	}

	public f a(Map<e_2, ?> hints) throws j {
		Map<DecodeHintType, Object> zxingHints = new EnumMap<>(DecodeHintType.class);
		if (hints != null && hints.get(e_2.NEED_RESULT_POINT_CALLBACK) != null) {
			zxingHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, hints.get(e_2.NEED_RESULT_POINT_CALLBACK));
		}
		try {
			ResultPoint[] found = FinderAccess.findFinderPatterns(image.matrix, callback, zxingHints);
			return new f(point(found[0]), point(found[1]), point(found[2]));
		} catch (NotFoundException ex) {
			throw j.a();
		}
	}

	private static d point(ResultPoint p) {
		return new d(p.getX(), p.getY());
	}
}
