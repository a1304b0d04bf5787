/*
 * Hosts one dashboard page fragment in the content view and shows dialogs that appear once,
 * tracked in the activity's private preferences. onCreate reuses a page the fragment manager
 * restored, or else adds a home banners page, and takes its title from that page. The changelog
 * and tutorial helpers each read a preference, store the new value and then open a dialog.
 */
package com.pririrex.dashboard;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pririrex.dashboard.fragments.HomeBannersFragment;
import com.pririrex.dashboard.fragments.base.BasePageFragment;

public class MainActivity extends AppCompatActivity {

    private static final String PREF_CHANGELOG_VERSION = "changelog_version";
    private static final String PREF_TUTORIAL_SHOWN = "tutorial_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the earlier page into
        // android.R.id.content, so looking it up first avoids stacking a second page.
        BasePageFragment page = (BasePageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (page == null) {
            page = new HomeBannersFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        }
        setTitle(page.getTitle());
    }

    /**
     * Shows the changelog once for each app version, or always when forced.
     */
    public void showChangelogIfNecessary(boolean force) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is not expected to be missing, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The -1 default makes a first run count as a new version; e.g. stored 7 and current 8
        // shows the dialog and stores 8.
        if (force || prefs.getInt(PREF_CHANGELOG_VERSION, -1) != versionCode) {
            // The version is stored before the dialog opens, so it counts as seen however the
            // dialog is closed.
            prefs.edit().putInt(PREF_CHANGELOG_VERSION, versionCode).apply();
            showDialog(R.string.changelog_title, R.string.changelog);
        }
    }

    /**
     * Shows the tutorial once after install.
     */
    public void showTutorialIfNecessary() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_TUTORIAL_SHOWN, false)) {
            prefs.edit().putBoolean(PREF_TUTORIAL_SHOWN, true).apply();
            showDialog(R.string.tutorial_title, R.string.tutorial);
        }
    }

    /**
     * Both arguments are string resource ids; the OK button has no listener and only dismisses the
     * dialog.
     */
    private void showDialog(int title, int message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
