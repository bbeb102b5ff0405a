package com.taptap.antiaddiction.uiinterface;

/**
 * Why play is restricted: the daily time is used up, or it is night.
 */
public enum StrictTypeEnum {
  STRICT_TYPE_TIME_LIMIT,
  /**
   * The night-strict hours are in Beijing time; see TimeUtil.getTimeToNightStrict.
   */
  STRICT_TYPE_NIGHT_STRICT
}
