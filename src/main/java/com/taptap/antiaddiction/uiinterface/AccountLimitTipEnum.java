package com.taptap.antiaddiction.uiinterface;

/**
 * The tips the kit asks the platform to show.
 */
public enum AccountLimitTipEnum {
  STATE_ENTER_LIMIT,
  STATE_ENTER_NO_LIMIT,
  STATE_CHILD_ENTER_STRICT,
  STATE_CHILD_ENTER_NO_LIMIT,
  STATE_CHILD_QUIT_TIP,
  STATE_QUIT_TIP,
  /**
   * Used by PayLimitService when the server refuses a pay.
   */
  STATE_PAY_LIMIT,
  SHOW_STATE_ANTI
}
