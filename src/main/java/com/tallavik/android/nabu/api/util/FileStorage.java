/*
 * Static helpers that read or replace a whole file as UTF-8 text, and compare a file's MD5 with an
 * ETag sent by the server. I/O failures are caught and printed, then turned into false, null or a
 * plain return, so a caller has to check the result rather than catch an exception.
 */
package com.tallavik.android.nabu.api.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File helpers of the upload and pulse code.
 */
public class FileStorage {

    /**
     * True when the file's MD5, as lower-case hex, equals the given ETag (quotes stripped).
     */
    public static boolean matchesMd5(String etag, File file) {
        if (etag == null || file == null || !file.exists()) {
            return false;
        }
        try {
            // The file is hashed in 8 KB blocks, so a large file is never held in memory all at
            // once.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                // Closing in finally releases the file even when a read fails; that exception then
                // reaches the catch below, which answers false.
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns a negative byte such as -1 into ff, giving two hex
                // digits per byte and 32 characters for the 16-byte digest.
                hex.append(String.format("%02x", b & 0xff));
            }
            // An ETag of "abc" with its quotes is compared as abc, with surrounding spaces trimmed
            // and case ignored.
            return hex.toString().equalsIgnoreCase(etag.replace("\"", "").trim());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFromFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The text is decoded only once every byte has been read, so a multibyte character
                // split across two buffers still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the file's content with the text (UTF-8), creating its folder when needed.
     */
    public static void writeToFile(Context context, File file, String data) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // If the folder cannot be made, the stream below throws and the error is only
                // printed.
                parent.mkdirs();
            }
            // Opening without append drops the old content before the new text is written.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
