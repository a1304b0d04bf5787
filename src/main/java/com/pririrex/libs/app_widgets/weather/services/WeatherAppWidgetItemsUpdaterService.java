/*
 * Draws the rows of a home-screen weather widget's collection view as bitmaps placed into
 * RemoteViews. The service builds one ViewsFactory per widget id. onDataSetChanged reads that
 * widget's settings, city, time zone and stored weather and forecast JSON through content
 * providers into fields. getCount, getItemId and getViewAt then expose one row per enabled
 * section, and each row is painted with a single shared Paint. Bitmaps made for one getViewAt call
 * stay in a cache and are recycled at the start of the next call or in onDestroy, so drawing
 * relies on onDataSetChanged having filled the theme, font and layout fields first.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Binder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.services.BaseAppWidgetRemoteViewsService;
import com.pririrex.libs.commons.utils.Colors;
import com.pririrex.libs.commons.utils.TextSize;

import bratania.android.simpleprovider.SimpleContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote-views service whose only job is to hand the widget host a factory bound to the widget id
 * carried in the binding intent.
 */
public class WeatherAppWidgetItemsUpdaterService extends BaseAppWidgetRemoteViewsService {

    /**
     * Fully qualified class name, used as the log tag and as the prefix of the action string
     * below.
     */
    private static final String CLASSNAME = WeatherAppWidgetItemsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The widget id extra falls back to INVALID_APPWIDGET_ID when absent, and the factory then
        // reads settings keyed by that value.
        return new ViewsFactory(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    /* INNER CLASS */
    public class ViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        /**
         * Widget id this factory serves, fixed at construction; every settings lookup in
         * onDataSetChanged is keyed by it.
         */
        private final int mAppWidgetId, mScreenSizeXxxhdpi;
        private final AppWidgetManager mAppWidgetManager;
        /**
         * Row layouts in display order, rebuilt on each onDataSetChanged; position i in getViewAt
         * and getItemId indexes this list.
         */
        private final List<Integer> mLayoutIds = new ArrayList<>();
        /**
         * Bitmaps created while building the current row, held so they can be recycled once the
         * host has received the next row.
         */
        private final ArrayList<Bitmap> mBitmapCache = new ArrayList<>();

        /**
         * Parsed current-weather JSON, its "main" object and the first entry of its "weather"
         * array; each may be null when no data or the parse failed.
         */
        private JSONObject mWeatherCondition, mWeatherMain, mWeather;
        private AppWidgetTheme.Font mTemperatureFont, mMainFont;
        private int weatherIconFilterColor, mScreenSize;
        private float mTextSizeNormal, mMarginMedium, mMarginLarge, mMarginXlarge, mTextSizeSmall;
        private boolean openSettingsOnTap = true, mShowingBackground, mShowingTextShadow;
        private float mBackgroundTransparency;
        private LibSettings.AppWidgets.WindSpeed mWindSpeed;
        private Typeface mTemperatureTypeface, mMainTypeface;
        private AppWidgetTheme.ThemeData mThemeData;
        private LibSettings.AppWidgets.MeasurementSystem mMeasurementSystem;
        /**
         * Raw weather and forecast JSON as stored by the weather provider, the "not available"
         * symbol, and the city's time zone id, or null to use the device default.
         */
        private String mSymbolNa, mWeatherJson, mForecastJson, mTimeZoneId;
        private OpenWeatherMapCitiesProvider.City mCity;
        private AppWidgetTheme mAppWidgetTheme;

        /**
         * One Paint for all measuring and drawing; methods reset or overwrite its typeface, size,
         * alignment and color filter before use, so calls that draw must not overlap.
         */
        private final Paint mPaint = new TextPaint();
        private final Rect mRect = new Rect();

        /**
         * Only captures the widget id, the manager and a screen-size integer; dimensions and
         * settings are read later in onCreate and onDataSetChanged.
         */
        public ViewsFactory(int appWidgetId) {
            this.mAppWidgetId = appWidgetId;
            this.mAppWidgetManager = AppWidgetManager.getInstance(getContext());
            this.mScreenSizeXxxhdpi = getResources().getInteger(R.integer.nw_commons__screen_size__xxxhdpi);
        }

        /**
         * Loads the text sizes and margins once, since they come from resources and do not depend
         * on per-widget settings.
         */
        @Override
        public void onCreate() {
            mPaint.setAntiAlias(true);
            mTextSizeSmall = getResources().getDimension(R.dimen.nw_commons__font_size_small);
            mTextSizeNormal = getResources().getDimension(R.dimen.nw_commons__font_size_normal);
            mMarginMedium = getResources().getDimension(R.dimen.nw_commons__margin_medium);
            mMarginLarge = getResources().getDimension(R.dimen.nw_commons__margin_large);
            mMarginXlarge = getResources().getDimension(R.dimen.nw_commons__margin_xlarge);
        }

        @Override
        public void onDataSetChanged() {
            // Clears the binder caller identity so the content-provider queries below run as this
            // app rather than as the widget host that triggered the refresh; the finally block
            // restores it on every exit path.
            final long callingIdentity = Binder.clearCallingIdentity();

            try {
                // Reads the four per-widget section toggles; the order of the ifs below fixes the
                // order of the rows shown.
                final boolean _showingHeader = LibSettings.AppWidgets.isShowingHeader(getContext(), mAppWidgetId), _showingPressureHumidityWind = LibSettings.AppWidgets.isShowingPressureHumidityWind(getContext(), mAppWidgetId), _showing5dayForecast = LibSettings.AppWidgets.isShowing5dayForecast(getContext(), mAppWidgetId), _showingSunriseSunset = LibSettings.AppWidgets.isShowingSunriseSunset(getContext(), mAppWidgetId);

                mLayoutIds.clear();
                if (_showingHeader)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__header);
                if (_showingPressureHumidityWind)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind);
                if (_showing5dayForecast)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__forecast);
                if (_showingSunriseSunset)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__sunrise_sunset);
                if (mLayoutIds.isEmpty())  // Make sure we always have at least 1 layout.
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__header);

                // Stores the widget's theme and parses its theme data; later steps read fonts,
                // colors, icon resources and shadow settings from mThemeData.
                mThemeData = (mAppWidgetTheme = LibSettings.AppWidgets.getTheme(getContext(), mAppWidgetId)).parseThemeData(getContext());
                mMeasurementSystem = LibSettings.AppWidgets.getMeasurementSystem(getContext());
                mShowingTextShadow = LibSettings.AppWidgets.isShowingTextShadow(getContext(), mAppWidgetId, false);
                mShowingBackground = LibSettings.AppWidgets.isShowingBackground(getContext(), mAppWidgetId);
                mBackgroundTransparency = LibSettings.AppWidgets.getBackgroundTransparency(getContext(), mAppWidgetId);
                mWindSpeed = LibSettings.AppWidgets.getWindSpeed(getContext());

                {
                    // The same city id keys both the city row and the stored weather row, so both
                    // queries below describe one place.
                    final long cityId = LibSettings.AppWidgets.getCityId(getContext(), mAppWidgetId);

                    {
                        // Loads the city by id; an empty result or a null cursor leaves mCity
                        // null, and headers then show the "not available" symbol as the name.
                        Cursor cr = getContentResolver().query(SimpleContract.getContentItemUri(getContext(), OpenWeatherMapCitiesProvider.class, OpenWeatherMapCitiesProvider.Cities.class, cityId), null, null, null, null);
                        if (cr != null)
                            try {
                                mCity = cr.moveToFirst() ? OpenWeatherMapCitiesProvider.cursorToCity(cr) : null;
                            } finally {
                                cr.close();
                            }
                        else mCity = null;
                    }

                    // Cleared first so a city without a time-zone row falls back to the device
                    // default instead of keeping the previous value.
                    mTimeZoneId = null;
                    // A tzid of -1 marks a city with no linked time zone, so no lookup is made.
                    if (mCity != null && mCity.tzid != -1) {
                        Cursor cr = getContentResolver().query(SimpleContract.getContentItemUri(getContext(), OpenWeatherMapCitiesProvider.class, OpenWeatherMapCitiesProvider.TimeZones.class, mCity.tzid), null, null, null, null);
                        if (cr != null)
                            try {
                                if (cr.moveToFirst())
                                    mTimeZoneId = cr.getString(cr.getColumnIndex("id"));
                            } finally {
                                cr.close();
                            }
                    }

                    mSymbolNa = getString(R.string.nw__weather_app_widget__symbol__na);

                    // Reset, so a city with no stored row does not show the previous city's weather.
                    mWeather = mWeatherMain = mWeatherCondition = null;
                    mWeatherJson = mForecastJson = null;
                    {
                        // Reads the two stored JSON strings; if "weather" is missing from the
                        // object, optJSONArray returns null and the chained call throws, which the
                        // catch absorbs, leaving mWeather set but the condition and main objects
                        // null.
                        Cursor cr = getContentResolver().query(SimpleContract.getContentItemUri(getContext(), WeatherProvider.class, WeatherProvider.Weather.class, cityId), null, null, null, null);
                        if (cr != null) {
                            if (cr.moveToFirst()) {
                                mWeatherJson = cr.getString(cr.getColumnIndex("weather_of_day"));
                                mForecastJson = cr.getString(cr.getColumnIndex("five_day_forecast"));
                                try {
                                    mWeather = TextUtils.isEmpty(mWeatherJson) ? null : new JSONObject(mWeatherJson);
                                    mWeatherCondition = mWeather != null ? mWeather.optJSONArray("weather").optJSONObject(0) : null;
                                    mWeatherMain = mWeather != null ? mWeather.optJSONObject("main") : null;
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            cr.close();
                        }
                    }

                }

                {
                    // An out-of-range stored index, such as 7 with three fonts, is replaced by 0;
                    // this assumes the theme lists at least one temperature font.
                    int fontIndex = LibSettings.AppWidgets.getTemperatureFontIndex(getContext(), mAppWidgetId, mThemeData.defaultTemperatureFontIndex);
                    if (fontIndex < 0 || fontIndex >= mThemeData.temperatureFonts.size())
                        fontIndex = 0;
                    mTemperatureFont = mThemeData.temperatureFonts.get(fontIndex);
                }

                {
                    // Same clamping for the body font; mMainFont is the font whose fontDx and
                    // fontDy offsets most text drawing uses.
                    int fontIndex = LibSettings.AppWidgets.getNormalFontIndex(getContext(), mAppWidgetId, mThemeData.defaultFontIndex);
                    if (fontIndex < 0 || fontIndex >= mThemeData.fonts.size())
                        fontIndex = 0;
                    mMainFont = mThemeData.fonts.get(fontIndex);
                }

                mTemperatureTypeface = mTemperatureFont.getTypeface(getContext());
                mMainTypeface = mMainFont.getTypeface(getContext());
                mScreenSize = getResources().getInteger(R.integer.nw_commons__screen_size);
                openSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(getContext(), mAppWidgetId);
                // The filter color is refreshed only for themes that allow recoloring icons, which
                // is also the only case in which the drawing code reads it.
                if (mThemeData.supportChangingIconFilterColor)
                    weatherIconFilterColor = LibSettings.AppWidgets.getWeatherIconFilterColor(getContext(), mAppWidgetId, mThemeData.defaultIconColor);
            } finally {
                Binder.restoreCallingIdentity(callingIdentity);
            }
        }

        @Override
        public int getCount() {
            // Always at least 1, because onDataSetChanged adds the header when every section is
            // switched off.
            return mLayoutIds.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Takes the bitmaps built for the previous row before drawing this one; they are
            // recycled only after the new RemoteViews is ready, so bitmaps from the last call stay
            // valid until the host has asked for the next row.
            final List<Bitmap> bitmaps = pollBitmapCache();

            final RemoteViews result = new RemoteViews(getPackageName(), mLayoutIds.get(position));

            updateRemoteViews(result);

            // The fill-in intent carries the widget id and is merged by the host into the
            // collection's click template when the row root is tapped.
            if (openSettingsOnTap) {
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                result.setOnClickFillInIntent(R.id.nw__weather_app_widget__root, fillInIntent);
            }

            // Recycles the previous row's bitmaps; the bitmaps of this row remain in mBitmapCache
            // until the next call or onDestroy.
            for (Bitmap b : bitmaps)
                b.recycle();
            System.gc();

            return result;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(getPackageName(), R.layout.nw__weather_app_widget__app_widget__loading_view);
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four distinct row layouts that can appear in mLayoutIds.
            return 4;
        }

        @Override
        public long getItemId(int position) {
            // Uses the layout resource id as the item id; each layout is added at most once per
            // refresh, so ids are unique and stable, as hasStableIds promises.
            return mLayoutIds.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDestroy() {
            Log.d(CLASSNAME, "onDestroy()");
            // Recycles whatever the last getViewAt left in the cache.
            clearBitmapCache();
        }

        /* PROTECTED */

        protected void addBitmapToCache(Bitmap b) {
            // Null is ignored, so callers can pass the result of an optional decode directly.
            if (b != null)
                mBitmapCache.add(b);
        }

        /**
         * Returns a shallow copy of the cache and empties it in one synchronized step, so bitmaps
         * added afterwards belong to the next poll.
         */
        protected synchronized List<Bitmap> pollBitmapCache() {
            final List<Bitmap> result = (List<Bitmap>) mBitmapCache.clone();
            mBitmapCache.clear();
            return result;
        }

        protected synchronized void clearBitmapCache() {
            for (Bitmap b : mBitmapCache)
                b.recycle();
            mBitmapCache.clear();
            System.gc();
        }

        /**
         * Restores the shadow, typeface, size and color for body text; alignment, style and color
         * filter are not touched, which is why every caller sets alignment and style right after
         * and clears any filter it applies.
         */
        protected void resetPaint() {
            // The shadow is drawn only when the widget enables it and the theme's shadow color is
            // not fully transparent; otherwise a zero-radius transparent layer removes any earlier
            // shadow.
            if (mShowingTextShadow && mThemeData.fontShadowColor != Color.TRANSPARENT)
                mPaint.setShadowLayer(mThemeData.fontShadowRadius, mThemeData.fontShadowDx, mThemeData.fontShadowDy, mThemeData.fontShadowColor);
            else
                mPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
            mPaint.setTextSize(mTextSizeSmall);
            mPaint.setColor(mAppWidgetTheme.colorScheme.color);
        }

        protected Bitmap decodeBitmapResource(int resId) {
            return BitmapFactory.decodeResource(getResources(), resId);
        }

        /* PRIVATE */

        private TextSize getTextSize(String text) {
            // The three values given to TextSize are the measured width (0 for null or empty text,
            // so null strings never reach measureText), descent minus ascent, and bottom minus top
            // plus leading.
            final Paint.FontMetrics metrics = mPaint.getFontMetrics();

            return new TextSize(
                    TextUtils.isEmpty(text) ? 0 : mPaint.measureText(text)
                    , metrics.descent - metrics.ascent
                    , metrics.bottom - metrics.top + metrics.leading
            );
        }

        private void updateRemoteViews(RemoteViews remoteViews) {
            // Dispatches on the layout the RemoteViews was built from; every row, whatever its
            // type, then gets the themed background.
            final int layoutId = remoteViews.getLayoutId();
            if (layoutId == R.layout.nw__weather_app_widget__app_widget__header)
                updateHeader(remoteViews);
            else if (layoutId == R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind)
                updatePressureHumidityWind(remoteViews);
            else if (layoutId == R.layout.nw__weather_app_widget__app_widget__forecast)
                update5dayForecast(remoteViews);
            else if (layoutId == R.layout.nw__weather_app_widget__app_widget__sunrise_sunset)
                updateSunriseSunset(remoteViews);

            // Alpha is 0xff times the transparency setting, truncated, for example 0.5 gives 127;
            // with the background off, alpha is 0.
            remoteViews.setInt(R.id.nw__weather_app_widget__root, "setBackgroundColor", Colors.newColorWithAlpha(mThemeData.backgroundColor, mShowingBackground ? (int) (0xff * mBackgroundTransparency) : 0));
        }

        private void updateHeader(RemoteViews remoteViews) {
            // No font means onDataSetChanged has not completed, so the header image is left unset.
            if (mMainFont == null) return;

            // A resource id of 0 means no icon, and the decode below is skipped.
            final int _resImgWeatherCondition = mWeatherCondition != null ? mThemeData.getResImgWeatherCondition(mWeatherCondition.optString("icon")) : 0;
            final double _temperatureInKelvins = mWeatherMain != null ? mWeatherMain.optDouble("temp") : Double.NaN;
            // Defaults to a single space so the condition line keeps its height when no weather is
            // known; optString gives an empty string when the description is missing.
            String _weatherCondition = " ";
            try {
                _weatherCondition = mWeatherCondition == null ? " " : mWeatherCondition.optString("description");
                if (_weatherCondition != null) _weatherCondition = _weatherCondition.toUpperCase();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            resetPaint();
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStyle(Paint.Style.FILL);

            final float _textSizeCityName = getResources().getDimension(R.dimen.nw__weather_app_widget__app_widget__text_size__city_name),
                    _textSizeTemperature = getResources().getDimension(R.dimen.nw__weather_app_widget__app_widget__text_size__temperature);
            // optDouble yields NaN when "temp" is absent, which shows the "not available" symbol;
            // "%,.0f" rounds to a whole number, so a converted 20.6 prints as 21, and any system
            // other than metric or imperial prints 0.
            final String _temperatureStr = Double.isNaN(_temperatureInKelvins) ? mSymbolNa
                    : mMeasurementSystem == LibSettings.AppWidgets.MeasurementSystem.METRIC ? String.format("%,.0f", LibSettings.AppWidgets.MeasurementSystem.kelvinToCelsius(_temperatureInKelvins))
                    : mMeasurementSystem == LibSettings.AppWidgets.MeasurementSystem.IMPERIAL ? String.format("%,.0f", LibSettings.AppWidgets.MeasurementSystem.kelvinToFahrenheit(_temperatureInKelvins))
                    : Integer.toString(0);

            final Bitmap _weatherIconBitmap = _resImgWeatherCondition > 0 ? decodeBitmapResource(_resImgWeatherCondition) : null;
            addBitmapToCache(_weatherIconBitmap);

            // Determine the bitmap dimensions so that we can create a new bitmap.
            final String _cityName = mCity != null ? mCity.name : mSymbolNa;
            mPaint.setTypeface(mMainTypeface);
            mPaint.setTextSize(_textSizeCityName);
            final TextSize _cityNameTextSize = getTextSize(_cityName);
            // Width is at least 1 and height gets 1 extra pixel because Bitmap.createBitmap
            // rejects zero sizes, as happens with an empty city name.
            int bitmapWidth = (int) Math.max(1, _cityNameTextSize.width),
                    bitmapHeight = (int) _cityNameTextSize.lineHeight + 1;
            // The weather icon sits below the city name after an extra-large margin, so the bitmap
            // grows by both.
            if (_weatherIconBitmap != null) {
                bitmapWidth = Math.max(bitmapWidth, _weatherIconBitmap.getWidth());
                bitmapHeight += (int) Math.ceil(_weatherIconBitmap.getHeight() + mMarginXlarge);
            }
            mPaint.setTextSize(mTextSizeNormal);
            final TextSize _textSizeWeatherCondition = getTextSize(_weatherCondition);
            bitmapWidth = (int) Math.max(bitmapWidth, _textSizeWeatherCondition.width);
            bitmapHeight += (int) Math.ceil(_textSizeWeatherCondition.lineHeight + mMarginMedium);
            mPaint.setTypeface(mTemperatureTypeface);
            mPaint.setTextSize(_textSizeTemperature);
            final TextSize _temperatureTextSize = getTextSize(_temperatureStr);
            // Reserves at least 2.5 times the temperature's width plus a margin, leaving room
            // right of the centered number for the unit icon; a 40-pixel temperature needs 100
            // pixels plus the margin.
            bitmapWidth = (int) Math.max(bitmapWidth, _temperatureTextSize.width * 2.5f + mMarginMedium);
            bitmapHeight += (int) Math.ceil(_temperatureTextSize.lineHeight + mMarginMedium);

            // Create bitmap.
            final Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            addBitmapToCache(resultBitmap);

            final Canvas c = new Canvas(resultBitmap);
            float _bitmapY = 0;

            // City name
            mPaint.setTypeface(mMainTypeface);
            mPaint.setTextSize(_textSizeCityName);
            // Each text line advances the cursor by its line height; the baseline is then raised
            // by half the gap between line height and glyph height and shifted by the font's own
            // dx and dy, both scaled by the text size.
            _bitmapY += _cityNameTextSize.lineHeight;
            c.drawText(_cityName, bitmapWidth / 2.0f + (mMainFont.fontDx * mPaint.getTextSize()), _bitmapY - (_cityNameTextSize.lineHeight - _cityNameTextSize.height) / 2.0f + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);
            if (_weatherIconBitmap != null) {
                // Centers the icon horizontally and places it an extra-large margin below the city
                // line; the cursor then moves to the icon's bottom.
                final float _weatherIconX = (bitmapWidth - _weatherIconBitmap.getWidth()) / 2.0f, _weatherIconY = _bitmapY + mMarginXlarge;
                // SRC_IN keeps the icon's alpha while painting every opaque pixel the chosen
                // color; the filter is cleared straight after so text drawn next is not tinted.
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                c.drawBitmap(_weatherIconBitmap, _weatherIconX, _weatherIconY, mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
                _bitmapY = _weatherIconY + _weatherIconBitmap.getHeight();
            }
            _bitmapY += _textSizeWeatherCondition.lineHeight + mMarginMedium;
            // Weather condition
            mPaint.setTextSize(mTextSizeNormal);
            mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
            c.drawText(_weatherCondition, bitmapWidth / 2.0f + (mMainFont.fontDx * mPaint.getTextSize()), _bitmapY - (_textSizeWeatherCondition.lineHeight - _textSizeWeatherCondition.height) / 2.0f + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);
            _bitmapY += _temperatureTextSize.lineHeight + mMarginMedium;
            mPaint.setTypeface(mTemperatureTypeface);
            mPaint.setTextSize(_textSizeTemperature);
            c.drawText(_temperatureStr, bitmapWidth / 2.0f + (mTemperatureFont.fontDx * mPaint.getTextSize()), _bitmapY - (_temperatureTextSize.lineHeight - _temperatureTextSize.height) / 2.0f + (mTemperatureFont.fontDy * mPaint.getTextSize()), mPaint);
            // Picks the Celsius or Fahrenheit icon to match the temperature string; other systems
            // get no icon, and addBitmapToCache ignores the null.
            final Bitmap _measurementSystemIconBitmap = mMeasurementSystem == LibSettings.AppWidgets.MeasurementSystem.METRIC ? decodeBitmapResource(mThemeData.resIcCelsius) : mMeasurementSystem == LibSettings.AppWidgets.MeasurementSystem.IMPERIAL ? decodeBitmapResource(mThemeData.resIcFahrenheit) : null;
            addBitmapToCache(_measurementSystemIconBitmap);
            if (_measurementSystemIconBitmap != null) {
                final float _centerX = bitmapWidth / 2.0f;
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                // Places the unit icon half a margin right of the centered temperature's right
                // edge, and vertically so its center sits half a line height above the baseline
                // cursor: with a 60-pixel line and a 30-pixel icon its top is 45 pixels above the
                // cursor.
                c.drawBitmap(_measurementSystemIconBitmap, _centerX + _temperatureTextSize.width / 2.0f + mMarginMedium / 2.0f, _bitmapY - (_temperatureTextSize.lineHeight + _measurementSystemIconBitmap.getHeight()) / 2.0f, mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
            }

            // The whole header is one image, so text, icons and custom typefaces reach the widget
            // without needing matching views in the remote layout.
            remoteViews.setImageViewBitmap(R.id.nw__weather_app_widget__image__header, resultBitmap);
        }

        private void updatePressureHumidityWind(RemoteViews remoteViews) {
            final double _pressure, _humidity, _windSpeed;

            // Without a "main" object all three values become NaN and show the symbol; with it, a
            // missing wind object gives 0 rather than NaN, so speed prints as zero.
            if (mWeatherMain != null) {
                _pressure = mWeatherMain.optDouble("pressure");
                _humidity = mWeatherMain.optDouble("humidity");
                final JSONObject _wind = mWeather != null ? mWeather.optJSONObject("wind") : null;
                _windSpeed = _wind != null ? _wind.optDouble("speed") : 0;
            } else {
                _pressure = _humidity = _windSpeed = Double.NaN;
            }

            // Formats with grouping and no decimals, for example pressure 1013.25 becomes "1,013
            // hPa" and humidity 81 becomes "81%"; wind starts as the symbol and is replaced below.
            final String _values[] = {
                    Double.isNaN(_pressure) ? mSymbolNa : String.format("%,.0f %s", _pressure, "hPa")
                    , Double.isNaN(_humidity) ? mSymbolNa : String.format("%,.0f%%", _humidity)
                    , mSymbolNa
            };

            // The raw speed is treated as metres per second: km/h multiplies by 3600000 then
            // divides twice by 1000, so 5 m/s gives 18, and mph passes metres per hour, 5 m/s
            // being 18000, to the miles conversion.
            if (!Double.isNaN(_windSpeed))
                switch (mWindSpeed) {
                    case KILOMETRES_PER_HOUR:
                        _values[2] = String.format("%,.0f %s", (_windSpeed * 3600000) / 1000 / 1000, mWindSpeed.displayUnit);
                        break;
                    case MILES_PER_HOUR:
                        _values[2] = String.format("%,.0f %s", LibSettings.AppWidgets.MeasurementSystem.metersToMiles((_windSpeed * 3600000) / 1000), mWindSpeed.displayUnit);
                        break;
                    case METERS_PER_SECOND:
                        _values[2] = String.format("%,.0f %s", _windSpeed, mWindSpeed.displayUnit);
                        break;
                }

            // The three arrays are parallel: index i pairs a target view, an icon and the value
            // string from above.
            final int[] _viewIds = {
                    R.id.nw__weather_app_widget__image__pressure
                    , R.id.nw__weather_app_widget__image__humidity
                    , R.id.nw__weather_app_widget__image__wind
            }, _icons = {
                    mThemeData.resIcThermometer_50pct
                    , mThemeData.resIcHumidity
                    , mThemeData.resIcWind
            };

            resetPaint();

            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < _viewIds.length; i++) {
                final TextSize _textSize = getTextSize(_values[i]);
                final Bitmap iconBitmap = decodeBitmapResource(_icons[i]);

                // Each cell is icon width plus a medium margin plus text width, by the larger of
                // icon height and line height, rounded up; a 48-pixel icon, 8-pixel margin and
                // 70.3-pixel text give a width of 127.
                final Bitmap resultBitmap = Bitmap.createBitmap((int) Math.ceil(iconBitmap.getWidth() + mMarginMedium + _textSize.width), (int) Math.ceil(Math.max(iconBitmap.getHeight(), _textSize.lineHeight)), Bitmap.Config.ARGB_8888);
                addBitmapToCache(resultBitmap);

                final Canvas c = new Canvas(resultBitmap);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                // The icon is left aligned and vertically centered in the cell.
                c.drawBitmap(iconBitmap, 0, (resultBitmap.getHeight() - iconBitmap.getHeight()) / 2.0f, mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
                iconBitmap.recycle();
                // Text starts right of the icon and margin; its baseline sits half the spare
                // height above the bottom, so a 48-pixel cell with 20-pixel text has its baseline
                // at 34.
                c.drawText(_values[i], iconBitmap.getWidth() + mMarginMedium + (mMainFont.fontDx * mPaint.getTextSize()), resultBitmap.getHeight() - (resultBitmap.getHeight() - _textSize.height) / 2.0f + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);

                remoteViews.setImageViewBitmap(_viewIds[i], resultBitmap);
            }
        }

        private void update5dayForecast(RemoteViews remoteViews) {
            // Uses the city's own time zone when known, so day names match the city rather than
            // the device.
            final TimeZone _timeZone = mTimeZoneId != null ? TimeZone.getTimeZone(mTimeZoneId) : TimeZone.getDefault();

            resetPaint();

            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStyle(Paint.Style.FILL);

            final int[] _viewIds = {
                    R.id.nw__weather_app_widget__image__forecast__next_day_1
                    , R.id.nw__weather_app_widget__image__forecast__next_day_2
                    , R.id.nw__weather_app_widget__image__forecast__next_day_3
                    , R.id.nw__weather_app_widget__image__forecast__next_day_4
                    , R.id.nw__weather_app_widget__image__forecast__next_day_5
            };

            final Calendar _calendar = Calendar.getInstance(_timeZone);
            // "EEE" gives the short weekday name in the default locale, uppercased below.
            final SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("EEE");
            _simpleDateFormat.setTimeZone(_timeZone);
            final JSONObject _w[] = new JSONObject[5];
            final String _dateList[] = new String[_w.length];

            try {
                final JSONObject _json = TextUtils.isEmpty(mForecastJson) ? null : new JSONObject(mForecastJson);
                final JSONArray _dayForecastList = _json != null ? _json.optJSONArray("list") : null;
                // Reads at most five days; when the list is shorter, the remaining slots stay null
                // and those cells show no date, icon or temperature.
                if (_dayForecastList != null)
                    for (int i = 0; i < Math.min(_dayForecastList.length(), _w.length); i++) {
                        _w[i] = _dayForecastList.optJSONObject(i);
                        // Forecast "dt" is in seconds since the epoch, so it is scaled to
                        // milliseconds before formatting.
                        _calendar.setTimeInMillis(_w[i].optLong("dt") * 1000);
                        _dateList[i] = _simpleDateFormat.format(_calendar.getTime()).toUpperCase();
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < _w.length; i++) {
                // Determine the bitmap dimensions.
                mPaint.setTypeface(mMainTypeface);
                final TextSize _textSizeDate = getTextSize(_dateList[i]);
                // Starts from the date line alone, at least 1 pixel wide and one pixel taller than
                // the line, then grows for the icon and temperature when they exist.
                int bitmapWidth = (int) Math.ceil(Math.max(1, _textSizeDate.width)),
                        bitmapHeight = (int) Math.ceil(_textSizeDate.lineHeight) + 1;
                double _temperatureInKelvins = Double.NaN;
                String weatherIcon = null;
                boolean parsed = false;
                final JSONObject w = _w[i];
                if (w != null)
                    try {
                        final JSONObject t = w.optJSONObject("temp");
                        _temperatureInKelvins = t.optDouble("day");
                        _calendar.setTimeInMillis(w.optLong("dt") * 1000);
                        weatherIcon = w.optJSONArray("weather").optJSONObject(0).optString("icon");
                        parsed = true;
                    } catch (Throwable t) {
                        t.printStackTrace();
                        weatherIcon = null;
                    }

                final int _resIcForWeather;
                final String _temperatureStr;
                if (parsed) {
                    _resIcForWeather = mThemeData.getResIcWeatherCondition(weatherIcon);
                    // Unlike the header, forecast temperatures carry the unit as text, such as "21
                    // °C"; any other system shows the symbol.
                    _temperatureStr = mMeasurementSystem == LibSettings.AppWidgets.MeasurementSystem.METRIC ? String.format("%,.0f %s", LibSettings.AppWidgets.MeasurementSystem.kelvinToCelsius(_temperatureInKelvins), "°C")
                            : mMeasurementSystem == LibSettings.AppWidgets.MeasurementSystem.IMPERIAL ? String.format("%,.0f %s", LibSettings.AppWidgets.MeasurementSystem.kelvinToFahrenheit(_temperatureInKelvins), "°F")
                            : mSymbolNa;
                } else {
                    _resIcForWeather = 0;
                    _temperatureStr = null;
                }
                final Bitmap _weatherIcon = _resIcForWeather > 0 ? decodeBitmapResource(_resIcForWeather) : null;
                if (_weatherIcon != null) {
                    bitmapWidth = Math.max(bitmapWidth, _weatherIcon.getWidth());
                    bitmapHeight += (int) (mMarginMedium + _weatherIcon.getHeight());
                }
                TextSize _textSizeTemperature = null;
                if (_temperatureStr != null) {
                    mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
                    _textSizeTemperature = getTextSize(_temperatureStr);
                    bitmapWidth = (int) Math.ceil(Math.max(bitmapWidth, _textSizeTemperature.width));
                    bitmapHeight += (int) Math.ceil(mMarginMedium + _textSizeTemperature.lineHeight);
                }

                // Create bitmap.
                final Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                addBitmapToCache(resultBitmap);

                final Canvas c = new Canvas(resultBitmap);
                final float _centerX = bitmapWidth / 2.0f;
                float _bitmapY = 0;

                // Date
                _bitmapY += _textSizeDate.lineHeight - (_textSizeDate.lineHeight - _textSizeDate.height) / 2.0f;
                mPaint.setTypeface(mMainTypeface);
                if (_dateList[i] != null)
                    c.drawText(_dateList[i], _centerX + (mMainFont.fontDx * mPaint.getTextSize()), _bitmapY + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);

                // Weather icon
                if (_weatherIcon != null) {
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                    // The icon is centered and placed a medium margin below the date's baseline;
                    // the cursor then moves to its bottom.
                    final float _weatherIconX = (bitmapWidth - _weatherIcon.getWidth()) / 2.0f, _weatherIconY = _bitmapY + mMarginMedium;
                    c.drawBitmap(_weatherIcon, _weatherIconX, _weatherIconY, mThemeData.supportChangingIconFilterColor ? mPaint : null);

                    _bitmapY = _weatherIconY + _weatherIcon.getHeight();
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(null);

                    // Forecast icons are not cached, so each is recycled as soon as it has been
                    // drawn onto the cell.
                    _weatherIcon.recycle();
                }

                // Temperature
                if (_temperatureStr != null) {
                    // The temperature needs a medium margin and one line height below the icon or
                    // date, matching what was added to bitmapHeight.
                    _bitmapY += mMarginMedium + _textSizeTemperature.lineHeight;
                    mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
                    c.drawText(_temperatureStr, _centerX + (mMainFont.fontDx * mPaint.getTextSize()), _bitmapY - (_textSizeTemperature.lineHeight - _textSizeTemperature.height) / 2.0f + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);
                }

                remoteViews.setImageViewBitmap(_viewIds[i], resultBitmap);
            }
        }

        private void updateSunriseSunset(RemoteViews remoteViews) {
            // Sunrise and sunset come from the current-weather "sys" object in seconds; a missing
            // object sets both to 0, which leaves their text null.
            final JSONObject sunriseSunset = mWeather != null ? mWeather.optJSONObject("sys") : null;
            final long sunriseTimeMs, sunsetTimeMs;
            if (sunriseSunset != null) {
                sunriseTimeMs = sunriseSunset.optLong("sunrise") * 1000;
                sunsetTimeMs = sunriseSunset.optLong("sunset") * 1000;
            } else sunsetTimeMs = sunriseTimeMs = 0;

            final TimeZone timeZone = mTimeZoneId != null ? TimeZone.getTimeZone(mTimeZoneId) : TimeZone.getDefault();
            final Calendar calendar = Calendar.getInstance(timeZone);
            // Formats in 12-hour time with an AM/PM marker in the city's time zone, for example
            // "6:42 AM".
            final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            sdf.setTimeZone(timeZone);
            final String[] text = new String[2];
            calendar.setTimeInMillis(sunriseTimeMs);
            text[0] = sunriseTimeMs > 0 ? sdf.format(calendar.getTime()) : null;
            calendar.setTimeInMillis(sunsetTimeMs);
            text[1] = sunsetTimeMs > 0 ? sdf.format(calendar.getTime()) : null;

            final int[] _viewIds = {
                    R.id.nw__weather_app_widget__image__sunrise
                    , R.id.nw__weather_app_widget__image__sunset
            };

            final int[] icons = {
                    mThemeData.resIcSunrise
                    , mThemeData.resIcSunset
            };

            resetPaint();

            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setStyle(Paint.Style.FILL);

            // Each cell is sized like the pressure cells; sunrise draws its icon on the left with
            // text to the right, sunset draws text from the left edge and its icon against the
            // right edge.
            for (int i = 0; i < _viewIds.length; i++) {
                final TextSize _textSize = getTextSize(text[i]);
                final Bitmap iconBitmap = decodeBitmapResource(icons[i]);

                final Bitmap resultBitmap = Bitmap.createBitmap((int) Math.ceil(iconBitmap.getWidth() + mMarginMedium + _textSize.width), (int) Math.ceil(Math.max(iconBitmap.getHeight(), _textSize.lineHeight)), Bitmap.Config.ARGB_8888);
                addBitmapToCache(resultBitmap);

                final Canvas c = new Canvas(resultBitmap);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                if (i == 0)
                    c.drawBitmap(iconBitmap, 0, (resultBitmap.getHeight() - iconBitmap.getHeight()) / 2.0f, mThemeData.supportChangingIconFilterColor ? mPaint : null);
                else
                    c.drawBitmap(iconBitmap, resultBitmap.getWidth() - iconBitmap.getWidth(), (resultBitmap.getHeight() - iconBitmap.getHeight()) / 2.0f, mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
                // Text is drawn only when measured width is positive, which also skips null times;
                // the sunset text starts at x 0 without the font's horizontal offset.
                if (_textSize.width > 0)
                    if (i == 0)
                        c.drawText(text[i], iconBitmap.getWidth() + mMarginMedium + (mMainFont.fontDx * mPaint.getTextSize()), resultBitmap.getHeight() - (resultBitmap.getHeight() - _textSize.height) / 2.0f + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);
                    else
                        c.drawText(text[i], 0, resultBitmap.getHeight() - (resultBitmap.getHeight() - _textSize.height) / 2.0f + (mMainFont.fontDy * mPaint.getTextSize()), mPaint);
                // The decoded icon is not cached, so it is recycled once drawn into the cell.
                iconBitmap.recycle();

                remoteViews.setImageViewBitmap(_viewIds[i], resultBitmap);
            }
        }

    } // ViewsFactory
}
