package com.pririrex.libs.app_widgets.weather.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;

import java.util.Calendar;

/**
 * Settings provider for the weather app widget library. Each widget's values are stored under keys
 * of the form "app_widgets.<appWidgetId>.<name>". Unit settings use "app_widgets.<name>" and apply
 * to all widgets.
 */
public final class LibSettings extends SimpleSettingsProvider {

    public static final String LIB_CODE_NAME = "weather-app-widget";

    public static final String UID = "3de48709-aa4a-4b07-8f7f-f3a76b854a66";

    /**
     * Passed to every SimpleSettings call so that reads and writes go to this provider's database.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        // The file name combines the library code name and UID, so it does not clash with other
        // libraries' settings databases.
        return LIB_CODE_NAME + ".lib-settings." + UID + ".sqlite";
    }

    /**
     * Per-widget and global display settings. Every getter returns a default when nothing is
     * stored, so a new widget needs no setup.
     */
    public static final class AppWidgets {

        private static final String KEY_PREFIX = "app_widgets";

        private static final String KEY_CITY_ID = "city_id";
        private static final String KEY_AUTO_FIND_CITY = "auto_find_city";
        private static final String KEY_MEASUREMENT_SYSTEM = "measurement_system";
        private static final String KEY_WIND_SPEED = "wind_speed";
        private static final String KEY_SHOW_HEADER = "show_header";
        private static final String KEY_SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";
        private static final String KEY_SHOW_5_DAY_FORECAST = "show_5_days_forecast";
        private static final String KEY_SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
        private static final String KEY_SHOW_BACKGROUND = "show_background";
        private static final String KEY_SHOW_TEXT_SHADOW = "show_text_shadow";
        private static final String KEY_BACKGROUND_TRANSPARENCY = "background_transparency";
        private static final String KEY_THEME_INDEX = "theme_index";
        private static final String KEY_TEMPERATURE_FONT_INDEX = "temperature_font_index";
        private static final String KEY_NORMAL_FONT_INDEX = "normal_font_index";
        private static final String KEY_OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";
        private static final String KEY_WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";

        private AppWidgets() {
        }

        /* THE SETTINGS */

        /**
         * Sets the city ID for widget.
         *
         * @param context
         * @param appWidgetId
         * @param value       the city ID to set.
         */
        public static void setCityId(Context context, int appWidgetId, long value) {
            // This key is used alone by setCityId. The auto-find flag is stored separately, and
            // both can exist at once.
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_CITY_ID, value);
        }

        /**
         * Gets the city ID for widget.
         *
         * @param context
         * @param appWidgetId
         * @return the city ID.
         */
        public static long getCityId(Context context, int appWidgetId) {
            // -1 is the value returned when no city has been stored.
            return SimpleSettings.getLong(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_CITY_ID, -1);
        }

        /**
         * Sets if the widget should use software's location service. If {@code true} here, {@link
         * #setCityId(android.content.Context, int, long)} will be ignored.
         *
         * @param context
         * @param appWidgetId
         * @param value       {@code true} to use auto-find city, {@code false} otherwise.
         */
        public static void setUseAutoFindCity(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_AUTO_FIND_CITY, value);
        }

        /**
         * Checks if the widget is currently using auto-find city. Use this instead of {@link #getCityId(android.content.Context,
         * int)}.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if the widget is using auto-find city, {@code false} otherwise.
         */
        public static boolean isUsingAutoFindCity(Context context, int appWidgetId) {
            // Auto-find defaults to true, so a widget with no stored settings uses location until
            // a city is chosen.
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_AUTO_FIND_CITY, true);
        }

        /**
         * Sets measurement system.
         *
         * @param context
         * @param value
         * @see MeasurementSystem
         * @see #getMeasurementSystem(android.content.Context)
         */
        public static void setMeasurementSystem(Context context, MeasurementSystem value) {
            // The enum ordinal is stored, not the name. Reordering or inserting constants in
            // MeasurementSystem changes what existing stored values mean.
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + KEY_MEASUREMENT_SYSTEM, value.ordinal());
        }

        /**
         * Gets measurement system.
         *
         * @param context
         * @return measurement system.
         * @see MeasurementSystem
         * @see #setMeasurementSystem(android.content.Context, MeasurementSystem)
         */
        public static MeasurementSystem getMeasurementSystem(Context context) {
            // The default is IMPERIAL, both when nothing is stored and when the stored index is
            // invalid.
            int index = SimpleSettings.getInt(context, CLASS, KEY_PREFIX + '.' + KEY_MEASUREMENT_SYSTEM,
                    MeasurementSystem.IMPERIAL.ordinal());
            // A stored ordinal outside the current enum range, such as one left after constants
            // were removed, falls back to IMPERIAL instead of throwing.
            if (index < 0 || index >= MeasurementSystem.values().length)
                index = MeasurementSystem.IMPERIAL.ordinal();
            return MeasurementSystem.values()[index];
        }

        /**
         * Sets wind speed unit.
         *
         * @param context
         * @param value
         * @see #getWindSpeed(android.content.Context)
         * @see WindSpeed
         */
        public static void setWindSpeed(Context context, WindSpeed value) {
            // As with the measurement system, the ordinal is stored, so the order of the WindSpeed
            // constants is part of the stored format.
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + KEY_WIND_SPEED, value.ordinal());
        }

        /**
         * Gets wind speed unit.
         *
         * @param context
         * @return wind speed unit.
         * @see #setWindSpeed(android.content.Context, WindSpeed)
         * @see WindSpeed
         */
        public static WindSpeed getWindSpeed(Context context) {
            int index = SimpleSettings.getInt(context, CLASS, KEY_PREFIX + '.' + KEY_WIND_SPEED, WindSpeed.MILES_PER_HOUR.ordinal());
            // A stored index that is out of range falls back to MILES_PER_HOUR.
            if (index < 0 || index >= WindSpeed.values().length)
                index = WindSpeed.MILES_PER_HOUR.ordinal();
            return WindSpeed.values()[index];
        }

        /**
         * Sets to show/hide header.
         *
         * @param context
         * @param appWidgetId
         * @param value
         * @see #isShowingHeader(android.content.Context, int)
         */
        public static void setShowHeader(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_HEADER, value);
        }

        /**
         * Checks if header is showing. Default value is {@code true}.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if header is showing, {@code false} otherwise.
         * @see #setShowHeader(android.content.Context, int, boolean)
         */
        public static boolean isShowingHeader(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_HEADER, true);
        }

        /**
         * Sets to show/hide pressure, humidity and wind section. Default value is {@code true}.
         *
         * @param context
         * @param appWidgetId
         * @param value
         * @see #isShowingPressureHumidityWind(android.content.Context, int)
         */
        public static void setShowPressureHumidityWind(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_PRESSURE_HUMIDITY_WIND, value);
        }

        /**
         * Checks if the pressure, humidity and wind section is showing.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if showing, {@code false} otherwise.
         * @see #setShowPressureHumidityWind(android.content.Context, int, boolean)
         */
        public static boolean isShowingPressureHumidityWind(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_PRESSURE_HUMIDITY_WIND, true);
        }

        /**
         * Sets whether showing 5-day forecast.
         *
         * @param context
         * @param appWidgetId
         * @param value       {@code true} to show, {@code false} otherwise.
         */
        public static void setShow5dayForecast(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_5_DAY_FORECAST, value);
        }

        /**
         * Checks whether the widget is showing 5-day forecast.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if the widget is showing 5-day forecast, {@code false} otherwise.
         */
        public static boolean isShowing5dayForecast(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_5_DAY_FORECAST, true);
        }

        /**
         * Sets whether showing sunrise/sunset.
         *
         * @param context
         * @param appWidgetId
         * @param value       {@code true} to show, {@code false} otherwise.
         */
        public static void setShowSunriseSunset(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_SUNRISE_SUNSET, value);
        }

        /**
         * Checks whether the widget is showing sunrise/sunset.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if the widget is showing sunrise/sunset, {@code false} otherwise.
         */
        public static boolean isShowingSunriseSunset(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_SUNRISE_SUNSET, true);
        }

        /**
         * Sets whether showing text shadow.
         *
         * @param context
         * @param appWidgetId
         * @param value       {@code true} to show, {@code false} otherwise.
         */
        public static void setShowTextShadow(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_TEXT_SHADOW, value);
        }

        /**
         * Checks whether the widget is showing text shadow.
         *
         * @param context
         * @param appWidgetId
         * @param defaultIsShowing
         * @return {@code true} if the widget is showing text shadow, {@code false} otherwise.
         */
        public static boolean isShowingTextShadow(Context context, int appWidgetId, boolean defaultIsShowing) {
            // The caller supplies the default, so different widget layouts can start with or
            // without a shadow.
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_TEXT_SHADOW, defaultIsShowing);
        }

        /**
         * Sets whether showing background.
         *
         * @param context
         * @param appWidgetId
         * @param value       {@code true} to show, {@code false} otherwise.
         */
        public static void setShowBackground(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_BACKGROUND, value);
        }

        /**
         * Checks whether the widget is showing background.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if the widget is showing background, {@code false} otherwise.
         */
        public static boolean isShowingBackground(Context context, int appWidgetId) {
            // This is the only show-flag whose default is false, so the background is hidden until
            // enabled.
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_SHOW_BACKGROUND, false);
        }

        /**
         * Sets background transparency.
         *
         * @param context
         * @param appWidgetId
         * @param value
         */
        public static void setBackgroundTransparency(Context context, int appWidgetId, float value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_BACKGROUND_TRANSPARENCY, value);
        }

        /**
         * Gets background transparency. Default value is 0.2 (20%).
         *
         * @param context
         * @param appWidgetId
         * @return background transparency
         */
        public static float getBackgroundTransparency(Context context, int appWidgetId) {
            // The default is 0.2. No range is enforced when the value is stored or read.
            return SimpleSettings.getFloat(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_BACKGROUND_TRANSPARENCY, 0.2f);
        }

        /**
         * Sets theme index.
         *
         * @param context
         * @param appWidgetId
         * @param value
         */
        public static void setThemeIndex(Context context, int appWidgetId, int value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_THEME_INDEX, value);
        }

        /**
         * Gets theme index. Default is 0.
         *
         * @param context
         * @param appWidgetId
         * @return theme index.
         */
        public static int getThemeIndex(Context context, int appWidgetId) {
            // This value is not range-checked. getTheme checks it before use.
            return SimpleSettings.getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_THEME_INDEX, 0);
        }

        /**
         * Gets the current theme.
         *
         * @param context
         * @param appWidgetId
         * @return the current theme.
         */
        public static AppWidgetTheme getTheme(Context context, int appWidgetId) {
            // The theme list is chosen per widget ID. Its length can differ, which is why the
            // index is checked against it here.
            final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context,
                    CommonSettings.isAppWidgetAlternate(appWidgetId));

            int index = getThemeIndex(context, appWidgetId);
            // A saved theme index that is out of range for the current theme list falls back to
            // the first theme. The list depends on whether the widget is alternate, so the same
            // index can point to different themes.
            if (index < 0 || index >= themes.length)
                return themes[0];

            return themes[index];
        }

        /**
         * Sets temperature font index.
         *
         * @param context
         * @param appWidgetId
         * @param value
         */
        public static void setTemperatureFontIndex(Context context, int appWidgetId, int value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_TEMPERATURE_FONT_INDEX, value);
        }

        /**
         * Gets temperature title font index.
         *
         * @param context
         * @param appWidgetId
         * @param defaultValue
         * @return temperature font index.
         * @see #setTemperatureFontIndex(android.content.Context, int, int)
         */
        public static int getTemperatureFontIndex(Context context, int appWidgetId, int defaultValue) {
            return SimpleSettings.getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_TEMPERATURE_FONT_INDEX,
                    defaultValue);
        }

        /**
         * Sets normal (non-title) font index.
         *
         * @param context
         * @param appWidgetId
         * @param value
         */
        public static void setNormalFontIndex(Context context, int appWidgetId, int value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_NORMAL_FONT_INDEX, value);
        }

        /**
         * Gets normal (non-title) font index.
         *
         * @param context
         * @param appWidgetId
         * @param defaultValue
         * @return normal font index.
         * @see #setNormalFontIndex(android.content.Context, int, int)
         */
        public static int getNormalFontIndex(Context context, int appWidgetId, int defaultValue) {
            return SimpleSettings.getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_NORMAL_FONT_INDEX,
                    defaultValue);
        }

        /**
         * Gets whether opening settings on tap.
         *
         * @param context
         * @param appWidgetId
         * @return {@code true} if opening settings on tap, {@code false} otherwise.
         */
        public static boolean getOpenSettingsOnTap(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_OPEN_SETTINGS_ON_TAP,
                    true);
        }

        /**
         * Sets whether opening settings on tap.
         *
         * @param context
         * @param appWidgetId
         * @param value       {@code true} to open, {@code false} otherwise.
         */
        public static void setOpenSettingsOnTap(Context context, int appWidgetId, boolean value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_OPEN_SETTINGS_ON_TAP, value);
        }

        /**
         * Gets weather icon filter color.
         *
         * @param context
         * @param appWidgetId
         * @param defaultValue
         * @return weather icon filter color.
         */
        public static int getWeatherIconFilterColor(Context context, int appWidgetId, int defaultValue) {
            return SimpleSettings.getInt(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_WEATHER_ICON_FILTER_COLOR,
                    defaultValue);
        }

        /**
         * Sets weather icon filter color.
         *
         * @param context
         * @param appWidgetId
         * @param value       the color to set.
         */
        public static void setWeatherIconFilterColor(Context context, int appWidgetId, int value) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + '.' + appWidgetId + '.' + KEY_WEATHER_ICON_FILTER_COLOR, value);
        }

        /* END OF THE SETTINGS */

        /**
         * Gets {@link ContentProviderOperation} to delete all the settings relating to the given app widget ID.
         *
         * @param context
         * @param appWidgetId
         * @return {@link ContentProviderOperation} to delete all the settings relating to the given app widget ID.
         */
        public static ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            // The selection matches every key that starts with "app_widgets.<id>.", so it removes
            // all per-widget values in one go. Measurement system and wind speed have no widget ID
            // in their keys and are left alone. The ID is an int, so it can only add digits and a
            // minus sign to the pattern.
            return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection("key LIKE '" + KEY_PREFIX + '.' + appWidgetId + ".%'", null)
                    .build();
        }

        /**
         * Each system lists its allowed wind speeds in the same order as WindSpeed, so the lists
         * match the stored ordinals.
         */
        public static enum MeasurementSystem {

            /** Imperial system. Temperature unit is &deg;F. */
            IMPERIAL(WindSpeed.MILES_PER_HOUR, WindSpeed.KILOMETRES_PER_HOUR, WindSpeed.METERS_PER_SECOND),
            /** Metric system. Temperature unit is &deg;C. */
            METRIC(WindSpeed.MILES_PER_HOUR, WindSpeed.KILOMETRES_PER_HOUR, WindSpeed.METERS_PER_SECOND);

            /** Degree Fahrenheit symbol. */
            public static final String DEGREE_FAHRENHEIT = "\u00b0F";
            /** Degree Celsius symbol. */
            public static final String DEGREE_CELSIUS = "\u00b0C";
            /** Hectopascals. */
            public static final String ATMOSPHERIC_PRESSURE_UNIT = "hPa";

            public final WindSpeed[] windSpeeds;

            private MeasurementSystem(WindSpeed... windSpeeds) {
                // The varargs array is kept as given, and the public field exposes it.
                this.windSpeeds = windSpeeds;
            }

            /**
             * Converts kelvin to degree Fahrenheit.
             *
             * @param k
             * @return value in degree Fahrenheit.
             */
            public static double kelvinToFahrenheit(double k) {
                // Example: 273.15 K gives 491.67 - 459.67 = 32 °F.
                return k * 9.0 / 5.0 - 459.67;
            }

            /**
             * Converts kelvin to degree Celsius.
             *
             * @param k
             * @return value in degree Celsius.
             */
            public static double kelvinToCelsius(double k) {
                // Example: 300 K gives 26.85 °C.
                return k - 273.15;
            }

            /**
             * Converts meters (international systems of units) to miles.
             *
             * @param m
             * @return value in miles.
             * @see WindSpeed#MILES_PER_HOUR
             */
            public static double metersToMiles(double m) {
                // 1 Mile = 1609.344 Meters
                return m / 1609.344;
            }
        }

        public static enum WindSpeed {

            /** Miles per hour. */
            MILES_PER_HOUR("MPH"),
            /** Kilometres per hour. */
            KILOMETRES_PER_HOUR("KPH"),
            /** Meters per second. */
            METERS_PER_SECOND("m/s");

            public final String displayUnit;

            private WindSpeed(String displayUnit) {
                this.displayUnit = displayUnit;
            }

            @Override
            public String toString() {
                // Returns the short unit label, so the constant can be shown directly in lists and
                // text.
                return displayUnit;
            }
        }

    }

    public static final class OpenWeatherMap {
        /**
         * The key is added to every request URI through WEB_SERVICE_URI.
         */
        public static final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";

        public static final String HTTP_PARAM_ID = "id";
        public static final String HTTP_PARAM_CNT = "cnt";
        public static final String HTTP_PARAM_APPID = "APPID";

        /**
         * The APPID parameter is added once here. Each builder then adds its own path and
         * parameters to a copy of this URI. The system property {@code openweathermap.uri} gives
         * another base (a local stand-in).
         */
        public static final Uri WEB_SERVICE_URI = Uri.parse(System.getProperty("openweathermap.uri", "https://api.openweathermap.org/data/2.5")).buildUpon()
                .appendQueryParameter(HTTP_PARAM_APPID, API_KEY).build();

        /** 10 minutes, in milliseconds. */
        public static final long MIN_PERIOD_CURRENT_WEATHER_UPDATE = 600000L;
        /** 3 hours, in milliseconds. */
        public static final long MIN_PERIOD_5_DAY_FORECAST_UPDATE = 10800000L;

        private OpenWeatherMap() {
        }

        /**
         * Builds current weather URI.
         *
         * @param cityId
         * @return the URI.
         */
        public static final Uri buildCurrentWeatherUri(long cityId) {
            // The URI has the form .../data/2.5/weather?APPID=...&id=<cityId>.
            return WEB_SERVICE_URI.buildUpon()
                    .appendPath("weather")
                    .appendQueryParameter(HTTP_PARAM_ID, Long.toString(cityId))
                    .build();
        }

        /**
         * Builds 5-day forecast URI.
         *
         * @param cityId
         * @return the URI.
         */
        public static final Uri build5dayForecastUri(long cityId) {
            // cnt=5 limits the daily forecast to five entries.
            return WEB_SERVICE_URI.buildUpon()
                    .appendPath("forecast")
                    .appendPath("daily")
                    .appendQueryParameter(HTTP_PARAM_ID, Long.toString(cityId))
                    .appendQueryParameter(HTTP_PARAM_CNT, Integer.toString(5))
                    .build();
        }

        /**
         * Fixes the weather icon according to the hour of day. At {@linkplain Calendar#HOUR_OF_DAY [7h;16h]}, it's {@code 'd'}
         * (day), otherwise {@code 'n'} (night). Not sure how accurate it is though.
         *
         * @param originIcon
         * @param calendar
         * @return new icon.
         */
        public static String fixWeatherIcon(String originIcon, Calendar calendar) {
            // Null and "" are returned unchanged, so substring below never sees an empty string.
            if (TextUtils.isEmpty(originIcon))
                return originIcon;

            // Replaces only the last character with 'd' or 'n' and keeps the rest: "10n" at 9h
            // becomes "10d", "01d" at 22h becomes "01n". A one-character icon loses everything but
            // the suffix.
            String icon = originIcon.substring(0, originIcon.length() - 1);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Both bounds are inclusive: 7:00 through 16:59 count as day, and 17:00 through 6:59
            // as night. The hour comes from the calendar's own time zone.
            return icon + (hour >= 7 && hour <= 16 ? 'd' : 'n');
        }
    }

}
