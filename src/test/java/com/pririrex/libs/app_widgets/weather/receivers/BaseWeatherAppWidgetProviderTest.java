/*
 * Tests the shared widget provider behaviour through WeatherAppWidgetProvider. One test covers the
 * updater it builds for a set of ids; the other covers its handling of a widget-deleted broadcast.
 * The first installs a WorkManager whose executors run tasks inline, so any enqueued download
 * would be visible by tag straight away. The second stores per-widget city ids and the app-wide
 * units, then checks that deleting one widget removes only that widget's city.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.MeasurementSystem;
import com.pririrex.libs.app_widgets.weather.workers.WeatherUpdaterWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseWeatherAppWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aWidgetWithoutCityStartsNoDownload() throws Exception {
        // Both executors run tasks on the calling thread, so work enqueued by the updater exists
        // before the assertion reads it.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // `setDelegate` makes `WorkManager.getInstance` return this inline instance for the rest
        // of the test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // Widget 1 is bound but given no city id.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, new ComponentName(app, WeatherAppWidgetProvider.class));

        ((Runnable) new WeatherAppWidgetProvider().newAppWidgetsUpdater(app, new int[]{1})).run();

        // No work tagged with the worker's class name means that no download was enqueued for the
        // widget without a city.
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag(WeatherUpdaterWorker.class.getName()).get().size());
    }

    @Test
    public void removingAWidgetDeletesOnlyItsSettings() throws Exception {
        // Two widgets with different cities plus app-wide units, so the test can show which
        // settings the deletion touches.
        LibSettings.AppWidgets.setCityId(app, 1, 2643743);
        LibSettings.AppWidgets.setCityId(app, 11, 2988507);
        LibSettings.AppWidgets.setMeasurementSystem(app, MeasurementSystem.METRIC);
        assertEquals(2643743, LibSettings.AppWidgets.getCityId(app, 1));

        // An explicit broadcast to the provider component carrying the single deleted id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WeatherAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        // Idling delivers the broadcast on the main looper; the clearing may finish afterwards, so
        // the city id is polled for up to 100 × 20 ms until it reads -1, the value returned when
        // no city is set.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && LibSettings.AppWidgets.getCityId(app, 1) != -1; i++)
            Thread.sleep(20);

        assertEquals(-1, LibSettings.AppWidgets.getCityId(app, 1));
        assertEquals(2988507, LibSettings.AppWidgets.getCityId(app, 11));
        // The units are app-wide, so deleting one widget must leave them in place.
        assertEquals(MeasurementSystem.METRIC, LibSettings.AppWidgets.getMeasurementSystem(app));
    }
}
