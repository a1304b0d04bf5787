package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class Themes {

    /**
     * The colour scheme an app widget theme style carries (the {@code Nw_Commons_ColorScheme}
     * attributes): a title to show in theme lists and the main (text) colour.
     */
    public static class ColorScheme {

        public final int color;
        private final int mResTitle;

        private ColorScheme(int color, int resTitle) {
            this.color = color;
            mResTitle = resTitle;
        }

        public static ColorScheme getColorScheme(Context context, int style) {
            // A style without the colour attribute gives white, and one without a title gives 0.
            final TypedArray a = context.obtainStyledAttributes(style, R.styleable.Nw_Commons_ColorScheme);
            try {
                return new ColorScheme(
                        a.getColor(R.styleable.Nw_Commons_ColorScheme_nw_commons__color_scheme__color, Color.WHITE),
                        a.getResourceId(R.styleable.Nw_Commons_ColorScheme_nw_commons__color_scheme__title, 0));
            } finally {
                // Recycled even when reading an attribute throws.
                a.recycle();
            }
        }

        public CharSequence getTitle(Context context) {
            // A title of 0 means the style sets none, so an empty string is shown.
            return mResTitle != 0 ? context.getText(mResTitle) : "";
        }

    }

}
