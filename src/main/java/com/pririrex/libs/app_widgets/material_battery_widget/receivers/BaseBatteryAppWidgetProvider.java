/*
 * Renders the home-screen battery widgets as bitmaps. The abstract provider refreshes all widgets
 * on low-battery and battery-okay broadcasts, builds a settings intent per widget, batches
 * deletion of per-widget settings and supplies an AppWidgetsUpdater runnable. That runnable reads
 * the sticky battery-changed broadcast once. Then, for each valid widget id, it loads the theme of
 * that widget's provider, derives a square pixel size from the widget options, draws a circle,
 * rectangle, lines or image-based battery, wires the click targets and pushes the RemoteViews. The
 * battery level, the text paint and the list of bitmaps handed to RemoteViews are shared by every
 * widget in one run, and those bitmaps are recycled only after the loop.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.AppShortcutService;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.IntentUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so concrete widget providers extend it and inherit the battery rendering that
 * newAppWidgetsUpdater supplies.
 */
public abstract class BaseBatteryAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Six provider classes, two per shape (circle, flat rectangle, rectangle), each shape listed
     * next to its __Alt variant.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = new Class[]{
            CircleBatteryAppWidgetProvider.class,
            CircleBatteryAppWidgetProvider__Alt.class,

            FlatRectangleBatteryAppWidgetProvider.class,
            FlatRectangleBatteryAppWidgetProvider__Alt.class,

            RectangleBatteryAppWidgetProvider.class,
            RectangleBatteryAppWidgetProvider__Alt.class
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both threshold-crossing battery broadcasts redraw every widget through
        // updateAndScheduleAll instead of going through the base handling.
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())
                || Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            updateAndScheduleAll(context);

            // Returning keeps these two actions away from super.onReceive, which handles every
            // other broadcast.
            return;
        }

        super.onReceive(context, intent);
    }

    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        // The intent is aimed at ActivityAppWidgetSettings with the configure action, so the
        // settings screen opens for one specific widget id.
        Intent result = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE,
                null, context, ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching for PendingIntents ignores extras, so the widget id alone would not tell
        // two widgets' intents apart. Copying the intent's own URI into its data makes it unique
        // per id, and each widget keeps its own settings PendingIntent.
        result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));

        return result;
    }

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        Uri contentUri = SimpleContract.getContentUri(context, AppWidgetsSettings.class,
                SimpleSettingsProvider.SimpleSettings.class);
        List<ContentProviderOperation> ops = new ArrayList<>();
        // Builds one delete operation per widget id. An empty id array still reaches schedule()
        // with an empty operation list.
        for (int appWidgetId : appWidgetIds) ops.add(AppWidgetsSettings.getDeleteCpo(context, appWidgetId));
        // All deletes are queued as a single batch against the authority taken from the settings
        // content URI, rather than as one call per widget.
        new CPOExecutor.Builder(context).authority(contentUri.getAuthority()).addOperations(ops).schedule();
    }

    @Override
    protected Runnable newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // A new runner is built for every call and captures the ids. Its fields hold state for
        // that run only, so no instance is shared between calls.
        return new AppWidgetsUpdater(context, appWidgetIds);
    }

    /**
     * Does one full redraw pass for a set of widget ids. The battery level, the current theme and
     * the lazily built paint live in fields so the draw helpers can read them without parameters.
     * The theme field is reassigned before each widget is drawn, so the helpers only ever see the
     * theme of the widget being drawn.
     */
    private class AppWidgetsUpdater implements Runnable {

        private final Context mContext;
        private int[] mAppWidgetIds;
        /**
         * Bitmaps handed to RemoteViews during this run. It stays null until the first add and is
         * recycled in the finally block of run().
         */
        private List<Bitmap> mBitmapCache;
        /**
         * Built lazily by getPaint() and reused for every widget in the run. The draw helpers
         * change its style, color, text size and stroke width as they go.
         */
        private Paint mPaint;
        private AppWidgetManager mAppWidgetManager;
        /**
         * Theme of the widget currently being drawn. run() sets it just before updateAppWidget,
         * and getPaint and the draw helpers dereference it, so it must be set before they run.
         */
        private AppWidgetTheme mAppWidgetTheme;
        private float mBatteryFraction; // This should be between 0 and 1.
        /**
         * Whole percent shown as text, truncated from the fraction: 0.456 gives 45.
         */
        private int mBatteryPercentInt;

        public AppWidgetsUpdater(Context context, int[] appWidgetIds) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {
            try {
                // A null or empty id list means nothing is drawn. The finally block still runs but
                // finds no bitmaps to recycle.
                if (mAppWidgetIds == null || 0 == mAppWidgetIds.length)
                    return;

                // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED
                // intent without subscribing, which gives a one-off snapshot of the battery state.
                Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // Level divided by scale, floored at 0. A level of 45 on a scale of 100 gives
                // 0.45. A level of -1 on a scale of 100 gives -0.01, which is clamped to 0.
                mBatteryFraction = Math.max(0f, (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                mBatteryPercentInt = (int) (mBatteryFraction * 100f);

                // Kept in a field because updateAppWidget needs it both to read widget options and
                // to push the views.
                mAppWidgetManager = AppWidgetManager.getInstance(mContext);
                AppWidgetProviderInfo appWidgetProviderInfo;

                for (int appWidgetId : mAppWidgetIds) {
                    // Ids equal to INVALID_APPWIDGET_ID are skipped instead of being looked up.
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                        continue;

                    // We have to check the theme for each app widget.
                    appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    // A null info means the manager knows no widget for this id, so there is no
                    // layout or provider to take a theme from.
                    if (appWidgetProviderInfo == null)
                        continue;
                    // Themes are looked up by provider component, so different provider classes in
                    // one batch can render different styles.
                    mAppWidgetTheme = AppWidgetTheme.getInstance(mContext, appWidgetProviderInfo.provider);

                    updateAppWidget(appWidgetId, appWidgetProviderInfo);
                }// for ..

            } finally {
                // Recycling waits until every updateAppWidget call in the loop has finished,
                // because each RemoteViews must first carry its bitmap to the manager. Being in
                // finally, it also frees the bitmaps when an exception stops the loop partway
                // through.
                recycleBitmapCache();
            }
        }// run()

        /**
         * Null varargs and null elements are ignored. The list is created when the first non-null
         * bitmap arrives.
         */
        private void addBitmapsToCache(Bitmap... bitmaps) {
            if (bitmaps == null)
                return;

            for (Bitmap bitmap : bitmaps) {
                if (bitmap == null)
                    continue;
                if (mBitmapCache == null)
                    mBitmapCache = new ArrayList<>();
                mBitmapCache.add(bitmap);
            }//  for ..
        }// addBitmapsToCache(Bitmap ...)

        /**
         * Recycles each cached bitmap and then requests a garbage collection. The list itself is
         * left in place.
         */
        private void recycleBitmapCache() {
            if (mBitmapCache == null)
                return;

            for (Bitmap bitmap : mBitmapCache)
                bitmap.recycle();

            System.gc();
        }//  recycleBitmapCache()

        private Paint getPaint() {
            // Built on the first call from the theme current at that moment. Later calls return
            // the same instance, carrying whatever state the last drawing left on it.
            if (mPaint == null) {
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(mAppWidgetTheme.baseColor);
                // An empty assetFont falls back to the typeface CommonRes loads from
                // R.string.nw_commons__asset_path__font__roboto_bold. Otherwise the theme's font
                // file is loaded from assets.
                textPaint.setTypeface(TextUtils.isEmpty(mAppWidgetTheme.assetFont)
                        ? CommonRes.loadTypeface(mContext, R.string.nw_commons__asset_path__font__roboto_bold)
                        : Typeface.createFromAsset(mContext.getAssets(), mAppWidgetTheme.assetFont));
                mPaint = textPaint;
            }
            return mPaint;
        }// getPaint()


        @SuppressLint("NewApi")
        private void updateAppWidget(int appWidgetId, AppWidgetProviderInfo appWidgetProviderInfo) {
            // Built from the provider's initialLayout, so every view id set below must exist in
            // that layout.
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), appWidgetProviderInfo.initialLayout);

            // Side length in pixels of the square the drawing helpers work in. The rectangle
            // styles use it as the bitmap height.
            int desiredSize;
            // Before Jelly Bean there are no widget options to read, so the 2-cell minimum
            // dimension is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                desiredSize = mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
            } else {
                Bundle bundle = mAppWidgetManager.getAppWidgetOptions(appWidgetId);
                if (bundle == null) {
                    desiredSize = mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                } else {
                    // Takes the smaller of the minimum width and height in dp and converts it to
                    // pixels. For example, options of 180×110 dp at density 2.0 give 110 dp, which
                    // becomes 220 px.
                    desiredSize = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                                    bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)),
                            mContext.getResources().getDisplayMetrics()));
                    // Sizes below the 1-cell minimum are replaced by the 2-cell minimum rather
                    // than drawing a tiny or zero-size bitmap. This includes 0, which getInt
                    // returns when an option key is absent.
                    if (desiredSize < mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_1_cell))
                        desiredSize = mContext.getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                }
            }// if ..

            // The three rectangle-like styles share one routine that branches internally. A style
            // matching no case gets no bitmap, yet the views are still pushed with the image view
            // made visible.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_LINES:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    drawRectangleBattery(appWidgetId, desiredSize, remoteViews);

                    break;

                case AppWidgetTheme.STYLE_CIRCLE_CUSTOM:
                    drawCircleCustomBattery(appWidgetId, desiredSize, remoteViews);

                    break;

                case AppWidgetTheme.STYLE_RECTANGLE_CUSTOM:
                    drawRectangleCustomBattery(appWidgetId, desiredSize, remoteViews);

                    break;

                case AppWidgetTheme.STYLE_CIRCLE:
                    drawCircleBattery(appWidgetId, desiredSize, remoteViews);

                    break;
            }// switch ...

            // With an app shortcut configured, tapping the root view starts AppShortcutService for
            // that shortcut. Otherwise the tap opens the settings activity through its updater
            // intent.
            ComponentName appShortcut = AppWidgetsSettings.getAppShortcut(mContext, appWidgetId);
            if (appShortcut != null) {
                Intent serviceIntent = AppShortcutService.newIntentToLaunchAppShortcut(mContext, appShortcut);
                // From Oreo on, the service is started through getForegroundService, because the
                // platform restricts background service starts there.
                PendingIntent pendingIntent = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        ? PendingIntent.getService(mContext, 0, serviceIntent,
                        IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT))
                        : PendingIntent.getForegroundService(mContext, 0, serviceIntent,
                        IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__root, pendingIntent);
            } else {
                remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__root,
                        ActivityAppWidgetSettings.IntentBuilder.newAppWidgetUpdater(mContext, appWidgetId)
                                .buildPendingIntent(0, IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT)));
            }//  if ..

            if (AppWidgetsSettings.isButtonSettingsShown(mContext, appWidgetId)) {
                // The settings button opens the per-widget intent from newIntentToUpdateAppWidget.
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent matching that intent.
                remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__image_settings, PendingIntent.getActivity(mContext, 0,
                        newIntentToUpdateAppWidget(mContext, appWidgetId),
                        IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT)));
                remoteViews.setImageViewResource(R.id.mbw_31f102d8__image_settings, mAppWidgetTheme.resIcAppWidgetSettings);

                // ImageView.setImageAlpha exists from Jelly Bean onward. Older releases call
                // setAlpha instead, and both methods are invoked by name through RemoteViews.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    remoteViews.setInt(R.id.mbw_31f102d8__image_settings, "setImageAlpha", AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
                } else {
                    remoteViews.setInt(R.id.mbw_31f102d8__image_settings, "setAlpha", AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
                }
                remoteViews.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.GONE);
            }

            // The progress bar is hidden and the image shown on every update, whatever the layout
            // shows by default.
            remoteViews.setViewVisibility(R.id.mbw_31f102d8__progress_bar, View.GONE);
            remoteViews.setViewVisibility(R.id.mbw_31f102d8__image, View.VISIBLE);

            // Pushes the complete view set. The bitmap it carries is recycled later, in the
            // finally block of run().
            mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }// updateAppWidget(int, AppWidgetProviderInfo)


        /**
         * Draws a circular battery.
         *
         * @param appWidgetId Id of app widget.
         * @param minWidth    Width should be the same as height.
         * @param remoteViews Instance of {@link RemoteViews remote views}.
         * @return {@code true} if operation success or {@code false}, otherwise.
         */
        @SuppressWarnings("SuspiciousNameCombination")
        private boolean drawCircleBattery(int appWidgetId, int minWidth, RemoteViews remoteViews) {
            // Square bitmap with side minWidth. It is added to the cache so run() recycles it
            // after the views are pushed.
            Bitmap bitmap = Bitmap.createBitmap(minWidth, minWidth, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);
            Canvas canvas = new Canvas(bitmap);

            final float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(mContext, appWidgetId);
            final float progressSizeRatio = AppWidgetsSettings.getProgressSizeRatio(mContext, appWidgetId);
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);
            // The size ratios read from settings are multiplied by this radius, so each ratio is a
            // fraction of the radius, or of the side once doubled.
            final float baseRadius = minWidth / 2f;

            Paint paint = getPaint();
            RectF rectF = new RectF();

            // Draw background.
            if (mAppWidgetTheme.hasBackground) {
                // The background is a filled disc in the low background color, followed by a
                // shadow half.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId));
                rectF.set(0, 0, minWidth, minWidth);
                canvas.drawOval(rectF, paint);

                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                // A pie starting at -45° and sweeping 180° clockwise covers the lower-right half
                // of the disc in the shadow color.
                canvas.drawArc(rectF, -45f, 180f, true, paint);
            }// if ..

            // Draw border and progress bar.
            // First of all, make sure we have padding between circle and parent (if there is background).
            final float strokeInset, progressBarStrokeWidth, borderStrokeWidth;
            // Extra inset that keeps the rings inside the background disc's edge. It is 0 when
            // there is no background.
            final float paddingForBackground = mAppWidgetTheme.hasBackground ? minWidth * mAppWidgetTheme.backgroundPaddingRatio : 0f;
            // Strokes are centered on the oval, so insetting by half of the wider stroke keeps
            // both rings inside the bitmap. For example, with a side of 200, a progress ratio of
            // 0.1 and a border ratio of 0.05, the inset is 10 and the 20 px progress stroke just
            // touches the edge.
            strokeInset = Math.max(progressSizeRatio, borderSizeRatio) * baseRadius;
            rectF.set(strokeInset + paddingForBackground, strokeInset + paddingForBackground,
                    minWidth - strokeInset - paddingForBackground, minWidth - strokeInset - paddingForBackground);

            // The border ring's color is blended from low to full by the charge fraction.
            if (mAppWidgetTheme.hasBorder) {
                paint.setColor(averageColor(AppWidgetsSettings.getBorderColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(mContext, appWidgetId), mBatteryFraction));
                paint.setStyle(Paint.Style.STROKE);
                // A stroke width is ratio × side, so half of it equals ratio × radius, the same
                // unit as strokeInset.
                borderStrokeWidth = borderSizeRatio * baseRadius * 2f;
                paint.setStrokeWidth(borderStrokeWidth);
                canvas.drawOval(rectF, paint);
            }// if ..

            progressBarStrokeWidth = progressSizeRatio * baseRadius * 2f;
            paint.setColor(averageColor(AppWidgetsSettings.getProgressColorLow(mContext, appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(mContext, appWidgetId), mBatteryFraction));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(progressBarStrokeWidth);
            // Starts at 12 o'clock (-90°) and sweeps clockwise in proportion to charge: a fraction
            // of 0.45 sweeps 162°.
            canvas.drawArc(rectF, -90f, 360f * mBatteryFraction, false, paint);

            // Draw battery percent.
            if (mAppWidgetTheme.hasText) {
                String text1 = Integer.toString(mBatteryPercentInt);
                String text2 = Character.toString('%');

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(averageColor(AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId), mBatteryFraction));

                // Copied after color, style and alignment are set, so the percent sign shares
                // those and the typeface but gets its own size.
                TextPaint paint2 = new TextPaint(paint);
                paint2.setTextAlign(Paint.Align.LEFT);

                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, mContext.getResources().getDisplayMetrics()));
                // Text width grows linearly with size, so scaling by side ÷ measured width × ratio
                // makes the number span ratio × side. For example, if "45" measures 36 px at 30 px
                // size on a 200 px side with ratio 0.4, the size becomes about 66.7 and the
                // number's width about 80 px.
                paint.setTextSize(paint.getTextSize() * minWidth / paint.measureText(text1) * textSizeRatio);
                float width1 = paint.measureText(text1);
                Rect bounds1 = new Rect();
                paint.getTextBounds(text1, 0, text1.length(), bounds1);
                // The percent sign is drawn at half the number's size.
                paint2.setTextSize(paint.getTextSize() * .5f);
                float width2 = paint2.measureText(text2);
                Rect bounds2 = new Rect();
                paint2.getTextBounds(text2, 0, text2.length(), bounds2);

                // The gap between number and sign is one twentieth of the sign's width.
                float gap = width2 / 20f;
                // Centers number, gap and sign as one run, then shifts them by fontDx, which is
                // measured in units of text size.
                float x1 = (minWidth - width1 - width2 - gap) / 2f + mAppWidgetTheme.fontDx * paint.getTextSize();
                // The baseline starts at the vertical center and is moved by fontDy text-size
                // units.
                float y1 = minWidth / 2f + mAppWidgetTheme.fontDy * paint.getTextSize();
                float x2 = x1 + (width1 + gap);
                float y2;

                // Vertical gravity of the percent symbol: 0 = top, 1 = center, otherwise baseline of the number.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        // Raising the baseline by the number's height minus the sign's height puts
                        // the top of the sign level with the top of the number.
                        y2 = y1 - (float) bounds1.height() + bounds2.height();
                        break;

                    case AppWidgetTheme.GRAVITY_CENTER:
                        // The fontDy offset here uses the sign's own size, so the sign is placed
                        // independently of the number's baseline.
                        y2 = minWidth / 2f + mAppWidgetTheme.fontDy * paint2.getTextSize();
                        break;

                    default:
                        y2 = y1;
                        break;
                }

                canvas.drawText(text1, x1, y1, paint);
                canvas.drawText(text2, x2, y2, paint2);
            }// if ..

            // Add the bitmap to image view.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);

            // Always returns true, and updateAppWidget ignores the value.
            return true;
        }// drawCircleBattery(int , int , RemoteViews)

        /**
         * Draws a rectangular battery.
         *
         * @param appWidgetId id of app widget.
         * @param minWidth    minimum width of the canvas.
         * @param remoteViews remote views will be updated in the method.
         * @return {@code true} if operation success or {@code false}, otherwise.
         */
        @SuppressLint("NewApi")
        private boolean drawRectangleBattery(int appWidgetId, int minWidth, RemoteViews remoteViews) {
            // The ratios here are fractions of minWidth, which is also the bitmap height.
            final float borderWidthRatio = AppWidgetsSettings.getBorderSizeRatio(mContext, appWidgetId);
            final float progressWidthRatio = AppWidgetsSettings.getProgressSizeRatio(mContext, appWidgetId);
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);
            final float y0 = 0f;
            // Gap between border and progress. It applies only when the theme has a border.
            final float borderAndProgressPadding = mAppWidgetTheme.hasBorder ? minWidth * mAppWidgetTheme.borderAndProgressPaddingRatio : 0f;
            // The body holds two borders, the progress column and padding on both sides. For
            // example, minWidth 200 with border 0.05, progress 0.3 and padding 4 px gives (0.1 +
            // 0.3) × 200 + 8 = 88 px.
            final float batteryWidth = (borderWidthRatio * 2f + progressWidthRatio) * minWidth + borderAndProgressPadding * 2f;
            final float borderThickness = mAppWidgetTheme.hasBorder ? borderWidthRatio * minWidth : 0f; // [borderThickness] == border's width.

            final int bitmapWidth = (int) batteryWidth;
            final int bitmapHeight = minWidth;
            final float progressHeight;
            // The top cap is centered horizontally, and its width and height are fractions of the
            // bitmap's size.
            final float batteryTopWidth = mAppWidgetTheme.topCapWidthRatio * bitmapWidth;
            final float batteryTopHeight = mAppWidgetTheme.topCapHeightRatio * bitmapHeight;
            final float batteryTopLeftX = (bitmapWidth - batteryTopWidth) / 2f;
            // y2 is where the body begins below the cap. y0 is 0 and is also used below as the
            // left edge x.
            final float y2 = y0 + batteryTopHeight;
            final float batteryTopRightX = batteryTopLeftX + batteryTopWidth;

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = getPaint();

            Path batteryPath = new Path(); // Define the shape of the battery.
            // Traces the outline clockwise: across the cap's top, down its right side and into the
            // body.
            batteryPath.moveTo(batteryTopLeftX, y0);
            batteryPath.lineTo(batteryTopRightX, y0);
            batteryPath.lineTo(batteryTopRightX, y2);

            // For the themecraft style with a border, each body corner gets a square notch half a
            // border thick that steps in and back out, giving the outline cut corners.
            if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT && mAppWidgetTheme.hasBorder) {
                final float extraPadding = borderThickness / 2f;
                batteryPath.lineTo(bitmapWidth - extraPadding, y2);
                batteryPath.lineTo(bitmapWidth - extraPadding, y2 + extraPadding);
                batteryPath.lineTo(bitmapWidth, y2 + extraPadding);
                batteryPath.lineTo(bitmapWidth, bitmapHeight - extraPadding);
                batteryPath.lineTo(bitmapWidth - extraPadding, bitmapHeight - extraPadding);
                batteryPath.lineTo(bitmapWidth - extraPadding, bitmapHeight);
                batteryPath.lineTo(extraPadding, bitmapHeight);
                batteryPath.lineTo(extraPadding, bitmapHeight - extraPadding);
                batteryPath.lineTo(y0, bitmapHeight - extraPadding);
                batteryPath.lineTo(y0, y2 + extraPadding);
                batteryPath.lineTo(extraPadding, y2 + extraPadding);
                batteryPath.lineTo(extraPadding, y2);
                batteryPath.lineTo(batteryTopLeftX, y2);
            } else {
                batteryPath.lineTo(bitmapWidth, y2);
                batteryPath.lineTo(bitmapWidth, bitmapHeight);
                batteryPath.lineTo(y0, bitmapHeight);
                batteryPath.lineTo(y0, y2);
                batteryPath.lineTo(batteryTopLeftX, y2);
            }// if/else ..
            // Closing returns the path to the cap's top-left. The finished batteryPath then serves
            // as the clip for background, border, progress and shadow.
            batteryPath.close();

            // Draw background, if necessary.
            if (mAppWidgetTheme.hasBackground && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                    || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                // The save/restore pair confines the clip to the background fill.
                canvas.save();
                canvas.clipPath(batteryPath);

                // Either a background blended by charge or the fixed low color.
                if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                    canvas.drawColor(averageColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId),
                            AppWidgetsSettings.getBackgroundColorFull(mContext, appWidgetId), mBatteryFraction));
                else
                    canvas.drawColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId));

                canvas.restore();
            }// if ..

            // Progress bar and border.
            float availableHeight;
            // progressHeight is final, so every branch must assign it. Only the lines and
            // rectangle styles use it.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_LINES:
                    // Height left inside the cap, borders and padding. For example, 200 − 20 − 20
                    // − 8 = 152 px, and a charge of 0.45 gives 68.4 px.
                    availableHeight = bitmapHeight - batteryTopHeight
                            - borderThickness * 2f - borderAndProgressPadding * 2f;
                    progressHeight = availableHeight * mBatteryFraction;

                    break;

                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                    // With a background but no border, the cap height is not subtracted. A full
                    // charge then fills into the cap area, where the battery-path clip later trims
                    // it to the cap's shape.
                    availableHeight = bitmapHeight - (mAppWidgetTheme.hasBackground && !mAppWidgetTheme.hasBorder ? 0f : batteryTopHeight)
                            - borderThickness * 2f - borderAndProgressPadding * 2f;
                    progressHeight = availableHeight * mBatteryFraction;

                    break;

                default:
                    progressHeight = 0f; // We won't use [progressHeight] in this case, anyway.
                    break;
            }// switch ..

            if (mAppWidgetTheme.hasBorder) {
                // The border color is blended by charge between the low and full border colors.
                int borderColor = averageColor(AppWidgetsSettings.getBorderColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(mContext, appWidgetId), mBatteryFraction);

                // First, create a path for border from outer of bar shape to input [batteryPath].
                Path borderPath = new Path();
                switch (mAppWidgetTheme.appWidgetStyle) {
                    case AppWidgetTheme.STYLE_LINES:
                        // Inner outline of both cap and body, inset by one border thickness.
                        // Clipping it out of batteryPath leaves a frame one border thick.
                        borderPath.moveTo(borderThickness, y2 + borderThickness);
                        borderPath.lineTo(batteryTopLeftX + borderThickness, y2 + borderThickness);
                        borderPath.lineTo(batteryTopLeftX + borderThickness, y0 + borderThickness);
                        borderPath.lineTo(batteryTopLeftX + borderThickness + (batteryTopWidth - borderThickness * 2f),
                                y0 + borderThickness);
                        borderPath.lineTo(batteryTopLeftX + borderThickness + (batteryTopWidth - borderThickness * 2f),
                                y2 + borderThickness);
                        borderPath.lineTo(bitmapWidth - borderThickness, y2 + borderThickness);
                        float borderBottom;
                        // Without padding, the inner hole stops 1.5 borders above the charge
                        // level, so the frame continues across the body at that height.
                        if (borderAndProgressPadding == 0f)
                            borderBottom = bitmapHeight - progressHeight - borderThickness * 1.5f;
                        else
                            borderBottom = bitmapHeight - borderThickness;
                        borderPath.lineTo(bitmapWidth - borderThickness, borderBottom);
                        borderPath.lineTo(borderThickness, borderBottom);
                        borderPath.close();

                        break;

                    case AppWidgetTheme.STYLE_RECTANGLE:
                    case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT:
                        // Inner rectangle of the body only, so the whole cap is painted in the
                        // border color.
                        borderPath.moveTo(borderThickness, y2 + borderThickness);
                        borderPath.lineTo(bitmapWidth - borderThickness, y2 + borderThickness);
                        borderPath.lineTo(bitmapWidth - borderThickness, bitmapHeight - borderThickness);
                        borderPath.lineTo(borderThickness, bitmapHeight - borderThickness);
                        borderPath.close();

                        break;

                    default:
                        break;
                }// switch ..

                // Painting the entire canvas through batteryPath minus borderPath colors only the
                // frame.
                canvas.save();
                canvas.clipPath(batteryPath);
                canvas.clipPath(borderPath, Region.Op.DIFFERENCE);
                // path1 spans from half a border above the charge level down to one border above
                // the bottom. Between the two holes a band one border thick remains, so the
                // charged part shows as its own outlined box. With a 200 px height, a 10 px border
                // and a 68 px charge, the band runs from 117 to 127 px.
                if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES && borderAndProgressPadding == 0f) {
                    Path path1 = new Path();
                    path1.moveTo(borderThickness, bitmapHeight - progressHeight - borderThickness * 1.5f + borderThickness);
                    path1.lineTo(bitmapWidth - borderThickness, bitmapHeight - progressHeight - borderThickness * 1.5f + borderThickness);
                    path1.lineTo(bitmapWidth - borderThickness, bitmapHeight - borderThickness);
                    path1.lineTo(borderThickness, bitmapHeight - borderThickness);
                    path1.close();
                    canvas.clipPath(path1, Region.Op.DIFFERENCE);
                }// if ..
                canvas.drawColor(borderColor);
                canvas.restore();
            }// if ..

            // Draw progress bar.
            int progressColor = averageColor(AppWidgetsSettings.getProgressColorLow(mContext, appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(mContext, appWidgetId), mBatteryFraction);
            // The same blended progress color is reused below as the outline color of the text.
            paint.setColor(progressColor);
            switch (mAppWidgetTheme.appWidgetStyle) {
                case AppWidgetTheme.STYLE_LINES: {
                    // With no padding, the lines style already showed its charge box during the
                    // border step, so nothing is added here.
                    if (borderAndProgressPadding == 0f)
                        break;

                    // The charge rectangle sits inside the border and padding and rises from the
                    // bottom by progressHeight.
                    float l = borderThickness + borderAndProgressPadding;
                    float t = bitmapHeight - borderThickness - borderAndProgressPadding - progressHeight;
                    float r = bitmapWidth - borderThickness - borderAndProgressPadding;
                    float b = t + progressHeight;
                    Path path1 = new Path();
                    path1.moveTo(l, t);
                    path1.lineTo(r, t);
                    path1.lineTo(r, b);
                    path1.lineTo(l, b);
                    path1.close();
                    // The stroke is centered on the outline, so a stroke twice the border's width,
                    // clipped to the rectangle, leaves an outline exactly one border thick inside
                    // it.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(borderThickness * 2f);

                    canvas.save();
                    canvas.clipPath(path1);
                    canvas.drawPath(path1, paint);
                    canvas.restore();

                    break;
                }

                case AppWidgetTheme.STYLE_RECTANGLE:
                case AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT: {
                    // Solid fill that rises from the inner bottom edge by progressHeight.
                    paint.setStyle(Paint.Style.FILL);
                    float l = borderThickness + borderAndProgressPadding;
                    float b = bitmapHeight - borderThickness - borderAndProgressPadding;
                    float t = b - progressHeight;
                    float r = bitmapWidth - borderThickness - borderAndProgressPadding;
                    // When there is a background, the fill is clipped to the battery shape so it
                    // follows the cap and any notched corners.
                    if (mAppWidgetTheme.hasBackground) {
                        canvas.save();
                        canvas.clipPath(batteryPath);
                    }// if ..
                    canvas.drawRect(l, t, r, b, paint);
                    if (mAppWidgetTheme.hasBackground)
                        canvas.restore();

                    break;
                }

                default:
                    break;
            }// switch ..

            // Add shadow to the right side, if necessary.
            if (mAppWidgetTheme.hasBackground && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                    || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                // Clips to the battery shape and tints the right half of the bitmap with the
                // shadow color.
                canvas.save();
                canvas.clipPath(batteryPath);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                canvas.drawRect(bitmapWidth / 2f, 0f, bitmapWidth, // Shadow is applied to the right side only.
                        bitmapHeight, paint);
                canvas.restore();

                // Shadow over the border is a separate shape.
                if (mAppWidgetTheme.hasBorder) {
                    // A polygon over the right and bottom border strips, with slanted ends,
                    // repeats the shadow on top of the frame, where the half-width rectangle alone
                    // does not cover it.
                    Path shadowPath = new Path();
                    float shadowBoxSize = borderThickness;
                    shadowPath.moveTo(bitmapWidth - shadowBoxSize, y2 + shadowBoxSize);
                    shadowPath.lineTo(bitmapWidth, y2 + shadowBoxSize + shadowBoxSize);
                    shadowPath.lineTo(bitmapWidth, bitmapHeight);
                    shadowPath.lineTo(shadowBoxSize * 2f, bitmapHeight);
                    shadowPath.lineTo(shadowBoxSize, bitmapHeight - shadowBoxSize);
                    shadowPath.lineTo(bitmapWidth - shadowBoxSize, bitmapHeight - shadowBoxSize);
                    shadowPath.close();

                    // Clears any shader so the shared paint draws the shadow as a flat color.
                    paint.setShader(null);
                    canvas.drawPath(shadowPath, paint);
                }//if ..
            }// if ..

            // Draw battery percent text.
            if (mAppWidgetTheme.hasText && (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE
                    || mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_RECTANGLE_THEMECRAFT)) {
                String text1 = Integer.toString(mBatteryPercentInt);
                String text2 = Character.toString('%');

                int textColor = averageColor(AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId), mBatteryFraction);

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(textColor);

                TextPaint paint2 = new TextPaint(paint);
                paint2.setTextAlign(Paint.Align.LEFT);

                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, mContext.getResources().getDisplayMetrics()));
                // Same sizing as the circle, except the number's width is fitted against
                // bitmapHeight while centering uses bitmapWidth, so the text may overhang a narrow
                // body.
                paint.setTextSize(paint.getTextSize() * bitmapHeight / paint.measureText(text1) * textSizeRatio);
                float width1 = paint.measureText(text1);
                Rect bounds1 = new Rect();
                paint.getTextBounds(text1, 0, text1.length(), bounds1);
                paint2.setTextSize(paint.getTextSize() * .5f);
                float width2 = paint2.measureText(text2);
                Rect bounds2 = new Rect();
                paint2.getTextBounds(text2, 0, text2.length(), bounds2);

                float gap = width2 / 20f;
                float x1 = (bitmapWidth - width1 - width2 - gap) / 2f + mAppWidgetTheme.fontDx * paint.getTextSize();
                float y1 = bitmapHeight / 2f + mAppWidgetTheme.fontDy * paint.getTextSize();
                float x2 = x1 + (width1 + gap);
                float yPercent;

                // Vertical gravity of the percent symbol: 0 = top, 1 = center, otherwise baseline of the number.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        yPercent = y1 - (float) bounds1.height() + bounds2.height();
                        break;

                    case AppWidgetTheme.GRAVITY_CENTER:
                        yPercent = bitmapHeight / 2f + mAppWidgetTheme.fontDy * paint2.getTextSize();
                        break;

                    default:
                        yPercent = y1;
                        break;
                }// switch ..

                float textBorderWidth;
                // Without a border, the digits get an outline in the progress color. For example,
                // a 60 px size with a stroke ratio of 0.05 adds 3 px of size, a 6 px stroke and a
                // 1.5 px shift to the left and down.
                if (mAppWidgetTheme.hasBorder)
                    textBorderWidth = 0f;
                else
                    textBorderWidth = paint.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                paint.setTextSize(paint.getTextSize() + textBorderWidth);
                if (textBorderWidth > 0f) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(textBorderWidth * 2f);
                    paint.setColor(progressColor);

                    // The stroked pass is drawn first and the plain fill on top of it, so the
                    // progress color shows only as a rim around the glyphs.
                    canvas.drawText(text1, x1 - textBorderWidth / 2f, y1 + textBorderWidth / 2f, paint);
                }// if ..
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                canvas.drawText(text1, x1 - textBorderWidth / 2f, y1 + textBorderWidth / 2f, paint);

                // The percent sign gets its own outline, scaled from its own size.
                float textBorderWidth2;
                if (mAppWidgetTheme.hasBorder)
                    textBorderWidth2 = 0f;
                else
                    textBorderWidth2 = paint2.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                paint2.setTextSize(paint2.getTextSize() + textBorderWidth2);
                if (textBorderWidth2 > 0f) {
                    paint2.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint2.setStrokeWidth(textBorderWidth2 * 2f);
                    paint2.setColor(progressColor);

                    canvas.drawText(text2, x2 - textBorderWidth2 / 2f, yPercent + textBorderWidth2 / 2f, paint2);
                }// if ..
                paint2.setStyle(Paint.Style.FILL);
                paint2.setColor(textColor);

                canvas.drawText(text2, x2 - textBorderWidth2 / 2f, yPercent + textBorderWidth2 / 2f, paint2);
            }// if ..

            // Add the bitmap to image view.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);

            return true;
        }// drawRectangleBattery (int, int, RemoteViews)

        /**
         * Draws an image-based circle: a themed background bitmap, a progress bitmap revealed as a
         * clockwise pie with optional caps for partial charge, and the percent text.
         */
        private boolean drawCircleCustomBattery(int appWidgetId, int minWidth, RemoteViews remoteViews) {
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);
            Bitmap bitmap = Bitmap.createBitmap(minWidth, minWidth, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = getPaint();
            paint.setAntiAlias(true);

            // Draw custom background, if necessary.
            Drawable customBackgroundDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customBackgroundDrawableId);
            // Only BitmapDrawables are drawn. Any other drawable type skips the background.
            if (customBackgroundDrawable instanceof BitmapDrawable) {
                Bitmap originalBitmap = ((BitmapDrawable) customBackgroundDrawable).getBitmap();
                float width = originalBitmap.getWidth();
                float height = originalBitmap.getHeight();
                // Scale factor that makes the longer side equal minWidth. For example, a 400×300
                // image on a 200 px side gives a ratio of 2, producing 200×150 centered with 25 px
                // above and below.
                float ratio = Math.max(width, height) / (float) minWidth;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        Math.round(width / ratio), Math.round(height / ratio), true);
                canvas.drawBitmap(scaledBitmap, (minWidth - scaledBitmap.getWidth()) / 2, (minWidth - scaledBitmap.getHeight()) / 2, paint);
                // The scaled copy is recycled at once, because its pixels are already on the
                // widget bitmap.
                scaledBitmap.recycle();
            }// if ..

            // Draw custom progress.
            Drawable customProgressDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressDrawableId);
            if (customProgressDrawable instanceof BitmapDrawable) {
                Bitmap originalBitmap = ((BitmapDrawable) customProgressDrawable).getBitmap();
                float width = originalBitmap.getWidth();
                float height = originalBitmap.getHeight();
                float ratio = Math.max(width, height) / (float) minWidth;
                // Caps are drawn only for a partial charge between 1% and 99%.
                if (0.01f <= mBatteryFraction && mBatteryFraction <= 0.99f) {
                    Drawable progressStartDrawable = null;
                    try {
                        // Any exception while loading leaves the drawable null, and the instanceof
                        // check then skips the cap.
                        progressStartDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressStartDrawableId);
                    } catch (Exception err) {
                        // The start cap is optional.
                    }
                    if (progressStartDrawable instanceof BitmapDrawable) {
                        Bitmap progressStartBitmap = ((BitmapDrawable) progressStartDrawable).getBitmap();
                        width = progressStartBitmap.getWidth();
                        height = progressStartBitmap.getHeight();
                        // The start cap is scaled by the progress image's ratio and drawn at the
                        // origin.
                        canvas.drawBitmap(Bitmap.createScaledBitmap(progressStartBitmap,
                                Math.round(width / ratio), Math.round(height / ratio), true), 0, 0, paint);
                    }// if ..

                    Drawable progressEndDrawable = null;
                    try {
                        progressEndDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressEndDrawableId);
                    } catch (Exception err) {
                        // The end cap is optional.
                    }
                    if (progressEndDrawable instanceof BitmapDrawable) {
                        Bitmap progressEndBitmap = ((BitmapDrawable) progressEndDrawable).getBitmap();
                        width = progressEndBitmap.getWidth();
                        height = progressEndBitmap.getHeight();
                        progressEndBitmap = Bitmap.createScaledBitmap(progressEndBitmap,
                                Math.round(width / ratio), Math.round(height / ratio), true);
                        Matrix matrix = new Matrix();
                        // Rotated about its own center by the sweep angle (162° at 0.45), then
                        // drawn at the origin.
                        matrix.postRotate(360f * mBatteryFraction, progressEndBitmap.getWidth() / 2f, progressEndBitmap.getHeight() / 2f);
                        canvas.drawBitmap(progressEndBitmap, matrix, paint);
                    }// if ..
                }// if ..

                originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        Math.round(width / ratio), Math.round(height / ratio), true);

                canvas.save();

                Path path = new Path();
                // Half the side, the radius of the circle on which the pie's edge point lies.
                float radius = Math.min(minWidth, minWidth) / 2f;
                // Angle 2π·fraction − π/2 starts at 12 o'clock and turns clockwise because y grows
                // downward. For example, at 0.45 on a 200 px side the angle is 72° and the point
                // is about (130.9, 195.1).
                float x = minWidth / 2f
                        + radius * (float) Math.cos(Math.PI * 2 * (double) mBatteryFraction - Math.PI / 2f);
                float y = minWidth / 2f
                        + radius * (float) Math.sin(Math.PI * 2 * (double) mBatteryFraction - Math.PI / 2f);
                // The pie runs from the center to the edge point, then counter-clockwise through
                // the square's corners back to the top middle, so the clip covers the charged
                // sector out to the corners.
                path.moveTo(minWidth / 2f, minWidth / 2f);
                path.lineTo(x, y);
                // Each corner is added only once the sweep has passed it. At 0.45 only the
                // bottom-right corner is added, before the top-right corner and the top middle.
                if (mBatteryFraction > .75f) {
                    path.lineTo(0f, 0f);
                }// if ..
                if (mBatteryFraction > .5f) {
                    path.lineTo(0f, minWidth);
                }// if ..
                if (mBatteryFraction > .25f) {
                    path.lineTo(minWidth, minWidth);
                }// if ..
                path.lineTo(minWidth, 0f);
                path.lineTo(minWidth / 2f, 0f);
                path.close();
                canvas.clipPath(path);

                canvas.drawBitmap(originalBitmap,
                        (minWidth - originalBitmap.getWidth()) / 2,
                        (minWidth - originalBitmap.getHeight()) / 2, paint);
                // Recycled once drawn, since the widget bitmap now holds its pixels.
                originalBitmap.recycle();

                canvas.restore();
            }// if ..

            // The percent text uses the same sizing and placement as in drawCircleBattery.
            if (mAppWidgetTheme.hasText) {
                String text1 = Integer.toString(mBatteryPercentInt);
                String text2 = Character.toString('%');

                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(averageColor(AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId), mBatteryFraction));

                TextPaint paint2 = new TextPaint(paint);
                paint2.setTextAlign(Paint.Align.LEFT);

                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, mContext.getResources().getDisplayMetrics()));
                paint.setTextSize(paint.getTextSize() * minWidth / paint.measureText(text1) * textSizeRatio);
                float width1 = paint.measureText(text1);
                Rect bounds1 = new Rect();
                paint.getTextBounds(text1, 0, text1.length(), bounds1);
                paint2.setTextSize(paint.getTextSize() * .5f);
                float width2 = paint2.measureText(text2);
                Rect bounds2 = new Rect();
                paint2.getTextBounds(text2, 0, text2.length(), bounds2);

                float gap = width2 / 20f;
                float x1 = (minWidth - width1 - width2 - gap) / 2f + mAppWidgetTheme.fontDx * paint.getTextSize();
                float y1 = minWidth / 2f + mAppWidgetTheme.fontDy * paint.getTextSize();
                float x2 = x1 + (width1 + gap);
                float y2;

                // Vertical gravity of the percent symbol: 0 = top, 1 = center, otherwise baseline of the number.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case AppWidgetTheme.GRAVITY_TOP:
                        y2 = y1 - (float) bounds1.height() + bounds2.height();
                        break;

                    case AppWidgetTheme.GRAVITY_CENTER:
                        y2 = minWidth / 2f + mAppWidgetTheme.fontDy * paint2.getTextSize();
                        break;

                    default:
                        y2 = y1;
                        break;
                }// switch ..
                canvas.drawText(text1, x1, y1, paint);
                canvas.drawText(text2, x2, y2, paint2);
            }// if ..

            // Add the bitmap to image view.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);

            return true;
        }// drawCircleCustomBattery(int, int, RemoteViews)

        /**
         * Draws an image-based rectangle: a themed background bitmap and a progress bitmap
         * revealed from the bottom up. This style draws no text.
         */
        private boolean drawRectangleCustomBattery(int appWidgetId, int minWidth, RemoteViews remoteViews) {
            Bitmap bitmap = Bitmap.createBitmap(minWidth, minWidth, Bitmap.Config.ARGB_8888);
            addBitmapsToCache(bitmap);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = getPaint();
            paint.setAntiAlias(true);

            // Draw custom background, if necessary.
            Drawable customBackgroundDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customBackgroundDrawableId);
            if (customBackgroundDrawable instanceof BitmapDrawable) {
                Bitmap originalBitmap = ((BitmapDrawable) customBackgroundDrawable).getBitmap();
                float width = originalBitmap.getWidth();
                float height = originalBitmap.getHeight();
                float ratio = Math.max(width, height) / (float) minWidth;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        Math.round(width / ratio), Math.round(height / ratio), true);
                canvas.drawBitmap(scaledBitmap, (minWidth - scaledBitmap.getWidth()) / 2, (minWidth - scaledBitmap.getHeight()) / 2, paint);
                scaledBitmap.recycle();
            }// if ..

            // Draw custom progress.
            Drawable customProgressDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressDrawableId);
            if (customProgressDrawable instanceof BitmapDrawable) {
                Bitmap originalBitmap = ((BitmapDrawable) customProgressDrawable).getBitmap();
                float width = originalBitmap.getWidth();
                float height = originalBitmap.getHeight();
                float ratio = Math.max(width, height) / (float) minWidth;
                originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        Math.round(width / ratio), Math.round(height / ratio), true);

                canvas.save();
                Path path = new Path();
                // Hides the uncharged top part. On a 200 px side at 0.45, the top 110 px are
                // clipped away and the bottom 90 px of the progress image show.
                path.addRect(0, 0, minWidth, minWidth * (1f - mBatteryFraction), Path.Direction.CW);
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawBitmap(originalBitmap,
                        (minWidth - originalBitmap.getWidth()) / 2,
                        (minWidth - originalBitmap.getHeight()) / 2, paint);
                originalBitmap.recycle();
                canvas.restore();
            }// if ..

            // Add the bitmap to image view.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);

            return true;
        }// drawRectangleCustomBattery(int, int, RemoteViews)

        /**
         * This produces a color whose alpha, red, green and blue values are blended from two input colors.
         */
        @ColorInt
        protected int averageColor(@ColorInt int color1, @ColorInt int color2, float ratio1) {
            // Blends each channel linearly, with ratio1 weighting color2 and casts truncating the
            // results. For example, blending opaque red into opaque green at 0.25 gives red 191,
            // green 63 and alpha 255. A ratio of 0 returns color1 and a ratio of 1 returns color2.
            float ratio2 = 1f - ratio1;
            return Color.argb((int) ((float) Color.alpha(color1) * ratio2 + (float) Color.alpha(color2) * ratio1),
                    (int) ((float) Color.red(color1) * ratio2 + (float) Color.red(color2) * ratio1),
                    (int) ((float) Color.green(color1) * ratio2 + (float) Color.green(color2) * ratio1),
                    (int) ((float) Color.blue(color1) * ratio2 + (float) Color.blue(color2) * ratio1));
        }
    }// AppWidgetsUpdater

}
