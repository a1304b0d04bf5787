/*
 * Turns a battery widget provider into an immutable set of drawing settings read from a style
 * resource. The provider class picks a style, the constructor reads that style's attributes once
 * into final fields, and the result is cached per class in a static map for the life of the
 * process. The lookups by widget id, provider info and component name narrow step by step down to
 * a class. Each of them falls back to the circle provider class when the widget is unknown, its
 * class cannot be loaded, or it is not a battery provider. Callers only read the public fields,
 * which are final.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.FlatRectangleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider__Alt;

import java.util.HashMap;
import java.util.Map;

public class AppWidgetTheme {

    /**
     * Values expected in percentSymbolVerticalGravity, which defaults to GRAVITY_TOP when the
     * style omits it.
     */
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_CENTER = 1;
    public static final int GRAVITY_BOTTOM = 2;

    /**
     * Values expected in appWidgetStyle; STYLE_CIRCLE is the default when the style does not set
     * one.
     */
    public static final int STYLE_CIRCLE = 0;
    public static final int STYLE_RECTANGLE = 1;
    public static final int STYLE_LINES = 2;
    public static final int STYLE_RECTANGLE_THEMECRAFT = 3;
    public static final int STYLE_CIRCLE_CUSTOM = 4;
    public static final int STYLE_RECTANGLE_CUSTOM = 5;

    /**
     * An 8-bit alpha: 0x55 is 85 of 255, about one third opacity.
     */
    public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 0x55;

    /**
     * Keyed by provider class. Entries are added only inside the synchronized getInstance and are
     * never removed, so each class gets one theme per process, built with whichever context asked
     * first.
     */
    private static final Map<Class<?>, AppWidgetTheme> MAP_APP_WIDGET_THEMES =
            new HashMap<>();

    /**
     * Static synchronized, so two threads asking for the same class cannot both build and store a
     * theme. A failing constructor throws before put, leaving no entry behind.
     */
    public static synchronized AppWidgetTheme getInstance(Context context,
                                                          Class<? extends CircleBatteryAppWidgetProvider> appWidgetProviderClass) {
        AppWidgetTheme theme = MAP_APP_WIDGET_THEMES.get(appWidgetProviderClass);
        if (theme == null) {
            theme = new AppWidgetTheme(context, appWidgetProviderClass);
            MAP_APP_WIDGET_THEMES.put(appWidgetProviderClass, theme);
        }
        return theme;
    }

    /**
     * Loads the provider class by name and keeps it only if it extends
     * CircleBatteryAppWidgetProvider. For example, a RectangleBatteryAppWidgetProvider__Alt
     * component yields the rectangle alternate theme, while a null component, an unrelated class
     * or a load failure yields the circle theme.
     */
    public static AppWidgetTheme getInstance(Context context, ComponentName appWidgetComponentName) {
        if (appWidgetComponentName == null) {
            return getInstance(context, CircleBatteryAppWidgetProvider.class);
        }
        try {
            Class<?> cls = Class.forName(appWidgetComponentName.getClassName());
            cls = CircleBatteryAppWidgetProvider.class.isAssignableFrom(cls) ? cls : CircleBatteryAppWidgetProvider.class;
            // The raw cast is needed because the compiler cannot see the isAssignableFrom check;
            // that check makes the cast hold at run time.
            return getInstance(context, (Class) cls);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return getInstance(context, CircleBatteryAppWidgetProvider.class);
    }

    public static AppWidgetTheme getInstance(Context context, AppWidgetProviderInfo appWidgetProviderInfo) {
        // A null info becomes a null component, which maps to the circle theme.
        return getInstance(context, appWidgetProviderInfo != null ? appWidgetProviderInfo.provider : null);
    }

    public static AppWidgetTheme getInstance(Context context, int appWidgetId) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetInfo returns null for an id with no bound widget, so an unknown id also ends
        // in the circle theme.
        return getInstance(context, appWidgetManager.getAppWidgetInfo(appWidgetId));
    }

    // ================================================================================
    // instance
    // ================================================================================

    public final int themeStyle;

    /**
     * One of the STYLE_* constants, read as an integer from the style.
     */
    public final int appWidgetStyle;

    /**
     * The base color.
     */
    public final int baseColor;

    /**
     * Whether the text exists.
     */
    public final boolean hasText;
    /**
     * Null when the style sets no font, since getString returns null for a missing attribute.
     */
    public final String assetFont;
    /**
     * Read like the other ratios: a float is used as is, and a fraction is scaled by base 1.
     */
    public final float fontDx, fontDy;

    /**
     * Border properties.
     */
    public final boolean hasBorder;
    public final int borderColor;
    /**
     * A ratio and its upper bound; like every ratio here, each comes from either a float or a
     * percent fraction.
     */
    public final float borderSizeRatio, borderSizeRatioMax;

    /**
     * Progress properties.
     */
    public final boolean hasProgressOptions;
    public final int progressColor;
    public final float progressSizeRatio, progressSizeRatioMax;

    /**
     * Percent-symbol properties.
     */
    public final int percentSymbolVerticalGravity;

    /**
     * Background properties.
     */
    public final boolean hasBackground;
    public final int backgroundColor;
    /**
     * Defaults to false, unlike the other boolean flags, which default to true.
     */
    public final boolean supportRangeOfBackgroundColors;
    /**
     * Defaults to transparent, so there is no shadow colour unless the style sets one.
     */
    public final int backgroundShadowColor;

    /**
     * Text properties.
     */
    public final float textSizeRatio, textSizeRatioMax;
    public final float textStrokeRatio;

    /**
     * Top cap properties.
     */
    public final float
            topCapWidthRatio,
            topCapHeightRatio;

    /**
     * Border and progress properties.
     */
    public final float borderAndProgressPaddingRatio;

    /**
     * Background properties.
     */
    public final float backgroundPaddingRatio;

    /**
     * Drawables
     */
    public final int customBackgroundDrawableId;
    /**
     * Each drawable id defaults to 0 when the style leaves it out, and Android never uses 0 for a
     * real resource.
     */
    public final int customProgressDrawableId,
            customProgressStartDrawableId, customProgressEndDrawableId;

    /**
     * The icon for the activity that is meant to configure the app widget.
     */
    public final int resIcAppWidgetSettings;

    /**
     * Picks the style by exact class identity. A subclass not listed here, and
     * FlatRectangleBatteryAppWidgetProvider__Alt itself, takes the last branch and gets the flat
     * rectangle alternate style.
     */
    private AppWidgetTheme(Context context, Class<? extends CircleBatteryAppWidgetProvider> appWidgetProviderClass) {

        if (appWidgetProviderClass == CircleBatteryAppWidgetProvider.class) {
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__circle;
        } else if (appWidgetProviderClass == CircleBatteryAppWidgetProvider__Alt.class) {
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__circle__alt;
        } else if (appWidgetProviderClass == RectangleBatteryAppWidgetProvider.class) {
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__rectangle;
        } else if (appWidgetProviderClass == RectangleBatteryAppWidgetProvider__Alt.class) {
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__rectangle__alt;
        } else if (appWidgetProviderClass == FlatRectangleBatteryAppWidgetProvider.class) {
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__flat_rectangle;
        } else {
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__flat_rectangle__alt;
        }

        // Reads the listed attributes from that style resource rather than from the context's
        // current theme. The array must be recycled, which the finally block does even when a read
        // throws.
        final TypedArray typedArray = context.obtainStyledAttributes(
                themeStyle,
                R.styleable.mbw_31f102d8__battery_widget_theme);

        try {
            appWidgetStyle = typedArray.getInteger(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__widget_style,
                    STYLE_CIRCLE);

            // Colour defaults: base, border and progress are white, background is black, and the
            // shadow is transparent.
            baseColor = typedArray.getColor(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__base_color,
                    Color.WHITE);

            hasText = typedArray.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_text,
                    true);
            assetFont = typedArray.getString(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__asset_font);

            hasBorder = typedArray.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_border,
                    true);
            borderColor = typedArray.getColor(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_color,
                    Color.WHITE);

            hasProgressOptions = typedArray.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_has_options,
                    true);
            progressColor = typedArray.getColor(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_color,
                    Color.WHITE);

            // An integer compared with the GRAVITY_* constants; it means top when unset.
            percentSymbolVerticalGravity = typedArray.getInteger(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__percent_symbol__vertical_gravity,
                    GRAVITY_TOP);

            hasBackground = typedArray.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_background,
                    true);
            backgroundColor = typedArray.getColor(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_color,
                    Color.BLACK);
            supportRangeOfBackgroundColors = typedArray.getBoolean(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__support__range_of_background_colors,
                    false);
            backgroundShadowColor = typedArray.getColor(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_shadow_color,
                    Color.TRANSPARENT);

            {
                // peekValue returns null when the style lacks the attribute, so each style must
                // define every ratio attribute read this way. A float is used as is. Otherwise the
                // value is read as a fraction with base 1 and parent base 0, so 40% gives 0.4
                // while 40%p gives 0.
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__top_cap_width);
                topCapWidthRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__top_cap_height);
                topCapHeightRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }

            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_size);
                textSizeRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_stroke_ratio);
                textStrokeRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_size__max);
                textSizeRatioMax = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }

            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__font_dx);
                fontDx = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__font_dy);
                fontDy = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }

            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_size);
                borderSizeRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_size__max);
                borderSizeRatioMax = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }

            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_size);
                progressSizeRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_size__max);
                progressSizeRatioMax = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }

            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_and_progress_padding);
                borderAndProgressPaddingRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }
            {
                TypedValue typedValue = typedArray.peekValue(
                        R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_padding);
                backgroundPaddingRatio = (typedValue.type != TypedValue.TYPE_FLOAT) ? typedValue.getFraction(1, 0) :
                        typedValue.getFloat();
            }

            // 0 means the style names no custom drawable.
            customBackgroundDrawableId = typedArray.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_drawable, 0);
            customProgressDrawableId = typedArray.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_drawable, 0);
            customProgressStartDrawableId = typedArray.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_start_drawable, 0);
            customProgressEndDrawableId = typedArray.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_end_drawable, 0);

            // Also 0 when the style gives no settings icon.
            resIcAppWidgetSettings = typedArray.getResourceId(
                    R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__icon__app_widget_settings,
                    0);

        } finally {
            // Runs whether or not a read threw. A throw still aborts construction, so the theme
            // never reaches the cache.
            typedArray.recycle();
        }
    }

}
