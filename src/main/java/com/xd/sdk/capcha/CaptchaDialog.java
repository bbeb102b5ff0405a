/*
 * Shows a captcha prompt and sends the typed answer to the captcha login call. The constructor
 * inflates a layout holding an image button and a text field and wraps it in an AlertDialog. Each
 * time the dialog appears, a fresh captcha image is fetched into the button and the soft keyboard
 * opens. Tapping the image fetches a new one. The positive button or any editor action submits the
 * text, clears the field and dismisses the dialog. getInstance builds a new dialog on each call,
 * so instances share no state.
 */
package com.xd.sdk.capcha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.common.widgets.image.ImageTarget;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.xdsdk.XDPlatform;

public class CaptchaDialog {

    private AlertDialog dialog;
    public static CaptchaDialog getInstance(Context context)
    {
        return new CaptchaDialog(context);
    }

    public CaptchaDialog(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(
                com.xd.sdk.ui.Res.layout(XDPlatform._context, "captcha"), null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        /**
         * 取 layout 中的控件
         */
        final ImageButton button = (ImageButton) layout.findViewById(Res
                .id(XDPlatform._context, "captcha_image"));
        final EditText captchaInput = (EditText) layout.findViewById(Res.id(XDPlatform._context,"captcha"));
        // Starts the answer field empty, since the dialog is never reused with an old answer.
        captchaInput.setText(null);

        // The positive button gets a null listener here because AlertDialog would close on click.
        // Its real listener is attached in onShow, where getButton no longer returns null.
        builder.setView(layout).setTitle("请输入验证码")
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload_captcha((ImageButton) v);
            }
        });

        // Fires for any IME action or Enter key; actionId and event are not checked. Returning
        // false leaves the editor's default handling in place after the submit.
        captchaInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event)
            {
                submit(captchaInput);
                captchaInput.setText(null);
                return false;
            }
        });
        // The dialog must exist before the show listener is set, and the listener reads this field
        // back to reach the positive button.
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs on every show, so each appearance starts with a newly fetched image.
                reload_captcha(button);
                CaptchaDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submit(captchaInput);
                                captchaInput.setText(null);
                            }
                        });

                InputMethodManager mInputMethodManager = ((InputMethodManager) captchaInput.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE));
                mInputMethodManager.showSoftInput(captchaInput,0);

            }
        });
    }

    public void show()
    {
        dialog.show();
    }

    /**
     * Fetches asynchronously. On success it swaps the bitmap into the given button; on failure the
     * previous image stays.
     */
    private void reload_captcha(final ImageButton button) {
        XDHTTPService.getImage("/security/captcha/refresh/",
                new ImageTarget() {

                    @Override
                    public void onFailure(Throwable error) {
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        button.setImageBitmap(bitmap);
                    }

                });

    }

    /**
     * Sends whatever text is present, empty included, and closes the dialog at once without
     * waiting for the login result.
     */
    private void submit(EditText captchaInput) {

        XDLoginService.loginWithCaptcha(captchaInput.getText().toString());
        dialog.dismiss();
    }
}
