package com.pririrex.libs.app_widgets.digital_clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pririrex.libs.app_widgets.digital_clock.fragments.FragmentActivityAppWidgetSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

/**
 * Configure activity of the digital clock widgets. The fragment handles OK and Cancel.
 */
public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    /**
     * Builds the intent that reopens this configure screen for an existing widget.
     */
    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
                ActivityAppWidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data tells the intents of different widgets apart, so each keeps its own PendingIntent.
        return intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
    }

    /**
     * The intent builder is set up before super.onCreate, so it is already in place while the base
     * class's onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Bundle args = new Bundle();
        args.putInt(FragmentActivityAppWidgetSettings.EXTRA_APP_WIDGET_ID, getAppWidgetId());
        assignIntentBuilder().setLayoutId(R.layout.nw__digital_clock_app_widget__activity__app_widget_settings)
                .setFragment(FragmentActivityAppWidgetSettings.class, args);
        super.onCreate(savedInstanceState);
    }

}
