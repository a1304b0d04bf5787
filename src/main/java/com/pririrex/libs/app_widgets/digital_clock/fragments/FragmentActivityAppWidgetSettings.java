/*
 * Settings screen for a digital clock app widget. It shows the widget's theme, fonts, time and
 * date formats, date switches, tap shortcut, settings-button switch, and either colors or a
 * background, and writes them to storage only for one widget id when OK is pressed. Every control
 * change goes into a pending Bundle from getSettings(), keyed by the KEY_ constants, and is handed
 * to saveSettings(); a key that is absent means the control shows the stored value read through
 * DigitalClockAppWidgets.i. reloadSettings() rebuilds the controls from that bundle and the
 * current Theme, and runs again whenever a theme is picked. Color and shortcut choices come back
 * from dialogs through mFad7Messenger, routed by task id.
 */
package com.pririrex.libs.app_widgets.digital_clock.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets.Theme;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

import java.util.Calendar;

import static com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES;

/**
 * Besides being a Fad7 itself, the fragment supplies the Messenger that the color picker and
 * activity picker it opens use to send their results back here.
 */
public class FragmentActivityAppWidgetSettings extends Fad7
        implements MessengerProvider<Fad7> {

    /**
     * The fully qualified class name serves as the settings id, the log tag and the prefix of both
     * extra keys, so those extras cannot clash with another class's.
     */
    private static final String CLASSNAME = FragmentActivityAppWidgetSettings.class.getName();

    /**
     * Keys of the pending settings Bundle. A key that is present holds the user's unsaved choice;
     * when it is absent, readers fall back to the widget's stored value.
     */
    private static final String KEY_THEME_INDEX = "theme_index";
    private static final String KEY_FONT_INDEX = "font_index";
    private static final String KEY_AM_PM_FONT_INDEX = "am_pm_font_index";
    private static final String KEY_DATE_FONT_INDEX = "date_font_index";
    private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
    private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
    private static final String KEY_SHOW_DATE = "show_date";
    private static final String KEY_HIGHLIGHT_DAY = "highlight_day";
    private static final String KEY_APP_SHORTCUT = "app_shortcut";
    private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
    private static final String KEY_BACKGROUND_COLOR = "background_color";
    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_BACKGROUND_INDEX = "background_index";

    /**
     * Stored in the color dialog's arguments to remember which view opened it, so the reply can be
     * routed to background or text color.
     */
    private static final String EXTRA_COLOR_ACTION_ID = CLASSNAME + ".COLOR_ACTION_ID";
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Task ids passed to the dialogs and read back through fad7.getTaskId() in the message handler
     * to tell the activity picker's reply from the color picker's.
     */
    private static final int TASK_ID_PICK_ACTIVITY = 0;
    private static final int TASK_ID_PICK_COLOR = 1;

    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    /*
     * CONTROLS.
     ********************************************************************************/

    private View mViewGroupThemes;
    private Spinner mSpinnerThemes;
    private Spinner mSpinnerFonts;
    private Spinner mSpinnerTimeFormats;
    private Spinner mSpinnerDateFormats;
    private Spinner mSpinnerAmpmFonts;
    private Spinner mSpinnerDateFonts;
    private Spinner mSpinnerBackgrounds;
    private CompoundButton mSwitchShowDate;
    private CompoundButton mSwitchHighlightDay;
    private Toolbar mToolbarShortcut;
    private CompoundButton mSwitchShowButtonSettings;
    private ImageView mImageBgrColor;
    private ImageView mImageTextColor;

    /*
     * FIELDS.
     ********************************************************************************/

    private Theme[] mThemes;
    /**
     * The theme at the pending theme index. Its fonts, formats and background lists feed the other
     * spinners, so it must be set before they are filled.
     */
    private Theme mTheme;

    /*
     * LISTENERS & OTHER CALLBACKS.
     ********************************************************************************/

    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener
            = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(CLASSNAME,
                    "mSpinnersOnItemSelectedListener.onItemSelected() >> " + parent);

            final Bundle settings = getSettings();
            final int parentId = parent.getId();

            // Each spinner writes its position under its own key. For example, picking the third
            // time format stores KEY_TIME_FORMAT_INDEX = 2, which OK later applies.
            if (R.id.nw__digital_clock_app_widget__spinner__themes == parentId) {
                settings.putInt(KEY_THEME_INDEX, position);

                // Choosing a theme overwrites any color picked earlier with that theme's
                // background color and scheme color. For example, a custom red text color is
                // replaced by mThemes[position].colorScheme.color.
                Theme selectedTheme = mThemes[position];
                settings.putInt(KEY_BACKGROUND_COLOR, selectedTheme.backgroundColor);
                settings.putInt(KEY_TEXT_COLOR, selectedTheme.colorScheme.color);

                // The new theme may offer other fonts, formats and backgrounds, so the whole
                // screen is rebuilt from the updated bundle.
                reloadSettings();
            } else if (R.id.nw__digital_clock_app_widget__spinner__fonts == parentId) {
                settings.putInt(KEY_FONT_INDEX, position);
            } else if (R.id.nw__digital_clock_app_widget__spinner__am_pm_fonts == parentId) {
                settings.putInt(KEY_AM_PM_FONT_INDEX, position);
            } else if (R.id.nw__digital_clock_app_widget__spinner__date_fonts == parentId) {
                settings.putInt(KEY_DATE_FONT_INDEX, position);
            } else if (R.id.nw__digital_clock_app_widget__spinner__date_formats == parentId) {
                settings.putInt(KEY_DATE_FORMAT_INDEX, position);
            } else if (R.id.nw__digital_clock_app_widget__spinner__time_formats == parentId) {
                settings.putInt(KEY_TIME_FORMAT_INDEX, position);
            } else if (R.id.nw__digital_clock_app_widget__spinner__backgrounds == parentId) {
                settings.putInt(KEY_BACKGROUND_INDEX, position);
            }

            // This runs for every spinner, including ones not matched above; the pending bundle is
            // handed back after each change.
            saveSettings(settings);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }

    };

    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            final Bundle settings = getSettings();
            final int compoundButtonId = compoundButton.getId();

            // Each switch stores its checked state under its own key; any other button id leaves
            // the bundle unchanged but still reaches saveSettings().
            if (R.id.nw__digital_clock_app_widget__switch__date == compoundButtonId) {
                settings.putBoolean(KEY_SHOW_DATE, isChecked);
            } else if (R.id.nw__digital_clock_app_widget__switch__highlight_day == compoundButtonId) {
                settings.putBoolean(KEY_HIGHLIGHT_DAY, isChecked);
            } else if (R.id.nw__digital_clock_app_widget__switch__app_widget_button_settings == compoundButtonId) {
                settings.putBoolean(KEY_SHOW_BUTTON_SETTINGS, isChecked);
            }

            saveSettings(settings);
        }

    };

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Bundle settings = getSettings();
            final int appWidgetId = getAppWidgetId();
            final int buttonId = v.getId();

            // Two color swatches and their two text labels all open the color picker; the label
            // ids let a tap on the caption work like a tap on the swatch.
            if (R.id.nw__digital_clock_app_widget__image__bgr_color == buttonId
                    || R.id.nw__digital_clock_app_widget__image__text_color == buttonId
                    || R.id.nw__digital_clock_app_widget__text__text_color == buttonId
                    || R.id.nw__digital_clock_app_widget__text__bgr == buttonId) {

                int initialColor;
                if (R.id.nw__digital_clock_app_widget__image__bgr_color == buttonId
                        || R.id.nw__digital_clock_app_widget__text__bgr == buttonId) {
                    // The starting color is the pending choice if there is one; otherwise it is
                    // the stored background color, with the current theme's background color as
                    // the fallback.
                    initialColor = settings.containsKey(KEY_BACKGROUND_COLOR) ?
                            settings.getInt(KEY_BACKGROUND_COLOR)
                            : DigitalClockAppWidgets.i.getBackgroundColor(getContext(),
                            appWidgetId, mTheme.backgroundColor);
                } else {
                    initialColor = settings.containsKey(KEY_TEXT_COLOR) ?
                            settings.getInt(KEY_TEXT_COLOR)
                            : DigitalClockAppWidgets.i.getTextColor(getContext(), appWidgetId);
                }

                // show() returns the dialog, whose arguments then receive the id of the view that
                // was tapped. mFad7Messenger reads that id back to know which color the result
                // belongs to.
                new ColorPickerDialog()
                        .setInitialColor(initialColor)
                        .setTaskId(TASK_ID_PICK_COLOR)
                        .addMessengerProviders(FragmentActivityAppWidgetSettings.this)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .show(getFragmentManager())
                        .getArguments().putInt(EXTRA_COLOR_ACTION_ID, buttonId);
            } else if (R.id.nw__digital_clock_app_widget__button__cancel == buttonId) {
                // Cancelling returns RESULT_CANCELED without writing anything to storage, so
                // pending changes are dropped.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else if (R.id.nw__digital_clock_app_widget__button__ok == buttonId) {
                // Only keys present in the pending bundle are written, so untouched settings keep
                // their stored values. The four font and theme keys are always present, because
                // reloadSettings() seeds them.
                if (settings.containsKey(KEY_THEME_INDEX)) {
                    DigitalClockAppWidgets.i.setThemeIndex(getContext(), appWidgetId,
                            settings.getInt(KEY_THEME_INDEX));
                }
                if (settings.containsKey(KEY_FONT_INDEX)) {
                    DigitalClockAppWidgets.i.setFontIndex(getContext(), appWidgetId,
                            settings.getInt(KEY_FONT_INDEX));
                }
                if (settings.containsKey(KEY_AM_PM_FONT_INDEX)) {
                    DigitalClockAppWidgets.i.setAmpmFontIndex(getContext(), appWidgetId,
                            settings.getInt(KEY_AM_PM_FONT_INDEX));
                }
                if (settings.containsKey(KEY_DATE_FONT_INDEX)) {
                    DigitalClockAppWidgets.i.setDateFontIndex(getContext(), appWidgetId,
                            settings.getInt(KEY_DATE_FONT_INDEX));
                }

                // Save the current values to know if we need to update all app widgets.
                final int previousTimeFormatIndex = DigitalClockAppWidgets.i.getTimeFormatIndex(getContext()),
                        previousDateFormatIndex = DigitalClockAppWidgets.i.getDateFormatIndex(getContext());

                // The time and date format setters take no widget id, unlike the others, so they
                // change a value shared by every widget. That is why the previous values had to be
                // read above, before these writes.
                if (settings.containsKey(KEY_TIME_FORMAT_INDEX)) {
                    DigitalClockAppWidgets.i.setTimeFormatIndex(getContext(), settings.getInt(KEY_TIME_FORMAT_INDEX));
                }
                if (settings.containsKey(KEY_SHOW_DATE)) {
                    DigitalClockAppWidgets.i.setDateShown(getContext(), appWidgetId,
                            settings.getBoolean(KEY_SHOW_DATE));
                }
                if (settings.containsKey(KEY_HIGHLIGHT_DAY)) {
                    DigitalClockAppWidgets.i.setHighlightDay(getContext(), appWidgetId,
                            settings.getBoolean(KEY_HIGHLIGHT_DAY));
                }
                if (settings.containsKey(KEY_DATE_FORMAT_INDEX)) {
                    DigitalClockAppWidgets.i.setDateFormatIndex(getContext(), settings.getInt(KEY_DATE_FORMAT_INDEX));
                }
                // The value may be a null ComponentName, which the date-time menu item stores to
                // clear the shortcut.
                if (settings.containsKey(KEY_APP_SHORTCUT)) {
                    DigitalClockAppWidgets.i.setAppShortcut(getContext(), appWidgetId,
                            (ComponentName) settings.getParcelable(KEY_APP_SHORTCUT));
                }
                if (settings.containsKey(KEY_SHOW_BUTTON_SETTINGS)) {
                    DigitalClockAppWidgets.i.setButtonSettingsShown(getContext(), appWidgetId,
                            settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS));
                }
                if (settings.containsKey(KEY_BACKGROUND_COLOR)) {
                    DigitalClockAppWidgets.i.setBackgroundColor(getContext(), appWidgetId,
                            settings.getInt(KEY_BACKGROUND_COLOR));
                }
                if (settings.containsKey(KEY_TEXT_COLOR)) {
                    DigitalClockAppWidgets.i.setTextColor(getContext(), appWidgetId,
                            settings.getInt(KEY_TEXT_COLOR));
                }
                if (settings.containsKey(KEY_BACKGROUND_INDEX)) {
                    DigitalClockAppWidgets.i.setBackgroundIndex(getContext(), appWidgetId,
                            settings.getInt(KEY_BACKGROUND_INDEX));
                }

                // If neither shared format changed, only this widget is redrawn; otherwise every
                // widget of every provider class is redrawn. An absent key reads as 0 here. For
                // example, previous time format 1 with no pending key compares 1 to 0, so all
                // widgets are updated.
                final int[] appWidgetIds;
                if (previousDateFormatIndex == settings.getInt(KEY_DATE_FORMAT_INDEX)
                        && previousTimeFormatIndex == settings.getInt(KEY_TIME_FORMAT_INDEX)) {
                    appWidgetIds = new int[]{appWidgetId};
                } else {
                    appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(getContext(), ALL_APP_WIDGET_PROVIDER_CLASSES);
                }

                AppWidgetUtils.updateAppWidgets(getContext(), ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetIds);

                // The result intent carries the widget id under
                // AppWidgetManager.EXTRA_APPWIDGET_ID, as the widget configuration result expects.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                getActivity().finish();
            }
        }

    };

    private final Toolbar.OnMenuItemClickListener mToolbarShortcutOnMenuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Opens the activity picker with TASK_ID_PICK_ACTIVITY; the chosen component arrives
            // later in mFad7Messenger's handler.
            if (item.getItemId() == R.id.nw__digital_clock_app_widget__action__pick_activity) {
                new FragmentActivityPicker(FragmentActivityAppWidgetSettings.this, TASK_ID_PICK_ACTIVITY)
                        .show(getFragmentManager());

                return true;
            } else if (item.getItemId() == R.id.nw__digital_clock_app_widget__action__date_time) {
                // Storing an explicit null makes the key present, so
                // updateAppShortcutDisplayName() takes the null branch instead of falling back to
                // the stored shortcut.
                getSettings().putParcelable(KEY_APP_SHORTCUT, null);
                updateAppShortcutDisplayName();

                return true;
            }

            // Returning false leaves any other menu item unhandled here.
            return false;
        }

    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here; the fragment system attaches the
        // returned view itself.
        final View rootView = inflater.inflate(
                R.layout.nw__digital_clock_app_widget__fragment__activity_app_widget_settings,
                container, false);

        // The view lookups are kept in fields because reloadSettings() and the listeners reach
        // these controls many times over the screen's life.
        mViewGroupThemes = rootView.findViewById(R.id.nw__digital_clock_app_widget__view_group__themes);
        mSpinnerThemes = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__themes);
        mSpinnerFonts = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__fonts);
        mSpinnerTimeFormats = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__time_formats);
        mSpinnerDateFormats = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__date_formats);
        mSpinnerAmpmFonts = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__am_pm_fonts);
        mSpinnerDateFonts = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__date_fonts);
        mSpinnerBackgrounds = (Spinner) rootView.findViewById(R.id.nw__digital_clock_app_widget__spinner__backgrounds);
        mSwitchShowDate = (CompoundButton) rootView.findViewById(R.id.nw__digital_clock_app_widget__switch__date);
        mSwitchHighlightDay = (CompoundButton) rootView.findViewById(R.id.nw__digital_clock_app_widget__switch__highlight_day);
        mToolbarShortcut = (Toolbar) rootView.findViewById(R.id.nw__digital_clock_app_widget__toolbar__shortcut);
        mSwitchShowButtonSettings = (CompoundButton) rootView.findViewById(R.id.nw__digital_clock_app_widget__switch__app_widget_button_settings);
        mImageBgrColor = (ImageView) rootView.findViewById(R.id.nw__digital_clock_app_widget__image__bgr_color);
        mImageTextColor = (ImageView) rootView.findViewById(R.id.nw__digital_clock_app_widget__image__text_color);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // reloadSettings() calls getView(), which only returns the root view after onCreateView()
        // has finished, so it runs here and not in onCreateView().
        reloadSettings();
    }

    /**
     * Fills every control from the pending bundle, falling back to stored values. Each listener is
     * detached before setAdapter()/setSelection() and reattached afterwards, so filling a control
     * is not taken as a user change that would write to the bundle.
     */
    private void reloadSettings() {
        final int appWidgetId = getAppWidgetId();
        Bundle settings = getSettings();

        // The theme and three font indices are copied into the bundle when missing, so the code
        // below and the OK handler can read them directly.
        if (!settings.containsKey(KEY_THEME_INDEX)) {
            settings.putInt(KEY_THEME_INDEX,
                    DigitalClockAppWidgets.i.getThemeIndex(getContext(), appWidgetId));
        }

        if (!settings.containsKey(KEY_FONT_INDEX)) {
            settings.putInt(KEY_FONT_INDEX,
                    DigitalClockAppWidgets.i.getFontIndex(getContext(), appWidgetId));
        }

        if (!settings.containsKey(KEY_AM_PM_FONT_INDEX)) {
            settings.putInt(KEY_AM_PM_FONT_INDEX,
                    DigitalClockAppWidgets.i.getAmpmFontIndex(getContext(), appWidgetId));
        }

        if (!settings.containsKey(KEY_DATE_FONT_INDEX)) {
            settings.putInt(KEY_DATE_FONT_INDEX,
                    DigitalClockAppWidgets.i.getDateFontIndex(getContext(), appWidgetId));
        }

        // The themes list depends on the widget id through CommonSettings.isAppWidgetAlternate(),
        // and the pending theme index must fall within it.
        mThemes = AppWidgets.getThemes(getContext(),
                CommonSettings.isAppWidgetAlternate(appWidgetId));
        mTheme = mThemes[settings.getInt(KEY_THEME_INDEX)];

        // One adapter built from the theme's font names serves all three font spinners, so every
        // font index refers to the same list.
        final ArrayAdapter<CharSequence> simpleArrayAdapter
                = Spinners.newSimpleArrayAdapter(getContext(), mTheme.fonts);

        mSpinnerFonts.setOnItemSelectedListener(null);
        mSpinnerFonts.setAdapter(simpleArrayAdapter);
        mSpinnerFonts.setSelection(settings.getInt(KEY_FONT_INDEX), false);
        mSpinnerFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        mSpinnerAmpmFonts.setOnItemSelectedListener(null);
        mSpinnerAmpmFonts.setAdapter(simpleArrayAdapter);
        mSpinnerAmpmFonts.setSelection(settings.getInt(KEY_AM_PM_FONT_INDEX), false);
        mSpinnerAmpmFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        mSpinnerDateFonts.setOnItemSelectedListener(null);
        mSpinnerDateFonts.setAdapter(simpleArrayAdapter);
        mSpinnerDateFonts.setSelection(settings.getInt(KEY_DATE_FONT_INDEX), false);
        mSpinnerDateFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        // The theme spinner and its group are shown only when there is a real choice, that is,
        // more than one theme.
        if (mThemes.length > 1) {
            mSpinnerThemes.setOnItemSelectedListener(null);

            final CharSequence[] themeTitles = new CharSequence[mThemes.length];
            int i = 0;
            for (Theme theme : mThemes) {
                themeTitles[i++] = theme.colorScheme.getTitle(getContext());
            }

            mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), themeTitles));
            mSpinnerThemes.setSelection(settings.getInt(KEY_THEME_INDEX), false);

            // We don't want to call mSpinnersOnItemSelectedListener after this one.
            mSpinnerThemes.post(new Runnable() {

                @Override
                public void run() {
                    mSpinnerThemes.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
                }

            });

            mViewGroupThemes.setVisibility(View.VISIBLE);
        } else {
            mViewGroupThemes.setVisibility(View.GONE);
        }

        mSpinnerTimeFormats.setOnItemSelectedListener(null);

        // The sample time is fixed at 23:59:00.000 today, a late hour with two-digit fields, so
        // formats differ visibly, such as "23:59" against "11:59 PM".
        Calendar calendar = Calendar.getInstance();
        for (int i : new int[]{Calendar.MILLISECOND, Calendar.SECOND})
            calendar.set(i, 0);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);

        final CharSequence[] formattedTimes = new CharSequence[mTheme.timeFormats.length];
        for (int i = 0; i < formattedTimes.length; i++) {
            formattedTimes[i] = mTheme.timeFormats[i].format(calendar.getTimeInMillis());
        }

        mSpinnerTimeFormats.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), formattedTimes));
        // The time format index is shared by all widgets, so its stored value is read without a
        // widget id.
        mSpinnerTimeFormats.setSelection(
                settings.containsKey(KEY_TIME_FORMAT_INDEX) ?
                        settings.getInt(KEY_TIME_FORMAT_INDEX)
                        : DigitalClockAppWidgets.i.getTimeFormatIndex(getContext()),
                false
        );
        mSpinnerTimeFormats.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        mSwitchShowDate.setOnCheckedChangeListener(null);
        mSwitchShowDate.setChecked(
                settings.containsKey(KEY_SHOW_DATE) ?
                        settings.getBoolean(KEY_SHOW_DATE)
                        : DigitalClockAppWidgets.i.isDateShown(getContext(), appWidgetId)
        );
        mSwitchShowDate.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        mSwitchHighlightDay.setOnCheckedChangeListener(null);
        mSwitchHighlightDay.setChecked(
                settings.containsKey(KEY_HIGHLIGHT_DAY) ?
                        settings.getBoolean(KEY_HIGHLIGHT_DAY)
                        : DigitalClockAppWidgets.i.isHighlightDay(getContext(), appWidgetId)
        );
        mSwitchHighlightDay.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        mSpinnerDateFormats.setOnItemSelectedListener(null);

        // Date format samples use the current moment, so each entry shows today's date in that
        // format.
        final long currentTimeMillis = System.currentTimeMillis();

        final CharSequence[] formattedDates = new CharSequence[mTheme.dateFormats.length];
        for (int i = 0; i < formattedDates.length; i++) {
            formattedDates[i] = mTheme.dateFormats[i].format(currentTimeMillis);
        }
        mSpinnerDateFormats.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), formattedDates));

        mSpinnerDateFormats.setSelection(
                settings.containsKey(KEY_DATE_FORMAT_INDEX) ?
                        settings.getInt(KEY_DATE_FORMAT_INDEX)
                        : DigitalClockAppWidgets.i.getDateFormatIndex(getContext()),
                false
        );

        mSpinnerDateFormats.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        // reloadSettings runs again on every theme pick, so the menu is cleared before it is
        // inflated, or its items would multiply.
        mToolbarShortcut.getMenu().clear();
        mToolbarShortcut.inflateMenu(R.menu.nw__digital_clock_app_widget__fragment_activity_app_widget_settings__toolbar__shortcut);
        mToolbarShortcut.setOnMenuItemClickListener(mToolbarShortcutOnMenuItemClickListener);

        // Sets the toolbar title and the reset item's visibility, and needs the menu inflated just
        // above.
        updateAppShortcutDisplayName();

        mSwitchShowButtonSettings.setOnCheckedChangeListener(null);
        mSwitchShowButtonSettings.setChecked(
                settings.containsKey(KEY_SHOW_BUTTON_SETTINGS) ?
                        settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS)
                        : DigitalClockAppWidgets.i.isButtonSettingsShown(getContext(), appWidgetId)
        );
        mSwitchShowButtonSettings.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        // A theme with drawable backgrounds shows the background spinner and hides the color
        // swatch; a theme without them shows the color swatch instead.
        mImageBgrColor.setVisibility(
                null == mTheme.backgroundDrawableResIds ?
                        View.VISIBLE : View.GONE);
        mSpinnerBackgrounds.setVisibility(
                mTheme.backgroundDrawableResIds != null ?
                        View.VISIBLE : View.GONE);
        if (null != mTheme.backgroundDrawableResIds) {
            mSpinnerBackgrounds.setOnItemSelectedListener(null);

            // Spinner titles come from the theme's display name resources, one per entry.
            final CharSequence[] backgroundTitles = new CharSequence[mTheme.backgroundDisplayNameResIds.length];
            for (int i = 0; i < mTheme.backgroundDisplayNameResIds.length; i++) {
                backgroundTitles[i] = getString(mTheme.backgroundDisplayNameResIds[i]);
            }

            mSpinnerBackgrounds.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), backgroundTitles));
            int backgroundIndex;
            backgroundIndex = settings.containsKey(KEY_BACKGROUND_INDEX) ?
                    settings.getInt(KEY_BACKGROUND_INDEX)
                    : DigitalClockAppWidgets.i.getBackgroundIndex(getContext(), appWidgetId);
            // A pending or stored background index can point past the end of this theme's list,
            // for example after a theme change. Any value outside 0 to length-1 falls back to 0.
            if (backgroundIndex < 0
                    || backgroundIndex >= mTheme.backgroundDrawableResIds.length)
                backgroundIndex = 0;

            // With animate false, the spinner jumps straight to the position; the listener is
            // attached afterwards so this call is not recorded as a change.
            mSpinnerBackgrounds.setSelection(backgroundIndex, false);
            mSpinnerBackgrounds.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        } else {
            // The swatch shows the pending background color, else the stored one, with the theme's
            // background color as the default.
            final int bgrColor = settings.containsKey(KEY_BACKGROUND_COLOR) ?
                    settings.getInt(KEY_BACKGROUND_COLOR)
                    : DigitalClockAppWidgets.i.getBackgroundColor(getContext(), appWidgetId,
                    mTheme.backgroundColor);

            mImageBgrColor.setImageDrawable(new ColorDrawable(bgrColor));
        }

        int textColor;
        if (settings.containsKey(KEY_TEXT_COLOR)) {
            textColor = settings.getInt(KEY_TEXT_COLOR);
        } else {
            textColor = DigitalClockAppWidgets.i.getTextColor(getContext(), appWidgetId);
        }
        // A color of 0, fully transparent in ARGB, is treated as unset and replaced by the theme's
        // scheme color for display.
        if (0 == textColor) textColor = mTheme.colorScheme.color;
        mImageTextColor.setImageDrawable(new ColorDrawable(textColor));

        // Listeners are set again on every reload; setting one replaces the previous listener, so
        // clicks are not handled twice.
        for (final View v : new View[]{mImageBgrColor, mImageTextColor}) {
            v.setOnClickListener(mButtonsOnClickListener);
        }
        for (final int buttonId : new int[]{
                R.id.nw__digital_clock_app_widget__text__text_color,
                R.id.nw__digital_clock_app_widget__text__bgr,
                R.id.nw__digital_clock_app_widget__button__cancel,
                R.id.nw__digital_clock_app_widget__button__ok}) {
            final View v = getView().findViewById(buttonId);

            if (R.id.nw__digital_clock_app_widget__text__bgr == buttonId) {
                // When the theme uses drawable backgrounds, the background label gets no listener,
                // which matches the hidden color swatch.
                v.setOnClickListener(mTheme.backgroundDrawableResIds != null ? null : mButtonsOnClickListener);
            } else {
                v.setOnClickListener(mButtonsOnClickListener);
            }
        }

        /********** EXTENDED SETTINGS **********/
        boolean isProtectedAppsSettingAvailable =
                BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());

        // The button gets a listener only when the setting exists; otherwise its card and
        // explanatory text are hidden below.
        if (isProtectedAppsSettingAvailable) {
            getView().findViewById(
                    R.id.nw__digital_clock_app_widget__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }

                    });
        }

        getView().findViewById(R.id.nw__digital_clock_app_widget__text__protected_apps)
                .setVisibility(
                        isProtectedAppsSettingAvailable ?
                                View.VISIBLE
                                : View.GONE);
        getView().findViewById(R.id.nw__digital_clock_app_widget__card__protected_apps)
                .setVisibility(
                        isProtectedAppsSettingAvailable ?
                                View.VISIBLE
                                : View.GONE);
        /********** /END EXTENDED SETTINGS **********/
    }

    private int getAppWidgetId() {
        // Without the argument, the id is AppWidgetManager.INVALID_APPWIDGET_ID, and every stored
        // read and write uses that value.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * The shortcut is the pending one if the key is present, even when it is null; otherwise it is
     * the stored one. Null shows the date-time title and hides the reset item; a component shows
     * its label.
     */
    private void updateAppShortcutDisplayName() {
        final MenuItem dateTimeItem = mToolbarShortcut.getMenu()
                .findItem(R.id.nw__digital_clock_app_widget__action__date_time);
        final Bundle settings = getSettings();

        final ComponentName cn = settings.containsKey(KEY_APP_SHORTCUT) ?
                (ComponentName) settings.getParcelable(KEY_APP_SHORTCUT)
                : DigitalClockAppWidgets.i.getAppShortcut(getContext(), getAppWidgetId());

        if (null == cn) {
            mToolbarShortcut.setTitle(R.string.nw__digital_clock_app_widget__text__date_time_settings);
            dateTimeItem.setVisible(false);
        } else {
            dateTimeItem.setVisible(true);

            CharSequence label;

            try {
                // The label comes from PackageManager. If the component can no longer be resolved,
                // NameNotFoundException is caught and an HTML message from resources is shown
                // instead.
                label = getContext().getPackageManager().getActivityInfo(cn, 0).loadLabel(
                        getContext().getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

                label = Html.fromHtml(getString(
                        R.string.nw__digital_clock_app_widget__html__app_not_found));
            }

            mToolbarShortcut.setTitle(label);
        }
    }

    /*
     * MESSAGING.
     ********************************************************************************/

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // The same Messenger is returned whatever Fad7 asks for; replies are told apart inside the
        // handler by task id.
        return mFad7Messenger;
    }

    /**
     * Each reply's msg.obj is the sending Fad7, whose task id and arguments identify what was
     * picked and for which control.
     */
    private final Messenger mFad7Messenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Fad7 fad7 = (Fad7) msg.obj;

            switch (fad7.getTaskId()) {
                case TASK_ID_PICK_ACTIVITY:
                    switch (msg.what) {
                        // For the activity picker, only message 0 is handled; the chosen component
                        // is read from the picker's arguments.
                        case 0:
                            getSettings().putParcelable(KEY_APP_SHORTCUT,
                                    fad7.getArguments().getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
                            updateAppShortcutDisplayName();

                            break;
                    }

                    break;
                case TASK_ID_PICK_COLOR:
                    switch (msg.what) {
                        case ColorPickerDialog.WHAT_COLOR_CONFIRMED: {
                            // The picked color is read as the dialog's first int value. The view
                            // id stored when the dialog opened decides whether it becomes the
                            // background or the text color, and only that swatch is repainted.
                            int color = fad7.getIntValue(0);
                            int colorActionId = fad7.getArguments().getInt(EXTRA_COLOR_ACTION_ID);

                            if (colorActionId == R.id.nw__digital_clock_app_widget__image__bgr_color
                                    || colorActionId == R.id.nw__digital_clock_app_widget__text__bgr) {
                                getSettings().putInt(KEY_BACKGROUND_COLOR, color);
                                mImageBgrColor.setImageDrawable(new ColorDrawable(color));
                            } else if (colorActionId == R.id.nw__digital_clock_app_widget__image__text_color
                                    || colorActionId == R.id.nw__digital_clock_app_widget__text__text_color) {
                                getSettings().putInt(KEY_TEXT_COLOR, color);
                                mImageTextColor.setImageDrawable(new ColorDrawable(color));
                            }

                            break;
                        }
                    }

                    break;
            }

            // The pending bundle is handed to saveSettings() after every message, including
            // message codes not handled above.
            saveSettings(getSettings());
        }

    });

}
