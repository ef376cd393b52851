/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a string or of a file's
 * contents. The two methods fail differently: md5 turns a missing algorithm into a
 * RuntimeException, while fileMd5 logs and returns null when the algorithm or the file cannot be
 * obtained, and throws only when reading fails.
 */
package de.evmevik.survey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() without a charset uses the platform default, so the same text can hash
            // differently on machines with different default encodings.
            md.update(str.getBytes());
            byte[] md5 = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte anMd5 : md5) {
                String tmp = Integer.toHexString(0xFF & anMd5);
                // Pads each byte to two hex digits, so 0x0a gives 0a rather than a and the result
                // stays 32 characters.
                while (tmp.length() < 2) {
                    tmp = 0 + tmp;
                }
                sb.append(tmp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("md5() - no such algorithm", ex);
        }
    }

    public static String fileMd5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            SurveyUtils.logError("Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            SurveyUtils.logError("Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reads in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // toString(16) drops leading zero digits, so a digest starting with byte 0x00 yields
            // 30 characters before this pads it back to 32.
            output = String.format("%32s", output).replace(' ', '0'); // fill to 32 chars
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                SurveyUtils.logError("Exception on closing MD5 input stream", e);
            }
        }
    }
}
