/*
 * Checks MainActivity's home page. It covers the title, the banner list built from the
 * banner_titles and banner_links arrays, and the changelog dialog that a first start shows and a
 * second start does not.
 */
package com.pririrex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the activity through its full start-up lifecycle and idles the main looper, so work the
     * activity posts, such as list layout and dialogs, has run before any assertion.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private RecyclerView banners(MainActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    @Test
    public void showsTheHomePageWithTheBanners() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.home), activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.banner_titles);
        RecyclerView list = banners(activity);
        // One laid-out child per title is required, so every banner must fit the test screen; the
        // loop then compares each row's title in order.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingABannerViewsItsLink() {
        MainActivity activity = start();
        // Clicks the second banner; the expected link is read from banner_links at the same index,
        // 1.
        banners(activity).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(activity.getResources().getStringArray(R.array.banner_links)[1]), started.getData());
    }

    @Test
    public void showsTheChangelogOncePerVersion() {
        Resources res = start().getResources();
        assertTrue(changelogShown(res));
        // Forgets the dialogs recorded so far, so the first start's changelog cannot be counted
        // again. The second start shares the stored state of the first within this test and must
        // not show it.
        ShadowDialog.reset();
        start();
        assertFalse(changelogShown(res));
    }

    /**
     * True when any dialog recorded as shown is still showing and its android.R.id.message text
     * equals the changelog string.
     */
    private static boolean changelogShown(Resources res) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message.getText().toString().equals(res.getString(R.string.changelog)))
                return true;
        }
        return false;
    }
}
