/*
 * Shows a non-cancelable privacy agreement dialog built from PrivacyData: a title, a body, and a
 * link line whose document names become clickable spans that open a web view. Agreeing calls the
 * callback with "success", dismisses the dialog and, unless disabled, posts the user's access
 * token to record the agreement. Declining hides the dialog and shows an alert: one button shows
 * the same dialog again, the other ends the process. The four-argument constructor overrides
 * needUploadResult, which the three-argument constructor sets to true.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDWebView;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyDialog extends XDDialog {


    private String SUBMIT_URL = "https://api.xd.com/v3/sdk/agreePrivacyAgreement";

    ViewGroup container;
    Button bt_disagree;
    Button bt_agree;
    TextView tv_title;
    TextView tv_content;
    TextView tv_linkTip;
    PrivacyData data;
    Callback callback;

    /**
     * When false, agreeing only calls the callback and dismisses the dialog; nothing is posted.
     */
    boolean needUploadResult;

    public PrivacyDialog(Context context, PrivacyData data, Callback callback) {
        super(context);
        this.data = data;
        this.callback = callback;
        needUploadResult = true;
        // Back presses and outside touches cannot close the dialog, so the user can only leave it
        // through the agree or disagree buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public PrivacyDialog(Context context, PrivacyData data, Callback callback, boolean needUploadResult) {
        this(context, data, callback);
        this.needUploadResult = needUploadResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header is hidden, and the logo too in portrait only, before the privacy layout is
        // set as the content view.
        this.findViewById("header").setVisibility(View.GONE);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.findViewById("logo").setVisibility(View.GONE);
        }
        setContentView(Res.layout(getContext(), "dialog_privacy"));
        container = (ViewGroup) findViewById("privacy_container");
        bt_disagree = (Button) findViewById("privacy_disagree");
        bt_agree = (Button) findViewById("privacy_agree");
        tv_title = (TextView) findViewById("privacy_title");
        tv_content = (TextView) findViewById("privacy_content");
        tv_linkTip = (TextView) findViewById("privacy_link_tip");
        // The restyle must come after every view lookup above, because it sets backgrounds and
        // colors on those fields.
        if (SpecialGameUtil.isTapTapGame()) {
            resetStyle();
        }
        tv_title.setText(data.getTitle());
        tv_content.setText(data.getContent());
        tv_linkTip.setText(generateLinkString());
        // A transparent highlight color stops a tapped link from showing a colored selection
        // block.
        tv_linkTip.setHighlightColor(Color.TRANSPARENT);
        tv_linkTip.setMovementMethod(LinkMovementMethod.getInstance());
        bt_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() is used rather than dismiss(), so the "查看协议" button can call show() on
                // the same instance and its views and state remain.
                PrivacyDialog.this.hide();
                XDView.alert(data.getDisagreeTip(), "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyDialog.this.show();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // System.exit(0) ends the whole app process, not just this dialog.
                        System.exit(0);
                    }
                }, "查看协议", "不同意并退出");
            }
        });
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss and upload, so its success does not depend on
                // whether the upload works.
                if (callback != null) {
                    callback.onSuccess("success");
                }
                PrivacyDialog.this.dismiss();
                if (needUploadResult)
                    submitResult();
            }
        });
    }

    private void resetStyle() {
        container.setBackgroundResource(Res.drawable(getContext(), "start_bg_white_round"));
        tv_title.setTextColor(Color.BLACK);
        tv_content.setTextColor(Color.parseColor("#999999"));
        tv_content.setBackgroundResource(Res.drawable(getContext(), "fa_round_bg"));
        tv_linkTip.setTextColor(Color.parseColor("#999999"));
        bt_disagree.setBackgroundResource(Res.drawable(getContext(), "xd_button_taptap_white"));
        bt_disagree.setTextColor(Color.BLACK);
        bt_agree.setBackgroundResource(Res.drawable(getContext(), "blue_round_button_bg"));
    }

    /**
     * The link color follows the same special-game check that selects the alternate style in
     * onCreate.
     */
    private String getLinkColor() {
        return SpecialGameUtil.isTapTapGame() ? "#00b9c8" : "#ff6600";
    }

    private SpannableStringBuilder generateLinkString() {
        // Text before the first '《' is the prefix. If linkTip has no '《', indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        String prefix = data.getLinkTip().substring(0, data.getLinkTip().indexOf("《"));
        SpannableStringBuilder result = new SpannableStringBuilder(data.getLinkTip());
        int count = data.linkNames.size();

        int pos = prefix.length();
        // Links are expected to follow the prefix in order, with exactly one character between
        // neighbours. For example, linkTip "Read 《A》,《B》" with names "《A》" and "《B》" gives prefix
        // length 5, a first span over [5,8), then pos 8 and a second span over [9,12).
        for (int i = 0; i < count; i++) {
            boolean isNext = i > 0;
            final int linkIndex = i;
            ClickableSpan linkSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.parseColor(getLinkColor()));
                }

                @Override
                public void onClick(View widget) {
                    // linkIndex is a final copy of i, so each span opens the URL at its own index
                    // in data.links, which must line up with linkNames.
                    String url = data.links.get(linkIndex);
                    Intent intent = new Intent(XDPlatform.getActivity(), XDWebView.class);
                    intent.putExtra("url", url);
                    // The web view gets the target URL plus a flag asking it to show privacy data.
                    intent.putExtra("showPrivacyData", true);
                    XDPlatform.getActivity().startActivity(intent);
                }
            };
            String linkName = data.linkNames.get(i);
            int linkLength = linkName.length();

            result.setSpan(linkSpan, pos + (isNext ? 1 : 0), pos + (isNext ? 1 : 0) + linkLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            pos += (isNext ? 1 : 0) + linkLength;
        }
        // The space is appended after every span is set, so it lies outside all of them.
        result.append(" ");
        return result;
    }

    private void submitResult() {
        JSONObject params = new JSONObject();
        try {
            // A JSONException here is only printed, and the request is then sent without the
            // token.
            params.put("access_token", XDUser.getUser().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDHTTPService.post(SUBMIT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // On success the platform listener is told result code 100 with an empty message.
                // A failure is only logged, and the user has already been let through.
                XDPlatform.getLis().onResult(100, "");
            }

            @Override
            public void onFail(int errorCode, String error) {
                Log.d("Privacy", "submit agree result fail = " + error + errorCode);
            }
        });

    }
}
