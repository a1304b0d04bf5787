/*
 * Hosts the settings screen for one battery app widget, whose id comes from the base activity's
 * getAppWidgetId. It hands that id to a settings fragment, titles the screen with the widget's
 * label, applies the widget's theme style, and then waits for one of two buttons. OK saves the
 * fragment's settings, asks for that widget to be redrawn through the list of battery provider
 * classes, and finishes with an OK result. Cancel finishes with a cancelled result. The nested
 * IntentBuilder makes the configure intent that opens this screen for a given widget id.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.activities;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.BaseBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    private static final String CLASSNAME = ActivityAppWidgetSettings.class.getName();
    /**
     * Base URI with only an authority, the class name. Intent.filterEquals compares data but not
     * extras, so appending the widget id to this URI keeps configure intents for different widgets
     * from being treated as the same intent.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority(CLASSNAME)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fragment learns which widget it edits only through this arguments bundle, which is
        // attached to the builder before super.onCreate runs.
        final Bundle args = new Bundle();
        args.putInt(BaseAppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, getAppWidgetId());

        this.assignIntentBuilder()
                .setLayoutId(R.layout.mbw_31f102d8__activity__app_widget_settings)
                .setFragment(AppWidgetSettingsFragment.class, args);

        super.onCreate(savedInstanceState);
        // If the base onCreate has already finished the activity, the title, theme and button
        // wiring are all skipped.
        if (isFinishing()) {
            return;
        }

        final AppWidgetProviderInfo appWidgetProviderInfo = AppWidgetManager.getInstance(this)
                .getAppWidgetInfo(getAppWidgetId());
        // With no provider info the title stays as it is, while the theme below falls back to the
        // circle style, because AppWidgetTheme maps null info that way.
        if (appWidgetProviderInfo != null) {
            // On API 21 and later the label is loaded through the package manager; earlier
            // releases only offer the label field.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                this.setTitle(appWidgetProviderInfo.loadLabel(getPackageManager()));
            }
            else {
                this.setTitle(appWidgetProviderInfo.label);
            }
        }

        // Passing true lets the widget's style override attributes already set in the activity
        // theme.
        this.getTheme().applyStyle(
                AppWidgetTheme.getInstance(this, appWidgetProviderInfo).themeStyle,
                true);

        View.OnClickListener button_onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int viewId = v.getId();
                final int appWidgetId = ActivityAppWidgetSettings.this.getAppWidgetId();
                // Committing before the update call means the redraw is requested only after the
                // settings are saved; the return keeps the cancel check from running.
                if (viewId==R.id.mbw_31f102d8__button__ok) {
                    AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);
                    AppWidgetUtils.updateAppWidget(ActivityAppWidgetSettings.this,
                            BaseBatteryAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetId);
                    ActivityAppWidgetSettings.this.finishWithResultOk();
                    return;
                }
                if (viewId==R.id.mbw_31f102d8__button__cancel) {
                    ActivityAppWidgetSettings.this.finishWithResultCancelled();
                }
            }
        };

        // Both ids must exist in the layout, or findViewById returns null and the listener
        // registration throws.
        for (int id : new int[] {
                R.id.mbw_31f102d8__button__cancel ,
                R.id.mbw_31f102d8__button__ok}) {
            findViewById(id).setOnClickListener(button_onClickListener);
        }

    }


    public static class IntentBuilder extends BaseActivityAppWidgetSettings.IntentBuilder {
        /**
         * The anonymous subclass overrides build so every intent carries the configure action, the
         * widget id extra and a data URI unique to that id. For id 42 the data is the class-name
         * authority followed by the path segments APPWIDGET_CONFIGURE action string and 42.
         */
        public static IntentBuilder newAppWidgetUpdater(Context context, final int appWidgetId) {

            return new IntentBuilder(context) {

                @Override
                public Intent build() {
                    return super.build()
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            .setData(DUMMY_URI.buildUpon()
                                    .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                                    .appendPath(Integer.toString(appWidgetId))
                                    .build());
                }

            };

        }

        /**
         * Private, so outside code gets builders only from newAppWidgetUpdater.
         */
        private IntentBuilder(Context context) {
            super(context, ActivityAppWidgetSettings.class);
        }

    }

}
