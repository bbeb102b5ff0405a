/*
 * Shows one modal alert at a time, with a message, a positive button and an optional negative
 * button. The latest dialog is kept in a static field, so each new call first closes the previous
 * alert and dismissCurrentAlert can close it from anywhere. The convenience overloads all forward
 * to the seven-argument method, defaulting to no negative button, null listeners and a
 * non-cancelable dialog. Each button runs the caller's listener first and then dismisses its own
 * dialog.
 */
package com.xd.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taptap.antiaddiction.utils.UnitUtils;
import com.xd.sdklib.helper.DimenUtil;
import com.xd.sdklib.helper.SpecialGameUtil;

public class XDAlert {
    /**
     * Holds only the most recently shown alert; older dialogs are no longer tracked once replaced.
     */
    private static Dialog alertDialog;

    public static void alert(Context context, String content, String positiveText, String negativeText, View.OnClickListener positive, View.OnClickListener negative, boolean canceledOnTouchOutside) {
        if(alertDialog != null && alertDialog.isShowing()){
            // Dialog wraps the context it is given, so the base context is needed to reach the
            // Activity that hosts the previous alert.
            Context baseContext = ((ContextWrapper)alertDialog.getContext()).getBaseContext();
            if(baseContext instanceof Activity){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Activity activity = (Activity) baseContext;
                    // Skips dismissing when the host activity is finishing or destroyed, so the
                    // code never touches a window that is being torn down.
                    if(!activity.isFinishing() && !activity.isDestroyed()){
                        alertDialog.dismiss();
                    }
                }
            } else {
                alertDialog.dismiss();
            }

        }

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // The same flag also controls the back key, so an alert that ignores outside touches
        // cannot be cancelled at all.
        dialog.setCancelable(canceledOnTouchOutside);

        View view = LayoutInflater.from(context).inflate(Res.layout(SpecialGameUtil.getAlertLayout()), null);
        TextView contentView = (TextView) view.findViewById((Res.id("tv_alert_content")));
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button positiveButton = (Button) view.findViewById(Res.id("bt_alert_positive"));
        Button negativeButton = (Button) view.findViewById(Res.id("bt_alert_negative"));
        // Null content becomes an empty string, so the text measurement and setText below never
        // get null.
        if (content == null) {
            content = "";
        }
        Paint paint = new Paint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,10, context.getResources().getDisplayMetrics()));
        // Measures the text at 10sp against 200dp. For example, at density 2 the limit is 400px,
        // and text measuring 300px at 20px size is centred on both axes. Longer text is only
        // centred vertically and scrolls inside the view.
        if(paint.measureText(content)<UnitUtils.dpToPx(context,200)){
            contentView.setGravity(Gravity.CENTER);
        }else {
            contentView.setGravity(Gravity.CENTER_VERTICAL);
        }
        contentView.setText(content);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positive != null) {
                    positive.onClick(v);
                }
                // Dismisses this alert, not whatever alertDialog holds at click time, so a newer
                // alert shown from the positive callback stays open.
                dialog.dismiss();
            }
        });

        // A null negative label hides the button, so any negative listener passed with it is never
        // used.
        if (negativeText == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negative != null) {
                        negative.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        // Stored before show() so that a nested call, or dismissCurrentAlert, sees this dialog as
        // the current one.
        alertDialog = dialog;
        alertDialog.show();
        // The size is applied after show(): 260x180dp, which is 520x360px at density 2.
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = DimenUtil.dip2px(context,260);
        params.height = DimenUtil.dip2px(context,180);
        alertDialog.getWindow().setAttributes(params);
    }

    /**
     * Defaults to not cancelable by touch or back key.
     */
    public static void alert(Context context, String content, String positiveText, String negativeText, View.OnClickListener positive, View.OnClickListener negative){
        alert(context,content,positiveText,negativeText,positive,negative,false);
    }

    public static void alert(final Context context, final String content, final String positiveText, final View.OnClickListener positive){
        alert(context,content,positiveText,null,positive,null);
    }

    public static void alert(final Context context, final String content, final String positiveText, final View.OnClickListener positive, boolean canceledOnTouchOutside){
        alert(context,content,positiveText,null,positive,null,canceledOnTouchOutside);
    }

    public static void alert(final Context context, final String content){
        // Message-only alert with the built-in positive label and no listener; the button just
        // closes the dialog.
        alert(context,content,"确定",null,null,null);
    }

    public static void alert(final Context context, final String content,boolean canceledOnTouchOutside){
        alert(context,content,"确定",null,null,null,canceledOnTouchOutside);
    }

    public static void dismissCurrentAlert(){
        // Does nothing when no alert exists or the last one is already closed.
        if (alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }
}
