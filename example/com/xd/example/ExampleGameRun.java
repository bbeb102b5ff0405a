package com.xd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDStartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The start: runs the example game under Robolectric (its Android host here) with the stand-in server, plays
 * the part of the system (starting the activities the SDK asks for) and of the player (agreeing to the privacy
 * terms), until the login screen is up; then prints the screen on top.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        StubServer.start();
        Activity top = Robolectric.buildActivity(ExampleGame.class).setup().get();
        // At most 500 rounds of 20 ms (about 10 s); stops as soon as the login screen is on top.
        for (int i = 0; i < 500 && !(top instanceof XDStartView); i++) {
            // Runs the work posted so far, which may show a dialog or start an activity.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog still returns a dialog after it is dismissed, so isShowing keeps
            // this to one click.
            if (dialog instanceof PrivacyDialog && dialog.isShowing()) {
                System.out.println("[player] agrees to the privacy terms");
                dialog.findViewById(Res.id("privacy_agree")).performClick();
            }
            // Robolectric does not launch started activities itself; each one is taken off the
            // queue and built here, and it becomes the new top.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(screen, started).setup().get();
            }
            Thread.sleep(20);
        }
        System.out.println("[screen on top] " + top.getClass().getName());
        // Printed before the check, so the screen shows even when the test fails.
        print(top.getWindow().getDecorView(), "  ");
        if (!(top instanceof XDStartView)) {
            throw new AssertionError("the login screen did not come up");
        }
    }

    /** The visible texts and entries of a screen, one line each. */
    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with empty text falls through to its tag.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view.getTag() != null) {
            System.out.println(indent + "entry: " + view.getTag());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
