/*
 * A plain mutable holder with no checks: the sender fills it through the setters and the receiver
 * reads it back through the getters. Any field never set reads as null or false.
 */
package com.xd.sdklib.helper;

import android.content.Context;

/**
 * What a progress dialog shows, handed to XDPlatform's handler in a Message.
 */
public class XDProgressDialogInfo {
    private Context context;
    private String content;
    /**
     * Starts false, so a dialog built from this object is only cancelable after
     * setCancelable(true).
     */
    private boolean cancelable;
    private boolean returnButtonShow;

    public XDProgressDialogInfo() {

    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isReturnButtonShow() {
        return returnButtonShow;
    }

    public void setReturnButtonShow(boolean returnButtonShow) {
        this.returnButtonShow = returnButtonShow;
    }
}
