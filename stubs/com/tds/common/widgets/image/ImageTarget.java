// Stand-in for the TDS common library's image loader target com.tds.common.widgets.image.ImageTarget.
package com.tds.common.widgets.image;

import android.graphics.Bitmap;

public interface ImageTarget {
    void onSuccess(Bitmap bitmap);

    void onFailure(Throwable throwable);
}
