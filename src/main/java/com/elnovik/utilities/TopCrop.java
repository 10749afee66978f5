/*
 * A Glide bitmap transformation that scales the source uniformly until it covers the requested
 * output size and draws it at the origin, so anything past the right or bottom edge is cut off.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class TopCrop extends BitmapTransformation {
    public TopCrop(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap toReuse = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (toReuse == null) {
            toReuse = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        Matrix matrix = new Matrix();

        float scale;
        // The cross-multiplied test compares aspect ratios: a relatively wider source is scaled to
        // the output height, otherwise to the width. For example, 200x100 into 100x100 gives scale
        // 1, and the right half is cropped.
        if (toTransform.getWidth() * outHeight > toTransform.getHeight() * outWidth) {
            scale = (float) outHeight / (float) toTransform.getHeight();
        } else {
            scale = (float) outWidth / (float) toTransform.getWidth();
        }
        matrix.setScale(scale, scale);

        Canvas canvas = new Canvas(toReuse);
        Paint paint = new Paint();
        canvas.drawBitmap(toTransform, matrix, paint);

        return toReuse;
    }

    @Override
    public String getId() {
        return "com.newsfuesion.toptransform";
    }
}
