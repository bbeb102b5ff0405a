package com.taptap.antiaddiction.service;

import com.taptap.antiaddiction.entity.AntiUserInfo;

/**
 * Thread-safe access to the current user of the UserService, for the count running on its own thread.
 */
public class UserSafeService {
  /**
   * Read and written only under the class lock.
   */
  private static UserService userService;

  static synchronized void bind(UserService service) {
    userService = service;
  }

  static synchronized void setUser(AntiUserInfo info) {
    // bind must have run first; userService is not checked here.
    userService.currentUser = info;
  }

  /** A copy of the current user, or null when nobody is signed in. */
  public static synchronized AntiUserInfo cloneUser() {
    AntiUserInfo user = userService == null ? null : userService.currentUser;
    if (user == null) {
      return null;
    }
    // Fields are copied one by one so the caller can use them outside the lock; fields not listed
    // keep their defaults in the copy.
    AntiUserInfo copy = new AntiUserInfo();
    copy.userId = user.userId;
    copy.accessToken = user.accessToken;
    copy.game = user.game;
    copy.accountType = user.accountType;
    copy.remainTime = user.remainTime;
    return copy;
  }

  public static synchronized void resetRemainTime(int remainTime) {
    if (userService != null && userService.currentUser != null) {
      userService.currentUser.resetRemainTime(remainTime);
    }
  }

  /** Takes seconds played off the current user's remaining time. */
  public static synchronized void updateRemainTime(int seconds) {
    if (userService != null && userService.currentUser != null) {
      // Read and write happen under one lock, so a concurrent reset cannot slip in between them.
      userService.currentUser.resetRemainTime(userService.currentUser.remainTime - seconds);
    }
  }
}
