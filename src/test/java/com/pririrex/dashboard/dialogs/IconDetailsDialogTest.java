/*
 * Checks IconDetailsDialog shown over MainActivity. With a bitmap, it shows the icon's title and a
 * star that switches to the favourite drawable when clicked. With a null bitmap, its content names
 * the drawable.
 */
package com.pririrex.dashboard.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;


import com.afollestad.materialdialogs.MaterialDialog;
import com.pririrex.dashboard.MainActivity;
import com.pririrex.dashboard.R;
import com.pririrex.dashboard.util.DrawableXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconDetailsDialogTest {

    /**
     * The icon under test; the tests look for its title "Sun" and its drawable name "ic_sun".
     */
    private final DrawableXmlParser.Icon icon = new DrawableXmlParser.Icon("ic_sun", "Sun");

    /**
     * Shows the fragment, then runs its pending transaction and the main looper, so getDialog
     * returns an already built dialog.
     */
    private MaterialDialog show(Bitmap bitmap) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IconDetailsDialog fragment = IconDetailsDialog.create(bitmap, icon, false);
        fragment.show(activity.getFragmentManager(), "icon");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) fragment.getDialog();
    }

    @Test
    public void showsTheIconAndTogglesTheStar() {
        // Any small bitmap serves; its pixels are never checked.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        MaterialDialog dialog = show(bitmap);
        assertEquals("Sun", ((TextView) dialog.getCustomView().findViewById(R.id.title)).getText().toString());
        ImageView star = dialog.getCustomView().findViewById(R.id.favorite);
        star.performClick();
        // One click must turn the star's drawable into the one created from ic_action_favorite_on.
        assertEquals(R.drawable.ic_action_favorite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void namesTheDrawableWithoutABitmap() {
        MaterialDialog dialog = show(null);
        // With no bitmap, the content text must mention the drawable name.
        assertTrue(dialog.getContentView().getText().toString().contains("ic_sun"));
    }
}
