/*
 * Makes round avatars by clipping the largest centred square of a bitmap to a circle inside a
 * white ring.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

public class XDImageHelper {

    /**
     * The largest centred circle of the bitmap, drawn inside a white ring borderWidth px wide.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        // A null or recycled bitmap gives null, and nothing is drawn.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For example, a 100x80 bitmap with a 4 px border has size 80 and an 88x88 canvas.
        int width = size + borderWidth * 2;
        Bitmap canvasBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        float radius = width / 2f;

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        // The white disc fills the canvas, and the image disc drawn over it leaves only the outer
        // ring white.
        canvas.drawCircle(radius, radius, radius, borderPaint);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // This places the centred square at (borderWidth, borderWidth); 100x80 with border 4
        // translates by (-6, 4).
        matrix.setTranslate(borderWidth - (bitmap.getWidth() - size) / 2f, borderWidth - (bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(shader);
        canvas.drawCircle(radius, radius, size / 2f, imagePaint);
        return canvasBitmap;
    }
}
