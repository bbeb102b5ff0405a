/*
 * A full-screen, untitled, transparent dialog whose fixed frame layout is inflated in onCreate.
 * The setContentView and addContentView overrides redirect content into the frame's "container"
 * view. The frame's root is scaled by the shared transform scale, and a "close" view dismisses the
 * dialog. Views are looked up by resource name through Res.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.utils.DensityUtil;

public class XDDialog extends Dialog {

    public XDDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Outside touches never close the dialog; only the close view or code does.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super directly because the overrides below would try to put the frame inside its
        // own, not yet inflated, container.
        super.setContentView(Res.layout(getContext(), "xdsdk__dialog"));

        View root = findViewById("root");
        if (root != null) {
            float scale = XDView.getTransformScale();
            root.setScaleX(scale);
            root.setScaleY(scale);
            // At scale 1 the window keeps its default size. Otherwise, for example at scale 0.5,
            // the width becomes half of dp2px(widthPixels).
            if (scale != 1.0F) {
                WindowManager.LayoutParams wmlp = this.getWindow()
                        .getAttributes();
                DisplayMetrics dm = XDView.getXDWindowSize();
                wmlp.width = (int) (DensityUtil.dp2px(dm.widthPixels) * scale);
                wmlp.height = (int) (DensityUtil.dp2px(dm.heightPixels) * scale);
                this.getWindow().setAttributes(wmlp);
            }
        }
        // The frame layout must contain a "close" view, or this line fails with a null reference.
        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XDDialog.this.dismiss();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Before onCreate has run the container does not exist, so the call silently does nothing.
        // Content must be set from onCreate onwards.
        ViewGroup container = (ViewGroup) findViewById("container");
        if (container != null) {
            container.removeAllViews();
            LayoutInflater.from(getContext()).inflate(layoutResID, container);
        }
    }

    @Override
    public void setContentView(View view) {
        ViewGroup container = (ViewGroup) findViewById("container");
        if (container != null) {
            // Replaces any earlier content rather than stacking it.
            container.removeAllViews();
            container.addView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup container = (ViewGroup) findViewById("container");
        if (container != null) {
            container.removeAllViews();
            container.addView(view, params);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup container = (ViewGroup) findViewById("container");
        if (container != null) {
            // Unlike setContentView, this appends to existing content without clearing it.
            container.addView(view, params);
        }
    }

    protected View findViewById(String id) {
        return findViewById(Res.id(getContext(), id));
    }
}
