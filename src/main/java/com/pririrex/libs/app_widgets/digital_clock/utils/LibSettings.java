/*
 * Stores per-widget and shared settings for a digital clock app widget in a SQLite-backed settings
 * provider, and builds Theme objects from theme resources. Each key is a prefix, then the widget
 * id for per-widget values, then a setting name, so one widget's keys share a common start that
 * getCpoToDeleteSettings matches. getThemes parses the normal or the alternate theme list once and
 * keeps it in a static field; getTheme picks the list for a widget and applies its stored index.
 * DateFormat holds a pattern and a case style and formats dates with a new SimpleDateFormat on
 * each call.
 */
package com.pririrex.libs.app_widgets.digital_clock.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.commons.Themes;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LibSettings extends SimpleSettingsProvider
{

    /**
     * Returns a constant file name; any change to this string gives a different file name, so
     * values stored under the old one are no longer read through this provider.
     */
    protected String getDatabaseFileName()
    {
        return "digital-clock-widget.lib-settings.33bc1bac-1c70-4075-acc1-23c04922bcac.sqlite";
    }

    public static final String APPLICATION_ID = "com.pririrex.libs.app_widgets.digital_clock";

    /**
     * Both asset paths are computed once at class load from APPLICATION_ID; ASSET_PATH_FONTS is
     * the "fonts" folder joined under the root.
     */
    public static final String ASSET_PATH_ROOT = CommonRes.applicationIdToAssetPathRoot(APPLICATION_ID);
    public static final String ASSET_PATH_FONTS = CommonRes.joinPaths(ASSET_PATH_ROOT, "fonts");

    /**
     * Passed to every SimpleSettings call and to the content URI below, so all reads, writes and
     * deletes in this file go to this provider class.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    /**
     * Groups theme loading with the key prefix; DigitalClockAppWidgets extends it and adds its own
     * segment to the prefix.
     */
    public static class AppWidgets
    {

        /**
         * Cache for the normal theme list, filled by the first getThemes call with alt false and
         * returned as is after that.
         */
        private static Theme[] mThemes;
        /**
         * Cache for the alternate theme list, filled and used in the same way when alt is true.
         */
        private static Theme[] mThemes_Alt;

        /**
         * Returns the parsed themes for one list, from the cache when present. The first call per
         * flag walks the resources: the theme list, then each theme's styled attributes, then its
         * date and time format lists and its background. Callers get the cached array itself, so
         * changes to its elements are seen by later callers.
         */
        public static Theme[] getThemes(Context context, boolean alt)
        {
            if (!alt && mThemes != null)
                return mThemes;
            else if (alt && mThemes_Alt != null)
                return mThemes_Alt;
            // The flag picks one of two array resources; the parsed result goes into the matching
            // cache field below.
            final int resThemeList = !alt
                    ? R.array.nw__digital_clock_app_widget__app_widget_themes
                    : R.array.nw__digital_clock_app_widget__app_widget_themes__alt;
            //noinspection ResourceType
            final TypedArray themes_ta = context.getResources().obtainTypedArray(resThemeList);
            // The try ensures the outer typed array is recycled in finally, whether parsing
            // finishes or throws.
            try
            {
                // One Theme per entry of the list; an empty list yields an empty array, which
                // getTheme cannot index.
                Theme[] value = new Theme[themes_ta.length()];
                for (int i = 0; i < themes_ta.length(); i++)
                {
                    // Each entry is a style resource id; 0 is the fallback when the entry is not a
                    // reference.
                    final int resTheme = themes_ta.getResourceId(i, 0);
                    Themes.ColorScheme colorScheme = Themes.ColorScheme.getColorScheme(context, resTheme);
                    //noinspection ResourceType
                    final TypedArray theme_a = context.obtainStyledAttributes(resTheme, R.styleable.Nw__DigitalClockAppWidget__Theme);
                    // The fonts attribute is read with fallback 0 and passed straight to
                    // Font.fromArray, so every theme must set it.
                    Font<?>[] fonts = Font.fromArray(context, theme_a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_res_f869b0ab__fonts, 0));
                    // Stays null when the theme has no highlight fonts attribute, so
                    // Theme.highlightFonts may be null.
                    Font<?>[] highlightFonts = null;
                    final int resHighlightFonts = theme_a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__highlight_fonts, 0);
                    if (resHighlightFonts != 0)
                    {
                        highlightFonts = Font.fromArray(context, resHighlightFonts);
                    }
                    // Slot 0 holds date formats and slot 1 time formats; the order must match
                    // resDateTimeFormatLists, and the Theme constructor takes them as dateFormats
                    // then timeFormats.
                    final DateFormat[][] dateTimeFormats = new DateFormat[2][];
                    final int[] resDateTimeFormatLists = new int[]{
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__date_formats,
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__time_formats,
                    };
                    // Runs twice: first for the date format list, then for the time format list,
                    // each a typed array of DateFormat style resources.
                    for (int ii = 0; ii < dateTimeFormats.length; ii++)
                    {
                        //noinspection ResourceType
                        final TypedArray dateTimeFormatList_ta = context.getResources()
                                .obtainTypedArray(theme_a.getResourceId(resDateTimeFormatLists[ii], 0));
                        // Sized from the list, so a theme may have any number of formats; the
                        // stored date and time format indexes point into these arrays.
                        dateTimeFormats[ii] = new DateFormat[dateTimeFormatList_ta.length()];
                        for (int iii = 0; iii < dateTimeFormatList_ta.length(); iii++)
                        {
                            //noinspection ResourceType
                            final TypedArray dateTimeFormat_a = context.obtainStyledAttributes(dateTimeFormatList_ta.getResourceId(iii, 0),
                                    R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat);
                            // The pattern goes unchanged to SimpleDateFormat in DateFormat.format.
                            final String pattern = dateTimeFormat_a.getString(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern);
                            final CharSequence[] patternParts_array = dateTimeFormat_a.getTextArray(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_parts);
                            // Stays null when the attribute is missing; entries that are null in
                            // the text array stay null in the copied String array.
                            String[] patternParts = null;
                            if (patternParts_array != null)
                            {
                                patternParts = new String[patternParts_array.length];
                                for (int iiii = 0; iiii < patternParts_array.length; iiii++)
                                {
                                    if (patternParts_array[iiii] != null)
                                    {
                                        patternParts[iiii] = patternParts_array[iiii].toString();
                                    }
                                }
                            }
                            final int patternFieldsResource = dateTimeFormat_a.getResourceId(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_fields, 0);
                            // Stays null unless the attribute holds a resource id greater than 0.
                            int[] patternFields = null;
                            if (patternFieldsResource > 0)
                            {
                                patternFields = context.getResources().getIntArray(patternFieldsResource);
                            }
                            // Missing text style reads as 0, which is TEXT_STYLE_NORMAL, so the
                            // text keeps its case.
                            int textStyle = dateTimeFormat_a.getInteger(R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__text_style, 0);
                            // Recycled after every attribute is read and before the DateFormat is
                            // built, so no read touches a recycled array.
                            dateTimeFormat_a.recycle();

                            dateTimeFormats[ii][iii] = new DateFormat(pattern, patternParts, patternFields, textStyle);
                        }
                        // Each format list is recycled after its entries are copied out, once per
                        // pass of the outer loop.
                        dateTimeFormatList_ta.recycle();
                    }
                    final int resIcAppWidgetSettings = theme_a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__icon__app_widget_settings, 0);

                    final int resBgr = theme_a.getResourceId(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                    // The resource type name decides how the background is read; every theme needs
                    // this attribute, because getResourceTypeName throws
                    // Resources.NotFoundException for id 0.
                    final String bgrTypeName = context.getResources().getResourceTypeName(resBgr);
                    // Only one of the two background forms gets filled: the id arrays stay null
                    // for a color background, and the color stays 0 with no shape for a list
                    // background.
                    int[] bgDrawableResIds = null;
                    int[] bgDisplayNameResIds = null;
                    int backgroundColor = 0;
                    boolean backgroundThemecraftShape = false;
                    float cornerRadius = 0;
                    // A plain color reference gives one solid color with an optional shape flag
                    // and corner radius.
                    if (TextUtils.equals("color", bgrTypeName))
                    {
                        backgroundColor = theme_a.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                        backgroundThemecraftShape = theme_a.getBoolean(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape, false);
                        cornerRadius = theme_a.getDimension(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape__corner_radius, 0.0f);
                    } else
                    {
                        // Anything else is read as an array of background styles, each naming a
                        // drawable and a display name; both id arrays share an index, so entry k
                        // of one matches entry k of the other.
                        final TypedArray bgrArray_ta = context.getResources().obtainTypedArray(resBgr);
                        bgDrawableResIds = new int[bgrArray_ta.length()];
                        bgDisplayNameResIds = new int[bgrArray_ta.length()];
                        for (int ii = 0; ii < bgrArray_ta.length(); ii++)
                        {
                            final int resBg = bgrArray_ta.getResourceId(ii, 0);
                            final TypedArray bg_ta = context.obtainStyledAttributes(resBg, R.styleable.Nw_DigitalClockAppWidget_Background);
                            bgDrawableResIds[ii] = bg_ta.getResourceId(R.styleable.Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__bgr, 0);
                            bgDisplayNameResIds[ii] = bg_ta.getResourceId(R.styleable.Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__display_name, 0);
                            bg_ta.recycle();
                        }
                        bgrArray_ta.recycle();
                    }
                    final int bgrShadowColor = theme_a.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color, 0);
                    // Missing gravity reads as 0, the same value as Theme.GRAVITY_TOP.
                    final int bgrShadowColorVerticalGravity = theme_a.getInteger(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color__vertical_gravity, 0);
                    // Recycled only after the shadow attributes, which are the last values read
                    // from the theme style.
                    theme_a.recycle();
                    value[i] = new Theme(colorScheme, fonts, highlightFonts, dateTimeFormats[0], dateTimeFormats[1],
                            resIcAppWidgetSettings,
                            bgDrawableResIds,
                            bgDisplayNameResIds,
                            backgroundColor,
                            backgroundThemecraftShape,
                            cornerRadius,
                            bgrShadowColor,
                            bgrShadowColorVerticalGravity);
                }
                // Only a fully built array reaches the cache, so an exception during parsing
                // leaves the cache empty and the next call tries again.
                if (!alt)
                {
                    mThemes = value;
                } else
                {
                    mThemes_Alt = value;
                }
                return value;
            } finally
            {
                themes_ta.recycle();
            }
        }


        /**
         * Holds the values parsed for one theme; every field is final and set only by the private
         * constructor, so only getThemes creates instances.
         */
        public static class Theme
        {

            /**
             * Compared with backgroundShadowColorVerticalGravity, which reads 0 (top) when the
             * theme leaves it out.
             */
            public static final int GRAVITY_TOP = 0;
            public static final int GRAVITY_BOTTOM = 1;

            public static final float TIME_MIN_TEXT_SIZE_SP = 40;

            public static final float CONTENT_PADDING_DP = 2;

            public final Themes.ColorScheme colorScheme;
            public final Font<?>[] fonts;
            /**
             * May be null when the theme defines no highlight fonts; check before use.
             */
            public final Font<?>[] highlightFonts;
            /**
             * The shared date format index picks from this array; the stored index is not checked
             * against its length here.
             */
            public final DateFormat[] dateFormats;
            public final DateFormat[] timeFormats;
            public final int resIcAppWidgetSettings;
            /**
             * Null for a color background; otherwise filled in step with
             * backgroundDisplayNameResIds.
             */
            public final int[] backgroundDrawableResIds;
            public final int[] backgroundDisplayNameResIds;

            /**
             * Only set for a color background; 0 when the background is a drawable list.
             */
            public final int backgroundColor;
            public final boolean backgroundThemecraftShape;
            public final float backgroundThemecraftShapeCornerRadius;

            /**
             * The shadow color.
             */
            public final int backgroundShadowColor;
            /**
             * Vertical gravity of the shadow.
             */
            public final int backgroundShadowColorVerticalGravity;

            /**
             * Private so that themes come only from getThemes; arrays are stored by reference, not
             * copied.
             */
            private Theme(Themes.ColorScheme colorScheme, Font<?>[] fonts, Font<?>[] highlightFonts,
                          DateFormat[] dateFormats, DateFormat[] timeFormats, int resIcAppWidgetSettings,
                          int[] backgroundDrawableResIds,
                          int[] backgroundDisplayNameResIds, int backgroundColor,
                          boolean backgroundThemecraftShape,
                          float backgroundThemecraftShapeCornerRadius,
                          int backgroundShadowColor, int backgroundShadowColorVerticalGravity)
            {
                this.colorScheme = colorScheme;
                this.fonts = fonts;
                this.highlightFonts = highlightFonts;
                this.dateFormats = dateFormats;
                this.timeFormats = timeFormats;
                this.resIcAppWidgetSettings = resIcAppWidgetSettings;
                this.backgroundDrawableResIds = backgroundDrawableResIds;
                this.backgroundDisplayNameResIds = backgroundDisplayNameResIds;
                this.backgroundColor = backgroundColor;
                this.backgroundThemecraftShape = backgroundThemecraftShape;
                this.backgroundThemecraftShapeCornerRadius = backgroundThemecraftShapeCornerRadius;
                this.backgroundShadowColor = backgroundShadowColor;
                this.backgroundShadowColorVerticalGravity = backgroundShadowColorVerticalGravity;
            }

            /**
             * Derives the date text size from the date-time text size; for example 70 gives 70 /
             * 3.5 = 20.
             */
            public static final float getTextSizeForDate(float textSizeForDateTime)
            {
                return textSizeForDateTime / 3.5f;
            }

            public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 85;

        }






        /**
         * Base segment of every key; subclasses add to it, so changing it moves every stored key.
         */
        protected String getKeyPrefix()
        {
            return "app_widgets";
        }

        /**
         * Protected, so only subclasses such as DigitalClockAppWidgets create instances.
         */
        protected AppWidgets()
        {
        }

    }

    /**
     * Per-widget getters and setters built on the key prefix "app_widgets.digital_clocks"; for
     * widget 42 the theme key is "app_widgets.digital_clocks.42.theme_index".
     */
    public static final class DigitalClockAppWidgets extends AppWidgets
    {

        /**
         * Created once with the class and shared by every caller; the constructor is protected, so
         * code outside this class hierarchy uses this instance.
         */
        public static final DigitalClockAppWidgets i = new DigitalClockAppWidgets();

        private static final String KEY_THEME_INDEX = "theme_index";
        private static final String KEY_SHOW_DATE = "show_date";
        private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
        private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
        private static final String KEY_HIGHLIGHT_DAY = "highlight_day";
        private static final String KEY_APP_SHORTCUT = "app_shortcut";
        private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
        private static final String KEY_BACKGROUND_COLOR = "background_color";
        private static final String KEY_FONT_INDEX = "font_index";
        private static final String KEY_AM_PM_FONT_INDEX = "am_pm_font_index";
        private static final String KEY_DATE_FONT_INDEX = "date_font_index";
        private static final String KEY_BACKGROUND_INDEX = "background_index";
        private static final String KEY_TEXT_COLOR = "text_color";

        /**
         * Stores an index into the theme list for this widget; the value is not checked here, and
         * getTheme checks it on read.
         */
        public final void setThemeIndex(Context context, int appWidgetId, int value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_THEME_INDEX, value);
        }

        public final int getThemeIndex(Context context, int appWidgetId)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_THEME_INDEX, 0);
        }

        /**
         * Chooses the normal or alternate list from the widget id, then clamps the stored index: a
         * stored 5 with 3 themes falls back to 0, so the list must hold at least one theme.
         */
        public final Theme getTheme(Context context, int appWidgetId)
        {
            final Theme[] themes = AppWidgets.getThemes(context, CommonSettings.isAppWidgetAlternate(appWidgetId));
            int themeIndex = getThemeIndex(context, appWidgetId);
            //Just make sure the value is correct.
            if (themeIndex < 0 || themeIndex >= themes.length)
            {
                themeIndex = 0;
            }
            return themes[themeIndex];
        }

        public final boolean isDateShown(Context context, int appWidgetId)
        {
            // Defaults to false, so the date is hidden until it is turned on for that widget.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_SHOW_DATE, false);
        }

        public final void setDateShown(Context context, int appWidgetId, boolean value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_SHOW_DATE, value);
        }

        /**
         * Shared by all widgets: the key has no widget id, for example
         * "app_widgets.digital_clocks.date_format_index".
         */
        public final int getDateFormatIndex(Context context)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + KEY_DATE_FORMAT_INDEX, 0);
        }

        public final void setDateFormatIndex(Context context, int index)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + KEY_DATE_FORMAT_INDEX, index);
        }

        public final boolean isHighlightDay(Context context, int appWidgetId)
        {
            // Defaults to true, unlike isDateShown.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_HIGHLIGHT_DAY, true);
        }

        public final void setHighlightDay(Context context, int appWidgetId, boolean value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_HIGHLIGHT_DAY, value);
        }

        /**
         * Also shared by all widgets, since the key has no widget id, so the per-widget delete in
         * getCpoToDeleteSettings keeps it.
         */
        public final int getTimeFormatIndex(Context context)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + KEY_TIME_FORMAT_INDEX, 0);
        }

        public final void setTimeFormatIndex(Context context, int index)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + KEY_TIME_FORMAT_INDEX, index);
        }

        public final int getFontIndex(Context context, int appWidgetId)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_FONT_INDEX, 0);
        }

        public final void setFontIndex(Context context, int appWidgetId, int fontIndex)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_FONT_INDEX, fontIndex);
        }

        public final int getAmpmFontIndex(Context context, int appWidgetId)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_AM_PM_FONT_INDEX, 0);
        }

        public final void setAmpmFontIndex(Context context, int appWidgetId, int value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_AM_PM_FONT_INDEX, value);
        }

        public final int getDateFontIndex(Context context, int appWidgetId)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_DATE_FONT_INDEX, 0);
        }

        public final void setDateFontIndex(Context context, int appWidgetId, int value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_DATE_FONT_INDEX, value);
        }

        /**
         * Returns null both when the key is absent and when it holds an empty string.
         */
        public final ComponentName getAppShortcut(Context context, int appWidgetId)
        {
            final String value = SimpleSettings.getValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_APP_SHORTCUT);
            return TextUtils.isEmpty(value) ? null : ComponentName.unflattenFromString(value);
        }

        /**
         * A null value deletes the key rather than storing an empty string; a non-null value is
         * saved in flattenToString form, which getAppShortcut turns back into a ComponentName.
         */
        public final void setAppShortcut(Context context, int appWidgetId, ComponentName value)
        {
            final String key = getKeyPrefix() + "." + appWidgetId + "." + KEY_APP_SHORTCUT;
            if (value == null)
            {
                SimpleSettings.deleteKey(context, CLASS, key);
            } else
            {
                SimpleSettings.setValue(context, CLASS, key, value.flattenToString());
            }
        }

        public final boolean isButtonSettingsShown(Context context, int appWidgetId)
        {
            // Defaults to true, so the settings button shows until it is turned off.
            return SimpleSettings.getBoolean(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_SHOW_BUTTON_SETTINGS, true);
        }

        public final void setButtonSettingsShown(Context context, int appWidgetId, boolean value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_SHOW_BUTTON_SETTINGS, value);
        }

        /**
         * The caller supplies the fallback, often the theme's backgroundColor, since there is no
         * fixed default here.
         */
        public final int getBackgroundColor(Context context, int appWidgetId, int defaultValue)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_BACKGROUND_COLOR, defaultValue);
        }

        public final void setBackgroundColor(Context context, int appWidgetId, int value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_BACKGROUND_COLOR, value);
        }

        /**
         * Index into the theme's background arrays; it is not checked against their length here.
         */
        public final int getBackgroundIndex(Context context, int appWidgetId)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_BACKGROUND_INDEX, 0);
        }

        public final void setBackgroundIndex(Context context, int appWidgetId, int value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_BACKGROUND_INDEX, value);
        }

        /**
         * Returns 0 when nothing is stored.
         */
        public final int getTextColor(Context context, int appWidgetId)
        {
            return SimpleSettings.getInt(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_TEXT_COLOR, 0);
        }

        public final void setTextColor(Context context, int appWidgetId, int value)
        {
            SimpleSettings.setValue(context, CLASS, getKeyPrefix() + "." + appWidgetId + "." + KEY_TEXT_COLOR, value);
        }

        /**
         * Builds a delete for every key that begins with this widget's prefix, such as
         * "app_widgets.digital_clocks.42.%"; nothing is deleted until the caller applies the
         * operation, and shared keys without a widget id stay.
         */
        public final ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId)
        {
            return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context, CLASS, LibSettings.SimpleSettings.class))
                    .withSelection("key LIKE '" + getKeyPrefix() + "." + appWidgetId + ".%'", null).build();
        }

        /**
         * Adds the digital clock segment to the base prefix, giving "app_widgets.digital_clocks".
         */
        protected String getKeyPrefix()
        {
            return super.getKeyPrefix() + ".digital_clocks";
        }

        protected DigitalClockAppWidgets()
        {
        }

    }

    /**
     * Holds one display format: a SimpleDateFormat pattern, optional pattern parts and fields
     * taken from resources, and a case style applied after formatting.
     */
    public static class DateFormat
    {

        /**
         * One fixed moment, built in the default time zone when the class loads, used by getSample
         * so every format shows the same moment.
         */
        public static final Date SAMPLE_DATE;

        static
        {
            SAMPLE_DATE = new GregorianCalendar(2099, Calendar.DECEMBER, 31, 23, 59, 0).getTime();
        }

        public final String pattern;
        /**
         * May be null, and may hold null entries, as copied by getThemes.
         */
        public final String[] patternParts;
        /**
         * May be null when the format defines no fields resource.
         */
        public final int[] patternFields;
        public final int textStyle;

        /**
         * Public and unchecked, so callers may pass null parts or fields, as getThemes does.
         */
        public DateFormat(String pattern, String[] patternParts, int[] patternFields, int textStyle)
        {
            this.pattern = pattern;
            this.patternParts = patternParts;
            this.patternFields = patternFields;
            this.textStyle = textStyle;
        }

        /**
         * Values of textStyle used in format; any other value is treated like TEXT_STYLE_NORMAL.
         */
        public static final int TEXT_STYLE_NORMAL = 0;
        public static final int TEXT_STYLE_UPPER = 1;
        public static final int TEXT_STYLE_LOWER = 2;

        public final String getSample()
        {
            return format(SAMPLE_DATE);
        }

        public final String format(Date value)
        {
            // A new SimpleDateFormat on each call uses the default locale and time zone and shares
            // no formatter between threads.
            final String result = new SimpleDateFormat(pattern).format(value);
            switch (textStyle)
            {
                case TEXT_STYLE_LOWER:
                    // Case is changed with the default locale, so with TEXT_STYLE_UPPER "Mon"
                    // becomes "MON".
                    return result.toLowerCase();
                case TEXT_STYLE_UPPER:
                    return result.toUpperCase();
                default:
                    return result;
            }
        }

        /**
         * Wraps milliseconds since the epoch in a Date and formats it the same way.
         */
        public final String format(long dateInMs)
        {
            return format(new Date(dateInMs));
        }

    }

}
