package com.pririrex.libs.commons.utils;

/**
 * The measured size of a text: its width, its glyph height and its line height.
 */
public class TextSize {
    public final float width, height, lineHeight;

    public TextSize(float width, float height, float lineHeight) {
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
    }
}
