/*
 * Streams a file through MessageDigest and turns the 16-byte MD5 into 32 hex characters; every
 * failure, including a null path, ends in null rather than an exception.
 */
package cn.dradaria.upgrade.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's bytes, as lower-case hex.
 */
public class MD5Util {

    /**
     * @return the hex digest, or null when the file is missing or can't be read
     */
    public static String getFileMD5(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reading in 8192-byte chunks keeps memory use flat whatever the file size.
            byte[] buff = new byte[8192];
            int numRead;
            while ((numRead = in.read(buff)) != -1) {
                digest.update(buff, 0, numRead);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff keeps a negative byte from being sign-extended, so -1 prints
                // as "ff" and 10 as "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // in stays null when opening the file failed, so only a stream that was opened is
            // closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
