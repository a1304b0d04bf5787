/*
 * Renders rows of the widget's RemoteViews list from stored weather and checks the texts drawn
 * into their bitmaps. The TextCanvas shadow replaces Robolectric's legacy canvas and appends each
 * string drawn with `drawText(String, float, float, Paint)` to the target bitmap's description.
 * Each check writes settings for widget 7 and weather bodies, then `image` calls
 * `onDataSetChanged` before `getViewAt`, applies the views to a frame and takes the bitmap. One
 * test changes the default time zone, and `tearDown` restores the zone captured before the test.
 */
package com.pririrex.libs.app_widgets.weather.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

/**
 * The widget's rows, drawn from the stored weather; the texts drawn are read from the bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = WeatherAppWidgetItemsUpdaterServiceTest.TextCanvas.class)
public class WeatherAppWidgetItemsUpdaterServiceTest {
    /** Adds the texts drawn on a bitmap to its description. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Robolectric calls this in place of that `Canvas.drawText` overload; the super call keeps
         * the legacy shadow's own recording.
         */
        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            // `targetBitmap` is read by reflection from the legacy shadow; text drawn through
            // other `drawText` overloads is not added.
            shadowOf((Bitmap) ReflectionHelpers.getField(this, "targetBitmap")).appendDescription(text);
        }
    }

    /**
     * Passed to the factory in the intent extra; the city and display settings below are stored
     * under this id.
     */
    private static final int APP_WIDGET_ID = 7;
    private static final long LONDON = 2643743, PARIS = 2988507, TOKYO = 1850147;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, before any test changes the default zone.
     */
    private final TimeZone deviceTimeZone = TimeZone.getDefault();

    /**
     * Built anew for each test instance; each test calls `onCreate` itself before rendering.
     */
    private final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WeatherAppWidgetItemsUpdaterService.class)
            .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, APP_WIDGET_ID));

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceTimeZone);
    }

    /** The image of a row of the current list. */
    private Bitmap image(int position, int imageId) {
        // Called before every read, so settings and weather changed since the last read are picked
        // up, as with the switch to Paris below.
        factory.onDataSetChanged();
        RemoteViews views = factory.getViewAt(position);
        // Inflates the RemoteViews into a view tree under a FrameLayout; the image must hold a
        // BitmapDrawable or the cast below fails.
        ImageView image = views.apply(app, new FrameLayout(app)).findViewById(imageId);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The texts drawn in the image of a row of the current list. */
    private String drawn(int position, int imageId) {
        // The description holds every string drawn on that bitmap, so the assertions test for
        // substrings.
        return shadowOf(image(position, imageId)).getDescription();
    }

    private void showCity(long cityId) {
        LibSettings.AppWidgets.setCityId(app, APP_WIDGET_ID, cityId);
    }

    @Test
    public void theHeaderShowsTheCityAndItsWeather() {
        factory.onCreate();
        showCity(LONDON);
        // Stores London's weather body; the header is expected to show its description "light
        // rain" upper-cased.
        WeatherProvider.setWeatherOfDay(app, LONDON, "{\"weather\":[{\"icon\":\"10d\",\"description\":\"light rain\"}],"
                + "\"main\":{\"temp\":280.15,\"pressure\":1012,\"humidity\":81},\"wind\":{\"speed\":4.1},"
                + "\"sys\":{\"sunrise\":1797063000,\"sunset\":1797090600}}");

        String header = drawn(0, R.id.nw__weather_app_widget__image__header);
        // The drawn text is the failure message, so a failing run shows what was drawn.
        assertTrue(header, header.contains("London") && header.contains("LIGHT RAIN"));

        // A city with no stored weather yet shows none, not the previous city's.
        showCity(PARIS);
        header = drawn(0, R.id.nw__weather_app_widget__image__header);
        assertTrue(header, header.contains("Paris"));
        assertFalse(header, header.contains("LIGHT RAIN"));
    }

    @Test
    public void theForecastNamesTheDaysOfTheCity() {
        factory.onCreate();
        // Sets a device zone that differs from Tokyo's before the forecast is rendered, so the day
        // name shows which zone was used.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        // With the header and the pressure, humidity and wind row turned off, position 0 is the
        // forecast row.
        LibSettings.AppWidgets.setShowHeader(app, APP_WIDGET_ID, false);
        LibSettings.AppWidgets.setShowPressureHumidityWind(app, APP_WIDGET_ID, false);
        showCity(TOKYO);
        // Monday 14 December 2026, 20:00 UTC: Monday noon in Los Angeles, Tuesday 5:00 in Tokyo.
        WeatherProvider.set5dayForecast(app, TOKYO,
                "{\"list\":[{\"dt\":1797278400,\"temp\":{\"day\":280.15},\"weather\":[{\"icon\":\"01d\"}]}]}");

        // The first forecast day's image must name Tuesday.
        String day = drawn(0, R.id.nw__weather_app_widget__image__forecast__next_day_1);
        assertTrue(day, day.contains("TUE"));
        // The day's image is as wide as its icon, which is wider than the day's texts.
        assertTrue(image(0, R.id.nw__weather_app_widget__image__forecast__next_day_1).getWidth()
                >= BitmapFactory.decodeResource(app.getResources(), R.drawable.nw__weather_app_widget__ic__sunny).getWidth());
    }
}
