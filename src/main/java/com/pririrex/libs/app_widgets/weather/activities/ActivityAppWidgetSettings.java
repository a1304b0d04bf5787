/*
 * Configures one weather app widget in a two-tab pager, holding the main settings fragment and the
 * extra settings fragment, both bound to the id from getAppWidgetId(). The OK button lets the main
 * settings fragment decide whether saving may go ahead, then commits both fragments' settings for
 * that id. It refreshes only this widget, or every widget of every provider class when the
 * measurement system or wind speed changed. The result is set and the activity finished before the
 * refresh is requested. Cancel only sets RESULT_CANCELED and finishes.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.AmateurFragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetExtraSettingsFragment;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.weather.receivers.BaseWeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.fad7.ActivityWithFragments;

import java.util.ArrayList;
import java.util.List;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {
	/**
	 * Constructs an intent that can be used to update a given app widget.
	 * 
	 * @param context
	 *            the context.
	 * @param appWidgetId
	 *            the app widget id.
	 * @return the intent.
	 */
	public static final Intent newIntentToUpdateAppWidget(final Context context, final int appWidgetId) {
		// The extra is put before the data URI is built, so the URI made from the intent carries
		// this widget id and intents for different widgets differ.
		final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
				ActivityAppWidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		/**
		 * To distinguish intents with the same action but having different
		 * extra.
		 */
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		return intent;
	}// newIntentToUpdateAppWidget()

	/** Keeps current pager. */
	private ViewPager mPager;

	/** Buttons' on-click listener. */
	private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final int id = v.getId();

			if (id == R.id.nw__weather_app_widget__button__ok) {
				/**
				 * First, we need to check if the settings fragment can be
				 * committed.
				 */
				boolean do_commit = false;

				/**
				 * The settings fragment is looked up among all fragments of
				 * the pager.
				 */
				final List<Fragment> fragments = getSupportFragmentManager().getFragments();
				// With no fragments attached, nothing is saved and the activity stays open.
				if (fragments == null || fragments.isEmpty()) return;

				// Only the first AppWidgetSettingsFragment found decides; if none is found,
				// do_commit stays false and OK does nothing.
				for (final Fragment f : fragments) {
					if (f instanceof AppWidgetSettingsFragment) {
						do_commit = ((AppWidgetSettingsFragment) f).canCommitSettings(true);
						break;
					}
				}
				if (!do_commit) return;

				final int app_widget_id = getAppWidgetId();

				/**
				 * Save old data.
				 */
				final LibSettings.AppWidgets.MeasurementSystem measurementSystem = LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this);
				// These two values are read before committing so a change can be detected
				// afterwards; the getters take no widget id, so the values are shared by all
				// widgets.
				final LibSettings.AppWidgets.WindSpeed windSpeed = LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this);

				/**
				 * Commit settings.
				 */
				AppWidgetExtraSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, app_widget_id);
				AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, app_widget_id);

				/**
				 * Get list of app widget IDs to update.
				 */
				int[] app_widget_ids;
				// If both shared values are unchanged, only the configured widget is refreshed.
				if (LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this) == measurementSystem && LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this) == windSpeed) {
					app_widget_ids = new int[] { app_widget_id };
				} else {
					final List<Integer> all_app_widget_ids = new ArrayList<Integer>();
					// Ids are gathered across every provider class in
					// ALL_APP_WIDGET_PROVIDER_CLASSES, because the shared units affect all of
					// them.
					for (final Class<? extends AppWidgetProvider> clazz : BaseWeatherAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES)
						all_app_widget_ids.addAll(AppWidgetUtils.getAppWidgetIds(ActivityAppWidgetSettings.this, clazz));
					// The Integer cast selects remove(Object) rather than remove(int index). The
					// current id is then moved to the front, for example [5, 9, 12] with id 9
					// becomes [9, 5, 12]. An id missing from the list is still added first.
					all_app_widget_ids.remove((Integer) app_widget_id);
					all_app_widget_ids.add(0, app_widget_id);

					app_widget_ids = new int[all_app_widget_ids.size()];
					for (int i = 0, count = app_widget_ids.length; i < count; i++) {
						app_widget_ids[i] = all_app_widget_ids.get(i).intValue();
					}
				}

				// The result carries the widget id back to the host with RESULT_OK.
				setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, app_widget_id));

				// finish() does not end this method, so the update below still runs after the
				// activity is marked finishing.
				finish();

				/**
				 * Update app widgets.
				 */
				AppWidgetUtils.updateAppWidgets(ActivityAppWidgetSettings.this, BaseWeatherAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, app_widget_ids);
				return;
			}// OK

			if (id == R.id.nw__weather_app_widget__button__cancel) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}// CANCEL
		}// onClick()
	};// mButtonsOnClickListener

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The layout is assigned before super.onCreate() runs the base class setup.
		assignIntentBuilder().setLayoutId(R.layout.nw__weather_app_widget__activity__app_widget_settings);

		super.onCreate(savedInstanceState);

		// If the base class finished the activity during super.onCreate(), the pager and buttons
		// are not set up.
		if (isFinishing()) return;

		/**
		 * Pager.
		 */
		mPager = (ViewPager) findViewById(R.id.nw__weather_app_widget__pager);
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.nw__weather_app_widget__tab);
		mPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), getAppWidgetId()));
		tabLayout.setupWithViewPager(mPager);

		/**
		 * Buttons.
		 */
		for (final int id : new int[] { R.id.nw__weather_app_widget__button__ok, R.id.nw__weather_app_widget__button__cancel }) {
			findViewById(id).setOnClickListener(mButtonsOnClickListener);
		}// for
	}// onCreate()

	@Override
	public boolean onSearchRequested() {
		// The fragment is looked up by this container id; only an AppWidgetSettingsFragment
		// receives the request, and false is returned in every case.
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
		if (fragment instanceof AppWidgetSettingsFragment) {
			((AppWidgetSettingsFragment) fragment).onSearchRequested();
		}// if

		return false;
	}// onSearchRequested()

	/**
	 * The fragment adapter.
	 */
	private class FragmentAdapter extends AmateurFragmentStatePagerAdapter {

		/** List of {@link ActivityWithFragments.FragmentInfo} to instantiate. */
		private final List<ActivityWithFragments.FragmentInfo> mFragmentInfos = new ArrayList<ActivityWithFragments.FragmentInfo>();

		/** The IDs of title resources, index-based. */
		private final int[] mTitleIds = { R.string.nw__weather_app_widget__main, R.string.nw__weather_app_widget__effects };

		/**
		 * Infos are added in the same order as mTitleIds: position 0 is the main settings page and
		 * position 1 is the effects page.
		 */
		public FragmentAdapter(final FragmentManager fm, final int app_widget_id) {
			super(fm);

			/**
			 * Create app widget settings fragment.
			 */
			Bundle args = new Bundle();
			args.putInt(AppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, app_widget_id);
			mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetSettingsFragment.class, 0, args));

			/**
			 * Create app widget extra settings fragment.
			 */
			args = new Bundle();
			args.putInt(AppWidgetExtraSettingsFragment.EXTRA_APP_WIDGET_ID, app_widget_id);
			mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetExtraSettingsFragment.class, 0, args));
		}// main constructor

		@Override
		public Fragment getItem(final int position) {
			final ActivityWithFragments.FragmentInfo info = mFragmentInfos.get(position);

			Fragment fragment;
			try {
				// Any failure to instantiate the fragment is printed and rethrown unchecked, so a
				// page never comes back null.
				fragment = info.newFragment();
			} catch (final Throwable e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			/**
			 * Set or update new arguments.
			 */
			if (info.args != null) {
				// If the fragment already has arguments, the stored ones are merged into them;
				// otherwise the stored bundle itself is set.
				final Bundle args = fragment.getArguments();
				if (args == null) {
					fragment.setArguments(info.args);
				} else {
					args.putAll(info.args);
				}
			}

			/**
			 * Additional setting.
			 */
			if (fragment instanceof AppWidgetExtraSettingsFragment) {
				// Before the extra settings page is returned, the theme index saved for this
				// widget is handed to it through a static setter.
				AppWidgetExtraSettingsFragment.setThemeIndex(ActivityAppWidgetSettings.this, LibSettings.AppWidgets.getThemeIndex(ActivityAppWidgetSettings.this, getAppWidgetId()));
			}

			return fragment;
		}// getItem()

		@Override
		public int getCount() {
			return mFragmentInfos.size();
		}// getCount()

		@Override
		public CharSequence getPageTitle(final int position) {
			return getString(mTitleIds[position]);
		}// getPageTitle()
	}// FragmentAdapter
}// ActivityAppWidgetSettings
