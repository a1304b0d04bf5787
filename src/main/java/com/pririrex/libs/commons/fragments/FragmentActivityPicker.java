package com.pririrex.libs.commons.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.pririrex.libs.commons.utils.PackageManagerHelper;

import java.util.Collections;
import java.util.List;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Dialog listing the launchable activities. A pick sends {@code what == 0} with the activity's
 * ComponentName in the arguments under {@link #EXTRA_ACTIVITY_COMPONENT_NAME}.
 */
public class FragmentActivityPicker extends Fad7 {

    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = FragmentActivityPicker.class.getName() + ".ACTIVITY_COMPONENT_NAME";

    public FragmentActivityPicker() {
    }

    public FragmentActivityPicker(MessengerProvider<Fad7> host, int taskId) {
        setTaskId(taskId);
        addMessengerProviders(host);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final PackageManager pm = requireContext().getPackageManager();
        final List<ResolveInfo> activities = PackageManagerHelper.queryIntentActivities(requireContext(),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));
        CharSequence[] labels = new CharSequence[activities.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = activities.get(i).loadLabel(pm);
        return newAlertDialogBuilder(0).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = activities.get(which);
                getArguments().putParcelable(EXTRA_ACTIVITY_COMPONENT_NAME,
                        new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                sendMessage(0);
            }
        }).create();
    }
}
