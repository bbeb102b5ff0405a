package com.taptap.antiaddiction.dao;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class RegionDao {
  /**
   * The mobile country code of the SIM's operator (460 for China), sent with the authorization so the server
   * can tell a player abroad; 0 when there is no SIM operator.
   */
  public static int getOperatorInfo(Activity activity) {
    TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    String operator = manager == null ? null : manager.getSimOperator();
    // getSimOperator gives the country code followed by the network code; an empty or short value
    // means no operator.
    if (operator == null || operator.length() < 3) {
      return 0;
    }
    // The first three digits are the country code, e.g. "46001" gives 460.
    return Integer.parseInt(operator.substring(0, 3));
  }
}
