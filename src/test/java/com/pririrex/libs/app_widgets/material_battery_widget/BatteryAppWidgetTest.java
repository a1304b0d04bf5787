/*
 * Tests the circle and rectangle battery widgets hosted through WidgetHost. It covers their
 * drawing at a given level, redraws on low battery, settings cleanup on deletion, and the settings
 * activity with its colour and activity pickers. Each test sends a sticky ACTION_BATTERY_CHANGED
 * broadcast before placing widgets, so the first update can read the level. Bitmaps come from the
 * host's parcelled copy of the views, and a different bitmap object after an event is taken as a
 * redraw. The last test places a digital clock beside a battery widget to check that their tap
 * shortcuts stay apart.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.pririrex.dashboard.WidgetHost.configure;
import static com.pririrex.dashboard.WidgetHost.idle;
import static com.pririrex.dashboard.WidgetHost.place;
import static com.pririrex.dashboard.WidgetHost.update;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pririrex.dashboard.WidgetHost;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.services.AppShortcutService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetHost.ParcellingAppWidgetManager.class)
public class BatteryAppWidgetTest {

    /**
     * Opaque ARGB colours compared with drawn pixels and stored settings.
     */
    private static final int GREEN = 0xFF4CAF50, RED = 0xFFF44336;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * Scale 100 makes the level a percentage; being sticky, the broadcast also reaches receivers
     * registered after it is sent.
     */
    private void setBatteryLevel(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * The widget's drawn image, taken from the host's view of its latest update.
     */
    private Bitmap bitmapOf(int id) {
        ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.mbw_31f102d8__image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Idles first so the fragment's dialog exists, then finds the fragment by a tag expected to
     * equal its class name.
     */
    private static AlertDialog dialogOf(Activity activity, Class<?> fragmentClass) {
        idle();
        return (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(fragmentClass.getName())).getDialog();
    }

    /**
     * Depth-first search for the first view of the given type, the view itself included; returns
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void aCircleDrawsTheChargeAsAnArc() throws Exception {
        setBatteryLevel(57);
        // At Robolectric's default density, 110 dp is 110 px, so the widget's centre row is y =
        // 55.
        Bitmap bitmap = bitmapOf(place(CircleBatteryAppWidgetProvider.class, 110, 110));
        assertEquals(110, bitmap.getWidth());
        assertEquals(GREEN, bitmap.getPixel(99, 55));              // 3 o'clock: within 57 %
        assertNotEquals(GREEN, bitmap.getPixel(11, 55));           // 9 o'clock: beyond it
    }

    @Test
    public void aRectangleIsFilledToTheLevel() throws Exception {
        setBatteryLevel(30);
        Bitmap bitmap = bitmapOf(place(RectangleBatteryAppWidgetProvider.class, 110, 110));
        // The fill runs from y = 103 up by 30 % of the 90 px inside (to y = 76).
        assertEquals(GREEN, bitmap.getPixel(12, 80));
        // y = 72 lies 4 px above the fill's top at 76, so it must not be green.
        assertNotEquals(GREEN, bitmap.getPixel(12, 72));
    }

    @Test
    public void batteryLowRedrawsEveryWidget() throws Exception {
        setBatteryLevel(50);
        int circle = place(CircleBatteryAppWidgetProvider.class, 110, 110);
        int rectangle = place(RectangleBatteryAppWidgetProvider.class, 110, 110);
        Bitmap circleBefore = bitmapOf(circle), rectangleBefore = bitmapOf(rectangle);
        // The level drops to 10 before ACTION_BATTERY_LOW is sent, so a redraw has a new value to
        // draw.
        setBatteryLevel(10);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // Only identity is compared: each widget must carry a new bitmap object, which shows it
        // was drawn again.
        assertNotSame(circleBefore, bitmapOf(circle));
        assertNotSame(rectangleBefore, bitmapOf(rectangle));
    }

    @Test
    public void removingAWidgetDeletesItsSettings() throws Exception {
        setBatteryLevel(50);
        int removed = place(CircleBatteryAppWidgetProvider.class, 110, 110);
        int kept = place(CircleBatteryAppWidgetProvider.class, 110, 110);
        AppWidgetsSettings.setTextColorLow(app, removed, RED);
        AppWidgetsSettings.setTextColorLow(app, kept, RED);
        // An ordinary broadcast to the circle provider that names only the removed id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, CircleBatteryAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        idle();
        // Polls up to 100 times at 20 ms, two seconds in all, for deletion work that ends after
        // idle returns; it stops as soon as the colour changes.
        for (int i = 0; i < 100 && AppWidgetsSettings.getTextColorLow(app, removed) == RED; i++)
            Thread.sleep(20);
        // The removed widget's low-text colour reads as opaque white again, while the kept widget
        // keeps red.
        assertEquals(0xFFFFFFFF, AppWidgetsSettings.getTextColorLow(app, removed));
        assertEquals(RED, AppWidgetsSettings.getTextColorLow(app, kept));
    }

    @Test
    public void okStoresTheSizeAndColourAndRedrawsTheWidget() throws Exception {
        setBatteryLevel(50);
        int id = place(CircleBatteryAppWidgetProvider.class, 110, 110);
        Bitmap before = bitmapOf(id);
        Activity settings = configure(id);
        ((SeekBar) settings.findViewById(R.id.mbw_31f102d8__seek_bar__text_size)).setProgress(30);
        // Opens the low-level text colour picker; item 5 of its grid is expected to be RED.
        click(settings, R.id.mbw_31f102d8__text_color__low__preview_box);
        AlertDialog picker = dialogOf(settings, ColorPickerDialog.class);
        // Clicks grid position 5 with a null view and id 5, then confirms with the positive
        // button.
        find(picker.getWindow().getDecorView(), GridView.class).performItemClick(null, 5, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(settings, R.id.mbw_31f102d8__button__ok);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Seek-bar progress 30 must be stored as a text size ratio of 0.3.
        assertEquals(0.3f, AppWidgetsSettings.getTextSizeRatio(app, id), 1e-6);
        assertEquals(RED, AppWidgetsSettings.getTextColorLow(app, id));
        assertNotSame(before, bitmapOf(id));
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        setBatteryLevel(50);
        int id = place(CircleBatteryAppWidgetProvider.class, 110, 110);
        Activity settings = configure(id);
        ((SeekBar) settings.findViewById(R.id.mbw_31f102d8__seek_bar__text_size)).setProgress(30);
        click(settings, R.id.mbw_31f102d8__button__cancel);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Cancel must leave the ratio at 0.45, the value a freshly placed widget reads here,
        // despite progress 30 having been set.
        assertEquals(0.45f, AppWidgetsSettings.getTextSizeRatio(app, id), 1e-6);
    }

    @Test
    public void settingsWithoutAWidgetIdFinishCancelled() {
        // Built with no intent, so it has no widget id; the activity must finish at once with
        // RESULT_CANCELED.
        Activity settings = Robolectric.buildActivity(ActivityAppWidgetSettings.class).setup().get();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void aPickedActivityBecomesTheTapTarget() throws Exception {
        // Registers a launcher activity in the shadow package manager so the activity picker can
        // offer it.
        ComponentName target = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, launcher);
        setBatteryLevel(50);
        int id = place(CircleBatteryAppWidgetProvider.class, 110, 110);

        Activity settings = configure(id);
        ((Toolbar) settings.findViewById(R.id.mbw_31f102d8__toolbar__shortcut)).getMenu()
                .performIdentifierAction(R.id.mbw_31f102d8__action__pick_activity, 0);
        // Position 0 of the picker's list is expected to be the registered activity.
        ListView activities = dialogOf(settings, FragmentActivityPicker.class).getListView();
        activities.performItemClick(null, 0, 0);
        idle();
        click(settings, R.id.mbw_31f102d8__button__ok);

        // Clicking the root of the host's view fires the widget's tap intent, which must start
        // AppShortcutService with the picked component.
        shadowOf(manager).getViewFor(id).findViewById(R.id.mbw_31f102d8__root).performClick();
        idle();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(AppShortcutService.ACTION_LAUNCH_APP_SHORTCUT, tap.getAction());
        assertEquals(target, tap.getParcelableExtra(AppShortcutService.EXTRA_APP_SHORTCUT));
    }

    @Test
    public void eachWidgetTapLaunchesItsOwnShortcut() throws Exception {
        ComponentName first = new ComponentName("com.example.one", "com.example.one.Main"),
                second = new ComponentName("com.example.two", "com.example.two.Main");
        setBatteryLevel(50);
        int battery = place(CircleBatteryAppWidgetProvider.class, 110, 110);
        int clock = place(DigitalClockAppWidgetProvider.class, 110, 110);
        // Each shortcut is set directly in its own library's settings; the updates below redraw
        // both widgets so their tap intents carry the shortcuts.
        AppWidgetsSettings.setAppShortcut(app, battery, first);
        LibSettings.DigitalClockAppWidgets.i.setAppShortcut(app, clock, second);
        update(battery);
        update(clock);

        // Both taps happen before idling; started services are then read in tap order, and each
        // must carry its own widget's shortcut.
        shadowOf(manager).getViewFor(battery).findViewById(R.id.mbw_31f102d8__root).performClick();
        shadowOf(manager).getViewFor(clock).findViewById(
                com.pririrex.libs.app_widgets.digital_clock.R.id.nw__digital_clock_app_widget__root).performClick();
        idle();
        assertEquals(first, shadowOf(app).getNextStartedService().getParcelableExtra(AppShortcutService.EXTRA_APP_SHORTCUT));
        assertEquals(second, shadowOf(app).getNextStartedService().getParcelableExtra(AppShortcutService.EXTRA_APP_SHORTCUT));
    }
}
