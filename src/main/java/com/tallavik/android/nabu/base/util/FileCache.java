package com.tallavik.android.nabu.base.util;

import android.content.Context;

import com.orhanobut.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process-wide helper for byte files under the app cache directory.
 */
public class FileCache {

    private static volatile FileCache instance = null;
    boolean loggingEnabled = false;

    private FileCache() {}

    public static FileCache getInstance() {

        if (instance == null) {
            synchronized (FileCache.class) {
                if (instance == null) {
                    instance = new FileCache();
                }
            }
        }
        return instance;
    }

    /**
     * Saves a chunk of data
     * @param context
     * @param fileName name of the filecache
     * @param data data chunk
     */
    public void saveFile(Context context, String fileName, byte[] data) {
        try {
            String filePath = getFilePath(context, fileName);
            if (loggingEnabled) {
                // When enabled, this logs the whole payload as hex.
                Logger.e(CommonUtils.concat("Saving file ", filePath, " Data = ", ByteUtils.toHexString(data)));
            }

            File outputFile = new File(filePath);
            if (outputFile == null || !outputFile.exists()) {
                outputFile.createNewFile();
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile, true));
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            if (loggingEnabled) {
                Logger.e("saveFile " + e.getMessage());
            }
            e.printStackTrace();
        } catch (IOException e) {
            if (loggingEnabled) {
                Logger.e("saveFile " + e.getMessage());
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (loggingEnabled) {
                Logger.e("saveFile " + e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Example: prefix "a" and suffix "b" are saved as a_b.bin.
     */
    public void saveFileForKey(Context context, String fileNamePrefix, String fileNameSuffix, byte[] data) {
        String filename = buildFileName(fileNamePrefix, fileNameSuffix);
        saveFile(context, filename, data);
    }

    /**
     * Deletes a file from a File object
     * @param context
     * @param source the file to delete
     */
    public void deleteFile(Context context, File source) {
        if (source != null && source.exists()) {
            source.delete();
        }
    }

    /**
     * Any IOException is printed and swallowed.
     */
    public void appendFileQuietly(Context context, File file1, File file2) {
        try {
            appendFile(file1, file2);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Returns the path of a file in the nabu_data cache directory, creating the directory if needed
     * @param fileName specific file to get
     * @return path of the file in the nabu_data cache directory
     */
    public String getFilePath(Context context, String fileName) {
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/nabu_data");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/" + fileName;
    }

    public String getKeyedFilePath(Context context, String fileNamePrefix, String fileNameSuffix) {
        return getFilePath(context, buildFileName(fileNamePrefix, fileNameSuffix));
    }

    public String buildFileName(String fileNamePrefix, String fileNameSuffix) {
        // Example: ("sleep", "42") gives "sleep_42.bin".
        return CommonUtils.concat(fileNamePrefix, "_", fileNameSuffix, ".bin");
    }

    /**
     * Append file1 contents to file2
     * @param file1 File whose contents will be used to append file2
     * @param file2 File that will be appended to
     * @throws IOException
     */
    public void appendFile(File file1, File file2) throws IOException {

        InputStream in = new FileInputStream(file1);
        try {
            OutputStream out = new FileOutputStream(file2, true);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
