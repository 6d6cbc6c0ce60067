/*
 * Turns each image Picasso hands it into a square with rounded corners, cut from the middle of the
 * image. For a 300×200 source, side is 200 and the crop starts at x 50, y 0. A cornerFraction of
 * 0.5 gives radius equal to half the side, which draws a circle.
 */
package com.newscycle.android.mln.views.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Crops an image to its centre square and rounds the corners by a fraction of the side. */
public class RoundedSquareTransform implements Transformation {

    private final float cornerFraction;

    public RoundedSquareTransform(float cornerFraction) {
        this.cornerFraction = cornerFraction;
    }

    @Override public Bitmap transform(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = side * cornerFraction;
        new Canvas(result).drawRoundRect(0, 0, side, side, radius, radius, paint);
        // Bitmap.createBitmap may return the source itself when the crop covers it whole, so it is
        // recycled only once.
        if (square != source) {
            square.recycle();
        }
        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        source.recycle();
        return result;
    }

    /**
     * The fraction is part of the cache key, so results with different rounding are cached apart.
     */
    @Override public String key() {
        return "rounded-square(" + cornerFraction + ")";
    }
}
