package de.evmevik.survey;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and XORs each byte read with a one-byte key, which undoes XorOutputStream
 * using the same key.
 */
public class XorInputStream extends FilterInputStream {
	
	private byte key =0;

	public XorInputStream(InputStream in, byte key) {
		super(in);
		this.key = key;
	}

	@Override
	public int read() throws IOException {
		int i = in.read();
		if (i<0) return i;
		byte b=(byte) i;
		return (byte) (b ^ key) & 0xFF;
	}

	@Override
	public int read(byte[] dst, int offset, int byteCount) throws IOException {
		byte[] txtInByte = new byte[byteCount];
		int nu = in.read(txtInByte);
		for (int i = 0; i < nu; i++) {
			dst[offset+ i] = (byte) (txtInByte[i] ^ key);
		}
		return nu;
	}	
}
