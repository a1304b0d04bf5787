/*
 * Settings tab for one weather widget, whose id comes from EXTRA_APP_WIDGET_ID in the arguments.
 * It fills two switches, a seek bar and two font spinners from session values where present and
 * otherwise from LibSettings. Each user change goes back into the session bundle through
 * getSettings and saveSettings. setThemeIndex lets another tab switch the theme, which rebuilds
 * the font lists of a tab whose view exists. commitSettings then copies only the keys present in
 * the bundle to LibSettings for the widget; the theme index is kept in the session only and is not
 * committed here.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;

import java.util.List;

/**
 * The "Effects" tab: background, its transparency, text shadow, and the normal and temperature
 * fonts of the chosen theme. Edits are kept in a per-session Fad7 settings bundle, keyed by
 * CLASSNAME, and reach LibSettings only in commitSettings.
 */
public class AppWidgetExtraSettingsFragment extends Fad7 {

    /**
     * Passed to the static getSettings calls and returned from getSettingsId, so static and
     * instance code use the same settings id.
     */
    private static final String CLASSNAME = AppWidgetExtraSettingsFragment.class.getName();

    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Written only by setThemeIndex and read by updateFonts to pick which theme's fonts to offer.
     */
    private static final String SETTING_KEY__THEME_INDEX = "theme_index";
    private static final String SETTING_KEY__SHOW_BACKGROUND = "show_background";
    private static final String SETTING_KEY__BACKGROUND_TRANSPARENCY = "background_transparency";
    private static final String SETTING_KEY__SHOW_TEXT_SHADOW = "show_text_shadow";
    private static final String SETTING_KEY__NORMAL_FONT_INDEX = "normal_font_index";
    private static final String SETTING_KEY__TEMPERATURE_FONT_INDEX = "temperature_font_index";

    /**
     * Commits the keys changed in this session to {@link LibSettings}.
     */
    public static void commitSettings(@NonNull Activity activity, int appWidgetId) {
        // Each key is written only if it was set this session, so untouched settings keep their
        // stored values instead of being overwritten.
        Bundle settings = getSettings(activity, CLASSNAME);
        if (settings.containsKey(SETTING_KEY__SHOW_BACKGROUND))
            LibSettings.AppWidgets.setShowBackground(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__SHOW_BACKGROUND));
        if (settings.containsKey(SETTING_KEY__BACKGROUND_TRANSPARENCY))
            LibSettings.AppWidgets.setBackgroundTransparency(activity, appWidgetId,
                    settings.getFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY));
        if (settings.containsKey(SETTING_KEY__SHOW_TEXT_SHADOW))
            LibSettings.AppWidgets.setShowTextShadow(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__SHOW_TEXT_SHADOW));
        if (settings.containsKey(SETTING_KEY__NORMAL_FONT_INDEX))
            LibSettings.AppWidgets.setNormalFontIndex(activity, appWidgetId,
                    settings.getInt(SETTING_KEY__NORMAL_FONT_INDEX));
        if (settings.containsKey(SETTING_KEY__TEMPERATURE_FONT_INDEX))
            LibSettings.AppWidgets.setTemperatureFontIndex(activity, appWidgetId,
                    settings.getInt(SETTING_KEY__TEMPERATURE_FONT_INDEX));
    }

    /**
     * Sets the theme whose fonts this tab offers, and refreshes a shown tab.
     */
    public static void setThemeIndex(@NonNull Activity activity, int themeIndex) {
        // The activity must be a FragmentActivity or the cast below throws.
        getSettings(activity, CLASSNAME).putInt(SETTING_KEY__THEME_INDEX, themeIndex);
        // Only fragments with a view are refreshed, because updateFonts works on spinners that
        // exist only after onCreateView.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (fragment instanceof AppWidgetExtraSettingsFragment && fragment.getView() != null)
                ((AppWidgetExtraSettingsFragment) fragment).updateFonts();
    }

    private CompoundButton mSwitchShowBackground;
    private CompoundButton mSwitchShowTextShadow;
    private SeekBar mSeekBarBackgroundTransparency;
    private Spinner mSpinnerFonts;
    private Spinner mSpinnerTemperatureFonts;

    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nw__weather_app_widget__fragment__app_widget_extra_settings,
                container, false);
        mSwitchShowBackground = view.findViewById(R.id.nw__weather_app_widget__switch__show_background);
        mSwitchShowTextShadow = view.findViewById(R.id.nw__weather_app_widget__switch__show_text_shadow);
        mSeekBarBackgroundTransparency = view.findViewById(R.id.nw__weather_app_widget__seek_bar__background_transparency);
        mSpinnerFonts = view.findViewById(R.id.nw__weather_app_widget__spinner__fonts);
        mSpinnerTemperatureFonts = view.findViewById(R.id.nw__weather_app_widget__spinner__temperature_fonts);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A value chosen earlier in this session wins over the widget's stored value.
        Bundle settings = getSettings();
        int appWidgetId = getAppWidgetId();
        mSwitchShowBackground.setChecked(settings.containsKey(SETTING_KEY__SHOW_BACKGROUND)
                ? settings.getBoolean(SETTING_KEY__SHOW_BACKGROUND)
                : LibSettings.AppWidgets.isShowingBackground(getContext(), appWidgetId));
        // false is passed as the fallback when the widget has no stored text shadow value.
        mSwitchShowTextShadow.setChecked(settings.containsKey(SETTING_KEY__SHOW_TEXT_SHADOW)
                ? settings.getBoolean(SETTING_KEY__SHOW_TEXT_SHADOW)
                : LibSettings.AppWidgets.isShowingTextShadow(getContext(), appWidgetId, false));
        // Transparency is a fraction and the seek bar shows percent; e.g. 0.35 gives 35. Rounding
        // keeps a value like 28.999 from dropping to 28.
        mSeekBarBackgroundTransparency.setProgress(Math.round(100 * (settings.containsKey(SETTING_KEY__BACKGROUND_TRANSPARENCY)
                ? settings.getFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY)
                : LibSettings.AppWidgets.getBackgroundTransparency(getContext(), appWidgetId))));
        updateFonts();

        // Listeners are attached only after the initial values are set, so filling the controls
        // writes nothing into the session bundle.
        CompoundButton.OnCheckedChangeListener switchListener = (button, isChecked) -> {
            Bundle s = getSettings();
            // One listener serves both switches and tells them apart by identity.
            s.putBoolean(button == mSwitchShowBackground ? SETTING_KEY__SHOW_BACKGROUND : SETTING_KEY__SHOW_TEXT_SHADOW, isChecked);
            saveSettings(s);
        };
        mSwitchShowBackground.setOnCheckedChangeListener(switchListener);
        mSwitchShowTextShadow.setOnCheckedChangeListener(switchListener);
        mSeekBarBackgroundTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by code, such as the setProgress above, are ignored; a user drag to
                // 35 stores 0.35f.
                if (!fromUser) return;
                Bundle s = getSettings();
                s.putFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY, progress / 100f);
                saveSettings(s);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private int getAppWidgetId() {
        // The arguments must be set; a bundle without the key yields 0.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID);
    }

    /**
     * Fills the font spinners from the current theme.
     */
    private void updateFonts() {
        Bundle settings = getSettings();
        int appWidgetId = getAppWidgetId();
        // The theme list depends on whether the widget is flagged as alternate.
        AppWidgetTheme[] themes = AppWidgetTheme.getThemes(getContext(),
                CommonSettings.isAppWidgetAlternate(appWidgetId));
        // A theme chosen in this session wins over the widget's stored theme.
        int themeIndex = settings.getInt(SETTING_KEY__THEME_INDEX,
                LibSettings.AppWidgets.getThemeIndex(getContext(), appWidgetId));
        // An out-of-range index falls back to the first theme; e.g. 5 with three themes gives 0.
        if (themeIndex < 0 || themeIndex >= themes.length) themeIndex = 0;
        AppWidgetTheme.ThemeData themeData = themes[themeIndex].parseThemeData(getContext());

        // Session choice first, then the stored index, then the theme's default as the stored
        // value's fallback.
        setUpFontSpinner(mSpinnerFonts, themeData.fonts, SETTING_KEY__NORMAL_FONT_INDEX,
                settings.containsKey(SETTING_KEY__NORMAL_FONT_INDEX)
                        ? settings.getInt(SETTING_KEY__NORMAL_FONT_INDEX)
                        : LibSettings.AppWidgets.getNormalFontIndex(getContext(), appWidgetId, themeData.defaultFontIndex));
        setUpFontSpinner(mSpinnerTemperatureFonts, themeData.temperatureFonts, SETTING_KEY__TEMPERATURE_FONT_INDEX,
                settings.containsKey(SETTING_KEY__TEMPERATURE_FONT_INDEX)
                        ? settings.getInt(SETTING_KEY__TEMPERATURE_FONT_INDEX)
                        : LibSettings.AppWidgets.getTemperatureFontIndex(getContext(), appWidgetId, themeData.defaultTemperatureFontIndex));
    }

    private void setUpFontSpinner(Spinner spinner, List<AppWidgetTheme.Font> fonts, final String settingKey, int index) {
        // The old listener is cleared before the adapter and selection are replaced, and a new one
        // bound to this key is attached afterwards.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), fonts.toArray()));
        // An index outside the list selects the first font; e.g. 4 with three fonts gives 0.
        spinner.setSelection(index < 0 || index >= fonts.size() ? 0 : index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Bundle s = getSettings();
                // The spinner position is saved as the font index for this key.
                s.putInt(settingKey, position);
                saveSettings(s);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
