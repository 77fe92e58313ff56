package com.zalrelio.revolutiou;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /**
     * The file's MD5 as 32 lowercase hex digits, the form the server's MD5 file holds; empty when
     * the file cannot be read.
     */
    public static String getFileMD5(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
