/*
 * Queries the city search suggestion provider through the ContentResolver. The prefix is the last
 * path segment and the row cap is the `limit` query parameter. The test reads each row by column
 * position and checks that "Par" yields exactly two rows, in the order given.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenWeatherMapCitiesSearchSuggestionProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void suggestsTheShippedCitiesThatStartWithThePrefix() {
        Uri uri = Uri.parse("content://com.pririrex.dashboard.weather-app-widget.open-weather-map-cities-search-suggestion."
                + "3de48709-aa4a-4b07-8f7f-f3a76b854a66/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Par?limit=5");
        List<String> suggestions = new ArrayList<>();
        // Try-with-resources closes the cursor even when an assertion or a read throws.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // The expected strings show column 0 as the city id, column 1 as the name and column 2
            // as the country code, for example "2988507 Paris FR".
            while (cursor.moveToNext())
                suggestions.add(cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        }
        // `List.equals` checks order as well; `limit=5` is above the two matches, so it cuts
        // nothing here.
        assertEquals(List.of("2988507 Paris FR", "4717560 Paris US"), suggestions);
    }
}
