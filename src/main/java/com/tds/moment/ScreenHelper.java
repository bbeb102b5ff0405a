/*
 * Puts a window into full-screen immersive mode on API 19 and above by setting the full-screen
 * flag and hiding the status and navigation bars; older versions stay unchanged.
 */
package com.tds.moment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenHelper {

	@SuppressLint("InlinedApi")
	public static void fullScreenImmersive(Window window) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// With plain IMMERSIVE, a swipe brings the bars back and they stay until these flags
			// are applied again.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			window.getDecorView().setSystemUiVisibility(uiOptions);
		}
	}
}
