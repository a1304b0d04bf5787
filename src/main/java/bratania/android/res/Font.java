package bratania.android.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

/**
 * A font read from a style with the {@link R.styleable#Res_f869b0ab_Font} attributes: its source
 * ({@code res_f869b0ab__uri}, a path in the assets), a display name, a style, and the padding (px)
 * and offsets (dx, dy, as fractions of the text size) that a text drawn with it gets.
 *
 * @param <T> the type of the font source; {@link #fromArray} makes fonts of asset paths.
 */
public class Font<T> {

    /**
     * Only String.valueOf(source) is used: as the asset path, for equality and for the hash.
     */
    public final T source;
    public final String displayName;
    /** The {@code res_f869b0ab__font__style} flags: 1 bold, 2 italic. */
    public final int style;
    public final int paddingLeft, paddingTop, paddingRight, paddingBottom;
    public final float dx, dy;

    private Typeface mTypeface;

    public Font(T source, String displayName, int style, int paddingLeft, int paddingTop,
                int paddingRight, int paddingBottom, float dx, float dy) {
        this.source = source;
        this.displayName = displayName;
        this.style = style;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Reads an array resource whose items are font styles, in array order.
     */
    public static Font<?>[] fromArray(Context context, int arrayResId) {
        final TypedArray array = context.getResources().obtainTypedArray(arrayResId);
        try {
            final Font<?>[] fonts = new Font<?>[array.length()];
            for (int i = 0; i < fonts.length; i++) {
                final TypedArray a = context.obtainStyledAttributes(array.getResourceId(i, 0),
                        R.styleable.Res_f869b0ab_Font);
                // Missing attributes give null strings, and zero padding and offsets.
                fonts[i] = new Font<>(a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri),
                        a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name),
                        a.getInt(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, 0),
                        a.getDimensionPixelSize(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0),
                        a.getDimensionPixelSize(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0),
                        a.getDimensionPixelSize(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0),
                        a.getDimensionPixelSize(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0),
                        a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0f),
                        a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0f));
                // The per-item array is recycled on each pass; the outer array is recycled in
                // finally, even if an item fails.
                a.recycle();
            }
            return fonts;
        } finally {
            array.recycle();
        }
    }

    /**
     * Loads the typeface from the assets once; later calls return the same one.
     */
    public synchronized Typeface getTypeface(Context context) {
        // Synchronized, so concurrent first calls load the typeface only once. The context is used
        // only on the first call.
        if (mTypeface == null)
            mTypeface = Typeface.createFromAsset(context.getAssets(), String.valueOf(source));
        return mTypeface;
    }

    public int toTypefaceStyle() {
        // Typeface.BOLD is 1 and ITALIC is 2, so style 3 gives BOLD_ITALIC. Other bits are
        // ignored.
        final boolean bold = (style & Typeface.BOLD) != 0, italic = (style & Typeface.ITALIC) != 0;
        return bold && italic ? Typeface.BOLD_ITALIC
                : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the source text alone. Two fonts with the same path but different padding
        // or names are equal.
        return o instanceof Font && String.valueOf(source).equals(String.valueOf(((Font<?>) o).source));
    }

    @Override
    public int hashCode() {
        return String.valueOf(source).hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }

}
