/*
 * Tests the digital clock widgets as a home screen would host them, through WidgetHost and its
 * parcelling AppWidgetManager shadow. Clocks are placed at 250 x 110 dp, and lifecycle broadcasts
 * go straight to the provider class. Each drawn bitmap is read from the host's view of the widget.
 * The settings activity is driven by calling spinner listeners and clicking OK or Cancel. The
 * tests then check the stored LibSettings values, the update broadcasts and the activity result,
 * after idling every looper at each step.
 */
package com.pririrex.libs.app_widgets.digital_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pririrex.dashboard.WidgetHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.pririrex.dashboard.WidgetHost;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider_4x4;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetHost.ParcellingAppWidgetManager.class)
public class DigitalClockAppWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /** Hands a widget broadcast to the provider, as the system does (explicitly, to that one class). */
    private void broadcast(String action, Class<?> provider, int id) {
        // Both the id array and the single id extra are set, so the same helper serves update,
        // deleted and disabled actions whichever extra the provider reads.
        final Intent intent = new Intent(action).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The provider is created and called directly rather than broadcast, so only this class
        // receives the intent; reflective failures become assertion errors.
        try {
            ((BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * WidgetHost's checked exceptions are wrapped so the tests need not declare them; every clock
     * gets the same 250 x 110 dp size.
     */
    private static int place(Class<?> provider) {
        try {
            return WidgetHost.place(provider, 250, 110);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the settings with the intent the library builds for updating the given widget, then
     * idles so its loading has finished.
     */
    private Activity openSettings(int id) {
        final Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(app, id)).setup().get();
        idle();
        return activity;
    }

    private static void select(Activity activity, int spinnerId, int position) {
        final Spinner spinner = activity.findViewById(spinnerId);
        // Calls the spinner's listener directly, with a null view and the position passed as both
        // position and id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    /**
     * Asserts the progress bar is gone first, so the bitmap returned is a finished drawing, not a
     * loading state.
     */
    private Bitmap bitmapOf(int id) {
        final View view = shadowOf(manager).getViewFor(id);
        assertEquals(View.GONE, view.findViewById(R.id.nw__digital_clock_app_widget__progress_bar).getVisibility());
        final ImageView image = view.findViewById(R.id.nw__digital_clock_app_widget__image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void placedClockDrawsTheTimeAndTheChosenDate() {
        // The time format is stored without a widget id, so it is set before placing and applies
        // to the new clock.
        DigitalClockAppWidgets.i.setTimeFormatIndex(app, 1);
        final int id = place(DigitalClockAppWidgetProvider.class);
        final Bitmap time = bitmapOf(id);
        // The time-only image must be wider than tall and more than 10 px high.
        assertTrue(time.getWidth() > time.getHeight() && time.getHeight() > 10);

        // Showing the date is stored per widget; after a fresh update the image must be taller
        // than the time alone.
        DigitalClockAppWidgets.i.setDateShown(app, id, true);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, DigitalClockAppWidgetProvider.class, id);
        assertTrue(bitmapOf(id).getHeight() > time.getHeight());
    }

    @Test
    public void minuteAlarmRunsWhileClocksExist() {
        final int id = place(DigitalClockAppWidgetProvider_4x4.class);
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Placing a 4x4 clock must schedule a repeating alarm whose interval is 60 * 1000 ms, one
        // minute.
        assertEquals(60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Deletes the only clock and then disables its provider, the order a host removes the last
        // widget in. The alarm must then be cancelled.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, DigitalClockAppWidgetProvider_4x4.class, id);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, DigitalClockAppWidgetProvider_4x4.class, id);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void altClockTakesItsThemeFromTheAltList() {
        final int alt = place(DigitalClockAppWidgetProvider__Alt.class), normal = place(DigitalClockAppWidgetProvider.class);
        // The first alt theme draws a background, the first normal one none.
        final Bitmap altBitmap = bitmapOf(alt), normalBitmap = bitmapOf(normal);
        // Reads the alpha of the top-centre pixel, row 0, where only a background could paint.
        assertTrue(Color.alpha(altBitmap.getPixel(altBitmap.getWidth() / 2, 0)) > 0);
        assertEquals(0, Color.alpha(normalBitmap.getPixel(normalBitmap.getWidth() / 2, 0)));
    }

    @Test
    public void okStoresTheSettingsAndRedrawsAllClocks() {
        // Two clocks of different provider classes are placed, so the redraw check must reach
        // beyond the one being edited.
        final int a = place(DigitalClockAppWidgetProvider.class), b = place(DigitalClockAppWidgetProvider_4x4.class);
        final Activity activity = openSettings(a);
        select(activity, R.id.nw__digital_clock_app_widget__spinner__themes, 1);
        select(activity, R.id.nw__digital_clock_app_widget__spinner__time_formats, 1);
        // Drops the broadcasts from placing, so the loop below sees only those OK sends.
        shadowOf(app).clearBroadcastIntents();
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__ok).performClick();

        // The theme is stored per widget, for a, while the time format is stored globally.
        assertEquals(1, DigitalClockAppWidgets.i.getThemeIndex(app, a));
        assertEquals(1, DigitalClockAppWidgets.i.getTimeFormatIndex(app));
        final Set<Integer> redrawn = new HashSet<>();
        // Collects every widget id named in update broadcasts; the set must be exactly {a, b}.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
                for (int id : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
                    redrawn.add(id);
        assertEquals(Set.of(a, b), redrawn);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelStoresNothing() {
        final int id = place(DigitalClockAppWidgetProvider.class);
        final Activity activity = openSettings(id);
        select(activity, R.id.nw__digital_clock_app_widget__spinner__themes, 1);
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__cancel).performClick();

        // Theme 1 was selected, but after Cancel the widget's stored theme must still be 0.
        assertEquals(0, DigitalClockAppWidgets.i.getThemeIndex(app, id));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutMenuStaysSingleAcrossThemeChanges() {
        final Activity activity = openSettings(place(DigitalClockAppWidgetProvider.class));
        select(activity, R.id.nw__digital_clock_app_widget__spinner__themes, 1);
        select(activity, R.id.nw__digital_clock_app_widget__spinner__themes, 0);
        final Toolbar toolbar = activity.findViewById(R.id.nw__digital_clock_app_widget__toolbar__shortcut);
        // Selecting theme 1 and then theme 0 must leave the shortcut toolbar with two menu items,
        // not a second copy of them.
        assertEquals(2, toolbar.getMenu().size());
    }
}
