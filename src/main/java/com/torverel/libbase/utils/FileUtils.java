package com.torverel.libbase.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.torverel.libbase.bean.RecordBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

    /**
     * Copies a file of one folder into another under the same name, making that folder.
     */
    public static boolean copyFile(String fromDir, String toDir, String fileName) {
        byte[] data = readFileBytes(new File(fromDir, fileName));
        File dir = new File(toDir);
        dir.mkdirs();
        return data != null && writeBytes(new File(dir, fileName), data, false);
    }

    /**
     * Writes a file anew, making its folder.
     */
    public static boolean writeBytesToFile(byte[] data, File file) {
        file.getParentFile().mkdirs();
        return writeBytes(file, data, false);
    }

    /**
     * Tells the media scanner about a file, so that other apps and USB see it.
     */
    public static void scanMediaFile(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Reads a binary record file of the app's internal files. Each record is timeFields time
     * fields of 2 bytes (year, month, day, hour, minute, second, as many as given), a 2-byte
     * count, then that many values of bytesPerValue bytes, all high byte first. The values are
     * given as unsigned decimal text; datePattern is how the time is shown. Null when the file
     * cannot be read.
     */
    public static List<RecordBean> readHexRecords(Context context, String fileName, String datePattern, int timeFields, int bytesPerValue) {
        byte[] data = readFileBytes(new File(context.getFilesDir(), fileName));
        if (data == null) {
            return null;
        }
        List<RecordBean> records = new ArrayList<>();
        int offset = 0;
        while (offset + timeFields * 2 + 2 <= data.length) {
            Calendar time = Calendar.getInstance();
            time.clear();
            int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
            for (int i = 0; i < timeFields; i++) {
                int value = ByteUtils.twoBytesToInt(data[offset], data[offset + 1]);
                time.set(fields[i], fields[i] == Calendar.MONTH ? value - 1 : value);
                offset += 2;
            }
            int count = ByteUtils.twoBytesToInt(data[offset], data[offset + 1]);
            offset += 2;
            if (offset + count * bytesPerValue > data.length) {
                break;
            }
            List<String> values = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                values.add("" + ByteUtils.bytesToLong(Arrays.copyOfRange(data, offset, offset + bytesPerValue)));
                offset += bytesPerValue;
            }
            records.add(new RecordBean(time, values, datePattern));
        }
        return records;
    }

    /**
     * Reads a text record file of the app's internal files: a line a record, its time in
     * datePattern, then its values, separated by commas. Lines whose time does not parse are
     * skipped. Null when the file cannot be read.
     */
    public static List<RecordBean> readCsvRecords(Context context, String fileName, String datePattern) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.isFile()) {
            return null;
        }
        List<RecordBean> records = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.ROOT);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(",");
                try {
                    Calendar time = Calendar.getInstance();
                    time.setTime(format.parse(parts[0].trim()));
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i < parts.length; i++) {
                        values.add(parts[i].trim());
                    }
                    records.add(new RecordBean(time, values, datePattern));
                } catch (ParseException e) {
                    // 非记录行
                }
            }
        } catch (IOException e) {
            return null;
        }
        return records;
    }
}
