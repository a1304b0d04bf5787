/*
 * Settings screen for one battery app widget that keeps user edits in a pending Bundle and later
 * writes them into per-widget storage. onCreate loads the widget's theme, and onViewCreated uses
 * it to decide which size, color, background and shortcut controls appear, and to seed the Bundle
 * from AppWidgetsSettings. Seek bars, color pickers, the shortcut toolbar and the switch each
 * write one or more keys into the Bundle and call saveSettings. Color and activity pickers answer
 * asynchronously through a Messenger whose handler matches task ids and the originating view id.
 * The static commitSettings copies every key present in the pending Bundle into AppWidgetsSettings
 * for a given widget id.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.BatterySavingUtils;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * The Fragment to hold settings of widget.
 */
public class AppWidgetSettingsFragment extends BaseAppWidgetSettingsFragment implements MessengerProvider<Fad7> {
    /**
     * Identifier of this screen's pending settings; getSettingsId returns it, and commitSettings
     * reads the pending Bundle stored under it.
     */
    private static final String CLASSNAME = "com.pririrex.libs.app_widgets.material_battery_widget.fragments.AppWidgetSettingsFragment";

    /**
     * Task ids passed to the pickers and read back in the messenger handler to tell which kind of
     * result arrived. Background colors use their own id because their view ids are not in
     * MAP_COLOR_VIEW_IDS_KEYS.
     */
    private static final int TASK_ID_PICK_ACTIVITY = 0;
    private static final int TASK_ID_PICK_BACKGROUND_COLOR = 1;
    private static final int TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR = 2;

    /**
     * Keys inside the pending Bundle. Size ratios are floats (a 35% slider is stored as 0.35f),
     * colors are ints, the shortcut is a ComponentName and the settings-button flag is a boolean.
     */
    private static final String KEY_BORDER_SIZE_RATIO = "BORDER_SIZE_RATIO";
    private static final String KEY_PROGRESS_SIZE_RATIO = "PROGRESS_SIZE_RATIO";
    private static final String KEY_TEXT_SIZE_RATIO = "TEXT_SIZE_RATIO";
    private static final String KEY_TEXT_COLOR_LOW = "TEXT_COLOR_LOW";
    private static final String KEY_TEXT_COLOR_FULL = "TEXT_COLOR_FULL";
    private static final String KEY_BORDER_COLOR_LOW = "BORDER_COLOR_LOW";
    private static final String KEY_BORDER_COLOR_FULL = "BORDER_COLOR_FULL";
    private static final String KEY_PROGRESS_COLOR_LOW = "PROGRESS_COLOR_LOW";
    private static final String KEY_PROGRESS_COLOR_FULL = "PROGRESS_COLOR_FULL";
    private static final String KEY_BACKGROUND_COLOR_LOW = "BACKGROUND_COLOR_LOW";
    private static final String KEY_BACKGROUND_COLOR_FULL = "BACKGROUND_COLOR_FULL";
    private static final String KEY_APP_SHORTCUT = "APP_SHORTCUT";
    private static final String KEY_SHOW_BUTTON_SETTINGS = "SHOW_BUTTON_SETTINGS";

    /**
     * Argument key put into each color dialog's arguments after it is shown, so the result message
     * can tell which clicked view started the pick.
     */
    private static final String EXTRA_COLOR_ACTION_ID = AppWidgetSettingsFragment.class
            .getName() + ".COLOR_ACTION_ID";

    /**
     * Maps each clickable text, border or progress color view to the Bundle key its picker starts
     * from and writes first. The "link" views for a whole pair map to the LOW key, and the handler
     * then copies the same color into the matching FULL key.
     */
    private static final SparseArray<String> MAP_COLOR_VIEW_IDS_KEYS = new SparseArray<>();

    static {
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__text_colors, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__text_color__low, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__text_color__low__preview_box, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__text_color__full, KEY_TEXT_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__text_color__full__preview_box, KEY_TEXT_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__border_colors, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__border_color__low, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__border_color__low__preview_box, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__border_color__full, KEY_BORDER_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__border_color__full__preview_box, KEY_BORDER_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__progress_colors, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__progress_color__low, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__progress_color__low__preview_box, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__progress_color__full, KEY_PROGRESS_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__progress_color__full__preview_box, KEY_PROGRESS_COLOR_FULL);
    }

    /**
     * View references bound in onCreateView, except the two background preview boxes, which are
     * found in onViewCreated only when the theme has a background.
     */
    private SeekBar mSeekBarBorderSize, mSeekBarProgressSize, mSeekBarTextSize;
    private TextView mTextBorderSize, mTextProgressSize, mTextTextSize;
    private View mTextColorLowPreviewBox, mTextColorFullPreviewBox;
    private View mBorderColorLowPreviewBox, mBorderColorFullPreviewBox;
    private View mProgressColorLowPreviewBox, mProgressColorFullPreviewBox;
    private View mBgrColorLowPreviewBox, mBgrColorFullPreviewBox;
    private Toolbar mToolbarShortcut;
    private CompoundButton mSwitchShowButtonSettings;

    /**
     * Theme of this widget, resolved in onCreate. Its flags choose which controls are shown, and
     * its default values are used by the restore action.
     */
    private AppWidgetTheme mAppWidgetTheme;

    /**
     * Saves settings {@code bundle} to shared preferences of {@code context} and {@code appWidgetId}.
     *
     * @param context     context.
     * @param appWidgetId the app widget ID.
     */
    public static void commitSettings(Activity context, int appWidgetId) {
        // Nothing is written when no pending Bundle exists for this screen.
        final Bundle bundle = getSettings(context, CLASSNAME);
        if (bundle == null) return;

        // Each key is copied only if present, so any setting the user never touched keeps its
        // stored value. A KEY_APP_SHORTCUT holding null is still present and passes null through
        // to setAppShortcut.
        if (bundle.containsKey(KEY_BORDER_SIZE_RATIO))
            AppWidgetsSettings.setBorderSizeRatio(context, appWidgetId, bundle.getFloat(KEY_BORDER_SIZE_RATIO));
        if (bundle.containsKey(KEY_PROGRESS_SIZE_RATIO))
            AppWidgetsSettings.setProgressSizeRatio(context, appWidgetId, bundle.getFloat(KEY_PROGRESS_SIZE_RATIO));
        if (bundle.containsKey(KEY_TEXT_SIZE_RATIO))
            AppWidgetsSettings.setTextSizeRatio(context, appWidgetId, bundle.getFloat(KEY_TEXT_SIZE_RATIO));
        if (bundle.containsKey(KEY_TEXT_COLOR_LOW))
            AppWidgetsSettings.setTextColorLow(context, appWidgetId, bundle.getInt(KEY_TEXT_COLOR_LOW));
        if (bundle.containsKey(KEY_TEXT_COLOR_FULL))
            AppWidgetsSettings.setTextColorFull(context, appWidgetId, bundle.getInt(KEY_TEXT_COLOR_FULL));
        if (bundle.containsKey(KEY_BORDER_COLOR_LOW))
            AppWidgetsSettings.setBorderColorLow(context, appWidgetId, bundle.getInt(KEY_BORDER_COLOR_LOW));
        if (bundle.containsKey(KEY_BORDER_COLOR_FULL))
            AppWidgetsSettings.setBorderColorFull(context, appWidgetId, bundle.getInt(KEY_BORDER_COLOR_FULL));
        if (bundle.containsKey(KEY_PROGRESS_COLOR_LOW))
            AppWidgetsSettings.setProgressColorLow(context, appWidgetId, bundle.getInt(KEY_PROGRESS_COLOR_LOW));
        if (bundle.containsKey(KEY_PROGRESS_COLOR_FULL))
            AppWidgetsSettings.setProgressColorFull(context, appWidgetId, bundle.getInt(KEY_PROGRESS_COLOR_FULL));
        if (bundle.containsKey(KEY_BACKGROUND_COLOR_LOW))
            AppWidgetsSettings.setBackgroundColorLow(context, appWidgetId, bundle.getInt(KEY_BACKGROUND_COLOR_LOW));
        if (bundle.containsKey(KEY_BACKGROUND_COLOR_FULL))
            AppWidgetsSettings.setBackgroundColorFull(context, appWidgetId, bundle.getInt(KEY_BACKGROUND_COLOR_FULL));
        if (bundle.containsKey(KEY_APP_SHORTCUT))
            AppWidgetsSettings.setAppShortcut(context, appWidgetId, (ComponentName) bundle.getParcelable(KEY_APP_SHORTCUT));
        if (bundle.containsKey(KEY_SHOW_BUTTON_SETTINGS))
            AppWidgetsSettings.setButtonSettingsShown(context, appWidgetId, bundle.getBoolean(KEY_SHOW_BUTTON_SETTINGS));
    }

    /**
     * Ties this fragment's pending Bundle in the base class to CLASSNAME, the same id that
     * commitSettings reads.
     */
    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    /**
     * Receives picker results. The Handler is bound to the looper of the thread that constructs
     * the fragment, and msg.obj carries the picker task with its id, arguments and chosen value.
     */
    private final Messenger fad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Fad7 fad7 = (Fad7) msg.obj;
            final int taskId = fad7.getTaskId();
            // All branches edit the same pending Bundle, and it is saved once after the switch.
            final Bundle settings = getSettings();
            int color;
            int colorActionId;
            switch (taskId) {
                case TASK_ID_PICK_ACTIVITY:
                    // Acts only when what is 0, storing the picked ComponentName and refreshing
                    // the toolbar title to that activity's label.
                    if (msg.what == 0) {
                        getSettings().putParcelable(KEY_APP_SHORTCUT,
                                fad7.getArguments().getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
                        updateAppShortcutDisplayName();
                    }
                    break;// TASK_ID_PICK_ACTIVITY

                case TASK_ID_PICK_BACKGROUND_COLOR:
                    // A cancelled dialog changes nothing. On confirmation the first int value is
                    // the color, and the stored action id picks which background slots change.
                    if (msg.what == ColorPickerDialog.WHAT_COLOR_CONFIRMED) {
                        color = fad7.getIntValue(0);
                        colorActionId = fad7.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                        // The single link sets both low and full backgrounds; the background
                        // group, low box and low label set only low; any other id, meaning the
                        // full box or full label, sets only full.
                        if (colorActionId == R.id.mbw_31f102d8__simple_action__link__background_colors) {
                            settings.putInt(KEY_BACKGROUND_COLOR_LOW, color);
                            settings.putInt(KEY_BACKGROUND_COLOR_FULL, color);
                            mBgrColorLowPreviewBox.setBackgroundColor(color);
                            mBgrColorFullPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__view_group__background
                                || colorActionId == R.id.mbw_31f102d8__bgr_color__low__preview_box
                                || colorActionId == R.id.mbw_31f102d8__text__bgr_color__low) {
                            settings.putInt(KEY_BACKGROUND_COLOR_LOW, color);
                            mBgrColorLowPreviewBox.setBackgroundColor(color);
                        } else {
                            settings.putInt(KEY_BACKGROUND_COLOR_FULL, color);
                            mBgrColorFullPreviewBox.setBackgroundColor(color);
                        }
                    }
                    break;// TASK_ID_PICK_BACKGROUND_COLOR

                case TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR:
                    if (msg.what == ColorPickerDialog.WHAT_COLOR_CONFIRMED) {
                        color = fad7.getIntValue(0);
                        colorActionId = fad7.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                        // Writes the mapped key first, which is always the LOW key for the three
                        // pair links. Example: choosing a color from the text-colors link writes
                        // TEXT_COLOR_LOW here, then TEXT_COLOR_FULL in the next branch, and paints
                        // both boxes.
                        settings.putInt(MAP_COLOR_VIEW_IDS_KEYS.get(colorActionId), color);
                        if (colorActionId == R.id.mbw_31f102d8__simple_action__link__text_colors) {
                            settings.putInt(KEY_TEXT_COLOR_FULL, color);
                            mTextColorLowPreviewBox.setBackgroundColor(color);
                            mTextColorFullPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__cmd_view__text_color__low
                                || colorActionId == R.id.mbw_31f102d8__text_color__low__preview_box) {
                            mTextColorLowPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__cmd_view__text_color__full
                                || colorActionId == R.id.mbw_31f102d8__text_color__full__preview_box) {
                            mTextColorFullPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__simple_action__link__border_colors) {
                            settings.putInt(KEY_BORDER_COLOR_FULL, color);
                            mBorderColorLowPreviewBox.setBackgroundColor(color);
                            mBorderColorFullPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__cmd_view__border_color__low
                                || colorActionId == R.id.mbw_31f102d8__border_color__low__preview_box) {
                            mBorderColorLowPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__cmd_view__border_color__full
                                || colorActionId == R.id.mbw_31f102d8__border_color__full__preview_box) {
                            mBorderColorFullPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__simple_action__link__progress_colors) {
                            settings.putInt(KEY_PROGRESS_COLOR_FULL, color);
                            mProgressColorLowPreviewBox.setBackgroundColor(color);
                            mProgressColorFullPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__cmd_view__progress_color__low
                                || colorActionId == R.id.mbw_31f102d8__progress_color__low__preview_box) {
                            mProgressColorLowPreviewBox.setBackgroundColor(color);
                        } else if (colorActionId == R.id.mbw_31f102d8__cmd_view__progress_color__full
                                || colorActionId == R.id.mbw_31f102d8__progress_color__full__preview_box) {
                            mProgressColorFullPreviewBox.setBackgroundColor(color);
                        }
                    }
                    break;// TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR
            }
            // Persists the pending Bundle after every message, including messages that matched no
            // branch.
            saveSettings(settings);
        }// handleMessage()
    });

    /**
     * Toolbar actions for the app shortcut: one opens an activity picker, the other clears the
     * shortcut.
     */
    private final Toolbar.OnMenuItemClickListener mToolbarShortcutOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.mbw_31f102d8__action__pick_activity) {
                // The picker is given this fragment and task id 0, so its result reaches
                // getMessenger and then the handler's TASK_ID_PICK_ACTIVITY branch.
                new FragmentActivityPicker(AppWidgetSettingsFragment.this, TASK_ID_PICK_ACTIVITY)
                        .show(getFragmentManager());
                return true;
            }

            if (item.getItemId() == R.id.mbw_31f102d8__action__widget_settings) {
                // Stores an explicit null rather than removing the key. containsKey then stays
                // true, so updateAppShortcutDisplayName and commitSettings both treat the shortcut
                // as cleared instead of falling back to the stored one.
                getSettings().putParcelable(KEY_APP_SHORTCUT, null);
                updateAppShortcutDisplayName();
                return true;
            }

            return false;
        }
    };

    /**
     * Shared by the border, progress and text seek bars. Each change is shown as a percentage and
     * saved as a ratio from 0.01 upward.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarsOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
            // Zero is not allowed. The reset to 1 is posted rather than done inside this callback,
            // and the resulting callback with progress 1 saves 0.01f. This early return saves
            // nothing for the value 0.
            if (progress < 1) {
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(1);
                    }
                });
                return;
            }

            String key;
            TextView textView;
            final int seekBarId = seekBar.getId();
            if (seekBarId == R.id.mbw_31f102d8__seek_bar__progress_size) {
                textView = mTextProgressSize;
                key = KEY_PROGRESS_SIZE_RATIO;
            } else if (seekBarId == R.id.mbw_31f102d8__seek_bar__border_size) {
                textView = mTextBorderSize;
                key = KEY_BORDER_SIZE_RATIO;
            } else if (seekBarId == R.id.mbw_31f102d8__seek_bar__text_size) {
                textView = mTextTextSize;
                key = KEY_TEXT_SIZE_RATIO;
            } else {
                // Any other seek bar id is ignored.
                return;
            }

            // Example: progress 35 shows "35%" and stores 0.35f under the seek bar's key.
            textView.setText(Integer.toString(progress) + "%");
            final Bundle settings = getSettings();
            settings.putFloat(key, (float) progress / 100f);
            saveSettings(settings);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Opens a color dialog for a text, border or progress color view. It starts from the pending
     * color of that view's mapped key, which onViewCreated fills before attaching this listener.
     */
    private final View.OnClickListener mColorPreviewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int clickedViewId = v.getId();
            final Bundle settings = getSettings();
            final String key = MAP_COLOR_VIEW_IDS_KEYS.get(clickedViewId);
            // Bundle.getInt gives 0 for an absent key.
            int color = settings.getInt(key);

            // The dialog reports back under TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR through this
            // fragment's messenger. The clicked view id goes into the returned dialog's arguments
            // so the handler can route the chosen color.
            new ColorPickerDialog()
                    .setMaterialColorStyleRes(R.style.mbw_31f102d8__color_picker_dialog__material_colors)
                    .setInitialColor(color)
                    .setTaskId(TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR)
                    .addMessengerProviders(AppWidgetSettingsFragment.this)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(getFragmentManager())
                    .getArguments()
                    .putInt(EXTRA_COLOR_ACTION_ID, clickedViewId);
        }
    };

    /**
     * Opens a color dialog for the background. The starting color is the pending value if set,
     * otherwise the stored per-widget value.
     */
    private final View.OnClickListener mBgrColorsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int clickedViewId = v.getId();
            final int appWidgetId = getAppWidgetId();
            final Bundle settings = getSettings();
            int color;
            // These ids, including the range link, start from the low color. Any other id, meaning
            // the full box or full label, starts from the full color.
            if (clickedViewId == R.id.mbw_31f102d8__view_group__background
                    || clickedViewId == R.id.mbw_31f102d8__bgr_color__low__preview_box
                    || clickedViewId == R.id.mbw_31f102d8__text__bgr_color__low
                    || clickedViewId == R.id.mbw_31f102d8__simple_action__link__background_colors) {
                color = settings.containsKey(KEY_BACKGROUND_COLOR_LOW) ?
                        settings.getInt(KEY_BACKGROUND_COLOR_LOW) :
                        AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId);
            } else {
                color = settings.containsKey(KEY_BACKGROUND_COLOR_FULL) ?
                        settings.getInt(KEY_BACKGROUND_COLOR_FULL) :
                        AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId);
            }

            new ColorPickerDialog()
                    .setMaterialColorStyleRes(R.style.mbw_31f102d8__color_picker_dialog__material_colors)
                    .setInitialColor(color)
                    .setTaskId(TASK_ID_PICK_BACKGROUND_COLOR)
                    .addMessengerProviders(AppWidgetSettingsFragment.this)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(getFragmentManager())
                    .getArguments()
                    .putInt(EXTRA_COLOR_ACTION_ID, clickedViewId);
        }
    };

    /**
     * Only the settings-button switch is handled, although the Bundle is saved for any button
     * passed in.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Bundle settings = getSettings();

            if (buttonView.getId() == R.id.mbw_31f102d8__button_settings)
                settings.putBoolean(KEY_SHOW_BUTTON_SETTINGS, isChecked);
            saveSettings(settings);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the restore action from onCreateOptionsMenu appears.
        setHasOptionsMenu(true);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        // The theme is looked up from the provider info of this widget id. It must be ready before
        // onViewCreated and the restore action, which both read it.
        mAppWidgetTheme = AppWidgetTheme.getInstance(getContext(), appWidgetManager.getAppWidgetInfo(getAppWidgetId()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mbw_31f102d8__fragment__circle_app_widget_settings, menu);
    }

    /**
     * The restore action resets sizes and colors to the theme defaults. Other items go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mbw_31f102d8__action__restore) {
            final Bundle bundle = getSettings();

            // Setting progress fires the seek bar listener when the value changes, and that
            // listener saves the ratio. Example: a border ratio of 0.2 becomes progress 20 and is
            // stored again as 0.2f.
            mSeekBarBorderSize.setProgress((int) (mAppWidgetTheme.borderSizeRatio * 100f));
            mSeekBarProgressSize.setProgress((int) (mAppWidgetTheme.progressSizeRatio * 100f));
            mSeekBarTextSize.setProgress((int) (mAppWidgetTheme.textSizeRatio * 100f));

            // Text, border and background colors are reset only if the theme has that element.
            // Progress colors are always reset, with low and full getting the same theme color.
            if (mAppWidgetTheme.hasText) {
                for (String key : new String[]{KEY_TEXT_COLOR_LOW, KEY_TEXT_COLOR_FULL})
                    bundle.putInt(key, mAppWidgetTheme.baseColor);
                mTextColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.baseColor);
                mTextColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.baseColor);
            }
            if (mAppWidgetTheme.hasBorder) {
                for (String key : new String[]{KEY_BORDER_COLOR_LOW, KEY_BORDER_COLOR_FULL})
                    bundle.putInt(key, mAppWidgetTheme.borderColor);
                mBorderColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.borderColor);
                mBorderColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.borderColor);
            }

            for (String key : new String[]{KEY_PROGRESS_COLOR_LOW, KEY_PROGRESS_COLOR_FULL})
                bundle.putInt(key, mAppWidgetTheme.progressColor);
            mProgressColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.progressColor);
            mProgressColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.progressColor);

            if (mAppWidgetTheme.hasBackground) {
                for (String key : new String[]{KEY_BACKGROUND_COLOR_LOW, KEY_BACKGROUND_COLOR_FULL})
                    bundle.putInt(key, mAppWidgetTheme.backgroundColor);
                mBgrColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.backgroundColor);
                mBgrColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.backgroundColor);
            }

            // Saves the color keys written above.
            saveSettings(bundle);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views here; visibility, values and listeners are set in onViewCreated once
        // the theme is known.
        final View ret = inflater.inflate(R.layout.mbw_31f102d8__fragment__app_widget_settings, container, false);

        mSeekBarBorderSize = (SeekBar) ret.findViewById(R.id.mbw_31f102d8__seek_bar__border_size);
        mSeekBarProgressSize = (SeekBar) ret.findViewById(R.id.mbw_31f102d8__seek_bar__progress_size);
        mSeekBarTextSize = (SeekBar) ret.findViewById(R.id.mbw_31f102d8__seek_bar__text_size);
        mTextBorderSize = (TextView) ret.findViewById(R.id.mbw_31f102d8__text__border_size);
        mTextProgressSize = (TextView) ret.findViewById(R.id.mbw_31f102d8__text__progress_size);
        mTextTextSize = (TextView) ret.findViewById(R.id.mbw_31f102d8__text__text_size);
        mTextColorLowPreviewBox = ret.findViewById(R.id.mbw_31f102d8__text_color__low__preview_box);
        mTextColorFullPreviewBox = ret.findViewById(R.id.mbw_31f102d8__text_color__full__preview_box);
        mBorderColorLowPreviewBox = ret.findViewById(R.id.mbw_31f102d8__border_color__low__preview_box);
        mBorderColorFullPreviewBox = ret.findViewById(R.id.mbw_31f102d8__border_color__full__preview_box);
        mProgressColorLowPreviewBox = ret.findViewById(R.id.mbw_31f102d8__progress_color__low__preview_box);
        mProgressColorFullPreviewBox = ret.findViewById(R.id.mbw_31f102d8__progress_color__full__preview_box);

        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Maximums are set before any setProgress call so stored values are not clipped by an
        // earlier maximum. Example: textSizeRatioMax 0.5 gives a maximum of 50.
        mSeekBarTextSize.setMax((int) (mAppWidgetTheme.textSizeRatioMax * 100f));
        mSeekBarBorderSize.setMax((int) (mAppWidgetTheme.borderSizeRatioMax * 100f));
        mSeekBarProgressSize.setMax((int) (mAppWidgetTheme.progressSizeRatioMax * 100f));
        // The listener is attached before the initial setProgress calls, so loading a ratio also
        // writes it into the pending Bundle through onProgressChanged.
        for (SeekBar seekBar : new SeekBar[]{mSeekBarBorderSize, mSeekBarProgressSize, mSeekBarTextSize})
            seekBar.setOnSeekBarChangeListener(mSeekBarsOnSeekBarChangeListener);


        final Bundle bundle = getSettings();
        final int appWidgetId = getAppWidgetId();
        float ratio;
        if (mAppWidgetTheme.hasText) {
            // Size ratios prefer a pending value so an unsaved edit survives view recreation, and
            // fall back to stored settings otherwise.
            ratio = bundle.containsKey(KEY_TEXT_SIZE_RATIO) ?
                    bundle.getFloat(KEY_TEXT_SIZE_RATIO) :
                    AppWidgetsSettings.getTextSizeRatio(getContext(), appWidgetId);
            mSeekBarTextSize.setProgress((int) (ratio * 100f));

            // Text colors, unlike the size ratio, are always reloaded from stored settings when
            // the view is created, then saved into the pending Bundle before the preview boxes
            // read them.
            bundle.putInt(KEY_TEXT_COLOR_LOW,
                    AppWidgetsSettings.getTextColorLow(getContext(), appWidgetId));
            bundle.putInt(KEY_TEXT_COLOR_FULL,
                    AppWidgetsSettings.getTextColorFull(getContext(), appWidgetId));
            saveSettings(bundle);

            mTextColorLowPreviewBox.setBackgroundColor(bundle.getInt(KEY_TEXT_COLOR_LOW));
            mTextColorFullPreviewBox.setBackgroundColor(bundle.getInt(KEY_TEXT_COLOR_FULL));
            // Both pair links and single-color controls share one listener;
            // MAP_COLOR_VIEW_IDS_KEYS turns each view id into its key.
            for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__text_colors,
                    R.id.mbw_31f102d8__cmd_view__text_color__low,
                    R.id.mbw_31f102d8__cmd_view__text_color__full})
                view.findViewById(viewId).setOnClickListener(mColorPreviewsOnClickListener);
            for (View v : new View[]{mTextColorLowPreviewBox, mTextColorFullPreviewBox})
                v.setOnClickListener(mColorPreviewsOnClickListener);
        }// End of Text

        // Text size and text color groups are hidden when the theme has no text.
        for (int viewId : new int[]{R.id.mbw_31f102d8__view_group__text_size,
                R.id.mbw_31f102d8__view_group__text_colors})
            view.findViewById(viewId).setVisibility(mAppWidgetTheme.hasText ? View.VISIBLE : View.GONE);

        // Mirrors the text section: pending-or-stored border ratio, stored border colors, previews
        // and click handlers.
        if (mAppWidgetTheme.hasBorder) {
            ratio = bundle.containsKey(KEY_BORDER_SIZE_RATIO) ?
                    bundle.getFloat(KEY_BORDER_SIZE_RATIO) :
                    AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);
            mSeekBarBorderSize.setProgress((int) (ratio * 100f));

            bundle.putInt(KEY_BORDER_COLOR_LOW,
                    AppWidgetsSettings.getBorderColorLow(getContext(), appWidgetId));
            bundle.putInt(KEY_BORDER_COLOR_FULL,
                    AppWidgetsSettings.getBorderColorFull(getContext(), appWidgetId));
            saveSettings(bundle);

            mBorderColorLowPreviewBox.setBackgroundColor(bundle.getInt(KEY_BORDER_COLOR_LOW));
            mBorderColorFullPreviewBox.setBackgroundColor(bundle.getInt(KEY_BORDER_COLOR_FULL));

            for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__border_colors,
                    R.id.mbw_31f102d8__cmd_view__border_color__low,
                    R.id.mbw_31f102d8__cmd_view__border_color__full})
                view.findViewById(viewId).setOnClickListener(mColorPreviewsOnClickListener);
            mBorderColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            mBorderColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
        }// End of Border

        for (int viewId : new int[]{R.id.mbw_31f102d8__view_group__border_size,
                R.id.mbw_31f102d8__view_group__border_colors})
            view.findViewById(viewId).setVisibility(mAppWidgetTheme.hasBorder ? View.VISIBLE : View.GONE);

        // The progress ratio is always loaded, even when its group is hidden below.
        ratio = bundle.containsKey(KEY_PROGRESS_SIZE_RATIO) ? bundle.getFloat(KEY_PROGRESS_SIZE_RATIO) :
                AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);
        mSeekBarProgressSize.setProgress((int) (ratio * 100f));

        if (mAppWidgetTheme.hasProgressOptions) {
            // In the lines style with zero padding between border and progress, the progress color
            // group is hidden and its colors are not loaded or given listeners.
            if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES
                    && mAppWidgetTheme.borderAndProgressPaddingRatio == 0f) {
                view.findViewById(R.id.mbw_31f102d8__view_group__progress_colors).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.mbw_31f102d8__view_group__progress_colors).setVisibility(View.VISIBLE);
                bundle.putInt(KEY_PROGRESS_COLOR_LOW,
                        AppWidgetsSettings.getProgressColorLow(getContext(), appWidgetId));
                bundle.putInt(KEY_PROGRESS_COLOR_FULL,
                        AppWidgetsSettings.getProgressColorFull(getContext(), appWidgetId));
                saveSettings(bundle);

                mProgressColorLowPreviewBox.setBackgroundColor(bundle.getInt(KEY_PROGRESS_COLOR_LOW));
                mProgressColorFullPreviewBox.setBackgroundColor(bundle.getInt(KEY_PROGRESS_COLOR_FULL));

                for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__progress_colors,
                        R.id.mbw_31f102d8__cmd_view__progress_color__low,
                        R.id.mbw_31f102d8__cmd_view__progress_color__full})
                    view.findViewById(viewId).setOnClickListener(mColorPreviewsOnClickListener);
                mProgressColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
                mProgressColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            }
        } else {
            // Without progress options both the size and the color groups for progress are hidden.
            for (int viewId : new int[]{R.id.mbw_31f102d8__view_group__progress_size,
                    R.id.mbw_31f102d8__view_group__progress_colors})
                view.findViewById(viewId).setVisibility(View.GONE);
        }// End of Progress

        if (mAppWidgetTheme.hasBackground) {
            // The background preview boxes are found only here, so they exist only when the theme
            // has a background.
            mBgrColorLowPreviewBox = view.findViewById(R.id.mbw_31f102d8__bgr_color__low__preview_box);
            mBgrColorFullPreviewBox = view.findViewById(R.id.mbw_31f102d8__bgr_color__full__preview_box);

            // Background colors are reloaded from stored settings and saved into the pending
            // Bundle, like the text, border and progress colors.
            bundle.putInt(KEY_BACKGROUND_COLOR_LOW, AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId));
            bundle.putInt(KEY_BACKGROUND_COLOR_FULL, AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId));
            saveSettings(bundle);

            mBgrColorLowPreviewBox.setBackgroundColor(bundle.getInt(KEY_BACKGROUND_COLOR_LOW));
            mBgrColorFullPreviewBox.setBackgroundColor(bundle.getInt(KEY_BACKGROUND_COLOR_FULL));

            for (int viewId : new int[]{R.id.mbw_31f102d8__simple_action__link__background_colors})
                view.findViewById(viewId).setVisibility(
                        mAppWidgetTheme.supportRangeOfBackgroundColors ? View.VISIBLE : View.GONE);
            // With a range of colors, the link, both boxes and both labels open the picker.
            // Without one, only the low box and the whole background group do, and the full-box
            // container and separator are hidden.
            if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                view.findViewById(R.id.mbw_31f102d8__simple_action__link__background_colors)
                        .setOnClickListener(mBgrColorsOnClickListener);

            mBgrColorLowPreviewBox.setVisibility(View.VISIBLE);
            mBgrColorLowPreviewBox.setOnClickListener(mBgrColorsOnClickListener);
            mBgrColorFullPreviewBox.setVisibility(
                    mAppWidgetTheme.supportRangeOfBackgroundColors ? View.VISIBLE : View.GONE);
            if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                mBgrColorFullPreviewBox.setOnClickListener(mBgrColorsOnClickListener);

            for (int viewId : new int[]{R.id.mbw_31f102d8__text__bgr_color__low,
                    R.id.mbw_31f102d8__text__bgr_color__full}) {
                final View v = view.findViewById(viewId);
                if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                    v.setOnClickListener(mBgrColorsOnClickListener);
                    v.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the labels' layout space.
                    v.setVisibility(View.INVISIBLE);
                }
            }

            if (!mAppWidgetTheme.supportRangeOfBackgroundColors) {
                view.findViewById(R.id.mbw_31f102d8__view_group__background)
                        .setOnClickListener(mBgrColorsOnClickListener);

                view.findViewById(R.id.mbw_31f102d8__bgr_color__full__preview_box__container)
                        .setVisibility(View.GONE);
            }

            view.findViewById(R.id.mbw_31f102d8__separator__bgr_color__preview_boxes)
                    .setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors ?
                            View.VISIBLE : View.GONE);
        }// End of Background

        // The background card is shown only when the theme has a background.
        view.findViewById(R.id.mbw_31f102d8__card__background)
                .setVisibility(mAppWidgetTheme.hasBackground ? View.VISIBLE : View.GONE);

        // The size and colors cards are hidden only when the theme has no text, no border and no
        // progress options.
        if (!mAppWidgetTheme.hasText && !mAppWidgetTheme.hasBorder && !mAppWidgetTheme.hasProgressOptions)
            view.findViewById(R.id.mbw_31f102d8__card__size).setVisibility(View.GONE);
        if (!mAppWidgetTheme.hasText && !mAppWidgetTheme.hasBorder && !mAppWidgetTheme.hasProgressOptions)
            view.findViewById(R.id.mbw_31f102d8__card__colors).setVisibility(View.GONE);

        // Shortcut Toolbar
        mToolbarShortcut = (Toolbar) view.findViewById(R.id.mbw_31f102d8__toolbar__shortcut);
        // Shortcut toolbar and settings-button switch; the toolbar menu must be inflated before
        // updateAppShortcutDisplayName looks up its item.
        mSwitchShowButtonSettings = (CompoundButton) view.findViewById(R.id.mbw_31f102d8__button_settings);

        mToolbarShortcut.inflateMenu(R.menu.mbw_31f102d8__fragment__app_widget_settings__toolbar__shortcut);
        mToolbarShortcut.setOnMenuItemClickListener(mToolbarShortcutOnMenuItemClickListener);

        updateAppShortcutDisplayName();

        // The listener is removed while the initial state is set so that loading does not call
        // saveSettings, then reattached for user changes.
        mSwitchShowButtonSettings.setOnCheckedChangeListener(null);
        mSwitchShowButtonSettings.setChecked(bundle.containsKey(KEY_SHOW_BUTTON_SETTINGS) ?
                bundle.getBoolean(KEY_SHOW_BUTTON_SETTINGS) :
                AppWidgetsSettings.isButtonSettingsShown(getContext(), appWidgetId));
        mSwitchShowButtonSettings.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        // BatterySavingUtils decides whether the device offers a protected-apps setting. If it
        // does, the card's button opens it; otherwise the card is hidden.
        final boolean hasHuaweiProtectedAppsSetting = BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());
        if (hasHuaweiProtectedAppsSetting) {
            view.findViewById(R.id.mbw_31f102d8__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }
                    });
        }
        view.findViewById(R.id.mbw_31f102d8__card__protected_apps)
                .setVisibility(hasHuaweiProtectedAppsSetting ? View.VISIBLE : View.GONE);
    }

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // Every picker started with this fragment as provider reports to the same messenger, so
        // its handler tells results apart by task id.
        return fad7Messenger;
    }

    /**
     * Sets the shortcut toolbar's title from the pending shortcut if its key exists, including an
     * explicit null, and otherwise from the stored shortcut.
     */
    private void updateAppShortcutDisplayName() {
        final MenuItem menuItemWidgetSettings =
                mToolbarShortcut.getMenu().findItem(R.id.mbw_31f102d8__action__widget_settings);
        final Bundle settings = getSettings();
        final ComponentName compName;
        if (settings.containsKey(KEY_APP_SHORTCUT)) {
            compName = settings.getParcelable(KEY_APP_SHORTCUT);
        } else {
            compName = AppWidgetsSettings.getAppShortcut(getContext(), getAppWidgetId());
        }

        // With no shortcut, the title is the generic widget-settings text and the clear action is
        // hidden.
        if (compName == null) {
            mToolbarShortcut.setTitle(R.string.mbw_31f102d8__text__widget_settings);
            menuItemWidgetSettings.setVisible(false);
        } else {
            menuItemWidgetSettings.setVisible(true);
            CharSequence displayName;
            try {
                // The title is the activity's label from the package manager. If the activity no
                // longer exists, a not-found message built from HTML is shown instead.
                displayName = getContext().getPackageManager().getActivityInfo(compName, 0)
                        .loadLabel(getContext().getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                displayName = Html.fromHtml(getString(R.string.mbw_31f102d8__html__app_not_found));
            }
            mToolbarShortcut.setTitle(displayName);
        }
    }

}
