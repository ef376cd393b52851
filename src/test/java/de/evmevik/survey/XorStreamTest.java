package de.evmevik.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XorStreamTest {

	@Test
	public void surveyPackageWrittenXoredReadsBack() throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(new XorOutputStream(packed, (byte) 5))) {
			zip.putNextEntry(new ZipEntry("info.txt"));
			zip.write("P_ID: 7\nS_ID: 3\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		byte[] bytes = packed.toByteArray();
		assertNotEquals('P', bytes[0]);
		try (ZipInputStream zip = new ZipInputStream(new XorInputStream(new ByteArrayInputStream(bytes), (byte) 5))) {
			assertEquals("info.txt", zip.getNextEntry().getName());
			assertEquals("P_ID: 7\nS_ID: 3\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
