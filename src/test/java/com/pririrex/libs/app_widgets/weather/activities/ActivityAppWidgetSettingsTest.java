/*
 * Drives the widget settings activity under Robolectric from start to the OK button. `place` binds
 * a widget id to a provider class in the shadow AppWidgetManager, and the activity is then started
 * with the update intent for that id. `configureInLondonMetric` gives the search view a
 * suggestions cursor from the city suggestion provider, clicks the first row, sets the units
 * spinner and presses OK. The tests then check the activity result, the stored city and units, the
 * themes group shown for the alternate provider, and the update broadcast sent to alternate
 * widgets.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.MeasurementSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A placed widget's settings: the city picked from the search suggestions, the units, OK.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAppWidgetSettingsTest {
    /**
     * The id that the first suggestion for "Lond" must carry; the first test compares the stored
     * city against it.
     */
    private static final long LONDON = 2643743;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks queued on the main looper, so that posted work such as fragment attachment
     * and spinner selection callbacks has happened before views are read or clicked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an installed provider for the class and binds the id to it in the shadow manager,
     * so that lookups by id or by provider find the widget; it returns the id unchanged so that
     * calls can be nested.
     */
    private int place(Class<?> providerClass, int appWidgetId) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, providerClass);
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(appWidgetId, info.provider);
        return appWidgetId;
    }

    /** Picks London from the suggestions for "Lond", chooses metric units and presses OK. */
    private Activity configureInLondonMetric(int appWidgetId) {
        // `setup()` takes the activity through create, start and resume, and the idle that follows
        // lets the settings fragment attach before it is searched for.
        Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(app, appWidgetId)).setup().get();
        idle();
        // The fragment is found by its type; if none matches, `fragment` stays null and
        // `requireView()` below throws.
        Fragment fragment = null;
        for (Fragment f : ((ActivityAppWidgetSettings) activity).getSupportFragmentManager().getFragments())
            if (f instanceof AppWidgetSettingsFragment) fragment = f;

        Toolbar toolbar = fragment.requireView().findViewById(R.id.nw__weather_app_widget__toolbar__city);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.nw__weather_app_widget__action__search).getActionView();
        // The adapter wraps a real cursor from the suggestion provider for "Lond", so the click at
        // position 0 resolves to that provider's first row rather than to typed text.
        searchView.setSuggestionsAdapter(new SimpleCursorAdapter(app, android.R.layout.simple_list_item_1,
                app.getContentResolver().query(Uri.parse("content://com.pririrex.dashboard.weather-app-widget."
                        + "open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66/"
                        + SearchManager.SUGGEST_URI_PATH_QUERY + "/Lond"), null, null, null, null),
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        SearchView.SearchAutoComplete query = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Invokes the suggestion list's item-click listener directly with position 0, which picks
        // the first row of the "Lond" cursor.
        query.getOnItemClickListener().onItemClick(null, null, 0, 0);

        ((Spinner) fragment.requireView().findViewById(R.id.nw__weather_app_widget__spinner__temperatures))
                .setSelection(MeasurementSystem.METRIC.ordinal());
        // Lets the spinner's posted selection reach its listener before OK reads the units.
        idle();
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        return activity;
    }

    @Test
    public void okStoresTheCityAndTheUnits() {
        Activity activity = configureInLondonMetric(place(WeatherAppWidgetProvider.class, 1));

        // The shadow records the result set through `setResult`; OK must report `RESULT_OK`.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(LONDON, LibSettings.AppWidgets.getCityId(app, 1));
        // The units are read without a widget id, so they are one setting for the whole app.
        assertEquals(MeasurementSystem.METRIC, LibSettings.AppWidgets.getMeasurementSystem(app));
    }

    @Test
    public void aNewAlternateWidgetIsConfiguredWithTheAlternateThemes() {
        // Starts the activity for alternate widget 3 without configuring it, so only the initial
        // layout is checked.
        Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(app, place(WeatherAppWidgetProvider__Alt.class, 3))).setup().get();
        idle();
        // The alternate list holds one theme, so there is no theme to choose.
        assertEquals(View.GONE, activity.findViewById(R.id.nw__weather_app_widget__view_group__themes).getVisibility());
    }

    @Test
    public void aUnitChangeRefreshesTheAlternateWidgetsToo() {
        // Binds alternate widget 2 before widget 1 of the regular provider is configured, so a
        // units change on widget 1 must also reach widget 2.
        place(WeatherAppWidgetProvider__Alt.class, 2);
        configureInLondonMetric(place(WeatherAppWidgetProvider.class, 1));

        // `altIds` stays null if no broadcast names the alternate provider class, and the last
        // matching broadcast wins; the assertion expects exactly `{2}`.
        int[] altIds = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WeatherAppWidgetProvider__Alt.class.getName()))
                altIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        assertArrayEquals(new int[]{2}, altIds);
    }
}
