package com.torverel.libbase.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Files of the app: its internal files (downloaded logs and records) and the folders it shares on
 * external storage ("iscFiles", "SunAccess").
 */
public class FileUtils {

    private static final String[] SCAN_DIRECTORIES = {"iscFiles", "SunAccess"};

    private static File externalDirectory(String dirName) {
        return new File(Environment.getExternalStorageDirectory(), dirName);
    }

    /**
     * Length of an internal file, 0 when there is none.
     */
    public static long getInternalFileLength(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).length();
    }

    /**
     * Appends data to an internal file.
     */
    public static void saveToInternalStorage(Context context, String fileName, byte[] data) {
        writeBytes(new File(context.getFilesDir(), fileName), data, true);
    }

    /**
     * The files in an external folder, or null when it does not exist.
     */
    public static File[] listExternalFiles(String dirName) {
        return externalDirectory(dirName).listFiles();
    }

    /**
     * The files whose extension is the given one (any case), or null when there are none.
     */
    public static File[] filterFilesByExtension(File[] files, String extension) {
        if (files == null) {
            return null;
        }
        List<File> matches = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                matches.add(file);
            }
        }
        return matches.isEmpty() ? null : matches.toArray(new File[0]);
    }

    /**
     * Makes the external folders that the app reads firmware from and writes reports to.
     */
    public static void initScanDirectory(Context context) {
        for (String dirName : SCAN_DIRECTORIES) {
            externalDirectory(dirName).mkdirs();
        }
    }

    /**
     * A size in bytes as people read it: "512B", "1.50KB", "2.00MB".
     */
    public static String formatFileSize(int size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.2fKB", size / 1024f);
        }
        return String.format(Locale.ROOT, "%.2fMB", size / (1024f * 1024f));
    }

    /**
     * The bytes of an external file, or null when it cannot be read.
     */
    public static byte[] readBytesFromExternal(String dirName, String fileName) {
        return readFileBytes(new File(externalDirectory(dirName), fileName));
    }

    /**
     * Writes an external file anew, making its folder.
     */
    public static void saveBytesToExternal(byte[] data, String dirName, String fileName) {
        File dir = externalDirectory(dirName);
        dir.mkdirs();
        writeBytes(new File(dir, fileName), data, false);
    }

    public static String removeWhitespace(String text) {
        return text.replaceAll("\\s", "");
    }

    /**
     * The bytes of a file, or null when it cannot be read.
     */
    public static byte[] readFileBytes(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean writeBytes(File file, byte[] data, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
