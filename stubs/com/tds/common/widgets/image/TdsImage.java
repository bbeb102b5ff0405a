// Stand-in for the TDS common library's image loader com.tds.common.widgets.image.TdsImage: get(context).load(url)
// .into(target) downloads the URL on a background thread, decodes it, and answers the target on the main looper.
package com.tds.common.widgets.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.tds.common.reactor.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TdsImage {

    private String url;

    private TdsImage() {
    }

    public static TdsImage get(Context context) {
        return new TdsImage();
    }

    public TdsImage load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageTarget target) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String source = url;
        Schedulers.io().schedule(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                    int code = connection.getResponseCode();
                    if (code >= 400) {
                        throw new IOException("HTTP " + code + " for " + source);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if (bitmap == null) {
                        throw new IOException("not an image: " + source);
                    }
                } catch (Throwable e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            target.onSuccess(result);
                        } else {
                            target.onFailure(failure);
                        }
                    }
                });
            }
        });
    }
}
