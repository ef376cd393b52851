import de.evmevik.survey.XorOutputStream;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the sample survey into the app's package format: a zip of info.txt, options.xml and
 * survey.xml, every byte XORed with 5. Run from the project folder after a build:
 * java -cp target/classes src/main/survey/Pack.java src/main/survey src/main/assets/survey.suz
 */
public class Pack {
	public static void main(String[] args) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new XorOutputStream(new FileOutputStream(args[1]), (byte) 5))) {
			for (String name : new String[]{"info.txt", "options.xml", "survey.xml"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(Path.of(args[0], name)));
				zip.closeEntry();
			}
		}
	}
}
