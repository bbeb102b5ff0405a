/*
 * Reads the current time as strings and turns epoch timestamps into date text. The clock readers
 * build a fresh Calendar or SimpleDateFormat on each call and use the default time zone. format()
 * takes seconds. formatTimeString() takes milliseconds and falls back to the server time string
 * from FYServerConfigManager. formatMap holds one ThreadLocal per pattern, so each thread reuses
 * its own SimpleDateFormat for that pattern.
 */
package com.brivania.core.utils;

import android.os.Build;

import com.brivania.core.manager.FYServerConfigManager;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 封装时间日期工具
 */
public class FYTimeUtils {
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Keyed by pattern, and touched only inside the synchronized getDateFormat().
     */
    private static Map<String, ThreadLocal<SimpleDateFormat>> formatMap = new HashMap<>();

    /**
     * 获取当前时间戳
     *
     * @return 时间戳字符串
     */
    public static String getTimestamp() {
        // Whole seconds since the epoch: the millisecond count is divided by 1000 and the
        // remainder is dropped, so 5999 ms gives "5".
        return String.valueOf((int) (System.currentTimeMillis() / 1000));
    }
    /**
     * 获取当前系统时间（毫秒）
     *
     * @return 系统时间（毫秒）
     */
    public static String getSystemTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 获取当前系统时间（年）
     *
     * @return 获取日期的年份Year
     */
    public static String getYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * 获取当前系统时间（月）
     *
     * @return 获取日期的月份Month
     */
    public static String getMonth() {
        // Calendar.MONTH is zero-based, so one is added: January returns "1" and December "12".
        return String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
    }

    /**
     * 获取当前系统时间（天）
     *
     * @return 获取日期的几号Day
     */
    public static String getDay() {
        return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 获取当前系统时间（时）
     *
     * @return 获取日期的小时Hour
     */
    public static String getHour() {
        return String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /**
     * 获取当前系统时间（分）
     *
     * @return 获取日期的分钟Minute
     */
    public static String getMinute() {
        return String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
    }

    /**
     * 获取当前系统时间（秒）
     *
     * @return 获取日期的秒Second
     */
    public static String getSecond() {
        return String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
    }

    /**
     * 获取当前系统时间（毫秒）
     *
     * @return 获取日期的毫秒Millisecond
     */
    public static String getMillisecond() {
        return String.valueOf(Calendar.getInstance().get(Calendar.MILLISECOND));
    }

    /**
     * 获取当前系统时间
     *
     * @return 获取日期
     */
    public static String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Takes epoch seconds and formats them in the system default zone. The pre-26 branch scales
     * the value to milliseconds for SimpleDateFormat. An invalid pattern throws
     * IllegalArgumentException on either branch.
     */
    public static String format(long timestamp, String format) {
        if (Build.VERSION.SDK_INT >= 26) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern(format);
            LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.systemDefault());
            return df.format(localDateTime);
        } else {
            // 秒转毫秒
            return new SimpleDateFormat(format, Locale.getDefault()).format(timestamp * 1000L);
        }
    }

    /**
     * 格式化时间字符串
     *
     * @param timestamp 时间戳
     * @return 格式化的时间
     */
    public static String formatTimeString(long timestamp) {
        // Returned if no formatter can be built or if formatting throws.
        String strTime = FYServerConfigManager.getInstance().getServerTime(); // 默认获取服务器时间
        SimpleDateFormat sdf = getDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.getDefault());
        if (sdf == null) {
            return strTime;
        }

        // SimpleDateFormat reads the boxed long as milliseconds since the epoch, unlike format(),
        // which takes seconds.
        try {
            // This path always uses YYYY_MM_DD_HH_MM_SS.
            strTime = sdf.format(timestamp);
        } catch (IllegalArgumentException ignored) {
        }

        return strTime;
    }

    /**
     * Caches a pattern's ThreadLocal only once the calling thread has built a formatter; if that
     * fails, null is returned and nothing is stored. The locale from the first cached call stays
     * with that pattern for every later thread.
     */
    private static synchronized SimpleDateFormat getDateFormat(final String pattern, final Locale locale) {
        ThreadLocal<SimpleDateFormat> tl = formatMap.get(pattern);
        if (tl == null) {
            tl = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat sdf = null;
                    try {
                        sdf = (locale == null ? new SimpleDateFormat(pattern, Locale.getDefault()) : new SimpleDateFormat(pattern, locale));
                    } catch (Exception ignored) {
                    }
                    return sdf;
                }
            };
            // This get() also builds and keeps this thread's formatter, which the return below
            // reuses.
            if (tl.get() != null) {
                formatMap.put(pattern, tl);
            }
        }
        return tl.get();
    }

}
