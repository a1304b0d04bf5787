/*
 * Loads the home-screen widget themes from an array resource whose entries are style resources,
 * and keeps the built arrays in two static fields: one for the normal list and one for the
 * alternative list. Each theme stores only its style id and a color scheme taken when it is built.
 * The larger ThemeData is read from the style only when parseThemeData is called. It turns the
 * style's attributes into colors, shadow sizes, two font lists and drawable ids, and it maps
 * condition codes such as "01d" to icon and image drawables. Each Font loads its Typeface from the
 * app assets on first use and keeps it.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.commons.Themes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of a theme list; its position in the array returned by getThemes matches the position
 * of its style in the themes array resource.
 */
public class AppWidgetTheme {
    /**
     * Cache for the normal theme list, filled on the first getThemes call with altThemes false and
     * returned as the same array instance afterwards, so callers share it and must not modify it.
     */
    private static AppWidgetTheme[] mThemes;
    /**
     * Cache for the alternative theme list; it is separate from mThemes, so loading one list never
     * fills or replaces the other.
     */
    private static AppWidgetTheme[] mThemes_Alt;

    /**
     * Returns every theme listed in the chosen array resource, in resource order, building the
     * array on the first call for each flag and returning the cached array on later calls. The
     * Context is used only while building, to read resources and color schemes.
     */
    public static AppWidgetTheme[] getThemes(Context c, boolean altThemes) {
        // Fast path checked without taking the lock, so cached calls cost only a field read.
        if (!altThemes && mThemes != null) return mThemes;
        else if (altThemes && mThemes_Alt != null) return mThemes_Alt;
        // Building happens under the class lock so two callers on different threads do not read
        // the resource and write the cache at the same moment.
        synchronized (AppWidgetTheme.class) {
            // The flag only selects which array resource is read; everything below is the same for
            // both lists.
            int themesArrayResId = !altThemes ? R.array.nw__weather_app_widget__app_widget_themes : R.array.nw__weather_app_widget__app_widget_themes__alt;
            TypedArray ta = c.getResources().obtainTypedArray(themesArrayResId);
            AppWidgetTheme[] result;
            try {
                int n = ta.length();
                result = new AppWidgetTheme[n];
                for (int i = 0; i < n; i++) {
                    // An entry that is not a resource reference yields 0, and that 0 is passed on
                    // as the style id of the theme.
                    int resStyle = ta.getResourceId(i, 0);
                    result[i] = new AppWidgetTheme(c, resStyle);
                }
                // The cache is written only after every entry was built; if a constructor throws,
                // the field stays null and the next call tries again from scratch.
                if (altThemes) mThemes_Alt = result;
                else mThemes = result;
            } finally {
                // Recycling in finally returns the TypedArray to the framework even when building
                // a theme throws; nothing reads ta after this point.
                ta.recycle();
            }
            return result;
        }
    }

    /**
     * A font file in the app assets, plus its display name and a pair of float offsets read from
     * an optional per-font style.
     */
    public static class Font {
        public final String assetPath;
        /**
         * Read with getFloat from the font's own style, and 0 when the theme gives no attrs array
         * or no style at this font's position.
         */
        public final float fontDx;
        public final float fontDy;

        private Font(String assetPath, CharSequence displayName, float fontDx, float fontDy) {
            this.assetPath = assetPath;
            this.displayName = displayName;
            this.fontDx = fontDx;
            this.fontDy = fontDy;
        }

        /**
         * The entry at the same position in the theme's names array as this font's asset path; it
         * is kept as a CharSequence, so styled text is preserved.
         */
        public final CharSequence displayName;

        @Override
        public String toString() {
            // Yields the display name as plain text, or null when no name was set.
            return displayName != null ? displayName.toString() : null;
        }

        @Override
        public boolean equals(Object anObject) {
            // Two fonts are equal when their asset paths match, whatever their names or offsets;
            // TextUtils.equals also treats two null paths as equal.
            if (anObject instanceof Font) {
                return TextUtils.equals(assetPath, ((Font) anObject).assetPath);
            }
            return false;
        }

        /**
         * Filled on the first getTypeface call and reused afterwards, so each Font object reads
         * its asset file at most once.
         */
        private Typeface typeface;

        /**
         * The first call loads the Typeface from assetPath through the given context's
         * AssetManager; later calls ignore the context and return the stored object. Loading fails
         * if the path does not name a readable font asset.
         */
        public Typeface getTypeface(Context context) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            }
            return typeface;
        }
    }

    /**
     * Everything one theme style defines for drawing the widget, read once in the constructor into
     * final fields and two lookup maps.
     */
    public static class ThemeData {
        public final int fontShadowColor, defaultIconColor;
        public final boolean supportChangingIconFilterColor;
        public final float fontShadowDx, fontShadowDy, fontShadowRadius;
        public final int backgroundColor;
        public final int resImgWeatherConditionClearNight, resIcWeatherConditionClearNight;
        public final int resImgWeatherConditionCloudyRain, resIcWeatherConditionCloudyRain;
        public final int resImgWeatherConditionFogCloud, resIcWeatherConditionFogCloud;
        public final int resImgWeatherConditionFogCloudDay, resIcWeatherConditionFogCloudDay;
        public final int resImgWeatherConditionFogCloudNight, resIcWeatherConditionFogCloudNight;
        public final int resImgWeatherConditionFogDay, resIcWeatherConditionFogDay;
        public final int resImgWeatherConditionFogNight, resIcWeatherConditionFogNight;
        public final int resImgWeatherConditionLightning, resIcWeatherConditionLightning;
        public final int resImgWeatherConditionLightningNight, resIcWeatherConditionLightningNight;
        public final int resImgWeatherConditionNight, resIcWeatherConditionNight;
        public final int resImgWeatherConditionPartlyCloudy, resIcWeatherConditionPartlyCloudy;
        public final int resImgWeatherConditionPartlyCloudyNight, resIcWeatherConditionPartlyCloudyNight;
        public final int resImgWeatherConditionRain, resIcWeatherConditionRain;
        public final int resImgWeatherConditionRainDrops, resIcWeatherConditionRainDrops;
        public final int resImgWeatherConditionRainyNight, resIcWeatherConditionRainyNight;
        public final int resImgWeatherConditionSnowCloud, resIcWeatherConditionSnowCloud;
        public final int resImgWeatherConditionSnowNight, resIcWeatherConditionSnowNight;
        public final int resImgWeatherConditionSnowSun, resIcWeatherConditionSnowSun;
        public final int resImgWeatherConditionSunny, resIcWeatherConditionSunny;
        public final int resIcFahrenheit;
        public final int resIcCelsius;
        public final int resIcWind;
        public final int resIcHumidity;
        public final int resIcSunrise, resIcSunset;
        public final int resIcThermometer_0pct, resIcThermometer_50pct, resIcThermometer_80pct;
        /**
         * Both lists are filled by the same loop in the constructor, fonts from the first pair of
         * attributes and temperatureFonts from the second, in the order the theme lists them.
         */
        public final List<Font> fonts, temperatureFonts;
        /**
         * Read as plain integers with default 0 and not compared against the list sizes.
         */
        public final int defaultFontIndex, defaultTemperatureFontIndex;
        /**
         * Condition code to drawable id lookups, filled at the end of the constructor; a value of
         * 0 means the theme did not set that drawable.
         */
        private final Map<String, Integer> mMapWeatherConditionIcons = new HashMap<String, Integer>();
        private final Map<String, Integer> mMapWeatherConditionImages = new HashMap<String, Integer>();

        /**
         * Reads the style in one pass: colors and shadow sizes first, then both font lists, then
         * every drawable id. It recycles the attribute array and only then fills the two code maps
         * from the ids it already read.
         */
        private ThemeData(Context c, int resStyle) {
            TypedArray ta = c.obtainStyledAttributes(resStyle, R.styleable.Nw_WeatherAppWidget__Theme);
            // Defaults used when the style leaves an attribute out: black background, transparent
            // icon and shadow colors, no filter-color support, and index 0 for both default fonts.
            backgroundColor = ta.getColor(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__bgr_color, Color.BLACK);
            defaultIconColor = ta.getColor(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__default_icon_color, Color.TRANSPARENT);
            supportChangingIconFilterColor = ta.getBoolean(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__support_changing_icon_filter_color, false);
            defaultFontIndex = ta.getInt(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_default_index, 0);
            defaultTemperatureFontIndex = ta.getInt(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_default_index, 0);
            fontShadowColor = ta.getColor(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_color, Color.TRANSPARENT);
            // getDimension converts the dimension into pixels for the context's display metrics,
            // so the shadow offsets and radius are in pixels and not dp.
            fontShadowDx = ta.getDimension(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_dx, 0f);
            fontShadowDy = ta.getDimension(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_dy, 0f);
            fontShadowRadius = ta.getDimension(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_radius, 0f);
            fonts = new ArrayList<Font>();
            temperatureFonts = new ArrayList<Font>();
            // Index 0 of the three parallel attribute-id arrays below feeds fonts and index 1
            // feeds temperatureFonts, so their order must match the order of fontsAll.
            List<List<Font>> fontsAll = new ArrayList<List<Font>>();
            fontsAll.add(fonts);
            fontsAll.add(temperatureFonts);
            // The asset path and display name arrays are read with getTextArray, so the theme must
            // define both for each list, and the names array must have at least as many entries as
            // the paths array.
            int[] fontsArraysResIds = new int[]{R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__fonts, R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_fonts};
            int[] fontsDisplayNamesArraysResIds = new int[]{R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_names, R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_names};
            int[] fontsArraysAttrsResIds = new int[]{R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_attrs_array, R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_attrs_array};
            for (int i = 0; i < fontsAll.size(); i++) {
                CharSequence[] fontsAssetPaths = ta.getTextArray(fontsArraysResIds[i]);
                CharSequence[] fontsDisplayNames = ta.getTextArray(fontsDisplayNamesArraysResIds[i]);
                TypedArray taFontsA = null;
                // The attrs array is optional: a missing attribute gives 0, and then every font in
                // this list gets zero offsets.
                int fontsAttrsArrayResId = ta.getResourceId(fontsArraysAttrsResIds[i], 0);
                if (fontsAttrsArrayResId != 0) {
                    taFontsA = c.getResources().obtainTypedArray(fontsAttrsArrayResId);
                }
                try {
                    // The number of fonts equals the number of asset paths; the attrs array is
                    // read at the same position j as the path and name.
                    for (int j = 0; j < fontsAssetPaths.length; j++) {
                        float fontDx, fontDy;
                        if (taFontsA != null) {
                            // A position that holds no style, or lies past the end of the attrs
                            // array, gives 0 and falls through to zero offsets.
                            int fontAttrsResId = taFontsA.getResourceId(j, 0);
                            if (fontAttrsResId != 0) {
                                // Each font's style is read against its own styleable, which holds
                                // only the two offset attributes.
                                TypedArray fontAttrs = c.obtainStyledAttributes(fontAttrsResId, R.styleable.Nw_WeatherAppWidget_FontAttrs);
                                fontDx = fontAttrs.getFloat(R.styleable.Nw_WeatherAppWidget_FontAttrs_nw__weather_app_widget__font__dx, 0f);
                                fontDy = fontAttrs.getFloat(R.styleable.Nw_WeatherAppWidget_FontAttrs_nw__weather_app_widget__font__dy, 0f);
                                // Recycled right after its two reads because a separate TypedArray
                                // is opened for each font that has a style.
                                fontAttrs.recycle();
                            } else {
                                fontDx = fontDy = 0;
                            }
                        } else {
                            fontDx = fontDy = 0;
                        }
                        // The list is chosen by index i, so for i = 1 a theme with two temperature
                        // font paths adds two Fonts to temperatureFonts.
                        fontsAll.get(i).add(new Font(fontsAssetPaths[j].toString(), fontsDisplayNames[j], fontDx, fontDy));
                    }
                } finally {
                    // The attrs array is recycled even if reading a font throws; the main array ta
                    // is still open at this point and is recycled after the drawable ids are read.
                    if (taFontsA != null) taFontsA.recycle();
                }
            }
            // Every drawable id below defaults to 0 when the style leaves it out, and that 0 flows
            // through the maps to the getters.
            resImgWeatherConditionClearNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__clear_night, 0);
            resImgWeatherConditionCloudyRain = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__cloudy_rain, 0);
            resImgWeatherConditionFogCloud = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud, 0);
            resImgWeatherConditionFogCloudDay = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud_day, 0);
            resImgWeatherConditionFogCloudNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud_night, 0);
            resImgWeatherConditionFogDay = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_day, 0);
            resImgWeatherConditionFogNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_night, 0);
            resImgWeatherConditionLightning = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__lightning, 0);
            resImgWeatherConditionLightningNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__lightning_night, 0);
            resImgWeatherConditionNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__night, 0);
            resImgWeatherConditionPartlyCloudy = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__partly_cloudy, 0);
            resImgWeatherConditionPartlyCloudyNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__partly_cloudy_night, 0);
            resImgWeatherConditionRain = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rain, 0);
            resImgWeatherConditionRainDrops = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rain_drops, 0);
            resImgWeatherConditionRainyNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rainy_night, 0);
            resImgWeatherConditionSnowCloud = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_cloud, 0);
            resImgWeatherConditionSnowNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_night, 0);
            resImgWeatherConditionSnowSun = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_sun, 0);
            resImgWeatherConditionSunny = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__sunny, 0);
            resIcCelsius = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__celsius, 0);
            resIcFahrenheit = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__fahrenheit, 0);
            resIcHumidity = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__humidity, 0);
            resIcSunrise = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__sunrise, 0);
            resIcSunset = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__sunset, 0);
            resIcThermometer_0pct = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_0pct, 0);
            resIcThermometer_50pct = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_50pct, 0);
            resIcThermometer_80pct = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_80pct, 0);
            resIcWeatherConditionClearNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__clear_night, 0);
            resIcWeatherConditionCloudyRain = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__cloudy_rain, 0);
            resIcWeatherConditionFogCloud = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud, 0);
            resIcWeatherConditionFogCloudDay = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud_day, 0);
            resIcWeatherConditionFogCloudNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud_night, 0);
            resIcWeatherConditionFogDay = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_day, 0);
            resIcWeatherConditionFogNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_night, 0);
            resIcWeatherConditionLightning = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__lightning, 0);
            resIcWeatherConditionLightningNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__lightning_night, 0);
            resIcWeatherConditionNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__night, 0);
            resIcWeatherConditionPartlyCloudy = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__partly_cloudy, 0);
            resIcWeatherConditionPartlyCloudyNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__partly_cloudy_night, 0);
            resIcWeatherConditionRain = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rain, 0);
            resIcWeatherConditionRainDrops = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rain_drops, 0);
            resIcWeatherConditionRainyNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rainy_night, 0);
            resIcWeatherConditionSnowCloud = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_cloud, 0);
            resIcWeatherConditionSnowNight = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_night, 0);
            resIcWeatherConditionSnowSun = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_sun, 0);
            resIcWeatherConditionSunny = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__sunny, 0);
            resIcWind = ta.getResourceId(R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__wind, 0);
            // Recycled only after the last attribute read; all values the maps need are already in
            // fields.
            ta.recycle();

            // Each condition code has a "d" and an "n" key; in each pair the "n" key gets the
            // night-named drawable, while both map to the same drawables for 09n and 10n.
            mMapWeatherConditionIcons.put("01d", resIcWeatherConditionSunny);
            mMapWeatherConditionImages.put("01d", resImgWeatherConditionSunny);

            mMapWeatherConditionIcons.put("01n", resIcWeatherConditionClearNight);
            mMapWeatherConditionImages.put("01n", resImgWeatherConditionClearNight);

            // Codes 02 and 03 share drawables: both 02d and 03d give the partly-cloudy pair, and
            // both 02n and 03n give the partly-cloudy-night pair.
            mMapWeatherConditionIcons.put("02d", resIcWeatherConditionPartlyCloudy);
            mMapWeatherConditionImages.put("02d", resImgWeatherConditionPartlyCloudy);

            mMapWeatherConditionIcons.put("02n", resIcWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionImages.put("02n", resImgWeatherConditionPartlyCloudyNight);

            mMapWeatherConditionIcons.put("03d", resIcWeatherConditionPartlyCloudy);
            mMapWeatherConditionImages.put("03d", resImgWeatherConditionPartlyCloudy);

            mMapWeatherConditionIcons.put("03n", resIcWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionImages.put("03n", resImgWeatherConditionPartlyCloudyNight);

            // Code 04 uses the fog-cloud day and night drawables, whereas code 50 below uses the
            // plain fog ones.
            mMapWeatherConditionIcons.put("04d", resIcWeatherConditionFogCloudDay);
            mMapWeatherConditionImages.put("04d", resImgWeatherConditionFogCloudDay);

            mMapWeatherConditionIcons.put("04n", resIcWeatherConditionFogCloudNight);
            mMapWeatherConditionImages.put("04n", resImgWeatherConditionFogCloudNight);

            mMapWeatherConditionIcons.put("09d", resIcWeatherConditionCloudyRain);
            mMapWeatherConditionImages.put("09d", resImgWeatherConditionCloudyRain);

            mMapWeatherConditionIcons.put("09n", resIcWeatherConditionRainyNight);
            mMapWeatherConditionImages.put("09n", resImgWeatherConditionRainyNight);

            mMapWeatherConditionIcons.put("10d", resIcWeatherConditionRain);
            mMapWeatherConditionImages.put("10d", resImgWeatherConditionRain);

            mMapWeatherConditionIcons.put("10n", resIcWeatherConditionRainyNight);
            mMapWeatherConditionImages.put("10n", resImgWeatherConditionRainyNight);

            mMapWeatherConditionIcons.put("11d", resIcWeatherConditionLightning);
            mMapWeatherConditionImages.put("11d", resImgWeatherConditionLightning);

            mMapWeatherConditionIcons.put("11n", resIcWeatherConditionLightningNight);
            mMapWeatherConditionImages.put("11n", resImgWeatherConditionLightningNight);

            mMapWeatherConditionIcons.put("13d", resIcWeatherConditionSnowSun);
            mMapWeatherConditionImages.put("13d", resImgWeatherConditionSnowSun);

            mMapWeatherConditionIcons.put("13n", resIcWeatherConditionSnowNight);
            mMapWeatherConditionImages.put("13n", resImgWeatherConditionSnowNight);

            mMapWeatherConditionIcons.put("50d", resIcWeatherConditionFogDay);
            mMapWeatherConditionImages.put("50d", resImgWeatherConditionFogDay);

            mMapWeatherConditionIcons.put("50n", resIcWeatherConditionFogNight);
            mMapWeatherConditionImages.put("50n", resImgWeatherConditionFogNight);

        }

        /**
         * Returns the icon id for a code, for example the fog-cloud-day icon for "04d". It returns
         * 0 for a code not in the map, including null and codes with other case or spacing, and
         * also when the theme left that icon out.
         */
        public int getResIcWeatherCondition(String _id) {
            Integer val = mMapWeatherConditionIcons.get(_id);
            return val != null ? val : 0;
        }

        /**
         * Same lookup as the icon getter but against the image map, so "13n" gives the snow-night
         * image and an unknown code gives 0.
         */
        public int getResImgWeatherCondition(String _id) {
            Integer val = mMapWeatherConditionImages.get(_id);
            return val != null ? val : 0;
        }
    }

    /**
     * Style resource id taken from the themes array; it is kept so ThemeData can be parsed from it
     * later.
     */
    private final int mResStyle;
    /**
     * Computed once in the constructor from the same style, so it is ready from the start while
     * ThemeData is not.
     */
    public final Themes.ColorScheme colorScheme;

    /**
     * Private so that themes are only built by getThemes from the resource list.
     */
    private AppWidgetTheme(Context c, int resStyle) {
        colorScheme = Themes.ColorScheme.getColorScheme(c, resStyle);
        mResStyle = resStyle;
    }

    /**
     * Builds a new ThemeData on every call, reading the style again each time; nothing is cached,
     * and each call's Font objects load their own Typefaces.
     */
    public ThemeData parseThemeData(Context c) {
        return new ThemeData(c, mResStyle);
    }
}
