package com.pririrex.dashboard.util;

import java.io.Serializable;

public class DrawableXmlParser {

    /**
     * One icon of the pack: its display name and its drawable's resource name.
     */
    public static class Icon implements Serializable {

        private final String mDrawable;
        private final String mName;

        /**
         * The drawable name comes first and the display name second. Both are Strings, so swapping
         * them still compiles.
         */
        public Icon(String drawable, String name) {
            mDrawable = drawable;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public String getDrawable() {
            return mDrawable;
        }
    }
}
