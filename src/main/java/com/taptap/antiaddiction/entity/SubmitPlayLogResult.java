package com.taptap.antiaddiction.entity;

/**
 * The server's answer to a play log (or the same worked out locally while the server cannot be reached).
 * restrictType: 0 none, 1 night strict, 2 time limit; remainTime and costTime in seconds.
 */
public class SubmitPlayLogResult {
  public int restrictType;
  /**
   * Seconds, e.g. 2700 is 45 minutes left.
   */
  public int remainTime;
  public int costTime;
  public String title;
  public String description;
  public boolean checkUser;

  public SubmitPlayLogResult() {
  }
}
