package com.xd.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

/**
 * The anti-addiction tip: a modal dialog (layout SpecialGameUtil.getGameLimitLayout()) with a
 * title, a text and its buttons. Codes: 0 enter without limit, 1 enter with limit, 2 quit tip,
 * 4 child enter strict, 5 child quit tip, 6 pay limit, 7 child enter without limit, 8 identity to
 * be verified again. Entering the game reports 2 to the listener; the real-name button opens the
 * real-name dialog with the listener and the given strict value, which reports 2 once verified;
 * declining the verification of code 8 reports 5 "REALNAME_CANCEL". 确定 on a tip that refuses or
 * ends play (1, 2, 4, 5) ends the session: during a login it reports 5 (a cancelled login), in play
 * the player is logged out; on the pay limit (6) it only closes.
 */
public class AccountLimitTip {
    /**
     * The tip on screen, set on the UI thread. Each new tip closes the previous one first, so at
     * most one is referenced here.
     */
    private static Dialog dialog;

    public static void showAccountLimitTip(final int code, final String title, final String content,
                                           final OnResultListener listener, final int strict) {
        // This needs a current activity. runOnUiThread lets callers on any thread ask for the tip.
        final Activity activity = ActivityManager.getInstance().currentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes any tip still showing, so two tips never stack and dialog refers to the
                // one that is visible.
                forceClose();
                final Dialog tip = new Dialog(activity);
                tip.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back and outside touches do nothing, so only the buttons close the tip.
                tip.setCancelable(false);
                View view = LayoutInflater.from(activity).inflate(Res.layout(activity, SpecialGameUtil.getGameLimitLayout()), null);
                ((TextView) view.findViewById(Res.id(activity, "tv_limit_title"))).setText(title);
                ((TextView) view.findViewById(Res.id(activity, "tv_limit_content"))).setText(content);
                Button positive = (Button) view.findViewById(Res.id(activity, "bt_limit_positive"));
                Button negative = (Button) view.findViewById(Res.id(activity, "bt_limit_negative"));
                // Computed once, so the button label and its click always agree.
                final boolean enter = code == 0 || code == 7;
                positive.setText(enter ? "进入游戏" : code == 8 ? "实名认证" : "确定");
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tip.dismiss();
                        if (enter) {
                            listener.onResult(2, "");
                        } else if (code == 8) {
                            SpecialGameUtil.openRealNameDialog(listener, strict);
                        } else if (code != 6 && XDPlatform.isLogining) {
                            listener.onResult(5, "");
                        } else if (code != 6) {
                            XDCore.logout();
                        }
                    }
                });
                // Adults and guests (0, 1, 2) may still register their real name; code 8 may
                // decline the verification.
                if (code <= 2 || code == 8) {
                    negative.setText(code == 8 ? "取消" : "实名登记");
                    negative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tip.dismiss();
                            if (code == 8) {
                                listener.onResult(5, "REALNAME_CANCEL");
                            } else {
                                SpecialGameUtil.openRealNameDialog(listener, strict);
                            }
                        }
                    });
                } else {
                    // Every other code shows the positive button alone.
                    negative.setVisibility(View.GONE);
                }
                tip.setContentView(view);
                // Stored before show(), so a forceClose from here on reaches this tip.
                dialog = tip;
                tip.show();
            }
        });
    }

    /**
     * Closes the tip that is showing, if any.
     */
    public static void forceClose() {
        // dialog is null after any call, so a second call does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
