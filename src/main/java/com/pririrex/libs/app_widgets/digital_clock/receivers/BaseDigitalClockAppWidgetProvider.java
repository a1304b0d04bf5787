/*
 * Renders a digital clock app widget as one bitmap and pushes it to the home screen through
 * RemoteViews. When widgets are deleted, one settings-delete operation per widget id goes to
 * CPOExecutor in a single builder. Updates run through AppWidgetsUpdater, which
 * newAppWidgetsUpdater creates. For each widget id it resolves a theme from stored settings, sizes
 * and draws the time and the optional date into a bitmap, and binds the click intents. It then
 * calls onUpdateAppWidget, AppWidgetManager.updateAppWidget and onAfterUpdatingAppWidget, in that
 * order, and recycles the bitmap last.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.libs.commons.services.AppShortcutService;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.Bitmaps;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.IntentUtils;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base class for extension.
 */
public abstract class BaseDigitalClockAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Lists eight concrete provider classes, four sizes in a standard and an __Alt variant each.
     * The updater's constructor collects widget ids from an array of this name when it is given
     * null ids.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = {
            DigitalClockAppWidgetProvider.class,
            DigitalClockAppWidgetProvider_2x2.class,
            DigitalClockAppWidgetProvider_3x3.class,
            DigitalClockAppWidgetProvider_4x4.class,

            DigitalClockAppWidgetProvider__Alt.class,
            DigitalClockAppWidgetProvider_2x2__Alt.class,
            DigitalClockAppWidgetProvider_3x3__Alt.class,
            DigitalClockAppWidgetProvider_4x4__Alt.class};

    //////////////

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        // Builds one delete operation per widget id and hands them all to CPOExecutor in a single
        // builder call, addressed to LibSettings' authority. An empty id array yields an empty
        // operation list.
        final List<ContentProviderOperation> cpoList = new ArrayList<>();
        for (final int appWidgetId : appWidgetIds)
            cpoList.add(LibSettings.DigitalClockAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId));
        new CPOExecutor.Builder(context)
                .authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(cpoList)
                .schedule();
    }

    /**
     * Factory hook for the base class. A subclass can override it to return a subclass of
     * AppWidgetsUpdater that fills in the two customization hooks.
     */
    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        return new AppWidgetsUpdater(context, appWidgetIds);
    }

    //////////////

    protected class AppWidgetsUpdater implements Runnable {

        /**
         * Fetched once in the constructor and reused for the info lookup and the update of every
         * widget id.
         */
        private final AppWidgetManager mAppWidgetManager;

        private final Context mContext;

        /**
         * Either the caller's ids or, when those were null, every id bound to the listed provider
         * classes.
         */
        private final int[] mAppWidgetIds;

        /**
         * Passing null ids means "update every digital clock widget of every size and variant",
         * not "update nothing".
         */
        public AppWidgetsUpdater(Context context, int[] appWidgetIds) {
            mContext = context;
            mAppWidgetIds = appWidgetIds != null ? appWidgetIds :
                    AppWidgetUtils.getAppWidgetIdsAsArray(context, DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);

            mAppWidgetManager = AppWidgetManager.getInstance(context);
        }

        /**
         * run lets the updater be handed to whatever executes Runnables in the base provider. All
         * work happens in updateAllAppWidgets.
         */
        @Override
        public void run() {
            updateAllAppWidgets();
        }

        /**
         * The interrupt flag is checked only between widgets. A widget already being drawn
         * finishes, and all ids after an interruption are skipped for this pass.
         */
        protected void updateAllAppWidgets() {
            for (final int appWidgetId : mAppWidgetIds) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                } else updateAppWidget(appWidgetId);
            }
        }

        /**
         * Per-widget pipeline: it returns early for unknown ids, then picks a theme, draws the
         * clock bitmap and binds the root click and the settings button. After that it runs the
         * pre-update hook, pushes the views and runs the post-update hook.
         */
        @SuppressWarnings("ResourceAsColor")
        protected void updateAppWidget(final int appWidgetId) {
            //
            // Get App Widget information
            //
            final AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo == null) {
                //
                // App Widget may have been deleted.
                //
                return;
            }
            //
            // Prepare the App Widget and bind its event
            //
            final int defaultThemeIndex = 0;
            // Alternate widgets get their theme list from a separate source, so the same stored
            // theme index can select different themes for standard and __Alt widgets.
            final AppWidgets.Theme[] themes = AppWidgets.getThemes(mContext, CommonSettings.isAppWidgetAlternate(appWidgetId));
            final AppWidgets.Theme theme;
            {
                final int themeIndex = LibSettings.DigitalClockAppWidgets.i.getThemeIndex(mContext, appWidgetId);
                // Out-of-range stored indices fall back to theme 0. For example, an index of 5
                // with 3 themes, or an index of -1, both give themes[0].
                theme = themes[themeIndex < 0 || themeIndex >= themes.length ? defaultThemeIndex : themeIndex];
            }

            // Views are built from the widget's declared initial layout, so every layout used by
            // these providers must contain the image, root, settings-button and progress-bar ids
            // touched below.
            final RemoteViews views = new RemoteViews(mContext.getPackageName(), appWidgetInfo.initialLayout);

            //
            // Build image of date-time
            //
            long ti = System.currentTimeMillis();
            // Elapsed time is measured around drawDateTime alone and written to the debug log.
            final Bitmap b = drawDateTime(appWidgetInfo, appWidgetId, theme);
            Log.d("DCAW_05EE8FE9", "drawDateTime() >> rendered bitmap in " + (System.currentTimeMillis() - ti) + "ms");
            // The image is made visible here and the progress bar hidden below, so a freshly
            // rendered widget shows the clock instead of a loading state.
            views.setViewVisibility(R.id.nw__digital_clock_app_widget__image, View.VISIBLE);
            views.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image, b);

            //
            // Bind on-click-event
            //
            Intent intent = null;
            // A stored app shortcut takes precedence. Without one, a tap goes to the date settings
            // via AppShortcutService.
            final ComponentName appShortcut = LibSettings.DigitalClockAppWidgets.i.getAppShortcut(mContext, appWidgetId);
            if (appShortcut != null) {
                intent = AppShortcutService.newIntentToLaunchAppShortcut(mContext, appShortcut);
            } else intent = AppShortcutService.newIntentToLaunchDateSettings(mContext);
            // From Android O on, the service is started through a foreground-service
            // PendingIntent, and earlier versions use getService. Both use request code 0 and pass
            // FLAG_UPDATE_CURRENT through IntentUtils.withImmutable.
            final PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    PendingIntent.getForegroundService(mContext, 0, intent, IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT)) :
                    PendingIntent.getService(mContext, 0, intent, IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__root, pi);

            // The settings button gets an activity PendingIntent for this widget id.
            // FLAG_CANCEL_CURRENT replaces any previous matching PendingIntent.
            if (LibSettings.DigitalClockAppWidgets.i.isButtonSettingsShown(mContext, appWidgetId)) {
                views.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__image_settings,
                        PendingIntent.getActivity(mContext, 0,
                                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mContext, appWidgetId),
                                IntentUtils.withImmutable(PendingIntent.FLAG_CANCEL_CURRENT)));
                views.setImageViewResource(R.id.nw__digital_clock_app_widget__image_settings,
                        theme.resIcAppWidgetSettings);
                // setImageAlpha only exists from Jelly Bean on. Older versions use the deprecated
                // setAlpha. IC_APP_WIDGET_SETTINGS_ALPHA is 85, about one-third opacity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    views.setInt(R.id.nw__digital_clock_app_widget__image_settings,
                            "setImageAlpha", AppWidgets.Theme.IC_APP_WIDGET_SETTINGS_ALPHA);
                else //noinspection deprecation
                    views.setInt(R.id.nw__digital_clock_app_widget__image_settings,
                            "setAlpha", AppWidgets.Theme.IC_APP_WIDGET_SETTINGS_ALPHA);
                // The button becomes visible only after its intent, icon and alpha are set. When
                // it is disabled it is set to GONE, so it takes no layout space.
                views.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings, View.VISIBLE);
            } else views.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings, View.GONE);

            views.setViewVisibility(R.id.nw__digital_clock_app_widget__progress_bar, View.GONE);

            // Subclass changes from onUpdateAppWidget are included in the pushed views.
            // onAfterUpdatingAppWidget runs only after the push, which is why its contract forbids
            // further view updates.
            onUpdateAppWidget(appWidgetId, theme, views);
            mAppWidgetManager.updateAppWidget(appWidgetId, views);
            onAfterUpdatingAppWidget(appWidgetId, views);

            // The bitmap is recycled only after the push and the after-hook have run. A garbage
            // collection is then requested through System.gc.
            b.recycle();
            System.gc();
        }

        /**
         * Sizes text by repeated render-and-measure passes against a budget derived from the
         * four-cell minimum width. With a background, the content must fit 75% of that width and
         * 50% of it as height. Without one, it must fit the full value in both directions. The
         * caller owns the returned bitmap.
         */
        protected Bitmap drawDateTime(AppWidgetProviderInfo appWidgetInfo, int appWidgetId,
                                      AppWidgets.Theme theme) {
            // This one dimension serves as both the width and the height limit in all the fitting
            // loops below.
            final float defaultBgMinWidth = mContext.getResources()
                    .getDimension(R.dimen.nw_commons__app_widget_min_width_4_cells);
            // Stays all zero unless a background drawable reports padding. Its sides are added
            // into every width and height measurement.
            final Rect bgPadding = new Rect();
            final Font font;
            final Font amPmFont;
            final Font dateFont;
            final Font highlightDateFont;
            final int color;
            final Drawable b;
            final int bkgColor;
            final boolean drawBackground;
            //
            // [START] Determine properties of the text -----------------------------------------
            //
            if (theme.backgroundDrawableResIds == null) {
                b = null;
                bkgColor = LibSettings.DigitalClockAppWidgets.i.getBackgroundColor(mContext, appWidgetId,
                        theme.backgroundColor);
            } else {
                bkgColor = Color.TRANSPARENT;
                final int defaultBIndex = 0;
                final int bi = LibSettings.DigitalClockAppWidgets.i.getBackgroundIndex(mContext, appWidgetId);
                // An out-of-range background index falls back to drawable 0, as with the theme
                // index.
                final int bIndex = bi < 0 || bi >= theme.backgroundDrawableResIds.length ? defaultBIndex : bi;
                // The theme-aware getDrawable overload is used from LOLLIPOP_MR1 on, and the
                // one-argument form otherwise.
                b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ?
                        mContext.getResources().getDrawable(theme.backgroundDrawableResIds[bIndex], mContext.getTheme()) :
                        //noinspection deprecation
                        mContext.getResources().getDrawable(theme.backgroundDrawableResIds[bIndex]);
                b.getPadding(bgPadding);
            }
            // A transparent solid color counts as no background. In that case the 75%/50% scaling
            // and the background drawing below are skipped.
            drawBackground = b != null || bkgColor != Color.TRANSPARENT;

            {
                // The stored font indices select entries of theme.fonts directly, with no
                // fallback. The date font index also selects the highlight font when
                // theme.highlightFonts has an entry at that position.
                final int fi = LibSettings.DigitalClockAppWidgets.i.getFontIndex(mContext, appWidgetId);
                font = theme.fonts[fi];
                final int ampmFi = LibSettings.DigitalClockAppWidgets.i.getAmpmFontIndex(mContext, appWidgetId);
                amPmFont = theme.fonts[ampmFi];
                final int dfi = LibSettings.DigitalClockAppWidgets.i.getDateFontIndex(mContext, appWidgetId);
                dateFont = theme.fonts[dfi];
                if (theme.highlightFonts != null && dfi < theme.highlightFonts.length)
                    highlightDateFont = theme.highlightFonts[dfi];
                else highlightDateFont = null;
            }
            // Fonts that compare equal share one Typeface instance instead of being loaded again.
            // For example, if the date font equals the time font, dateTypeface is timeTypeface.
            final Typeface timeTypeface = font.getTypeface(mContext);
            final Typeface ampmTypeface = font.equals(amPmFont) ? timeTypeface : amPmFont.getTypeface(mContext);
            Typeface dateTypeface = null;
            for (int i = 0; i < 2; ++i)
                //2 is for number of fonts before date fonts
                if (dateFont.equals(i == 0 ? font : amPmFont)) {
                    dateTypeface = i == 0 ? timeTypeface : ampmTypeface;
                    break;
                }
            if (dateTypeface == null)
                dateTypeface = dateFont.getTypeface(mContext);
            Typeface highlightDateTypeface = null;
            if (highlightDateFont != null) {
                //the same range 0..2
                for (int i = 0; i < 3; ++i)
                    if (highlightDateFont.equals(
                            i == 0 ? font : i == 1 ? amPmFont : dateFont)) {
                        highlightDateTypeface = i == 0 ?
                                timeTypeface : i == 1 ? ampmTypeface : dateTypeface;
                        break;
                    }
                if (highlightDateTypeface == null)
                    highlightDateTypeface = highlightDateFont.getTypeface(mContext);
            } else
                highlightDateTypeface = Typeface.create(dateTypeface, Typeface.BOLD);

            {
                final int textColor = LibSettings.DigitalClockAppWidgets.i.getTextColor(mContext, appWidgetId);
                // A fully transparent text color falls back to the theme's color
                color = Color.alpha(textColor) == 0 ? theme.colorScheme.color : textColor;
            }
            //
            // [END] Determine properties of the text -----------------------------------------
            //

            final TextPaint paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(timeTypeface);

            // One Date feeds both the time and the date text, so the two agree even if the clock
            // ticks over during rendering.
            final Date d = new Date();

            final float padding = AppWidgets.Theme.CONTENT_PADDING_DP; // dp
            final float paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    padding, mContext.getResources().getDisplayMetrics());
            // The shadow margin equals the content padding and is counted once per side. For
            // instance, 4 dp at density 2.0 gives paddingPx 8 and shadowWidthPx 16.
            final float shadowPx = paddingPx;
            final float shadowWidthPx = shadowPx * 2;

            final Rect textBounds = new Rect();
            float currentTextSize = 0;
            // Counts fitting iterations for the time text, only for the debug log.
            int xStepX = 0;

            final String[] ds;
            Bitmap timeBitmap = null, ampmBitmap = null;
            {
                final int tfI = LibSettings.DigitalClockAppWidgets.i.getTimeFormatIndex(mContext);
                // An out-of-range time format index falls back to format 0. The output is split at
                // the first whitespace run into at most two parts, so "10:45 PM" gives ["10:45",
                // "PM"]. A 24-hour "22:45" gives one part and no am/pm bitmap.
                final int timeFormatIndex =
                        tfI < 0 || tfI >= theme.timeFormats.length ? 0 : tfI;
                ds = theme.timeFormats[timeFormatIndex]
                        .format(d).split("[\\s]+", 2);
            }

            {
                // Fitting starts from the theme's minimum text size in sp, converted to pixels.
                currentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, AppWidgets.Theme.TIME_MIN_TEXT_SIZE_SP,
                        mContext.getResources().getDisplayMetrics());
                paint.setTextSize(currentTextSize);
                paint.setColor(color);
                // Grow the text until it no longer fits
                do {
                    paint.setTypeface(timeTypeface);
                    if (timeBitmap != null) timeBitmap.recycle();
                    timeBitmap = Bitmaps.drawText(ds[0], font, paint);

                    if (ds.length > 1) {
                        paint.setTypeface(ampmTypeface);
                        // Drawing am/pm leaves the paint at the smaller date-derived size. Both
                        // loops therefore restore currentTextSize before the next time render, and
                        // the extra restore below covers the exit path.
                        paint.setTextSize(AppWidgets.Theme.getTextSizeForDate(currentTextSize));
                        if (ampmBitmap != null) ampmBitmap.recycle();
                        ampmBitmap = Bitmaps.drawText(ds[1], amPmFont, paint);
                    }

                    float measuredWidth = timeBitmap.getWidth() +
                            (ampmBitmap != null ? ampmBitmap.getWidth() * 1.3f : 0) +
                            shadowWidthPx + bgPadding.left + bgPadding.right + theme.backgroundThemecraftShapeCornerRadius;
                    float measuredHeight = timeBitmap.getHeight() * 2 +
                            shadowWidthPx + bgPadding.top + bgPadding.bottom + theme.backgroundThemecraftShapeCornerRadius;
                    float wf = measuredWidth /
                            (drawBackground ? defaultBgMinWidth * .75f : defaultBgMinWidth);
                    float hf = measuredHeight /
                            (drawBackground ? defaultBgMinWidth * .5f : defaultBgMinWidth);
                    if (wf < 1f && hf < 1f) {
                        currentTextSize *= 1.20f;
                        paint.setTextSize(currentTextSize);
                    } else break;
                    ++xStepX;
                } while (true);
                paint.setTextSize(currentTextSize);
                // Shrink the text until it fits
                do {
                    paint.setTypeface(timeTypeface);
                    if (timeBitmap != null) timeBitmap.recycle();
                    timeBitmap = Bitmaps.drawText(ds[0], font, paint);

                    if (ds.length > 1) {
                        paint.setTypeface(ampmTypeface);
                        paint.setTextSize(AppWidgets.Theme.getTextSizeForDate(currentTextSize));
                        if (ampmBitmap != null) ampmBitmap.recycle();
                        ampmBitmap = Bitmaps.drawText(ds[1], amPmFont, paint);
                    }

                    float measuredWidth = timeBitmap.getWidth() +
                            (ampmBitmap != null ? ampmBitmap.getWidth() * 1.3f : 0) +
                            shadowWidthPx + bgPadding.left + bgPadding.right + theme.backgroundThemecraftShapeCornerRadius;
                    float measuredHeight = timeBitmap.getHeight() * 2 +
                            shadowWidthPx + bgPadding.top + bgPadding.bottom + theme.backgroundThemecraftShapeCornerRadius;
                    boolean breakNow = true;
                    if (measuredWidth > (drawBackground ? defaultBgMinWidth * .75f : defaultBgMinWidth) ||
                            measuredHeight > (drawBackground ? defaultBgMinWidth * .5f : defaultBgMinWidth)) {
                        // At a size of 1 px or less, shrinking stops even if the text is still too
                        // large, so the loop always ends.
                        if (currentTextSize > 1) {
                            breakNow = false;
                            currentTextSize /= 1.05f;
                            paint.setTextSize(currentTextSize);
                        }
                    }

                    if (breakNow) break;
                    ++xStepX;
                } while (true);
            }

            // Content size excludes background padding and corner radius. The height covers only
            // the time row until the date block below adds its share.
            float bitmapWidth = timeBitmap.getWidth()
                    + (ampmBitmap != null ? ampmBitmap.getWidth() * 1.3f : 0)
                    + shadowWidthPx;
            float bitmapHeight = timeBitmap.getHeight() + shadowWidthPx;

            // The date text starts at the same derived size used for am/pm and can only shrink
            // from there.
            float shortDateTextSize = AppWidgets.Theme.getTextSizeForDate(currentTextSize);
            Bitmap[] shortDateBitmapPieces = null;

            final boolean highlightDay = LibSettings.DigitalClockAppWidgets.i.isHighlightDay(mContext, appWidgetId);

            int xStepY = 0;
            // When the date is hidden, shortDateBitmapPieces stays null and the whole date drawing
            // step is skipped.
            if (LibSettings.DigitalClockAppWidgets.i.isDateShown(mContext, appWidgetId)) {
                String[] dateStrings;
                {
                    paint.setTextSize(shortDateTextSize);
                    paint.setColor(color);

                    // An out-of-range date format index falls back to format 0. Each pattern part
                    // is formatted and uppercased separately so that pieces can be styled
                    // individually. patternFields must line up index by index with patternParts.
                    final int df = LibSettings.DigitalClockAppWidgets.i.getDateFormatIndex(mContext);
                    final int dateFormatIndex = df < 0 || df >= theme.dateFormats.length ? 0 : df;
                    final LibSettings.DateFormat dateFormat = theme.dateFormats[dateFormatIndex];
                    dateStrings = new String[dateFormat.patternParts.length];
                    int i = 0;
                    for (final String p : dateFormat.patternParts)
                        dateStrings[i++] = new SimpleDateFormat(p)
                                .format(d).toUpperCase();

                    shortDateBitmapPieces = new Bitmap[dateStrings.length];
                    // Shrinks the date text by 10% per pass until its row fits within the time
                    // content width and the total height fits the full limit, or the size reaches
                    // 1 px. The time content width already includes the shadow.
                    do {
                        paint.setTypeface(dateTypeface);
                        float maxHeightInPx = 0;
                        float widthInPx = 0;
                        float spaceWidthInPx = paint.measureText(" ");
                        for (int pieceIndex = 0; pieceIndex < shortDateBitmapPieces.length; ++pieceIndex) {
                            if (shortDateBitmapPieces[pieceIndex] != null) shortDateBitmapPieces[pieceIndex].recycle();
                            // When highlighting is on, the day-of-month piece uses the highlight
                            // typeface with the highlight font's style, or bold if there is no
                            // highlight font.
                            if (highlightDay && dateFormat.patternFields[pieceIndex] == Calendar.DAY_OF_MONTH) {
                                final int s = highlightDateFont != null ?
                                        highlightDateFont.toTypefaceStyle() : Typeface.BOLD;
                                paint.setTypeface(Typeface.create(highlightDateTypeface, s));
                                shortDateBitmapPieces[pieceIndex] = Bitmaps.drawText(dateStrings[pieceIndex], highlightDateFont != null ?
                                        highlightDateFont : dateFont, paint);
                            } else if (TextUtils.isEmpty(dateStrings[pieceIndex].trim())) {
                                shortDateBitmapPieces[pieceIndex] = null;
                            } else {
                                paint.setTypeface(dateTypeface);
                                shortDateBitmapPieces[pieceIndex] = Bitmaps.drawText(dateStrings[pieceIndex], dateFont, paint);
                            }
                            if (shortDateBitmapPieces[pieceIndex] != null) {
                                widthInPx += shortDateBitmapPieces[pieceIndex].getWidth();
                                maxHeightInPx = Math.max(maxHeightInPx, shortDateBitmapPieces[pieceIndex].getHeight());
                            } else widthInPx += spaceWidthInPx;
                        }
                        widthInPx = widthInPx + shadowWidthPx + bgPadding.left + bgPadding.right + theme.backgroundThemecraftShapeCornerRadius;
                        // The date row is reserved twice the tallest piece's height, and the time
                        // content height is added on top. This total becomes the bitmap content
                        // height once the row fits.
                        float contentHeightInPx = maxHeightInPx * 2 + bitmapHeight;
                        float heightInPx = bgPadding.top + contentHeightInPx
                                + bgPadding.bottom + theme.backgroundThemecraftShapeCornerRadius;
                        if ((widthInPx > bitmapWidth || heightInPx > defaultBgMinWidth)
                                && shortDateTextSize > 1) {
                            shortDateTextSize /= 1.1f;
                            paint.setTextSize(shortDateTextSize);
                        } else {
                            bitmapHeight = contentHeightInPx;
                            break;
                        }
                        ++xStepY;
                    } while (true);
                }
            }
            Log.d("DCAW_05EE8FE9", "Measure text size for time: " + xStepX + " (" + currentTextSize
                    + "), for date: " + xStepY + " (" + shortDateTextSize + ")");

            //
            // Drawing the bitmap
            //
            float tx = 0f;
            // For example, content of 225 x 150 becomes a 300 x 300 bitmap with tx 37.5 and ty 75.
            float ty = 0f;
            if (drawBackground) {
                // The content takes 75% of the width and 50% of the height, centered in the background
                bitmapWidth /= .75f;
                bitmapHeight /= .5f;
                tx = (bitmapWidth * .25f) / 2f;
                ty = (bitmapHeight * .5f) / 2f;
            }
            // Dimensions are rounded up, so the fractional content size never gets clipped.
            final Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(bitmapWidth),
                    (int) Math.ceil(bitmapHeight),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            if (drawBackground) {
                // A background drawable is stretched over the whole bitmap and gets the
                // integer-truncated bounds.
                if (b != null) {
                    // Draw background image
                    b.setBounds(0, 0, (int) bitmapWidth, (int) bitmapHeight);
                    b.draw(canvas);
                } else if (bkgColor != Color.TRANSPARENT) {
                    // Draw background color
                    paint.setColor(bkgColor);
                    paint.setStyle(Paint.Style.FILL);
                    Path newBackgroundPath = new Path();
                    RectF rect = new RectF(0f, 0f, bitmapWidth, bitmapHeight);
                    // The rounded-rectangle corner radius scales with width. For example, a 300 px
                    // wide bitmap gets about 10.6 px.
                    float cornerRadius = bitmapWidth * 0.0353f;
                    // The outline is the full rectangle with a square of side
                    // backgroundThemecraftShapeCornerRadius cut from each corner. It is traced
                    // from the left edge's top notch clockwise back to the start.
                    if (theme.backgroundThemecraftShape) {
                        newBackgroundPath.moveTo(0, theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, 0);
                        newBackgroundPath.lineTo(bitmapWidth - theme.backgroundThemecraftShapeCornerRadius, 0);
                        newBackgroundPath.lineTo(bitmapWidth - theme.backgroundThemecraftShapeCornerRadius, theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(bitmapWidth, theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(bitmapWidth, bitmapHeight - theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(bitmapWidth - theme.backgroundThemecraftShapeCornerRadius, bitmapHeight - theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(bitmapWidth - theme.backgroundThemecraftShapeCornerRadius, bitmapHeight);
                        newBackgroundPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, bitmapHeight);
                        newBackgroundPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, bitmapHeight - theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.lineTo(0, bitmapHeight - theme.backgroundThemecraftShapeCornerRadius);
                        newBackgroundPath.close();
                    } else {
                        newBackgroundPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
                    }
                    canvas.drawPath(newBackgroundPath, paint);
                    // Draw backgroundShadowColor
                    if (theme.backgroundShadowColor != Color.TRANSPARENT) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(theme.backgroundShadowColor);
                        switch (theme.backgroundShadowColorVerticalGravity) {
                            case AppWidgets.Theme.GRAVITY_TOP: // top half
                                rect.set(0, 0, bitmapWidth, bitmapHeight / 2);
                                break;
                            case AppWidgets.Theme.GRAVITY_BOTTOM: // bottom half
                                rect.set(0, bitmapHeight / 2, bitmapWidth, bitmapHeight);
                                break;
                        }
                        // The notched shape is tinted by clipping to both the outline and the half
                        // rectangle. The rounded variant redraws the half as its own rounded
                        // rectangle, which also rounds the inner edge.
                        if (theme.backgroundThemecraftShape) {
                            canvas.save();
                            canvas.clipPath(newBackgroundPath);
                            canvas.clipRect(rect);
                            canvas.drawColor(theme.backgroundShadowColor);
                            canvas.restore();
                        } else {
                            newBackgroundPath.reset();
                            newBackgroundPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
                            canvas.drawPath(newBackgroundPath, paint);
                        }
                    }
                }
            }

            //
            // Draw the text
            //

            canvas.drawBitmap(timeBitmap, tx + paddingPx, ty + paddingPx, null);
            // The time sits at the top-left inner corner. The am/pm piece is right-aligned to the
            // inner right edge, with its bottom flush with the bottom of the time bitmap.
            if (ampmBitmap != null) {
                canvas.drawBitmap(ampmBitmap, bitmapWidth - tx - paddingPx - ampmBitmap.getWidth(),
                        ty + paddingPx + timeBitmap.getHeight() - ampmBitmap.getHeight(), null);
            }
            // These pieces are already copied into the canvas, so they are released before the
            // date pieces are drawn.
            timeBitmap.recycle();
            if (ampmBitmap != null)
                ampmBitmap.recycle();

            if (shortDateBitmapPieces != null) {
                // Restores the final date size and typeface so the measured space width matches
                // the width the fitting loop used.
                paint.setTypeface(dateTypeface);
                /*
                This code is also used to calculate width, so it must be same as the code used above.
                 */
                paint.setTextSize(shortDateTextSize);
                float spaceWidthInPx = paint.measureText(" ");
                float w = 0;
                float h = 0;
                for (final Bitmap piece : shortDateBitmapPieces)
                    if (piece != null) {
                        w += piece.getWidth();
                        h = Math.max(piece.getHeight(), h);
                    } else w += spaceWidthInPx;
                // The date row is centered across the full bitmap width. y is the row's center
                // line, half the tallest piece above the bottom padding and ty offset, and each
                // piece is centered vertically on it.
                float x = (bitmapWidth - w) / 2;
                float y = bitmapHeight - paddingPx - ty - (h / 2f);
                for (final Bitmap piece : shortDateBitmapPieces)
                    if (piece != null) {
                        canvas.drawBitmap(piece, x, y - (piece.getHeight() / 2f), null);
                        x += piece.getWidth();
                        // Each date piece is recycled right after it is drawn. The array holds
                        // only recycled bitmaps or nulls once the loop ends.
                        piece.recycle();
                    } else x += spaceWidthInPx;
            }

            // Only the composed bitmap survives. updateAppWidget recycles it after pushing the
            // views.
            return bitmap;
        }

        //region Descendant's methods

        /**
         * Override this method to customize the views before they are applied to the App Widget.
         *
         * @param views this one is already prepared. You should only change its content.
         */
        protected void onUpdateAppWidget(final int appWidgetId,
                                         final AppWidgets.Theme theme,
                                         final RemoteViews views) {
        }

        /**
         * Do things like setting on-click event on icon, after updating App Widget.
         * IMPORTANT: Do not call any updating methods onto the passed-in {@code views}.
         */
        protected void onAfterUpdatingAppWidget(final int appWidgetId,
                                                final RemoteViews views) {
        }

        //endregion Descendant's methods
    }
}
