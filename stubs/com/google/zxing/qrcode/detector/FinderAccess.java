/*
 * Helper for the stand-ins of the QR-code detector com.google.a.i.b.c: it sits in ZXing's own
 * package to reach the finders that ZXing keeps package-private.
 */
package com.google.zxing.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public class FinderAccess {
	/** Bottom left, top left and top right finder patterns. */
	public static ResultPoint[] findFinderPatterns(BitMatrix image, ResultPointCallback callback, Map<DecodeHintType, ?> hints)
			throws NotFoundException {
		FinderPatternInfo info = new FinderPatternFinder(image, callback).find(hints);
		return new ResultPoint[]{info.getBottomLeft(), info.getTopLeft(), info.getTopRight()};
	}

	public static ResultPoint findAlignmentPattern(BitMatrix image, int left, int top, int width, int height,
			float moduleSize, ResultPointCallback callback) throws NotFoundException {
		return new AlignmentPatternFinder(image, left, top, width, height, moduleSize, callback).find();
	}
}
