package com.taptap.antiaddiction.utils;

import com.taptap.antiaddiction.entity.ChildProtectedConfig;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time rules of the kit. Times are milliseconds; days, holidays and the night-strict hours are in Beijing time,
 * whatever zone the device is set to.
 */
public class TimeUtil {
  private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
  private static final int DAY_SECONDS = 24 * 60 * 60;

  public static String getFullTime(long millis) {
    return format("yyyy-MM-dd HH:mm:ss", millis);
  }

  /**
   * Seconds from the given time to the start of the night-strict hours (start and end "HH:mm"; the hours may
   * run over midnight); 0 while inside them.
   */
  public static int getTimeToNightStrict(String nightStrictStart, String nightStrictEnd, long millis) {
    Calendar calendar = Calendar.getInstance(ZONE);
    calendar.setTimeInMillis(millis);
    int now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    int start = secondOfDay(nightStrictStart);
    int end = secondOfDay(nightStrictEnd);
    // start > end means the hours cross midnight: 22:00 to 08:00 covers both 23:00 and 07:00.
    boolean night = start > end ? (now >= start || now < end) : (now >= start && now < end);
    if (night) {
      return 0;
    }
    // Wraps past midnight: start 22:00 (79200) and now 08:30 (30600) give 48600 seconds.
    return (start - now + DAY_SECONDS) % DAY_SECONDS;
  }

  /** Whether the day of the given time is one of the holidays of the config from get_config. */
  public static boolean isHoliday(long millis) {
    CommonConfig config = AntiAddictionSettings.getInstance().getCommonConfig();
    // A saved config with a holiday list is required; days are compared as "yyyy-MM-dd" strings in
    // Beijing time.
    return config.holiday.contains(format("yyyy-MM-dd", millis));
  }

  /**
   * The play time, in seconds, an account type is allowed on the day of the given time: a player not verified
   * (0, 5) has the trial time; a minor the holiday or the common day's time.
   */
  public static int getAntiAddictionTime(int accountType, ChildProtectedConfig config, long millis) {
    // Types 0 and 5 get the trial time; every other type gets a minor's time here.
    if (accountType == 0 || accountType == 5) {
      return config.noIdentifyTime;
    }
    return isHoliday(millis) ? config.childHolidayTime : config.childCommonTime;
  }

  private static int secondOfDay(String time) {
    String[] parts = time.split(":");
    // Seconds are not read: "22:30" gives 81000.
    return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
  }

  private static String format(String pattern, long millis) {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(ZONE);
    return format.format(new Date(millis));
  }
}
