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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's part in placing an app widget, under Robolectric: it reads the provider's
 * appwidget-provider XML from the manifest, allocates and binds an id, sets the size options and sends
 * the update. Use it with {@code @Config(shadows = WidgetHost.ParcellingAppWidgetManager.class)}.
 */
public class WidgetHost {

    /**
     * The namespace of the android: attributes read from the appwidget-provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Ids start at 1 and only grow, so 0, AppWidgetManager.INVALID_APPWIDGET_ID, is never handed
     * out.
     */
    private static int lastAppWidgetId;

    /** The host gets a parcelled copy of the views, as a real host does. */
    @Implements(AppWidgetManager.class)
    public static class ParcellingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // With a copy, later changes a provider makes to its views or bitmaps cannot alter
            // what the host shows.
            super.updateAppWidget(appWidgetId, parcelled(views));
        }
    }

    /** Runs every looper, the main one and those of background threads, until all are idle. */
    public static void idle() {
        // Idling one looper can post work to another already idled in the same round, so the
        // rounds repeat; work chained further is left to settle.
        for (int i = 0; i < 3; i++)
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
    }

    /** Runs the loopers until they have had nothing to do for two seconds: background work may post to them. */
    public static void settle() throws InterruptedException {
        // It needs 40 quiet checks 50 ms apart, i.e. 2 s, and any busy check resets the count to
        // 0. There is no time limit: work that keeps posting keeps it looping.
        for (int quiet = 0; quiet < 40; Thread.sleep(50)) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers())
                idle &= shadowOf(looper).isIdle();
            // Idleness is sampled before idle() runs, so a check counts as quiet only if nothing
            // had been queued since the previous round.
            quiet = idle ? quiet + 1 : 0;
            idle();
        }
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
        // 0 when the XML has no initialLayout.
        info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
        String configure = xml.getAttributeValue(ANDROID, "configure");
        if (configure != null)
            info.configure = new ComponentName(app, configure);
        // Registering the provider is what lets update and configure look it up later through
        // getAppWidgetInfo.
        shadowOf(manager).addInstalledProvider(info);

        int id = ++lastAppWidgetId;
        shadowOf(manager).bindAppWidgetId(id, provider);
        // The options are set before the first update so that the provider sees the size then.
        // They are in dp, and viewOf converts them to px.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
        update(id);
        return id;
    }

    /** Sends the widget's provider the update. */
    public static void update(int appWidgetId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Works only for an id that place has bound; any other id has no info here.
        ComponentName provider = AppWidgetManager.getInstance(app).getAppWidgetInfo(appWidgetId).provider;
        // Robolectric hands an explicit broadcast to every receiver whose filter matches (so also the
        // __Alt variants); the system gives it to the named provider alone.
        ((BroadcastReceiver) Class.forName(provider.getClassName()).getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        // Runs what the provider posted while handling the update.
        idle();
    }

    /** The widget's view as last updated, its lists filled, laid out at its size. */
    public static View viewOf(int appWidgetId) throws ClassNotFoundException {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        View view = shadowOf(manager).getViewFor(appWidgetId);
        fillLists(view);
        // The minimum size is taken as the exact size: 110 dp is 110 px at density 1.0 and 220 px
        // at 2.0.
        int width = px(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)),
                height = px(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /**
     * Fills each list that the views gave a RemoteViewsService, as the home screen does: it binds the service
     * and shows the rows of its factory once that has loaded its data.
     */
    private static void fillLists(View view) throws ClassNotFoundException {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                fillLists(((ViewGroup) view).getChildAt(i));
        // mRemoteAdapter is a private AbsListView field, read by reflection; it stays null for a
        // list given no RemoteViewsService.
        RemoteViewsAdapter remote = view instanceof AbsListView ? ReflectionHelpers.getField(view, "mRemoteAdapter") : null;
        if (remote == null)
            return;
        Intent intent = remote.getRemoteViewsServiceIntent();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(Class.forName(
                intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent).create().get()
                .onGetViewFactory(intent);
        // The factory loads its data in onDataSetChanged, so both calls come before getCount, as
        // with a real host.
        factory.onCreate();
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++)
            rows.add(parcelled(factory.getViewAt(i)));
        ((AbsListView) view).setAdapter(new ArrayAdapter<RemoteViews>(view.getContext(), 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call applies the row's views afresh and ignores convertView, so no row is
                // reused.
                return getItem(position).apply(parent.getContext(), parent);
            }
        });
    }

    /** A copy of the views as the host gets them, through a parcel; providers may recycle their bitmaps. */
    private static RemoteViews parcelled(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        // Rewinds so the copy is read from the start of what was written.
        parcel.setDataPosition(0);
        RemoteViews copy = RemoteViews.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Opens the widget's configure activity with its id, as the host does after placing it. */
    public static Activity configure(int appWidgetId) throws ClassNotFoundException {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Null when the provider's XML has no configure attribute, and then getClassName throws.
        ComponentName configure = manager.getAppWidgetInfo(appWidgetId).configure;
        Activity activity = Robolectric.buildActivity(Class.forName(configure.getClassName()).asSubclass(Activity.class),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
        idle();
        return activity;
    }

    private static int px(int dp) {
        // dp to px with the app's display metrics.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }
}
