package com.pririrex.libs.app_widgets.weather.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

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
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, new ComponentName(app, WeatherAppWidgetProvider.class));

        ((Runnable) new WeatherAppWidgetProvider().newAppWidgetsUpdater(app, new int[]{1})).run();

        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag(WeatherUpdaterWorker.class.getName()).get().size());
    }
}
