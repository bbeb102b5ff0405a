package com.taptap.antiaddiction.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.entity.Tuple;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's settings, kept in SharedPreferences: the config from get_config (rules and tip texts) and, per
 * user, the play segments counted while the server could not be reached, until an upload takes them.
 */
public class AntiAddictionSettings {
  private static final String PREFERENCES_NAME = "tap_anti_addiction";
  private static final String KEY_COMMON_CONFIG = "common_config";
  private static final String KEY_COUNT_TIME = "count_time_";
  /**
   * volatile so other threads see the instance once init has set it.
   */
  private static volatile AntiAddictionSettings instance;

  /** Answers the kit's requests from the bundled asset files instead of the server. */
  public boolean mockData = false;

  private final SharedPreferences preferences;
  private final Gson gson = new Gson();
  private CommonConfig commonConfig;
  /**
   * Not persisted; false again on each start.
   */
  private boolean uploadAllData = false;

  private AntiAddictionSettings(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public static void init(Context context) {
    // Only the first context is used; later calls do nothing. getInstance returns null until this
    // runs.
    if (instance == null) {
      instance = new AntiAddictionSettings(context);
    }
  }

  public static AntiAddictionSettings getInstance() {
    return instance;
  }

  public void setUploadAllData(boolean uploadAllData) {
    this.uploadAllData = uploadAllData;
  }

  /** Whether play time is counted and uploaded for adult accounts too. */
  public boolean needUploadAllData() {
    return uploadAllData;
  }

  public synchronized void saveCommonConfig(CommonConfig config) {
    commonConfig = config;
    // apply() writes to disk in the background; the field serves reads at once.
    preferences.edit().putString(KEY_COMMON_CONFIG, gson.toJson(config)).apply();
  }

  /** The last config from get_config (kept across starts); null before the first one. */
  public synchronized CommonConfig getCommonConfig() {
    if (commonConfig == null) {
      // With no saved key Gson returns null, so this stays null and is read again on the next
      // call.
      commonConfig = gson.fromJson(preferences.getString(KEY_COMMON_CONFIG, null), CommonConfig.class);
    }
    return commonConfig;
  }

  /**
   * The tip of a kind for an account type: title and description. Kinds: 5 quit at night, 6 quit when the time
   * is used up, 7 enter on a fresh day, 8 enter with time played, 9 enter refused, 10 enter refused at night.
   * Null when the config has none.
   */
  public Tuple<String, String> getAntiAddictionFeedBack(int accountType, int kind) {
    CommonConfig config = getCommonConfig();
    if (config == null || config.feedBack == null) {
      return null;
    }
    // When the config lists a kind twice for one account type, the first wins.
    for (CommonConfig.FeedBack feedBack : config.feedBack) {
      if (feedBack.accountType == accountType && feedBack.type == kind) {
        return Tuple.create(feedBack.title, feedBack.description);
      }
    }
    return null;
  }

  /** Keeps a play segment counted locally (seconds: device-side start and end, server-side start and end). */
  public synchronized void saveCountTime(String userId, long start, long end, long serverStart, long serverEnd) {
    try {
      // Kept per user id as a JSON array of four-number arrays, e.g. [[100,220,105,225]].
      JSONArray segments = new JSONArray(preferences.getString(KEY_COUNT_TIME + userId, "[]"));
      // Appended, so the list keeps the order of counting.
      segments.put(new JSONArray().put(start).put(end).put(serverStart).put(serverEnd));
      preferences.edit().putString(KEY_COUNT_TIME + userId, segments.toString()).apply();
    } catch (JSONException e) {
      // Stored text that is not such an array throws rather than being dropped.
      throw new IllegalStateException(e);
    }
  }

  /** The segments kept for a user, each {start, end, serverStart, serverEnd}. */
  public synchronized List<long[]> getCountTime(String userId) {
    List<long[]> result = new ArrayList<>();
    try {
      JSONArray segments = new JSONArray(preferences.getString(KEY_COUNT_TIME + userId, "[]"));
      for (int i = 0; i < segments.length(); i++) {
        JSONArray segment = segments.getJSONArray(i);
        result.add(new long[]{segment.getLong(0), segment.getLong(1), segment.getLong(2), segment.getLong(3)});
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return result;
  }

  public synchronized void clearCountTime(String userId) {
    // Removes every kept segment of this user; other users' segments stay.
    preferences.edit().remove(KEY_COUNT_TIME + userId).apply();
  }
}
