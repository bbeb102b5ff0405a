/*
 * Sets the orientation and layout from the launching Intent. On a fresh start it creates
 * ForumFragment with arguments copied from the extras; after recreation it picks up the fragment
 * that the FragmentManager restored into the same container. mIsForum is computed once in onCreate
 * and decides whether onCreate and onDestroy send the appear and disappear broadcasts.
 */
package com.taptap.forum;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.taptap.forum.forum.ForumFragment;

/**
 * Hosts ForumFragment, for the forum (type "forum") and for its second-level pages (type "common_webview"),
 * passing on the extras type, app_id, uri, locale, site and orientation (1 portrait, else landscape). The forum
 * tells TapTapSdk of its appearing and disappearing by local broadcast. Back goes back in the page first.
 */
public class TapTapActivity extends FragmentActivity {

    private ForumFragment mForumFragment;
    private boolean mIsForum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing orientation extra counts as landscape, and any value other than
        // ORIENTATION_PORTRAIT gives sensor landscape.
        int orientation = intent.getIntExtra("orientation", TapTapSdk.ORIENTATION_LANDSCAPE);
        setRequestedOrientation(orientation == TapTapSdk.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(ForumUtils.getLayoutId(this, "tap_forum_activity_container"));
        // Calling equals on the literal keeps a missing type extra false instead of throwing.
        mIsForum = "forum".equals(intent.getStringExtra("type"));

        // Only a fresh start builds the fragment; after recreation the FragmentManager has already
        // restored it with its arguments, so adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("type", intent.getStringExtra("type"));
            arguments.putString("app_id", intent.getStringExtra("app_id"));
            arguments.putString("uri", intent.getStringExtra("uri"));
            arguments.putSerializable("locale", intent.getSerializableExtra("locale"));
            // site is copied only when present, so without it the arguments hold no site key at
            // all.
            if (intent.hasExtra("site")) {
                arguments.putString("site", intent.getStringExtra("site"));
            }
            arguments.putInt("orientation", orientation);
            mForumFragment = new ForumFragment();
            mForumFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(ForumUtils.getViewId(this, "tap_forum_container"), mForumFragment)
                    .commit();
        } else {
            mForumFragment = (ForumFragment) getSupportFragmentManager()
                    .findFragmentById(ForumUtils.getViewId(this, "tap_forum_container"));
        }
        if (mIsForum) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TapTapSdk.TAP_FORUM_APPEAR_ACTION));
        }
    }

    @Override
    public void onBackPressed() {
        // A true from back() means the fragment handled the press; otherwise, or when no fragment
        // was found, the default back runs.
        if (mForumFragment != null && mForumFragment.back()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsForum) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TapTapSdk.TAP_FORUM_DISAPPEAR_ACTION));
        }
    }
}
