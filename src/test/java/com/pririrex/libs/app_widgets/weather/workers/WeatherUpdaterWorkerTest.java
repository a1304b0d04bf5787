/*
 * Runs WeatherUpdaterWorker against a local HTTP server. The server is started once per class on
 * the port taken from the `openweathermap.uri` system property and answers from a stub file. Each
 * test installs a WorkManager whose executors run inline. The tests bind widgets with city ids,
 * start, schedule or stop the worker through its static entry points, and read the outcome from
 * the work tagged with the worker's class name and from WeatherProvider. One test checks that
 * pending intents built by WorkerSchedulerService carry one widget id each.
 */
package com.pririrex.libs.app_widgets.weather.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.services.WorkerSchedulerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;

import openweathermap.OpenWeatherMapStandIn;

/**
 * The weather download, against the OpenWeatherMap stand-in on the loopback port that the build reserves
 * (system property openweathermap.uri).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherUpdaterWorkerTest {
    static {
        // Runs once when the class loads; a missing property makes `URI.create` throw, and every
        // failure is rethrown so that class initialisation fails for all tests.
        try {
            OpenWeatherMapStandIn.start(URI.create(System.getProperty("openweathermap.uri")).getPort(),
                    Paths.get("stubs/openweathermap/weather.txt"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final long LONDON = 2643743;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts at 0 for each test instance; `placeWidget` pre-increments it, so the ids are 1, 2 and
     * so on.
     */
    private int lastAppWidgetId;

    @Before
    public void setUp() {
        // Inline executors make enqueued work start on the calling thread, so the worker's outcome
        // is reachable by polling WorkInfo.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /**
     * Binds the next id to the provider and stores its city; a city of -1 marks a widget with no
     * city.
     */
    private int placeWidget(long cityId) {
        int id = ++lastAppWidgetId;
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, WeatherAppWidgetProvider.class));
        LibSettings.AppWidgets.setCityId(app, id, cityId);
        return id;
    }

    private List<WorkInfo> workInfos() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(WeatherUpdaterWorker.class.getName()).get();
    }

    /**
     * Returns the state of the first tagged work, so each test starts one download at most.
     */
    private WorkInfo.State downloadNow(int... appWidgetIds) throws Exception {
        WeatherUpdaterWorker.startNow(app, WeatherAppWidgetProvider.class, appWidgetIds);
        // Runs startWork; the widget update that the worker then sends stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 200 × 25 ms = 5 s until the work reaches a finished state.
        for (int i = 0; i < 200 && !workInfos().get(0).getState().isFinished(); i++)
            Thread.sleep(25);
        return workInfos().get(0).getState();
    }

    @Test
    public void knownCityStoresBothBodies() throws Exception {
        // The stub serves London, so both bodies are stored; they are checked by substrings of
        // their JSON.
        assertEquals(WorkInfo.State.SUCCEEDED, downloadNow(placeWidget(LONDON)));
        assertTrue(WeatherProvider.getWeatherOfDay(app, LONDON).contains("\"sunrise\""));
        assertTrue(WeatherProvider.get5dayForecast(app, LONDON).contains("\"list\""));
    }

    @Test
    public void unknownCityStoresNothing() throws Exception {
        // City 1 fails the work, and nothing is stored for it.
        assertEquals(WorkInfo.State.FAILED, downloadNow(placeWidget(1)));
        assertNull(WeatherProvider.getWeatherOfDay(app, 1));
    }

    @Test
    public void aWidgetWithoutCityLetsTheOthersBeRedrawn() throws Exception {
        // A widget with no city does not fail the work, and an `ACTION_APPWIDGET_UPDATE` broadcast
        // is still sent for the others.
        assertEquals(WorkInfo.State.SUCCEEDED, downloadNow(placeWidget(LONDON), placeWidget(-1)));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())));
    }

    @Test
    public void eachWidgetGetsItsOwnPendingIntent() {
        // Builds a pending intent for widgets 1 and 2 in turn; each saved intent must carry only
        // its own id.
        for (int appWidgetId : new int[]{1, 2}) {
            PendingIntent pendingIntent = new WorkerSchedulerService.Builder(app, WeatherUpdaterWorker.class)
                    .appWidgetId(appWidgetId).buildPendingIntent();
            assertArrayEquals(new int[]{appWidgetId}, shadowOf(pendingIntent).getSavedIntent()
                    .getIntArrayExtra(WorkerSchedulerService.EXTRA_APP_WIDGET_IDS));
        }
    }

    @Test
    public void stopAllCancelsTheScheduledWork() throws Exception {
        // Schedules periodic work for one London widget, so that there is work to cancel.
        WeatherUpdaterWorker.schedule(app, WeatherAppWidgetProvider.class, new int[]{placeWidget(LONDON)});
        // As the provider does once its last widget is gone: with no ids left.
        WeatherUpdaterWorker.stopAll(app, WeatherAppWidgetProvider.class, new int[0]);
        // The single tagged work must end up `CANCELLED`.
        assertEquals(WorkInfo.State.CANCELLED, workInfos().get(0).getState());
    }
}
