package com.taptap.antiaddiction.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
  /**
   * The text of a file in the app's assets, or null when it cannot be read.
   */
  public static String getJsonFromAssetsFile(Context context, String fileName) {
    // try-with-resources closes the stream on every path, the failing one too.
    try (InputStream in = context.getAssets().open(fileName)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 at the end; 0 only for an empty buffer, which this one never is.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      // Assets are decoded as UTF-8.
      return out.toString("UTF-8");
    } catch (IOException e) {
      LogUtil.loge("read assets " + fileName + " failed: " + e);
      return null;
    }
  }
}
