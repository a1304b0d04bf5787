package com.pririrex.libs.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import bratania.android.res.Font;

public class Bitmaps {

    /**
     * Draws the text with the paint as it is set (typeface, size, colour) on a new transparent
     * bitmap that just fits the text, plus the font's padding. The font's dx and dy move the text
     * by that fraction of the text size. The caller recycles the bitmap.
     */
    public static Bitmap drawText(String text, Font<?> font, Paint paint) {
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        final Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, bounds.width() + font.paddingLeft + font.paddingRight),
                Math.max(1, bounds.height() + font.paddingTop + font.paddingBottom),
                Bitmap.Config.ARGB_8888);
        final float textSize = paint.getTextSize();
        new Canvas(bitmap).drawText(text, font.paddingLeft - bounds.left + font.dx * textSize,
                font.paddingTop - bounds.top + font.dy * textSize, paint);
        return bitmap;
    }

}
