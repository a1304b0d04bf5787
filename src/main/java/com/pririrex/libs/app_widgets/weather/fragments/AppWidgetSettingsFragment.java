/*
 * Edits the settings of one weather app widget in a draft Bundle and copies that draft into
 * LibSettings when asked. When the screen is built, each control starts from the draft value if
 * its key is present and otherwise from LibSettings. Each listener writes the changed value back
 * into the draft through getSettings and saveSettings, which are keyed by getSettingsId. The city
 * comes from search suggestions in a toolbar, with a progress bar driven by start and end
 * notifications from the suggestion provider, and the icon filter colour comes back from a
 * ColorPickerDialog through the Messenger this class supplies. The host is expected to call
 * canCommitSettings and then the static commitSettings with the widget id.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesSearchSuggestionProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.ToastsService;

import java.util.regex.Pattern;

/**
 * Acts as its own MessengerProvider so that the colour dialog it opens can send its result back to
 * fad7Messenger.
 */
public class AppWidgetSettingsFragment extends Fad7
        implements MessengerProvider<Fad7> {

    /**
     * Serves both as the id of the draft settings and as the prefix of the argument key below.
     */
    private static final String CLASSNAME = AppWidgetSettingsFragment.class.getName();

    /**
     * Argument key holding the widget id; getAppWidgetId falls back to
     * AppWidgetManager.INVALID_APPWIDGET_ID when it is absent.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Commit settings to {@link LibSettings}.
     *
     * @param context     context.
     * @param appWidgetId the widget ID.
     */
    @SuppressWarnings("deprecation")
    public static void commitSettings(@NonNull Activity context, int appWidgetId) {
        // Reads the draft under CLASSNAME, the same id getSettingsId returns, so it sees what the
        // fragment saved. Each key is copied only when present, so a setting the user never
        // touched keeps its stored value. For example, a draft holding only city_id changes the
        // city and nothing else.
        Bundle settings = getSettings(context, CLASSNAME);
        if (settings.containsKey(SETTING_KEY__THEME_INDEX))
            LibSettings.AppWidgets.setThemeIndex(context,
                    appWidgetId, settings.getInt(SETTING_KEY__THEME_INDEX));
        // The city id is stored as a long, matching the putLong in setCity.
        if (settings.containsKey(SETTING_KEY__CITY_ID))
            LibSettings.AppWidgets.setCityId(context,
                    appWidgetId, settings.getLong(SETTING_KEY__CITY_ID));
        if (settings.containsKey(SETTING_KEY__AUTO_FIND_CITY))
            LibSettings.AppWidgets.setUseAutoFindCity(context,
                    appWidgetId, settings.getBoolean(SETTING_KEY__AUTO_FIND_CITY));
        if (settings.containsKey(SETTING_KEY__SHOW_HEADER))
            LibSettings.AppWidgets.setShowHeader(context,
                    appWidgetId, settings.getBoolean(SETTING_KEY__SHOW_HEADER));
        if (settings.containsKey(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND))
            LibSettings.AppWidgets.setShowPressureHumidityWind(context,
                    appWidgetId, settings.getBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND));
        if (settings.containsKey(SETTING_KEY__SHOW_FORECAST))
            LibSettings.AppWidgets.setShow5dayForecast(context,
                    appWidgetId, settings.getBoolean(SETTING_KEY__SHOW_FORECAST));
        if (settings.containsKey(SETTING_KEY__SHOW_SUNRISE_SUNSET))
            LibSettings.AppWidgets.setShowSunriseSunset(context,
                    appWidgetId, settings.getBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET));
        // Measurement system and wind speed are written through calls that take no appWidgetId,
        // unlike the other settings in this method.
        if (settings.containsKey(SETTING_KEY__MEASUREMENT_SYSTEM))
            LibSettings.AppWidgets.setMeasurementSystem(context,
                    (LibSettings.AppWidgets.MeasurementSystem) settings
                            .getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM));
        if (settings.containsKey(SETTING_KEY__WIND_SPEED))
            LibSettings.AppWidgets.setWindSpeed(context,
                    (LibSettings.AppWidgets.WindSpeed) settings
                            .getSerializable(SETTING_KEY__WIND_SPEED));
        if (settings.containsKey(SETTING_KEY__OPEN_SETTINGS_ON_TAP))
            LibSettings.AppWidgets.setOpenSettingsOnTap(context,
                    appWidgetId,
                    settings.getBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP));
        if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
            LibSettings.AppWidgets.setWeatherIconFilterColor(context,
                    appWidgetId,
                    settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR));
    }

    /**
     * Returned by the colour dialog's getTaskId, so the messenger handler can tell which request a
     * message answers.
     */
    private static final int TASK_ID_ICON_FILTER_COLOR_SELECTION = 0;

    /**
     * Keys of the draft Bundle. Theme index and icon colour are ints, city id is a long, the two
     * unit settings are Serializable enums, and the rest are booleans.
     */
    private static final String SETTING_KEY__THEME_INDEX = "theme_index";
    private static final String SETTING_KEY__CITY_ID = "city_id";
    private static final String SETTING_KEY__AUTO_FIND_CITY = "auto_find_city";
    private static final String SETTING_KEY__MEASUREMENT_SYSTEM = "measurement_system";
    private static final String SETTING_KEY__WIND_SPEED = "wind_speed";
    private static final String SETTING_KEY__SHOW_FORECAST = "show_forecast";
    private static final String SETTING_KEY__SHOW_HEADER = "show_header";
    private static final String SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";
    private static final String SETTING_KEY__SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";
    private static final String SETTING_KEY__OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";
    private static final String SETTING_KEY__WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";

    private SearchView mSearchViewCity;
    private MenuItem mMenuItemSearchCity;
    private Toolbar mToolbarCity;
    private View mViewGroupThemes;
    private Spinner mSpinnerThemes;
    private Spinner mSpinnerMeasurementSystems;
    private Spinner mSpinnerWindSpeeds;
    private View viewGroupWeatherIconFilterColor;
    private ImageView imageWeatherIconFilterColor;
    private CompoundButton mSwitchShowHeader;
    private CompoundButton mSwitchShowPressureHumidityWind;
    private CompoundButton mSwitchShow5dayForecast;
    private CompoundButton mSwitchShowSunriseSunset;
    private CompoundButton switchOpenSettingsOnTap;
    private ProgressBar mProgressBar;

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment; both content observers deliver onChange through it.
     */
    private final Handler mUiHandler = new Handler();
    /**
     * The chosen city, or null until one is loaded or picked; canCommitSettings refuses to commit
     * while it is null.
     */
    private OpenWeatherMapCitiesProvider.City mCity;
    private AutoCityFinder mAutoCityFinder;

    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    /**
     * Handed to dialogs through getMessenger. Each message carries the sending Fad7 in obj, and
     * its task id selects the branch below.
     */
    private final Messenger fad7Messenger = new Messenger(
            new Handler()/* UI handler */ {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    Fad7 fragment = (Fad7) msg.obj;
                    switch (fragment.getTaskId()) {
                        case TASK_ID_ICON_FILTER_COLOR_SELECTION: {
                            // Only a message whose what is WHAT_COLOR_CONFIRMED applies the picked
                            // colour. Every other message from the colour dialog is ignored, so
                            // nothing is saved or shown for it.
                            if (msg.what != ColorPickerDialog.WHAT_COLOR_CONFIRMED) break;

                            // Value 0 of the dialog holds the picked colour as an int.
                            int color = fragment.getIntValue(0);

                            // The colour goes into the draft first, and the swatch is then redrawn
                            // with the same value so the screen matches what will be committed.
                            Bundle settings = getSettings();
                            settings.putInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR, color);
                            saveSettings(settings);

                            imageWeatherIconFilterColor.setImageDrawable(new ColorDrawable(color));
                        }
                        break;
                    }
                }
            });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The views found below are used by
        // onViewCreated and by the listeners, so they must be bound before onViewCreated runs.
        View view = inflater.inflate(R.layout.nw__weather_app_widget__fragment__app_widget_settings,
                container, false);

        //  Bind views.

        mProgressBar = view.findViewById(R.id.nw__weather_app_widget__progress_bar);
        mToolbarCity = view.findViewById(R.id.nw__weather_app_widget__toolbar__city);
        mViewGroupThemes = view.findViewById(R.id.nw__weather_app_widget__view_group__themes);
        mSpinnerThemes = view.findViewById(R.id.nw__weather_app_widget__spinner__themes);
        mSpinnerMeasurementSystems = view.findViewById(R.id.nw__weather_app_widget__spinner__temperatures);
        mSpinnerWindSpeeds = view.findViewById(R.id.nw__weather_app_widget__spinner__wind_speeds);
        viewGroupWeatherIconFilterColor = view.findViewById(
                R.id.nw__weather_app_widget__view_group__weather_icon_color);
        imageWeatherIconFilterColor = view.findViewById(
                R.id.nw__weather_app_widget__image__weather_icon_color);
        mSwitchShow5dayForecast = view.findViewById(R.id.nw__weather_app_widget__switch__5_day_forecast);
        mSwitchShowHeader = view.findViewById(R.id.nw__weather_app_widget__switch__header);
        mSwitchShowPressureHumidityWind = view.findViewById(R.id.nw__weather_app_widget__switch__pressure_humidity_wind);
        mSwitchShowSunriseSunset = view.findViewById(R.id.nw__weather_app_widget__switch__sunrise_sunset);
        switchOpenSettingsOnTap = view.findViewById(R.id.nw__weather_app_widget__switch__open_settings_on_tap);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draft values saved earlier take precedence over stored values for every control set up
        // below.
        Bundle settings = getSettings();
        final int appWidgetId = getAppWidgetId();

        final AppWidgetTheme[] themes = AppWidgetTheme
                .getThemes(getContext(),
                        CommonSettings.isAppWidgetAlternate(appWidgetId));

        // The draft city id wins over the stored one; -1 means no city, and in that case no lookup
        // is made.
        long cityId = settings.containsKey(SETTING_KEY__CITY_ID)
                ? settings.getLong(SETTING_KEY__CITY_ID)
                : LibSettings.AppWidgets.getCityId(getContext(), appWidgetId);

        if (cityId != -1L) {
            // Queries the single city row for this id. Only the first row is converted, and the
            // cursor is closed in finally even if the conversion throws.
            Cursor cursor = getContext().getContentResolver().query(
                    SimpleContract.getContentItemUri(getContext(),
                            OpenWeatherMapCitiesProvider.class,
                            OpenWeatherMapCitiesProvider.Cities.class, cityId),
                    null, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst())
                    setCity(OpenWeatherMapCitiesProvider.cursorToCity(cursor));
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        //region Set up the toolbar city.
        {
            // The search item must be looked up after inflateMenu, because it only exists once the
            // menu is inflated.
            mToolbarCity.inflateMenu(R.menu.nw__weather_app_widget__fragment_activity_app_widget_settings__toolbar__city);
            mMenuItemSearchCity = mToolbarCity.getMenu()
                    .findItem(R.id.nw__weather_app_widget__action__search);
            MenuItemCompat.setOnActionExpandListener(mMenuItemSearchCity,
                    mMenuItemSearchCityOnActionExpandListener);

            mSearchViewCity = (SearchView) MenuItemCompat.getActionView(mMenuItemSearchCity);
            mSearchViewCity.setOnSuggestionListener(mSearchViewCityOnSuggestionListener);
            // The host activity's searchable configuration tells the SearchView where to get its
            // suggestions, which come from the cities suggestion provider.
            mSearchViewCity.setSearchableInfo(((SearchManager) getContext()
                    .getSystemService(Context.SEARCH_SERVICE))
                    .getSearchableInfo(getActivity().getComponentName()));

            mMenuItemSearchCity.setVisible(true);
        }
        //endregion Set up the toolbar city.

        //region Set up the themes spinner.
        int index = 0;
        // With a single theme, the theme group is hidden and index stays 0. That index still
        // selects the theme used for the icon colour row.
        if (themes.length > 1) {
            // The listener is detached while the adapter and selection are set, so these
            // programmatic changes are not handled as user choices.
            mSpinnerThemes.setOnItemSelectedListener(null);

            CharSequence[] themeNames = new CharSequence[themes.length];
            for (int i = 0; i < themes.length; ++i)
                themeNames[i] = themes[i].colorScheme.getTitle(getContext());
            mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), themeNames));

            index = settings.containsKey(SETTING_KEY__THEME_INDEX)
                    ? settings.getInt(SETTING_KEY__THEME_INDEX)
                    : LibSettings.AppWidgets.getThemeIndex(getActivity(), appWidgetId);
            // Out-of-range indexes fall back to the first theme. For example, a stored index of 5
            // with 3 themes becomes 0.
            if (index < 0 || index >= themes.length) index = 0;
            mSpinnerThemes.setSelection(index);

            // The listener is reattached in a posted Runnable rather than immediately, so the
            // selection made above is already in place when it starts listening.
            mSpinnerThemes.post(new Runnable() {
                @Override
                public void run() {
                    mSpinnerThemes.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
                }
            });

            mViewGroupThemes.setVisibility(View.VISIBLE);
        } else mViewGroupThemes.setVisibility(View.GONE);
        // The icon colour row is shown or hidden according to the theme that is currently
        // selected.
        updateWeatherIconFilterColor(themes[index]);
        //endregion Set up the themes spinner.

        //region Set up the measurement systems spinner.
        LibSettings.AppWidgets.MeasurementSystem measurementSystem =
                settings.containsKey(SETTING_KEY__MEASUREMENT_SYSTEM)
                        ? (LibSettings.AppWidgets.MeasurementSystem) settings
                        .getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM)
                        : LibSettings.AppWidgets.getMeasurementSystem(getContext());

        // The enum ordinal is used as a spinner position, so the spinner's entries must be in the
        // same order as MeasurementSystem's constants.
        mSpinnerMeasurementSystems.setSelection(measurementSystem.ordinal());
        // Fills the wind speed spinner for the selected system and stores both unit settings in
        // the draft.
        updateMeasurementSystemsAndWindSpeeds(true);
        for (Spinner spinner : new Spinner[]{mSpinnerMeasurementSystems, mSpinnerWindSpeeds})
            spinner.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        //endregion Set up the measurement systems spinner.

        //region Set up sections.
        mSwitchShowHeader.setChecked(settings.containsKey(SETTING_KEY__SHOW_HEADER)
                ? settings.getBoolean(SETTING_KEY__SHOW_HEADER)
                : LibSettings.AppWidgets.isShowingHeader(getContext(), appWidgetId));
        mSwitchShow5dayForecast.setChecked(
                settings.containsKey(SETTING_KEY__SHOW_FORECAST)
                        ? settings.getBoolean(SETTING_KEY__SHOW_FORECAST)
                        : LibSettings.AppWidgets.isShowing5dayForecast(getContext(), appWidgetId));
        mSwitchShowPressureHumidityWind.setChecked(
                settings.containsKey(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND)
                        ? settings.getBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND)
                        : LibSettings.AppWidgets
                        .isShowingPressureHumidityWind(getContext(), appWidgetId));
        mSwitchShowSunriseSunset.setChecked(
                settings.containsKey(SETTING_KEY__SHOW_SUNRISE_SUNSET)
                        ? settings.getBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET)
                        : LibSettings.AppWidgets.isShowingSunriseSunset(getContext(), appWidgetId));
        switchOpenSettingsOnTap.setChecked(
                settings.containsKey(SETTING_KEY__OPEN_SETTINGS_ON_TAP)
                        ? settings.getBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP)
                        : LibSettings.AppWidgets.getOpenSettingsOnTap(getContext(), appWidgetId));
        // Listeners are attached only after the start values are set, so setChecked above does not
        // write those values back into the draft.
        for (CompoundButton button : new CompoundButton[]{
                mSwitchShow5dayForecast,
                mSwitchShowHeader,
                mSwitchShowPressureHumidityWind,
                mSwitchShowSunriseSunset,
                switchOpenSettingsOnTap})
            button.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        //endregion Set up sections.

        //region Set up view for protected apps on Huawei devices.
        {
            // The protected-apps text and card are shown only when the device offers that setting.
            // The button's click listener is only attached in that case.
            boolean hasProtectedAppsView =
                    BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());

            if (hasProtectedAppsView)
                getView().findViewById(R.id.nw__weather_app_widget__button__protected_apps__show)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BatterySavingUtils.showHuaweiProtectedApps(getContext());
                            }
                        });

            getView().findViewById(R.id.nw__weather_app_widget__text__protected_apps)
                    .setVisibility(hasProtectedAppsView ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.nw__weather_app_widget__card__protected_apps)
                    .setVisibility(hasProtectedAppsView ? View.VISIBLE : View.GONE);
        }
        //endregion Set up view for protected apps on Huawei devices.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ContentResolver contentResolver = getContext().getContentResolver();
        // Both observers watch URIs that the suggestion provider notifies when a query starts and
        // when it ends. They are unregistered in onDestroy.
        contentResolver.registerContentObserver(
                OpenWeatherMapCitiesSearchSuggestionProvider.genUriQueryStart(getContext()),
                false, mSearchSuggestionQueryStartListener);
        contentResolver.registerContentObserver(
                OpenWeatherMapCitiesSearchSuggestionProvider.genUriQueryEnd(getContext()),
                false, mSearchSuggestionQueryEndListener);
    }

    @Override
    public void onDestroy() {
        ContentResolver contentResolver = getContext().getContentResolver();
        // Unregisters both observers before calling super, undoing the registrations made in
        // onActivityCreated.
        for (ContentObserver observer : new ContentObserver[]{
                mSearchSuggestionQueryStartListener,
                mSearchSuggestionQueryEndListener})
            contentResolver.unregisterContentObserver(observer);

        super.onDestroy();
    }

    @Override
    public Messenger getMessenger(Fad7 fragment) {
        return fad7Messenger;
    }

    private int getAppWidgetId() {
        return getArguments().getInt(EXTRA_APP_WIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Reads the theme's data to learn whether its icons can be tinted. If they can, the swatch
     * shows the draft colour, or else the stored colour with the theme's defaultIconColor as the
     * fallback. If they cannot, the whole row is hidden.
     */
    private void updateWeatherIconFilterColor(AppWidgetTheme theme) {
        AppWidgetTheme.ThemeData themeData = theme.parseThemeData(getContext());
        if (themeData.supportChangingIconFilterColor) {
            viewGroupWeatherIconFilterColor.setVisibility(View.VISIBLE);
            Bundle settings = getSettings();
            imageWeatherIconFilterColor
                    .setImageDrawable(new ColorDrawable(settings
                            .containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR)
                            ? settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR)
                            : LibSettings.AppWidgets.getWeatherIconFilterColor(getContext(),
                            getAppWidgetId(), themeData.defaultIconColor)));
            imageWeatherIconFilterColor.setOnClickListener(commandViewsOnClickListener);
        } else viewGroupWeatherIconFilterColor.setVisibility(View.GONE);
    }

    /**
     * Opens the city search field. It does nothing if called before onViewCreated has found the
     * menu item.
     */
    public void onSearchRequested() {
        if (mMenuItemSearchCity != null) {
            MenuItemCompat.expandActionView(mMenuItemSearchCity);
        }
    }

    /**
     * A city is the only requirement for committing. When it is missing and the caller asks, a
     * short toast tells the user to choose one.
     */
    public boolean canCommitSettings(boolean showToastIfNot) {
        boolean can = getCity() != null;
        if (!can && showToastIfNot)
            ToastsService.toastShort(getContext(), R.string.nw__weather_app_widget__msg__choose_a_city);

        return can;
    }

    /**
     * Returns early when the same object is passed again. Otherwise it updates the toolbar title
     * and subtitle, and either stores the city id in the draft or, for null, removes the key,
     * which leaves the stored city untouched on commit.
     */
    private void setCity(OpenWeatherMapCitiesProvider.City city) {
        if (mCity == city) return;

        mCity = city;
        mToolbarCity.setTitle(mCity != null ? mCity.name : null);
        mToolbarCity.setSubtitle(mCity != null ? mCity.country : null);

        Bundle settings = getSettings();
        if (city != null) settings.putLong(SETTING_KEY__CITY_ID, city.id);
        else settings.remove(SETTING_KEY__CITY_ID);

        saveSettings(settings);
    }

    private OpenWeatherMapCitiesProvider.City getCity() {
        return mCity;
    }

    @SuppressWarnings("deprecation")
    private void updateMeasurementSystemsAndWindSpeeds(boolean initialSetup) {
        // Returns early when the spinner has no selection, for example when it has no entries.
        int index = mSpinnerMeasurementSystems.getSelectedItemPosition();
        if (index == AdapterView.INVALID_POSITION) return;

        Bundle settings = getSettings();

        // Maps the position to the enum constant with the same ordinal. Position 1 becomes
        // values()[1].
        LibSettings.AppWidgets.MeasurementSystem measurementSystem =
                LibSettings.AppWidgets.MeasurementSystem.values()[index];
        settings.putSerializable(SETTING_KEY__MEASUREMENT_SYSTEM, measurementSystem);

        // Keeps the wind speed already chosen in the draft, or else the stored one. That value is
        // written into the draft if it is missing, so the draft always holds both unit settings
        // after this call.
        LibSettings.AppWidgets.WindSpeed windSpeed = settings
                .containsKey(SETTING_KEY__WIND_SPEED)
                ? (LibSettings.AppWidgets.WindSpeed) settings
                .getSerializable(SETTING_KEY__WIND_SPEED)
                : LibSettings.AppWidgets.getWindSpeed(getContext());
        if (!settings.containsKey(SETTING_KEY__WIND_SPEED))
            settings.putSerializable(SETTING_KEY__WIND_SPEED, windSpeed);

        saveSettings(settings);

        // The wind speed choices depend on the measurement system, so the adapter is rebuilt each
        // time the system changes.
        mSpinnerWindSpeeds.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), measurementSystem.windSpeeds));

        // Selects the kept wind speed if the new system offers it, and the first entry otherwise.
        // For example, a speed missing from a system's windSpeeds array selects position 0.
        index = 0;
        for (int i = 0; i < measurementSystem.windSpeeds.length; ++i) {
            if (measurementSystem.windSpeeds[i] == windSpeed) {
                index = i;
                break;
            }
        }
        mSpinnerWindSpeeds.setSelection(index);
    }

    /**
     * Collapsing the search field hides the progress bar, so it cannot stay visible after a search
     * query is abandoned.
     */
    private final MenuItemCompat.OnActionExpandListener mMenuItemSearchCityOnActionExpandListener =
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mProgressBar.setVisibility(View.GONE);
                    return true;
                }
            };

    private final SearchView.OnSuggestionListener mSearchViewCityOnSuggestionListener =
            new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // Returning true on every path tells the SearchView that the click has been
                    // handled, so it launches no intent of its own.
                    CursorAdapter adapter = mSearchViewCity.getSuggestionsAdapter();
                    if (adapter == null) return true;
                    Cursor cursor = adapter.getCursor();
                    if (cursor == null) return true;
                    if (!cursor.moveToPosition(position)) return true;

                    // The intent extra data is a comma-separated pair. The first part is parsed as
                    // a long and decoded with Geohash12 into two coordinates, and the second part
                    // is parsed as a long and passed as the city's last constructor argument. A
                    // value without a comma leaves extraData with one element, so indexing
                    // extraData[1] throws.
                    String[] extraData = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))
                            .split(Pattern.quote(","));
                    double[] geoHash12Coordinates = Geohash12.decode(Long.parseLong(extraData[0]));

                    OpenWeatherMapCitiesProvider.City city = new OpenWeatherMapCitiesProvider.City(
                            cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                            cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                            cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)),
                            geoHash12Coordinates[0], geoHash12Coordinates[1],
                            Long.parseLong(extraData[1]));

                    setCity(city);

                    // Closing the search field after a pick also hides the progress bar through
                    // the collapse listener.
                    MenuItemCompat.collapseActionView(mMenuItemSearchCity);

                    return true;
                }
            };

    /**
     * One listener serves all three spinners and tells them apart by view id. Every branch ends
     * with a single saveSettings call.
     */
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                @SuppressWarnings({"deprecation", "unchecked"})
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Bundle settings = getSettings();
                    int parentId = parent.getId();
                    if (parentId == R.id.nw__weather_app_widget__spinner__temperatures) {
                        // A change of measurement system rebuilds the wind speed spinner, and that
                        // method saves the draft itself.
                        updateMeasurementSystemsAndWindSpeeds(false);
                    } else if (parentId == R.id.nw__weather_app_widget__spinner__wind_speeds) {
                        ArrayAdapter<LibSettings.AppWidgets.WindSpeed> adapter =
                                (ArrayAdapter<LibSettings.AppWidgets.WindSpeed>) parent.getAdapter();
                        settings.putSerializable(SETTING_KEY__WIND_SPEED,
                                adapter.getItem(position));
                    } else if (parentId == R.id.nw__weather_app_widget__spinner__themes) {
                        settings.putInt(SETTING_KEY__THEME_INDEX, position);
                        // The theme list is fetched again here, and the selected position indexes
                        // it directly. The same list was used to fill the spinner, so the position
                        // fits.
                        updateWeatherIconFilterColor(
                                AppWidgetTheme.getThemes(getContext(),
                                        CommonSettings.isAppWidgetAlternate(getAppWidgetId()))[position]);
                        // The new theme index is also passed to AppWidgetExtraSettingsFragment.
                        AppWidgetExtraSettingsFragment.setThemeIndex(getActivity(), position);
                    }

                    saveSettings(settings);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    private final View.OnClickListener commandViewsOnClickListener =
            new View.OnClickListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onClick(View v) {
                    // Only the colour swatch is handled, because it is the only view given this
                    // listener.
                    if (v.getId() == R.id.nw__weather_app_widget__image__weather_icon_color) {
                        Bundle settings = getSettings();

                        int initialColor;
                        // The dialog starts from the draft colour if there is one. Otherwise it
                        // starts from the stored colour, with the default icon colour of the
                        // selected theme as the fallback, and the theme index is clamped to 0 the
                        // same way as in onViewCreated.
                        if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
                            initialColor = settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR);
                        else {
                            int appWidgetId = getAppWidgetId();
                            AppWidgetTheme[] themes = AppWidgetTheme.getThemes(getContext(),
                                    CommonSettings.isAppWidgetAlternate(appWidgetId));
                            int index = settings.containsKey(SETTING_KEY__THEME_INDEX)
                                    ? settings.getInt(SETTING_KEY__THEME_INDEX)
                                    : LibSettings.AppWidgets.getThemeIndex(getActivity(), appWidgetId);
                            if (index < 0 || index >= themes.length)
                                index = 0;
                            initialColor = LibSettings.AppWidgets
                                    .getWeatherIconFilterColor(getContext(),
                                            appWidgetId,
                                            themes[index].parseThemeData(getContext())
                                                    .defaultIconColor);
                        }

                        // The dialog answers through this fragment's messenger, and the task id
                        // routes its result to the colour branch of fad7Messenger.
                        new ColorPickerDialog()
                                .setInitialColor(initialColor)
                                .setTaskId(TASK_ID_ICON_FILTER_COLOR_SELECTION)
                                .addMessengerProviders(AppWidgetSettingsFragment.this)
                                .setPositiveButton(android.R.string.ok)
                                .setNegativeButton(android.R.string.cancel)
                                .show(getFragmentManager());
                    }
                }
            };

    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each switch writes its own boolean key, matched by view id. The draft is
                    // saved before the check below runs.
                    Bundle settings = getSettings();

                    int buttonId = buttonView.getId();
                    if (buttonId == R.id.nw__weather_app_widget__switch__header) {
                        settings.putBoolean(SETTING_KEY__SHOW_HEADER, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__pressure_humidity_wind) {
                        settings.putBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__5_day_forecast) {
                        settings.putBoolean(SETTING_KEY__SHOW_FORECAST, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__sunrise_sunset) {
                        settings.putBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET, isChecked);
                    } else if (buttonId == R.id.nw__weather_app_widget__switch__open_settings_on_tap) {
                        settings.putBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP, isChecked);
                    }

                    saveSettings(settings);

                    // At least one of the four content switches must stay on. Turning off the last
                    // one turns the header back on. That setChecked call runs this listener again,
                    // which saves show_header as true, and the second pass finds the header
                    // checked and stops. The open-settings-on-tap switch does not count towards
                    // this rule.
                    boolean hasCheckedButton = false;
                    for (CompoundButton button : new CompoundButton[]{
                            mSwitchShowHeader,
                            mSwitchShow5dayForecast,
                            mSwitchShowPressureHumidityWind,
                            mSwitchShowSunriseSunset}) {
                        if (button.isChecked()) {
                            hasCheckedButton = true;
                            break;
                        }
                    }
                    if (!hasCheckedButton) mSwitchShowHeader.setChecked(true);
                }
            };

    /**
     * Shows the progress bar when a suggestion query starts, but only while the search field is
     * expanded, so stray notifications do not show it.
     */
    private final ContentObserver mSearchSuggestionQueryStartListener = new ContentObserver(mUiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (MenuItemCompat.isActionViewExpanded(mMenuItemSearchCity))
                mProgressBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides the progress bar when a suggestion query ends, again only while the search field is
     * expanded.
     */
    private final ContentObserver mSearchSuggestionQueryEndListener = new ContentObserver(mUiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (MenuItemCompat.isActionViewExpanded(mMenuItemSearchCity))
                mProgressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Finds the nearest city to the device's location. onPreExecute asks every location provider
     * for one update, the background step waits for the first fix, and onPostExecute applies the
     * result through setCity. Location updates are removed both on completion and on cancellation.
     */
    @SuppressLint("MissingPermission")
    private class AutoCityFinder
            extends AsyncTask<Void, Void, OpenWeatherMapCitiesProvider.City>
            implements LocationListener {

        private Location mLocation = null;
        private LocationManager mLocationManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);

            // Updates are requested on the main looper, so onLocationChanged runs on the UI thread
            // while doInBackground polls mLocation from a worker thread.
            mLocationManager = (LocationManager)
                    getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : mLocationManager.getAllProviders())
                mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }

        @Override
        protected OpenWeatherMapCitiesProvider.City doInBackground(Void... params) {
            // Checks every 500 ms until a location arrives or the task is cancelled. An interrupt
            // ends the wait, and if no location has arrived by then the result is null.
            while (mLocation == null) {
                if (isCancelled()) return null;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // The nearest city is looked up only when a location was received, so a cancelled or
            // interrupted task yields null.
            return mLocation != null
                    ? OpenWeatherMapCitiesProvider.findNearestCity(
                    getContext(), mLocation)
                    : null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeLocationUpdates();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(OpenWeatherMapCitiesProvider.City city) {
            super.onPostExecute(city);
            // A null result or a cancelled task leaves the current city unchanged. The progress
            // bar is hidden in every case.
            if (city != null && !isCancelled()) setCity(city);
            removeLocationUpdates();
            mProgressBar.setVisibility(View.GONE);
        }

        private void removeLocationUpdates() {
            mLocationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Later fixes overwrite earlier ones. The background loop only checks whether any
            // location has arrived.
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
