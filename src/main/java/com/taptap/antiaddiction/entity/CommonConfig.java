package com.taptap.antiaddiction.entity;

import java.util.List;

/**
 * The kit's configuration from get_config: the protection rules, the holidays ("yyyy-MM-dd") and the tip texts
 * (by account type and kind; a description may hold ${remaining}).
 */
public class CommonConfig {
  public ChildProtectedConfig childProtectedConfig;
  public List<String> holiday;
  /**
   * Several texts may be listed; accountType and type together pick one.
   */
  public List<FeedBack> feedBack;

  public static class FeedBack {
    public int accountType;
    public int type;
    public String title;
    public String description;
  }
}
