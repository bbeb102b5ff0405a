/*
 * Shows a full-screen, untitled dialog whose content is a web view loading the "url" argument (or
 * DEFAULT_URL) with app_id and token added as query parameters. Callers set the callback and
 * orientation before the dialog is created. onCreateView saves the activity's requested
 * orientation, forces sensor portrait or landscape, and registers the web view with
 * InvokeFuncService. onDismiss unregisters that same web view and restores the saved orientation.
 * Open is reported by the dialog's show listener and closed by the dialog's own onStop.
 */
package com.zenlelix.xdlive.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlelix.xdlive.InvokeFuncService;
import com.zenlelix.xdlive.XDLive;

/**
 * The live dialog: a full-screen web view with the live page (argument "url", else the default page) for the
 * arguments "app_id" and "token". The orientation set (XDLive.XDLiveOrientation*) is applied to the activity while
 * the dialog shows. The callback hears onXDLiveOpen when the dialog shows and onXDLiveClosed when it is dismissed.
 */
public class HomeFragment extends DialogFragment {
    /**
     * Used only when the arguments carry no "url" entry.
     */
    private static final String DEFAULT_URL = "https://live.zenlelix.example/";

    private XDLive.XDLiveCallback callBack;
    /**
     * Default means the activity's orientation is neither changed on open nor restored on close.
     */
    private int orientation = XDLive.XDLiveOrientationDefault;
    /**
     * Captured in onCreateView before any change, so onDismiss can put back exactly what the
     * activity had requested.
     */
    private int activityOrientation;
    /**
     * Kept so onDismiss removes the same instance from InvokeFuncService that onCreateView added.
     */
    private WebView webView;

    /**
     * The field is read each time show or stop fires, so a null callback just silences both
     * events.
     */
    public void setXDLiveCallBack(XDLive.XDLiveCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * Only read in onCreateView, so it takes effect only if set before the view is created.
     */
    public void setXDLiveOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate so that getTheme() in onCreateDialog already returns the
        // full-screen theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closed is reported as dismiss() runs (onStop), not in the later onDismiss: a replacing open hears it first.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            protected void onStop() {
                super.onStop();
                if (callBack != null) {
                    callBack.onXDLiveClosed();
                }
            }
        };
        // Fires once the dialog window is actually shown, so open is reported after the page's
        // view is attached.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (callBack != null) {
                    callBack.onXDLiveOpen();
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        activityOrientation = activity.getRequestedOrientation();
        // Any value other than portrait or landscape leaves the activity's orientation as it was.
        if (orientation == XDLive.XDLiveOrientationPortrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == XDLive.XDLiveOrientationLandscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Registered here and removed in onDismiss; the page stays reachable by InvokeFuncService
        // only while the dialog lives.
        InvokeFuncService.INSTANCE.setPage(webView);
        Bundle args = getArguments();
        webView.loadUrl(Uri.parse(args.getString("url", DEFAULT_URL)).buildUpon()
                .appendQueryParameter("app_id", args.getString("app_id"))
                .appendQueryParameter("token", args.getString("token"))
                .build().toString());
        return webView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        InvokeFuncService.INSTANCE.removePage(webView);
        // The activity may already be gone when the dialog is dismissed; the restore is skipped
        // then and when nothing was changed.
        if (orientation != XDLive.XDLiveOrientationDefault && getActivity() != null) {
            getActivity().setRequestedOrientation(activityOrientation);
        }
    }
}
