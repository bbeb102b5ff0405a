package com.taptap.antiaddiction.entity;

/**
 * The protection rules from get_config: the night-strict hours ("HH:mm", Beijing time) and the play time
 * allowed, in seconds, to a player not verified, and to a minor on a holiday or a common day.
 */
public class ChildProtectedConfig {
  public String nightStrictStart;
  public String nightStrictEnd;
  /**
   * In seconds, e.g. 5400 is 90 minutes.
   */
  public int noIdentifyTime;
  public int childHolidayTime;
  public int childCommonTime;
}
