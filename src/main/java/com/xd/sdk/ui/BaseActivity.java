package com.xd.sdk.ui;

import android.app.Activity;

/**
 * The base of the SDK's own activities (start screen, account views, web view, pay).
 */
public class BaseActivity extends Activity {
}
