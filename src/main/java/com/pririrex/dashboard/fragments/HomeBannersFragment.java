/*
 * Home page fragment that lists banners in a RecyclerView, with a card above it offering to
 * install, update or open an embedded app. On the first view creation, onCreateView decides
 * whether the card applies and hides it. When it applies, it also starts EmbeddedAppActionUpdater
 * and registers PackageEventReceiver. The task reads the embedded package's installed version code
 * in the background. onPostExecute then stores the install, update or open action in
 * embeddedAppAction and shows the card. Add, replace and remove broadcasts for that package rerun
 * the task. The card's click listener acts on the stored action, and a layout listener pushes the
 * list down by the card's height. mCard is a ViewStub until inflateCard replaces it with the
 * inflated view.
 */
package com.pririrex.dashboard.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.pririrex.dashboard.MainActivity;
import com.pririrex.dashboard.R;
import com.pririrex.dashboard.adapters.BannersAdapter;
import com.pririrex.dashboard.fragments.base.BasePageFragment;
import com.pririrex.libs.embedded_apk_installer.activities.ActivityEmbeddedApkInstaller;

public class HomeBannersFragment extends BasePageFragment implements BannersAdapter.BannersClickListener {

    /**
     * There are three constants per embedded app, one each for install, open and update, all
     * sharing the package ids and the installing text; rawIdApkFile is what gets handed to the APK
     * installer.
     */
    private enum EmbeddedAppAction {
        INSTALL_PIPTEC_CLASSIC("com.example.piptecgreen", "com.example.piptecclassic", 0,
                R.drawable.app_ic_drawer_file_download_dark,
                R.string.text__install_piptec_classic, R.string.text__install_hint, R.string.text__installing_piptec_classic),
        OPEN_PIPTEC_CLASSIC("com.example.piptecgreen", "com.example.piptecclassic", 0,
                R.drawable.app_ic_drawer_launch_dark,
                R.string.text__open_piptec_classic, R.string.text__open_hint, R.string.text__installing_piptec_classic),
        UPDATE_PIPTEC_CLASSIC("com.example.piptecgreen", "com.example.piptecclassic", 0,
                R.drawable.app_ic_drawer_update_dark,
                R.string.text__update_piptec_classic, R.string.text__update_hint, R.string.text__installing_piptec_classic),

        INSTALL_MURDERED_OUT_MIDNIGHT("com.example.murderedout", "com.example.murderedoutmidnight", 0,
                R.drawable.app_ic_drawer_file_download_dark, R.string.text__install_murdered_out_midnight,
                R.string.text__install_hint, R.string.text__installing_murdered_out_midnight),
        OPEN_MURDERED_OUT_MIDNIGHT("com.example.murderedout", "com.example.murderedoutmidnight", 0,
                R.drawable.app_ic_drawer_launch_dark, R.string.text__open_murdered_out_midnight,
                R.string.text__open_hint, R.string.text__installing_murdered_out_midnight),
        UPDATE_MURDERED_OUT_MIDNIGHT("com.example.murderedout", "com.example.murderedoutmidnight", 0,
                R.drawable.app_ic_drawer_update_dark, R.string.text__update_murdered_out_midnight,
                R.string.text__update_hint, R.string.text__installing_murdered_out_midnight);

        public final String containerAppId;
        public final String embeddedAppId;
        public final int rawIdApkFile;
        public final int resIcon;
        public final int resTitle;
        public final int resHint;
        public final int resInstallingText;

        EmbeddedAppAction(String containerAppId, String embeddedAppId, int rawIdApkFile, int resIcon, int resTitle, int resHint, int resInstallingText) {
            this.containerAppId = containerAppId;
            this.embeddedAppId = embeddedAppId;
            this.rawIdApkFile = rawIdApkFile;
            this.resIcon = resIcon;
            this.resTitle = resTitle;
            this.resHint = resHint;
            this.resInstallingText = resInstallingText;
        }

        /**
         * Maps any of an app's three constants to its install constant, e.g. OPEN_PIPTEC_CLASSIC
         * gives INSTALL_PIPTEC_CLASSIC; a constant left out of these cases would get null.
         */
        public EmbeddedAppAction getInstallAction() {
            EmbeddedAppAction action = null;
            switch (this) {
                case INSTALL_MURDERED_OUT_MIDNIGHT:
                case OPEN_MURDERED_OUT_MIDNIGHT:
                case UPDATE_MURDERED_OUT_MIDNIGHT:
                    action = INSTALL_MURDERED_OUT_MIDNIGHT;
                    break;
                case INSTALL_PIPTEC_CLASSIC:
                case OPEN_PIPTEC_CLASSIC:
                case UPDATE_PIPTEC_CLASSIC:
                    action = INSTALL_PIPTEC_CLASSIC;
                    break;
            }
            return action;
        }

        /**
         * Same mapping as getInstallAction, toward the open constant of the same app.
         */
        public EmbeddedAppAction getOpenAction() {
            EmbeddedAppAction action = null;
            switch (this) {
                case INSTALL_MURDERED_OUT_MIDNIGHT:
                case OPEN_MURDERED_OUT_MIDNIGHT:
                case UPDATE_MURDERED_OUT_MIDNIGHT:
                    action = OPEN_MURDERED_OUT_MIDNIGHT;
                    break;
                case INSTALL_PIPTEC_CLASSIC:
                case OPEN_PIPTEC_CLASSIC:
                case UPDATE_PIPTEC_CLASSIC:
                    action = OPEN_PIPTEC_CLASSIC;
                    break;
            }
            return action;
        }

        /**
         * Same mapping again, toward the update constant.
         */
        public EmbeddedAppAction getUpdateAction() {
            EmbeddedAppAction action = null;
            switch (this) {
                case INSTALL_MURDERED_OUT_MIDNIGHT:
                case OPEN_MURDERED_OUT_MIDNIGHT:
                case UPDATE_MURDERED_OUT_MIDNIGHT:
                    action = UPDATE_MURDERED_OUT_MIDNIGHT;
                    break;
                case INSTALL_PIPTEC_CLASSIC:
                case OPEN_PIPTEC_CLASSIC:
                case UPDATE_PIPTEC_CLASSIC:
                    action = UPDATE_PIPTEC_CLASSIC;
                    break;
            }
            return action;
        }

    }

    /**
     * The package broadcasts that can change what the card should offer; the same list builds the
     * intent filter and is checked again in onReceive.
     */
    private static final String[] PACKAGE_EVENT_ACTIONS = {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REMOVED
    };

    /**
     * Yields the installed version code of the embedded package for the first constant whose
     * container id matches, or -1 when it is not installed, nothing matches or there is no
     * activity.
     */
    private class EmbeddedAppActionUpdater extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Activity activity = getActivity();
            try {
                for (EmbeddedAppAction action : EmbeddedAppAction.values()) {
                    // A null activity makes every constant skip, which falls through to -1.
                    if (!"com.example.linesgold".equals(action.containerAppId) || activity == null)
                        continue;
                    // Returns on the first matching constant; a missing package throws
                    // NameNotFoundException, which is turned into -1.
                    return activity.getPackageManager().getPackageInfo(action.embeddedAppId, 0).versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer embeddedAppVersionCode) {
            super.onPostExecute(embeddedAppVersionCode);
            Activity activity = getActivity();
            // Results are dropped if the fragment lost its activity, the activity is finishing, or
            // the task was cancelled.
            if (activity != null && !activity.isFinishing() && !isCancelled()) {
                // mCard is still null if this runs before onCreateView has set it.
                View card = mCard;
                if (card == null) {
                    return;
                }

                // Cleared first so that a pass with no matching constant does not keep a stale
                // action.
                embeddedAppAction = null;
                for (EmbeddedAppAction action : EmbeddedAppAction.values()) {
                    if (!"com.example.linesgold".equals(action.containerAppId))
                        continue;
                    // For example, -1 (not installed) picks install, 200 picks update because it
                    // is below 348, and 348 or more picks open; only the first matching constant
                    // counts.
                    if (embeddedAppVersionCode <= 0) {
                        embeddedAppAction = action.getInstallAction();
                    } else if (embeddedAppVersionCode < 348) {
                        embeddedAppAction = action.getUpdateAction();
                    } else {
                        embeddedAppAction = action.getOpenAction();
                    }
                    break;
                }

                // On the first run the card is still a ViewStub and must be inflated; after that
                // it only needs to be shown again.
                if (card instanceof ViewStub) {
                    card = inflateCard();
                } else {
                    card.setVisibility(View.VISIBLE);
                }

                ((TextView) card.findViewById(R.id.title)).setText(embeddedAppAction.resTitle);
                ((TextView) card.findViewById(R.id.subtitle)).setText(embeddedAppAction.resHint);
                ((ImageView) card.findViewById(R.id.icon)).setImageResource(embeddedAppAction.resIcon);
            }
        }

    }

    private RecyclerView mRecyclerView;
    private View mCard;
    private PackageEventReceiver mPackageEventReceiver;
    /**
     * Set only by onPostExecute and read by the card's click listener, which ignores clicks while
     * it is null.
     */
    private EmbeddedAppAction embeddedAppAction;

    private static final String[] CONTAINER_APP_IDS = new String[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview_bare, container, false);

        mRecyclerView = ButterKnife.findById(view, android.R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView.Adapter adapter = new BannersAdapter(getActivity(), this);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);

        Activity activity = getActivity();
        // Becomes true only when CONTAINER_APP_IDS contains "com.example.linesgold"; it gates both
        // the task and the receiver.
        boolean installedByContainerApp = false;
        // Only show the embedded app card when this build belongs to a known container app.
        for (String id : CONTAINER_APP_IDS) {
            if ("com.example.linesgold".equals(id)) {
                installedByContainerApp = true;
                break;
            }

        }

        mCard = ButterKnife.findById(view, R.id.card);
        ButterKnife.findById(view, R.id.moreApps).setVisibility(View.VISIBLE);
        // A null receiver marks the first view creation for this instance, so the card is hidden
        // until the task picks an action. Later view creations reuse the existing receiver and
        // show the card directly.
        if (mPackageEventReceiver == null) {
            mCard.setVisibility(View.GONE);
            if (installedByContainerApp && activity != null) {
                new EmbeddedAppActionUpdater().execute();

                mPackageEventReceiver = new PackageEventReceiver();
                IntentFilter filter = new IntentFilter();
                // Package broadcasts carry a package: URI, so without this data scheme the filter
                // would not match them.
                filter.addDataScheme("package");
                for (String action : PACKAGE_EVENT_ACTIONS)
                    filter.addAction(action);
                activity.registerReceiver(mPackageEventReceiver, filter);
            }
        } else if (installedByContainerApp) {
            if (mCard instanceof ViewStub) {
                mCard = inflateCard();
            } else {
                mCard.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        // Undoes the registration made in onCreateView, using whatever activity is attached at
        // destroy time.
        if (mPackageEventReceiver != null && activity != null) {
            activity.unregisterReceiver(mPackageEventReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The casts require the hosting activity to be MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showChangelogIfNecessary(false);
            ((MainActivity) getActivity()).showTutorialIfNecessary();
        }

    }

    @Override
    public void onBannerClick(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }

    /**
     * Precondition: mCard must still be the ViewStub, since the cast fails otherwise; on return
     * mCard holds the inflated view.
     */
    public View inflateCard() {
        mCard = ((ViewStub) mCard).inflate();
        mCard.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Taps that come before the task has chosen an action, or after the activity is
                // gone, are ignored.
                if (embeddedAppAction == null || activity == null) {
                    return;
                }
                switch (embeddedAppAction) {
                    case INSTALL_MURDERED_OUT_MIDNIGHT:
                    case UPDATE_MURDERED_OUT_MIDNIGHT:
                    case INSTALL_PIPTEC_CLASSIC:
                    case UPDATE_PIPTEC_CLASSIC:
                        // Install and update share one path, extracting the bundled APK by its raw
                        // id while showing the installing text.
                        ActivityEmbeddedApkInstaller.startToExtractAndInstallApkFile(
                                activity, embeddedAppAction.rawIdApkFile, getString(embeddedAppAction.resInstallingText));
                        break;
                    case OPEN_MURDERED_OUT_MIDNIGHT:
                    case OPEN_PIPTEC_CLASSIC:
                        // Builds a launcher intent for the embedded package, then finishes this
                        // activity after starting it; if no activity is found, the stack trace is
                        // printed and this activity stays open.
                        Intent intent = IntentCompat.makeMainSelectorActivity(embeddedAppAction.embeddedAppId, activity.getClass().getName());
                        try {
                            startActivity(intent);
                            activity.finish();
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        mCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so the margin is set once, from the card's first
                // measured height.
                mCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
                // A card measuring 120 px gives the list a 120 px top margin, so the list starts
                // below the card; this relies on the RecyclerView's params being
                // MarginLayoutParams.
                params.topMargin = mCard.getMeasuredHeight();
                mRecyclerView.setLayoutParams(params);
            }
        });
        return mCard;
    }

    @Override
    public int getTitle() {
        return R.string.home;
    }

    /**
     * Reruns the version check when one of the listed package events concerns an embedded package.
     */
    private class PackageEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the three listed actions go on; any other action leaves the loop without doing
            // anything.
            for (String pea : PACKAGE_EVENT_ACTIONS) {
                if (!pea.equals(action)) {
                    continue;
                }
                // For a package: URI, the scheme-specific part is the package name.
                final String packageName = intent.getData().getSchemeSpecificPart();
                if (TextUtils.isEmpty(packageName)) {
                    break;
                }
                // Only packages belonging to a constant with the matching container id trigger a
                // new check; any other package is ignored.
                for (EmbeddedAppAction appAction : EmbeddedAppAction.values()) {
                    if ("com.example.linesgold".equals(appAction.containerAppId)
                            && appAction.embeddedAppId.equals(packageName)) {
                        new EmbeddedAppActionUpdater().execute();
                        return;
                    }
                }
                break;
            }
        }
    }
}
