/*
 * Converts between the PLC's comma-separated setting text and SettingModel objects, decodes raw
 * reply bytes into daily records and bit fields, saves byte data under a folder on external
 * storage once write permission is granted, and maps numeric codes to localized strings.
 * formatSettingModel writes a header line (box SN, voltage, series count, largest optimizer count,
 * optimizer type, box name) followed by "PV<n>" lines, and parseSettingModel reads that layout
 * back. The cache directory is nested inside the plc directory, and saveAndTrimCache prunes it
 * after each write.
 */
package com.torverel.libplc.util;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libplc.R;
import com.torverel.libplc.model.BatteryBean;
import com.torverel.libplc.model.DailyDataBean;
import com.torverel.libplc.model.OptimizerBean;
import com.torverel.libplc.model.SeriesBean;
import com.torverel.libplc.model.SettingModel;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlcUtils {

    public static SettingModel parseSettingModel(String data) {
        SettingModel settingModel = SettingModel.newInstance();
        // Splitting on runs of CR/LF drops blank lines, so lines[0] is always the header and a
        // trailing line break adds no empty series.
        String[] lines = data.split("[\r\n]+");

        // Runs of commas collapse here, so an empty header field shifts later fields left; for
        // example "SN,,3,2,1" reads optimizer type from "1"? no, index 4 is out of range and
        // throws.
        String[] metaLine = lines[0].trim().split("[,]+");
        settingModel.setConfluenceBoxSn(metaLine[0]);
        settingModel.setVoltage(metaLine[1]);
        // Fields 2 and 3 (series count and largest optimizer count) are not read; the series count
        // is rebuilt from the number of PV lines.
        settingModel.setOptimizerType(Integer.parseInt(metaLine[4]));
        // The box name is optional; without it the model keeps whatever newInstance gave it.
        if (metaLine.length > 5) {
            settingModel.setConfluenceBoxName(metaLine[5]);
        }

        List<SeriesBean> seriesList = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            SeriesBean series = new SeriesBean();
            // Limit -1 keeps trailing empty fields, unlike the header split above.
            String[] items = lines[i].trim().split(",", -1);
            List<OptimizerBean> optimizers = new ArrayList<>();
            // Item 0 is the "PV<n>" label written by formatSettingModel and is skipped. Empty
            // fields count: "PV1,," is two optimizers with blank SNs.
            for (int j = 1; j < items.length; j++) {
                OptimizerBean optimizer = new OptimizerBean();
                optimizer.setSn(items[j]);
                optimizers.add(optimizer);
            }
            series.setOptimizerBeans(optimizers);
            series.setAmount(optimizers.size());
            seriesList.add(series);
        }
        settingModel.setSeriesBeanList(seriesList);
        return settingModel;
    }

    public static String formatSettingModel(SettingModel model) {
        List<SeriesBean> seriesBeans = model.getSeriesBeanList();
        StringBuilder body = new StringBuilder();
        int pvIndex = 1;
        int maxCount = 0;

        for (int i = 0; i < seriesBeans.size(); i++) {
            SeriesBean series = seriesBeans.get(i);
            // maxCount is a running maximum, and it also ends up as the fourth header field.
            maxCount = Math.max(maxCount, series.getOptimizerBeans().size());
            // Because the test uses the running maximum, empty series before the first non-empty
            // one are skipped, but empty series after it still get a bare "PV<n>" line; pvIndex
            // counts only emitted lines.
            if (maxCount != 0) {
                body.append("PV").append(pvIndex);
                List<OptimizerBean> optimizers = series.getOptimizerBeans();
                for (OptimizerBean optimizer : optimizers) {
                    // Each SN is cut to its last 10 characters, so parsing this text back yields
                    // the shortened SNs.
                    body.append(",").append(lastChars(optimizer.getSn(), 10));
                }
                body.append("\r\n");
                pvIndex++;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(model.getConfluenceBoxSn());
        sb.append(",").append(model.getVoltage());
        // This writes the total number of series, including any skipped leading empty ones.
        sb.append(",").append(seriesBeans.size());
        sb.append(",").append(maxCount);
        sb.append(",").append(model.getOptimizerType());
        sb.append(",").append(model.getConfluenceBoxName());
        sb.append("\r\n");
        sb.append(body);

        BuglyLog.e("plc蓝牙数据", "转换成string: \r\n" + sb.toString());
        return sb.toString();
    }

    // The last 144 bytes hold 12 records of 12 bytes: energy, voltage, current, temperature, status
    public static void parseDailyData(byte[] data, ArrayList<DailyDataBean> dailyList) {
        // Shorter replies are ignored and leave dailyList untouched.
        if (data.length < 144) {
            return;
        }
        // Bytes 2 and 3 hold a one-based record number, turned into a zero-based slot; a value of
        // 5 makes the 12 records fill slots 4 to 15.
        int start = ByteUtils.twoBytesToInt(data[2], data[3]) - 1;

        byte[] block = new byte[144];
        // Only the tail is used, so whatever precedes the last 144 bytes is skipped.
        System.arraycopy(data, data.length - block.length, block, 0, block.length);

        int dayCount = block.length / 12;
        for (int i = 0; i < dayCount; i++) {
            int index = i + start;
            // dailyList must already be sized; set() only replaces entries, and decoding stops at
            // the first record past the end.
            if (index > dailyList.size() - 1) {
                return;
            }

            DailyDataBean dataBean = new DailyDataBean();
            byte[] dayBytes = new byte[12];
            System.arraycopy(block, i * dayBytes.length, dayBytes, 0, dayBytes.length);

            int statusValue = ByteUtils.twoBytesToInt(dayBytes[10], dayBytes[11]);
            BatteryBean.STATUS battery_status = BatteryBean.STATUS.OK;
            // 0xffff, or all four low bits set, means OFFLINE. Otherwise the lowest set bit among
            // bits 0 to 3 wins, so 0x0006 gives NOT_ACTIVE. A value with only higher bits set
            // stays OK.
            if (statusValue != 0xffff && (statusValue & 0x000f) != 0x000f) {
                if ((statusValue & 0xffff) == 0) {
                    battery_status = BatteryBean.STATUS.OK;
                } else if ((statusValue & 0x0001) == 0x0001) {
                    battery_status = BatteryBean.STATUS.SPARE;
                } else if ((statusValue & 0x0002) == 0x0002) {
                    battery_status = BatteryBean.STATUS.NOT_ACTIVE;
                } else if ((statusValue & 0x0004) == 0x0004) {
                    battery_status = BatteryBean.STATUS.FAST_OFF;
                } else if ((statusValue & 0x0008) == 0x0008) {
                    battery_status = BatteryBean.STATUS.INCORRECT_CONNECTIONS;
                }
            } else {
                battery_status = BatteryBean.STATUS.OFFLINE;
            }
            dataBean.setSTATUS(battery_status);

            dataBean.setEnergy(ByteUtils.fourBytesToInt(dayBytes[0], dayBytes[1], dayBytes[2], dayBytes[3]));
            // A voltage of 0xffff overrides the status decoded above with OFFLINE and stores 0
            // volts.
            if (ByteUtils.twoBytesToInt(dayBytes[4], dayBytes[5]) == 65535) {
                dataBean.setVol(0);
                dataBean.setSTATUS(BatteryBean.STATUS.OFFLINE);
            } else {
                dataBean.setVol(ByteUtils.twoBytesToInt(dayBytes[4], dayBytes[5]));
            }
            dataBean.setCurrent(ByteUtils.twoBytesToInt(dayBytes[6], dayBytes[7]));
            // Temperature is read as a signed short, so values below zero survive.
            dataBean.setTemperature(ByteUtils.twoBytesToShort(dayBytes[8], dayBytes[9]));
            dailyList.set(index, dataBean);
        }
    }

    /**
     * Anything other than exactly 4 bytes, null included, yields {0, 0}.
     */
    public static int[] parseAddressPair(byte[] data) {
        if (data == null || data.length != 4) {
            return new int[2];
        }
        // The second word is returned first: bytes 00 01 00 02 give {2, 1}.
        int value = (data[2] & 0xff) << 8 | (data[3] & 0xff);
        int value2 = ((data[0] & 0xff) << 8 | (data[1] & 0xff));
        return new int[]{value, value2};
    }

    /**
     * Splits one 16-bit word into bits 15-10, 9-4 and 3-0. For 0x1234: 0x1234 >> 10 = 4, (0x123 &
     * 0x3f) = 35, 0x1234 & 0x0f = 4, giving {4, 35, 4}. Input that is not 2 bytes returns {0, 0,
     * 0}.
     */
    public static int[] parseThreeFields(byte[] data) {
        int[] result = new int[3];
        if (data.length != 2) {
            return result;
        }
        int value = ByteUtils.twoBytesToShort(data[0], data[1]);

        // The masks keep each field within 0..63 or 0..15 whatever the sign of value.
        result[0] = (value >> 10) & 0x3f;
        result[1] = (value >> 4) & 0x3f;
        result[2] = value & 0x0f;
        return result;
    }

    /**
     * All non-digit characters are removed, so "PV12" gives 12. An empty result, a number too
     * large for int, or null text all land in the catch and give 0.
     */
    public static int parseDigits(String text) {
        try {
            return Integer.parseInt(text.replaceAll("[^0-9]+", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writing happens only inside the permission callback, so it may finish after this method
     * returns; the caller gets no result, and nothing is written when permission is denied or
     * storage is not mounted.
     */
    public static void saveFileWithPermission(final Activity activity, final byte[] data, final String filename) {
        ContextHolder.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                File plcDir = getPlcDir();
                if (plcDir == null) {
                    return;
                }
                File target = new File(plcDir, filename);
                FileUtils.writeBytesToFile(data, target);
                FileUtils.scanMediaFile(activity, target);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // no-op
            }
        });
    }

    /**
     * Behaves like saveFileWithPermission but targets the cache directory.
     */
    public static void saveAndTrimCache(final Activity activity, final byte[] data, final String filename) {
        ContextHolder.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                File cacheDir = getCacheDir();
                if (cacheDir == null) {
                    return;
                }
                File target = new File(cacheDir, filename);
                FileUtils.writeBytesToFile(data, target);
                // The file is written before trimming, so as the newest file it is always among
                // those kept.
                trimCacheFiles(cacheDir);
                FileUtils.scanMediaFile(activity, target);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // no-op
            }
        });
    }

    // Keeps the ten most recently modified files
    private static void trimCacheFiles(File cacheDir) {
        // Arrays.asList gives a fixed-size list backed by the array, which Collections.sort
        // reorders in place.
        List<File> files = (List<File>) Arrays.asList(cacheDir.listFiles());
        int keep = 10;
        if (files.size() <= keep) {
            return;
        }
        // The arguments are swapped so the newest files sort first. With 13 files, the three
        // oldest at positions 10 to 12 are deleted.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareByModified(rhs, lhs);
            }

            public int compareByModified(File f1, File f2) {
                if (f1.lastModified() > f2.lastModified()) {
                    return 1;
                } else if (f1.lastModified() == f2.lastModified()) {
                    return 0;
                } else if (f1.lastModified() < f2.lastModified()) {
                    return -1;
                }
                return 0;
            }
        });
        for (int i = keep; i < files.size(); i++) {
            files.get(i).delete();
        }
    }

    /**
     * Does nothing when storage is not mounted or the file does not exist. The delete result is
     * only logged.
     */
    public static void deleteCacheFile(String filename) {
        File cacheDir = getCacheDir();
        if (cacheDir == null) {
            return;
        }
        File target = new File(cacheDir, filename);
        if (!target.exists()) {
            return;
        }
        boolean deleted = target.delete();
        BuglyLog.e("删除缓存 = ", String.valueOf(deleted));
    }

    /**
     * Returns <external storage>/iscFiles/plc, creating it if missing, or null when external
     * storage is not mounted; callers check for null.
     */
    public static File getPlcDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "iscFiles");
        File plcDir = new File(dir, "plc");
        if (!plcDir.exists()) {
            plcDir.mkdirs();
        }
        return plcDir;
    }

    public static File getCacheDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        // Nested under getPlcDir, so creating the cache folder also creates the plc folder.
        File cacheDir = new File(getPlcDir(), "cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Keeps the last count characters: "AB0123456789" with 10 gives "0123456789". Shorter strings
     * come back unchanged.
     */
    public static String lastChars(String value, int count) {
        if (value.length() < count) {
            return value;
        }
        return value.substring(value.length() - count, value.length());
    }

    /**
     * Codes 1 to 10 map to specific messages; any other code gets the generic result-error string.
     */
    public static String getResultMessage(int resultCode) {
        Resources resources = BaseApp.getApplication().getResources();
        switch (resultCode) {
            case 1:
                return resources.getString(R.string.I18N_COMMON_NO_NEW_SN_RESULT);
            case 2:
                return resources.getString(R.string.I18N_COMMON_SN_COUNT_ERROR);
            case 3:
                return resources.getString(R.string.I18N_COMMON_SN_FILE_ERR);
            case 4:
                return resources.getString(R.string.I18N_COMMON_SN_UPLOAD_OK);
            case 5:
                return resources.getString(R.string.I18N_COMMON_DEVICE_ON_COMMUNICATION);
            case 6:
                return resources.getString(R.string.I18N_COMMON_COMMUNICATION_ERR);
            case 7:
                return resources.getString(R.string.I18N_COMMON_COMMUNICATION_OK);
            case 8:
                return resources.getString(R.string.I18N_COMMON_STARTING_OPTIMIZER);
            case 9:
                return resources.getString(R.string.I18N_COMMON_OPTIMIZER_ERR);
            case 10:
                return resources.getString(R.string.I18N_COMMON_ALL_OPTIMIZER_STARTED);
            default:
                return resources.getString(R.string.I18N_COMMON_RESULT_ERR);
        }
    }

    /**
     * Unknown statuses fall through to the same text as status 0.
     */
    public static String getDeviceStatusText(int status) {
        Resources resources = BaseApp.getApplication().getResources();
        switch (status) {
            case 0:
                return resources.getString(R.string.I18N_COMMON_DEVICE_WORK_OK);
            case 1:
                return resources.getString(R.string.I18N_COMMON_DEVICE_WAITING_SN);
            case 2:
                return resources.getString(R.string.I18N_COMMON_DEVICE_WAITING_COMMUNICATION);
            case 3:
                return resources.getString(R.string.I18N_COMMON_DEVICE_ON_COMMUNICATION);
            case 4:
                return resources.getString(R.string.I18N_COMMON_WAITING_START_OPTIMIZER);
            case 5:
                return resources.getString(R.string.I18N_COMMON_OPTIMIZER_IS_STARTING);
            default:
                return resources.getString(R.string.I18N_COMMON_DEVICE_WORK_OK);
        }
    }
}
