/*
 * A null check that returns true only when the given object is null.
 */
package com.taptap.antiaddiction.utils;

public class Utils {
  public static boolean checkIsNull(Object object) {
    return object == null;
  }
}
