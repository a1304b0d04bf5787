package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Override {@link SimpleSettingsProvider} for custom settings.
 */
public class AppWidgetsSettings extends SimpleSettingsProvider {

	/**
	 * Keys for the settings
	 */
	private static final String KEY__LAST_BATTERY_PERCENT = "last_battery_percent", //

	KEY_TEXT_SIZE_RATIO = "text_size_ratio", //
	KEY_BORDER_SIZE_RATIO = "border_size_ratio", //
	KEY_PROGRESS_SIZE_RATIO = "progress_size_ratio", //

	KEY_BACKGROUND_COLOR_LOW = "background_color_low", //
	KEY_BACKGROUND_COLOR_FULL = "background_color_full", //
	KEY_TEXT_COLOR_LOW = "text_color_low", //
	KEY_TEXT_COLOR_FULL = "text_color_full", //
	KEY_BORDER_COLOR_LOW = "border_color_low", //
	KEY_BORDER_COLOR_FULL = "border_color_full", //
	KEY_PROGRESS_COLOR_LOW = "progress_color_low", //
	KEY_PROGRESS_COLOR_FULL = "progress_color_full", //

	KEY_APP_SHORTCUT = "app_shortcut", //
	KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";

	/**
	 * Separator between the app widget id and the setting key.
	 */
	private static final String SETTINGS_PREFIX = ".";

	private static final Class<? extends SimpleSettingsProvider> CLASS = AppWidgetsSettings.class;

	/**
	 * Sets last battery percentage, to calculate various stuff.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the percentage.
	 */
	public static void setLastBatteryPercent(final Context context, final int app_widget_id, final int value) {
		// Every setting key is the widget id, then ".", then the setting name, so the key for
		// widget 42 is "42.last_battery_percent". getDeleteCpo relies on this shape.
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY__LAST_BATTERY_PERCENT,
				value);
	}// setLastBatteryPercent()

	/**
	 * Gets last battery percentage, to calculate various stuff.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the percentage, or {@code -1} if not set yet.
	 */
	public static int getLastBatteryPercent(final Context context, final int app_widget_id) {
		// -1 is returned when nothing is stored. It can never be a real percentage, so callers can
		// tell the "not set yet" case apart.
		return SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY__LAST_BATTERY_PERCENT, -1);
	}// getLastBatteryPercent()

	//
	//
	// APPEARANCE
	//
	//

	/**
	 * Sets the text size. The value is percentage of the app widget height.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the percentage.
	 */
	public static void setTextSizeRatio(final Context context, final int app_widget_id, final float value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_TEXT_SIZE_RATIO, value);
	}// setTextSizeRatio()

	/**
	 * Gets the text size. The value is percentage of the app widget height.
	 * <p>
	 * <b>Note: </b> this method returns a <b>positive</b> value or default
	 * value in {@link AppWidgetTheme}.
	 * </p>
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the percentage, or the theme's default if not set or out of range.
	 */
	public static float getTextSizeRatio(final Context context, final int app_widget_id) {
		float value = SimpleSettings.getFloat(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_TEXT_SIZE_RATIO, -1f);
		// Values of 0 or less, above 100, or the -1 default all fall back to the theme. A stored 0
		// is therefore never returned, and a stored 150 yields the theme's ratio.
		return value > 0 && value <= 100 ? value : AppWidgetTheme.getInstance(context, app_widget_id).textSizeRatio;
	}// getTextSizeRatio()

	/**
	 * Sets the border size. The value is percentage of the app widget height.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the percentage.
	 */
	public static void setBorderSizeRatio(final Context context, final int app_widget_id, final float value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_BORDER_SIZE_RATIO,
				value);
	}// setBorderSizeRatio()

	/**
	 * Gets the border size. The value is percentage of the app widget height.
	 * <p>
	 * <b>Note: </b> this method returns a <b>positive</b> value or default
	 * value in {@link AppWidgetTheme}.
	 * </p>
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the percentage, or the theme's default if not set or out of range.
	 */
	public static float getBorderSizeRatio(final Context context, final int app_widget_id) {
		float value = SimpleSettings.getFloat(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BORDER_SIZE_RATIO, -1f);
		// The range check is the same as for text size: only values in (0, 100] are kept, anything
		// else gives the theme's border ratio.
		return value > 0 && value <= 100 ? value : AppWidgetTheme.getInstance(context, app_widget_id).borderSizeRatio;
	}// getBorderSizeRatio()

	/**
	 * Sets the progress size. The value is percentage of the app widget height.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the percentage.
	 */
	public static void setProgressSizeRatio(final Context context, final int app_widget_id, final float value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_PROGRESS_SIZE_RATIO,
				value);
	}// setProgressSizeRatio()

	/**
	 * Gets the progress size. The value is percentage of the app widget height.
	 * <p>
	 * <b>Note: </b> this method returns a <b>positive</b> value or default
	 * value in {@link AppWidgetTheme}.
	 * </p>
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the percentage, or the theme's default if not set or out of range.
	 */
	public static float getProgressSizeRatio(final Context context, final int app_widget_id) {
		float value = SimpleSettings.getFloat(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_PROGRESS_SIZE_RATIO, -1f);
		// The range check is the same as for text size: only values in (0, 100] are kept, anything
		// else gives the theme's progress ratio.
		return value > 0 && value <= 100 ? value : AppWidgetTheme.getInstance(context, app_widget_id).progressSizeRatio;
	}// getProgressSizeRatio()

	/**
	 * Sets background color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setBackgroundColorLow(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BACKGROUND_COLOR_LOW, value);
	}// setBackgroundColorLow()

	/**
	 * Sets background color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setBackgroundColorFull(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BACKGROUND_COLOR_FULL, value);
	}// setBackgroundColorFull()

	/**
	 * Gets background color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getBackgroundColorLow(final Context context, final int app_widget_id) {
		// Zero doubles as the "not set" marker. A stored color of 0, which is fully transparent
		// black, can never be returned and always turns into the theme color.
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BACKGROUND_COLOR_LOW, 0);
		// Both the low and full getters fall back to the same theme backgroundColor, so the two
		// match until one of them is set to a nonzero color.
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).backgroundColor : value;
	}// getBackgroundColorLow()

	/**
	 * Gets background color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getBackgroundColorFull(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BACKGROUND_COLOR_FULL, 0);
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).backgroundColor : value;
	}// getBackgroundColorFull()

	/**
	 * Sets text color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setTextColorLow(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_TEXT_COLOR_LOW, value);
	}// setTextColorLow()

	/**
	 * Gets text color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getTextColorLow(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_TEXT_COLOR_LOW, 0);
		// The same zero-means-unset rule applies here, and both text getters fall back to the
		// theme's baseColor.
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).baseColor : value;
	}// getTextColorLow()

	/**
	 * Sets text color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setTextColorFull(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_TEXT_COLOR_FULL, value);
	}// setTextColorFull()

	/**
	 * Gets text color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getTextColorFull(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_TEXT_COLOR_FULL, 0);
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).baseColor : value;
	}// getTextColorFull()

	/**
	 * Sets border color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setBorderColorLow(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_BORDER_COLOR_LOW,
				value);
	}// setBorderColorLow()

	/**
	 * Gets border color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getBorderColorLow(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BORDER_COLOR_LOW, 0);
		// The same zero-means-unset rule applies here, and both border getters fall back to the
		// theme's borderColor.
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).borderColor : value;
	}// getBorderColorLow()

	/**
	 * Sets border color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setBorderColorFull(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_BORDER_COLOR_FULL,
				value);
	}// setBorderColorFull()

	/**
	 * Gets border color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getBorderColorFull(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_BORDER_COLOR_FULL, 0);
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).borderColor : value;
	}// getBorderColorFull()

	/**
	 * Sets progress color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setProgressColorLow(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_PROGRESS_COLOR_LOW,
				value);
	}// setProgressColorLow()

	/**
	 * Gets progress color when there's low battery.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getProgressColorLow(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_PROGRESS_COLOR_LOW, 0);
		// The same zero-means-unset rule applies here, and both progress getters fall back to the
		// theme's progressColor.
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).progressColor : value;
	}// getProgressColorLow()

	/**
	 * Sets progress color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the color.
	 */
	public static void setProgressColorFull(final Context context, final int app_widget_id, final int value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_PROGRESS_COLOR_FULL,
				value);
	}// setProgressColorFull()

	/**
	 * Gets progress color when battery is full.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the color.
	 */
	public static int getProgressColorFull(final Context context, final int app_widget_id) {
		int value = SimpleSettings.getInt(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_PROGRESS_COLOR_FULL, 0);
		return value == 0 ? AppWidgetTheme.getInstance(context, app_widget_id).progressColor : value;
	}// getProgressColorFull()

	/**
	 * Gets the component name of an application shortcut that was set before.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the component name, or {@code null} if not set.
	 */
	public static ComponentName getAppShortcut(final Context context, final int app_widget_id) {
		final String value = SimpleSettings.getValue(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_APP_SHORTCUT);
		// Both a missing key and an empty string give null. A string that ComponentName cannot
		// parse also ends as null through unflattenFromString.
		if (TextUtils.isEmpty(value)) return null;

		return ComponentName.unflattenFromString(value);
	}// getAppShortcut()

	/**
	 * Sets the component name of an application shortcut.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            the component name, or {@code null} to delete the setting.
	 */
	public static void setAppShortcut(final Context context, final int app_widget_id, final ComponentName value) {
		// The key is built once because both branches below need it.
		final String key = app_widget_id + SETTINGS_PREFIX + KEY_APP_SHORTCUT;
		if (value == null) {
			// A null value removes the row instead of storing an empty string, so getAppShortcut
			// then returns null.
			SimpleSettings.deleteKey(context, CLASS, key);
		} else {
			// The flattened form is the one that ComponentName.unflattenFromString reads back in
			// getAppShortcut.
			SimpleSettings.setValue(context, CLASS, key, value.flattenToString());
		}
	}// setAppShortcut()

	/**
	 * Checks if the availability to show button "extra settings".
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return {@code true} if the button should be shown.
	 */
	public static boolean isButtonSettingsShown(final Context context, final int app_widget_id) {
		// A widget with no stored value hides the button.
		return SimpleSettings.getBoolean(context, CLASS, app_widget_id + SETTINGS_PREFIX
				+ KEY_SHOW_BUTTON_SETTINGS, false);
	}// isButtonSettingsShown()

	/**
	 * Makes the button appear or disappear.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @param value
	 *            {@code true} to show the button.
	 */
	public static void setButtonSettingsShown(final Context context, final int app_widget_id, final boolean value) {
		SimpleSettings.setValue(context, CLASS, app_widget_id + SETTINGS_PREFIX + KEY_SHOW_BUTTON_SETTINGS,
				value);
	}// setButtonSettingsShown()

	/**
	 * Gets {@link ContentProviderOperation} that can delete all settings of a
	 * given app widget id, in a future operation. This operation contains only
	 * one step, which is delete.
	 * 
	 * @param context
	 *            the context.
	 * @param app_widget_id
	 *            the app widget id.
	 * @return the delete operation.
	 */
	public static ContentProviderOperation getDeleteCpo(final Context context, final int app_widget_id) {
		// This matches every key that starts with the id and a dot, for example "42.%" for widget
		// 42. The id is escaped as a SQL string literal. "_" would act as a wildcard in LIKE, but
		// ids and "." contain none.
		return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class)).withSelection(
				Strings.join("key", "LIKE", DatabaseUtils.sqlEscapeString(app_widget_id + ".%")), null)
				.build();
	}// getDeleteCpo()

	/**
	 * Changing this name points the provider at a different database file, so settings saved under
	 * the old name are no longer read.
	 */
	@Override
	protected String getDatabaseFileName() {
		return "material-battery-widget.app-widgets-settings.b000ebbf_e35d_4390_8892_d37096d149c9.sqlite";
	}// getDatabaseFileName()

}// AppWidgetsSettings
