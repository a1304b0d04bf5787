package com.pririrex.libs.commons.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.fad7.ActivityWithFragments;

/**
 * Configure activity of an app widget, opened with {@link AppWidgetManager#EXTRA_APPWIDGET_ID}.
 * Subclasses call {@link #assignIntentBuilder()} before {@code super.onCreate} to give the layout
 * and the fragment. It answers RESULT_CANCELED unless {@link #finishWithResultOk()} is called.
 */
public class BaseActivityAppWidgetSettings extends ActivityWithFragments {

    private IntentBuilder mIntentBuilder;

    public static class IntentBuilder {
        private final Context mContext;
        private final Class<? extends Activity> mActivityClass;
        private int mLayoutId;
        private FragmentInfo mFragmentInfo;

        protected IntentBuilder(Context context, Class<? extends Activity> activityClass) {
            mContext = context;
            mActivityClass = activityClass;
        }

        public IntentBuilder setLayoutId(int layoutId) {
            mLayoutId = layoutId;
            return this;
        }

        public IntentBuilder setFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
            mFragmentInfo = new FragmentInfo(fragmentClass, 0, args);
            return this;
        }

        public Intent build() {
            return new Intent(mContext, mActivityClass);
        }

        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return PendingIntent.getActivity(mContext, requestCode, build(), flags);
        }
    }

    protected IntentBuilder assignIntentBuilder() {
        mIntentBuilder = new IntentBuilder(this, getClass());
        return mIntentBuilder;
    }

    protected int getAppWidgetId() {
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A widget placed just now has not been drawn yet, so the __Alt flag of its provider is set
        // here for the settings to offer the alternate themes.
        final AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(getAppWidgetId());
        if (info != null && info.provider.getClassName().endsWith("__Alt"))
            CommonSettings.setAppWidgetAlternate(getAppWidgetId(), true);
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        if (mIntentBuilder != null && mIntentBuilder.mLayoutId != 0)
            setContentView(mIntentBuilder.mLayoutId);
        if (mIntentBuilder != null && mIntentBuilder.mFragmentInfo != null)
            addFragment(mIntentBuilder.mFragmentInfo);
    }

    protected void finishWithResultOk() {
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId()));
        finish();
    }

    protected void finishWithResultCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
