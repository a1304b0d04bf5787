package com.pririrex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen's part in placing an app widget, under Robolectric: it reads the provider's
 * appwidget-provider XML from the manifest, allocates and binds an id, sets the size options and sends
 * the update. Use it with {@code @Config(shadows = WidgetHost.ParcellingAppWidgetManager.class)}.
 */
public class WidgetHost {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static int lastAppWidgetId;

    /** The host gets a parcelled copy of the views, as a real host does; providers may recycle their bitmaps. */
    @Implements(AppWidgetManager.class)
    public static class ParcellingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            Parcel parcel = Parcel.obtain();
            views.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            super.updateAppWidget(appWidgetId, RemoteViews.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }

    /** Runs every looper, the main one and those of background threads, until all are idle. */
    public static void idle() {
        for (int i = 0; i < 3; i++)
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
    }

    /** Places a widget of {@code providerClass} of {@code widthDp} x {@code heightDp} and returns its id. */
    public static int place(Class<?> providerClass, int widthDp, int heightDp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, providerClass);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.providerInfo = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.providerInfo.loadXmlMetaData(app.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        String configure = xml.getAttributeValue(ANDROID, "configure");
        if (configure != null)
            info.configure = new ComponentName(app, configure);
        shadowOf(manager).addInstalledProvider(info);

        int id = ++lastAppWidgetId;
        shadowOf(manager).bindAppWidgetId(id, provider);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
        // Robolectric hands an explicit broadcast to every receiver whose filter matches (so also the
        // __Alt variants); the system gives it to the named provider alone.
        ((BroadcastReceiver) providerClass.getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        return id;
    }

    /** The widget's view as last updated, laid out at its size. */
    public static View viewOf(int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        View view = shadowOf(manager).getViewFor(appWidgetId);
        int width = px(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)),
                height = px(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Opens the widget's configure activity with its id, as the host does after placing it. */
    public static Activity configure(int appWidgetId) throws ClassNotFoundException {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ComponentName configure = manager.getAppWidgetInfo(appWidgetId).configure;
        Activity activity = Robolectric.buildActivity(Class.forName(configure.getClassName()).asSubclass(Activity.class),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
        idle();
        return activity;
    }

    private static int px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }
}
