package de.evmevik.survey;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an output stream and XORs each byte written with a one-byte key, so reading through
 * XorInputStream with the same key restores the data.
 */
public class XorOutputStream extends FilterOutputStream {

	byte key = 0;

	public XorOutputStream(OutputStream out, byte key) {
		super(out);
		this.key = key;
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (oneByte < 0) {
			out.write(oneByte ^ key);
		} else {
			byte b = (byte) oneByte;
			out.write((byte) (b ^ key));
		}
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// Encodes into a fresh array so the caller's buffer stays unchanged.
		byte[] encoded = new byte[length];
		for (int i = 0; i < length; i++) {
			encoded[i] = (byte) (buffer[offset + i] ^ key);
		}
		out.write(encoded);
	}
}
