/*
 * Converts between device byte-encoded clock fields, formatted strings, Calendar objects and a
 * seconds count measured from 2000-01-01 00:00:00 UTC. The three BCD parsers copy fixed slices of
 * the input into per-field arrays, decode each with ByteUtils.bytesToInt and call Calendar.set.
 * They swallow every exception, so bad input yields their starting calendar (the current time or
 * the application's adjusted calendar) rather than an error. The seconds conversions work on
 * decimal strings with BigDecimal and use the private UTC parser for both operands, so the offset
 * is fixed at the epoch value of 2000-01-01 UTC. Each call builds its own SimpleDateFormat, and no
 * formatter is shared between methods or calls.
 */
package com.torverel.libbase.utils;

import android.text.TextUtils;

import com.torverel.libbase.app.BaseApp;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时钟工具类
 */

public class DateUtil {
    /**
     * 根据指定格式格式化date
     *
     * @param date
     * @param pattern eg:yyyy-MM-dd HH:mm:ss
     *                {@link SimpleDateFormat#SimpleDateFormat(String)}
     * @return
     */
    public static String formatDate(Date date, String pattern) {
        // A null pattern returns null without touching the date; otherwise the date is formatted
        // in the default locale and time zone.
        String result = null;
        if (pattern != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            result = sdf.format(date);
        }
        return result;
    }

    /**
     * 解析 "yyyyMMddHHmmss"格式 BCD码时钟
     *
     * @param timeBytes
     * @return
     */
    public static Calendar parseBcdDateTime(byte[] timeBytes) {
        // Expects at least 12 bytes, two per field in year, month, day, hour, minute, second
        // order; a shorter or null array throws inside the try, and the current time is returned.
        Calendar cal = Calendar.getInstance();
        try {
            byte[] timeBytes_y = new byte[2];
            byte[] timeBytes_M = new byte[2];
            byte[] timeBytes_d = new byte[2];
            byte[] timeBytes_h = new byte[2];
            byte[] timeBytes_m = new byte[2];
            byte[] timeBytes_s = new byte[2];

            System.arraycopy(timeBytes, 0, timeBytes_y, 0, 2);
            System.arraycopy(timeBytes, 2, timeBytes_M, 0, 2);
            System.arraycopy(timeBytes, 4, timeBytes_d, 0, 2);
            System.arraycopy(timeBytes, 6, timeBytes_h, 0, 2);
            System.arraycopy(timeBytes, 8, timeBytes_m, 0, 2);
            System.arraycopy(timeBytes, 10, timeBytes_s, 0, 2);

            int year = ByteUtils.bytesToInt(timeBytes_y);
            int month = ByteUtils.bytesToInt(timeBytes_M);
            int day = ByteUtils.bytesToInt(timeBytes_d);
            int hour = ByteUtils.bytesToInt(timeBytes_h);
            int minute = ByteUtils.bytesToInt(timeBytes_m);
            int second = ByteUtils.bytesToInt(timeBytes_s);
            //如果时钟为0
            if (year == 0 && month == 0 && day == 0 && hour == 0 && minute == 0 && second == 0) {
                // An all-zero clock is treated as unset and yields the current time instead of
                // year 0.
                return cal;
            }
            // Calendar months are zero-based, hence month - 1; the six-argument set leaves
            // MILLISECOND at the current time's value.
            cal.set(year,
                    month - 1,
                    day,
                    hour,
                    minute,
                    second);

        } catch (Exception e) {
        }

        return cal;
    }

    /**
     * 解析BCD码时间，动态切换模式
     *
     * @param timeBytes
     * @param pattern
     * @return
     */
    public static Calendar parseBcdDateWithPattern(byte[] timeBytes, String pattern) {
        // Starts from the application's adjusted calendar, so any field not overwritten, including
        // milliseconds, keeps that calendar's value.
        Calendar cal = BaseApp.getInstance().getAdjustedCalendar();
        try {
            byte[] timeBytes_y = new byte[1];
            byte[] timeBytes_M = new byte[1];
            byte[] timeBytes_d = new byte[1];
            byte[] timeBytes_h = new byte[1];
            byte[] timeBytes_m = new byte[1];
            byte[] timeBytes_s = new byte[1];

            // One byte per field; each slice is copied only if the pattern names it and the array
            // is long enough, and time is taken only when all three bytes 3 to 5 exist.
            if (pattern.contains("yyyy") && timeBytes.length >= 1) {
                System.arraycopy(timeBytes, 0, timeBytes_y, 0, 1);
            }
            if (pattern.contains("MM") && timeBytes.length >= 2) {
                System.arraycopy(timeBytes, 1, timeBytes_M, 0, 1);
            }
            if (pattern.contains("dd") && timeBytes.length >= 3) {
                System.arraycopy(timeBytes, 2, timeBytes_d, 0, 1);
            }
            if (pattern.contains("HH:mm:ss") && timeBytes.length >= 6) {
                System.arraycopy(timeBytes, 3, timeBytes_h, 0, 1);
                System.arraycopy(timeBytes, 4, timeBytes_m, 0, 1);
                System.arraycopy(timeBytes, 5, timeBytes_s, 0, 1);
            }

            // The year byte holds only the offset from 2000, so a decoded value of 24 gives year
            // 2024.
            int year = ByteUtils.bytesToInt(timeBytes_y) + 2000;
            int month = ByteUtils.bytesToInt(timeBytes_M) - 1;
            int day = ByteUtils.bytesToInt(timeBytes_d);
            int hour = ByteUtils.bytesToInt(timeBytes_h);
            int minute = ByteUtils.bytesToInt(timeBytes_m);
            int second = ByteUtils.bytesToInt(timeBytes_s);

            // Guards for uncopied fields: a month of -1 becomes January and day 0 becomes 1,
            // because Calendar would otherwise roll back into the previous month or year.
            cal.set(year,
                    month == -1 ? 0 : month,
                    day == 0 ? 1 : day,
                    hour,
                    minute,
                    second);
        } catch (Exception e) {

        }
        return cal;
    }

    /**
     * 解析BCD码时钟  宽松模式
     *
     * @param timeBytes
     * @return
     */
    public static Calendar parseBcdDateLoose(byte[] timeBytes, String pattern) {
        // Picks a two-byte-per-field layout from the array length and the pattern prefix;
        // combinations not listed below copy nothing.
        Calendar cal = Calendar.getInstance();
        try {
            byte[] timeBytes_y = new byte[2];
            byte[] timeBytes_M = new byte[2];
            byte[] timeBytes_d = new byte[2];
            byte[] timeBytes_h = new byte[2];
            byte[] timeBytes_m = new byte[2];
            byte[] timeBytes_s = new byte[2];

            //"yyyyMMddHHmmss"
            if (timeBytes != null && timeBytes.length >= 12 && pattern.startsWith("yyyy")) {
                System.arraycopy(timeBytes, 0, timeBytes_y, 0, 2);
                System.arraycopy(timeBytes, 2, timeBytes_M, 0, 2);
                System.arraycopy(timeBytes, 4, timeBytes_d, 0, 2);
                System.arraycopy(timeBytes, 6, timeBytes_h, 0, 2);
                System.arraycopy(timeBytes, 8, timeBytes_m, 0, 2);
                System.arraycopy(timeBytes, 10, timeBytes_s, 0, 2);
            }
            //"yyyyMMddHHmm"
            if (timeBytes != null && timeBytes.length == 10 && pattern.startsWith("yyyy")) {
                System.arraycopy(timeBytes, 0, timeBytes_y, 0, 2);
                System.arraycopy(timeBytes, 2, timeBytes_M, 0, 2);
                System.arraycopy(timeBytes, 4, timeBytes_d, 0, 2);
                System.arraycopy(timeBytes, 6, timeBytes_h, 0, 2);
                System.arraycopy(timeBytes, 8, timeBytes_m, 0, 2);
            }
            //"yyyyMMdd"
            if (timeBytes != null && timeBytes.length == 6 && pattern.startsWith("yyyy")) {
                System.arraycopy(timeBytes, 0, timeBytes_y, 0, 2);
                System.arraycopy(timeBytes, 2, timeBytes_M, 0, 2);
                System.arraycopy(timeBytes, 4, timeBytes_d, 0, 2);
            }
            //“yyyyMM”
            if (timeBytes != null && timeBytes.length == 4 && pattern.startsWith("yyyy")) {
                System.arraycopy(timeBytes, 0, timeBytes_y, 0, 2);
                System.arraycopy(timeBytes, 2, timeBytes_M, 0, 2);
            }
            //"HHmm"
            if (timeBytes != null && timeBytes.length == 4 && pattern.startsWith("HH")) {
                System.arraycopy(timeBytes, 0, timeBytes_h, 0, 2);
                System.arraycopy(timeBytes, 2, timeBytes_m, 0, 2);
            }
            //"HHmmss"
            if (timeBytes != null && timeBytes.length == 6 && pattern.startsWith("HH")) {
                System.arraycopy(timeBytes, 0, timeBytes_h, 0, 2);
                System.arraycopy(timeBytes, 2, timeBytes_m, 0, 2);
                System.arraycopy(timeBytes, 4, timeBytes_s, 0, 2);
            }

            // Uncopied fields stay zero-filled arrays, and set writes all six fields, so a
            // time-only pattern also overwrites the date part instead of keeping today's date.
            int year = ByteUtils.bytesToInt(timeBytes_y);
            int month = ByteUtils.bytesToInt(timeBytes_M) - 1;
            int day = ByteUtils.bytesToInt(timeBytes_d);
            int hour = ByteUtils.bytesToInt(timeBytes_h);
            int minute = ByteUtils.bytesToInt(timeBytes_m);
            int second = ByteUtils.bytesToInt(timeBytes_s);
            cal.set(year, month == -1 ? 0 : month, day == 0 ? 1 : day, hour, minute, second);

        } catch (Exception e) {

        }

        return cal;
    }

    /**
     * 基准时间
     */
    private static final String BASE_TIME = "2000-01-01 00:00:00";
    /**
     * 秒数转时钟，公司内统一的秒数为从2000年1月1日以来的秒数，java时钟基准为1970年1月1日；且传输的是人类可读的时钟字符串（转换思路： 2000-01-01 00:00:00 --> 毫秒 --> 加上入参秒数 --> 然后转为时钟）
     *
     * @param secondsSince2000
     * @return
     */
    public static String secondsSince2000ToDateString(String secondsSince2000) {

        // BASE_TIME is parsed as UTC, and the sum is formatted in the default zone, so the result
        // is 2000-01-01 00:00:00 UTC plus the seconds, shown in local time. For 3600 in UTC+8 this
        // gives "2000-01-01 09:00:00".
        String baseTime = utcDateStringToMillis(BASE_TIME);

        // Null or empty input returns null; a non-numeric string makes BigDecimal throw
        // NumberFormatException, which is not caught here.
        String secondsString = null;
        if (!TextUtils.isEmpty(secondsSince2000) && !TextUtils.isEmpty(baseTime)) {
            BigDecimal bigDecimal1 = new BigDecimal(secondsSince2000);
            BigDecimal temp = new BigDecimal(1000);
            BigDecimal bigDecimal2 = bigDecimal1.multiply(temp);

            // baseTime is 946684800000, so input "3600" becomes 946684800000 + 3600000 =
            // 946688400000 ms before formatting.
            BigDecimal bigDecimal3 = new BigDecimal(baseTime);
            BigDecimal bigDecimal4 = bigDecimal3.add(bigDecimal2);
            String butString = bigDecimal4.toString();
            secondsString = millisToDateString(butString);
        }
        return secondsString;
    }

    /**
     * 日期转秒数，公司内统一的秒数为从2000年1月1日以来的秒数，java时钟基准为1970年1月1日；且传输的是人类可读的时钟字符串（转换思路： 日期 --> 毫秒 --> 减去2000-1-1的毫秒数 --> 转为秒）
     *
     * @param date
     * @return
     */
    public static String toSecondsSince2000(Date date) {
        // A null date returns null rather than throwing.
        if (date == null) {
            return null;
        }
        String butString = "";
        // The UTC wall-clock text is parsed as UTC like BASE_TIME, so no local offset enters the
        // difference. 2000-01-01 01:00:00 UTC gives "3600"; dates before 2000 give negative values.
        String dateString = formatUtc(date);
        String secondsLongString = utcDateStringToMillis(dateString);
        String stringButTimeString = utcDateStringToMillis(BASE_TIME);
        // formatUtc drops milliseconds, so both operands are whole seconds and dividing by 1000
        // terminates exactly.
        BigDecimal bigDecimal1 = new BigDecimal(secondsLongString);
        BigDecimal bigDecimal3 = new BigDecimal(stringButTimeString);
        BigDecimal bigDecimal4 = bigDecimal1.subtract(bigDecimal3);
        BigDecimal temp = new BigDecimal(1000);
        BigDecimal bigDecimal2 = bigDecimal4.divide(temp);
        butString = bigDecimal2.toString();
        return butString;
    }

    /**
     * yyyy-MM-dd HH:mm:ss 转 毫秒
     *
     * @param dateString
     * @return
     */
    public static String dateStringToMillis(String dateString) {
        // Parses in the default time zone with lenient parsing, and returns null on
        // ParseException.
        String timeString = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = sdf.parse(dateString);
            timeString = String.valueOf(d.getTime());
        } catch (ParseException e) {
            timeString = null;
        }
        return timeString;
    }

    /**
     * Returns null instead of throwing on unparseable text; callers that pass the result to
     * BigDecimal then fail on null.
     */
    private static String utcDateStringToMillis(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return String.valueOf(sdf.parse(dateString).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 毫秒转 yyyy-MM-dd HH:mm:ss
     *
     * @param millis
     * @return
     */
    public static String millisToDateString(String millis) {
        // The string must be a whole number of milliseconds, or Long throws NumberFormatException;
        // the output uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = "";
        Long mDate = new Long(millis);
        Date d = new Date(mDate.longValue());
        dateStr = sdf.format(d);
        return dateStr;
    }

    /**
     * 解析yyyy-MM-dd HH:mm:ss为Calendar
     *
     * @param dateString
     * @return
     */
    public static Calendar parseToCalendar(String dateString) {
        // On a parse failure the calendar keeps the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        Calendar calendar = Calendar.getInstance();
        try {
            date = sdf.parse(dateString);
            calendar.setTime(date);
        } catch (ParseException e) {
        }
        return calendar;

    }

    /**
     * 按格式（yyyy-MM-dd HH:mm:ss） 和 UTC时区，格式化时间
     *
     * @param date
     * @return
     */
    public static String formatUtc(Date date) {
        // Renders the wall-clock time in UTC, regardless of the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utcZone);
        return sdf.format(date);
    }

    /**
     * UTC（yyyy-MM-dd HH:mm:ss） 转 本地时间（yyyy-MM-dd HH:mm:ss）
     *
     * @param utcTime
     * @return
     */
    public static String utcToLocalDateString(String utcTime) {
        try {
            // A null or empty input returns an empty string.
            if (TextUtils.isEmpty(utcTime)) {
                return "";
            }
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                // A parse failure leaves date null, and the NullPointerException below is caught
                // by the outer handler, which returns "".
                date = utcFormat.parse(utcTime);
            } catch (ParseException e) {

            }
            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timeZone = TimeZone.getDefault();
            localFormat.setTimeZone(timeZone);
            // For example, "2000-01-01 00:00:00" on a UTC+8 device gives "2000-01-01 08:00:00".
            return localFormat.format(date.getTime());
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * 获取默认时区与UTC的时差
     *
     * @return 时差
     */
    public static int[] getTimeZoneOffsetHoursMinutes() {
        int[] timeZoneOffsetHoursMinutes = {8, 0};
        // ZONE_OFFSET is in milliseconds and excludes daylight saving time, and the initial {8, 0}
        // is always overwritten.
        int offsetInSeconds = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        int[] tempArray = new int[2];

        // The value is converted to total minutes and then split into hours and minutes: UTC+5:30
        // gives 19800000 ms, then 330 minutes, then {5, 30}. Truncating division keeps both signs
        // negative, so UTC-3:30 gives {-3, -30}.
        tempArray[0] = offsetInSeconds / (60 * 1000);
        tempArray[1] = tempArray[0] % 60;
        timeZoneOffsetHoursMinutes[0] = tempArray[0] / 60;
        timeZoneOffsetHoursMinutes[1] = tempArray[1];
        return timeZoneOffsetHoursMinutes;
    }
}
