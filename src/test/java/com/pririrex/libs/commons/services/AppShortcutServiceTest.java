package com.pririrex.libs.commons.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launchedBy(Intent serviceIntent) {
        Robolectric.buildService(AppShortcutService.class, serviceIntent).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchesTheChosenComponent() {
        ComponentName component = new ComponentName("com.example.app", "com.example.app.Main");
        Intent started = launchedBy(AppShortcutService.newIntentToLaunchAppShortcut(app, component));
        assertEquals(component, started.getComponent());
    }

    @Test
    public void launchesTheDateSettings() {
        Intent started = launchedBy(AppShortcutService.newIntentToLaunchDateSettings(app));
        assertEquals(Settings.ACTION_DATE_SETTINGS, started.getAction());
    }
}
