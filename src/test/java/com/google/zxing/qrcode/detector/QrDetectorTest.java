/*
 * Draws a QR code with ZXing's writer and checks that QrDetector finds its three finder patterns
 * and samples back the same module grid the encoder produced.
 */
package com.google.zxing.qrcode.detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.junit.Test;

/** The detector finds a QR code that ZXing's writer draws, 4 pixels a module. */
public class QrDetectorTest {
	@Test
	public void detectorFindsTheCodeAndSamplesItsGrid() throws Exception {
		ByteMatrix code = Encoder.encode("survey 7_3", ErrorCorrectionLevel.L).getMatrix();
		// The bitmap holds the code plus 4 quiet modules on each side at 4 pixels a module, so a
		// 21-module code gives (21 + 8) * 4 = 116 pixels.
		int size = (code.getWidth() + 8) * 4;
		DetectorResult result = new QrDetector(new QRCodeWriter().encode("survey 7_3", BarcodeFormat.QR_CODE, size, size)).detect(null);
		// bottom left, top left, top right finder centres: 4 quiet modules plus 3.5, at 4 pixels each
		float near = (4 + 3.5f) * 4, far = (4 + code.getWidth() - 3.5f) * 4;
		// For a 21-module code near = 30 and far = (4 + 21 - 3.5) * 4 = 86; each point may be off
		// by up to 2 pixels.
		assertEquals(near, result.getPoints()[0].getX(), 2);
		assertEquals(far, result.getPoints()[0].getY(), 2);
		assertEquals(near, result.getPoints()[1].getY(), 2);
		assertEquals(far, result.getPoints()[2].getX(), 2);
		assertEquals(code.getWidth(), result.getBits().getWidth());
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// A 1 in the encoder's matrix must come back as a set bit, module by module.
				assertEquals("module " + x + "," + y, code.get(x, y) == 1, result.getBits().get(x, y));
			}
		}
	}
}
