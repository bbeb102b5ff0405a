package com.taptap.antiaddiction.entity;

/**
 * The signed-in player. accountType: 0 unknown, 1-3 minors (by age group), 4 adult, 5 not verified.
 * remainTime is the play time left, in seconds.
 */
public class AntiUserInfo {
  public String userId;
  public String accessToken;
  public String game;
  public int accountType;
  public int remainTime;

  /**
   * Replaces the remaining seconds; it does not add to them.
   */
  public void resetRemainTime(int remainTime) {
    this.remainTime = remainTime;
  }
}
