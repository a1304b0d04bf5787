/*
 * Builds a DialogFragment whose own configuration (task id, indexed int values, button labels) is
 * kept in its arguments bundle, so it survives recreation. Pending settings are kept apart from
 * the fragment, in a ViewModel map of the host activity keyed by a settings id. Callers chain the
 * setters, add MessengerProviders and call show. The dialog's positive button then sends a Message
 * whose obj is the fragment itself. Providers are held only in memory, but one that is a fragment
 * also becomes the target fragment, which sendMessage falls back to when the list is empty.
 */
package bratania.android.fad7;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment (or dialog, when shown with {@link #show(FragmentManager)}) with a bundle of pending
 * settings per host activity and settings id, and results sent as {@code Message{what, obj = this}}
 * to the Messengers of its {@link MessengerProvider}s.
 */
public class Fad7 extends DialogFragment {

    private static final String KEY_TASK_ID = "fad7.task_id";
    /**
     * A prefix; the index is appended, so index 3 is stored under "fad7.int_value.3".
     */
    private static final String KEY_INT_VALUE = "fad7.int_value.";
    private static final String KEY_POSITIVE_BUTTON = "fad7.positive_button";
    private static final String KEY_NEGATIVE_BUTTON = "fad7.negative_button";

    /**
     * Not saved with the fragment: after recreation it starts empty.
     */
    private final List<MessengerProvider<Fad7>> mMessengerProviders = new ArrayList<>();

    public Fad7() {
        // Gives every instance a non-null arguments bundle, which all setters and getters below
        // write to and read from.
        setArguments(new Bundle());
    }

    /**
     * The pending settings of all Fad7s of one activity; it outlives the activity's recreation.
     */
    public static class Settings extends ViewModel {
        final HashMap<Object, Bundle> bundles = new HashMap<>();
    }

    public static Bundle getSettings(Activity activity, Object settingsId) {
        // The activity must be a FragmentActivity, or the cast throws ClassCastException.
        HashMap<Object, Bundle> bundles = new ViewModelProvider((FragmentActivity) activity).get(Settings.class).bundles;
        Bundle result = bundles.get(settingsId);
        // Creates and stores an empty bundle on first use, so later calls with the same id return
        // the same mutable bundle.
        if (result == null) {
            result = new Bundle();
            bundles.put(settingsId, result);
        }
        return result;
    }

    /**
     * By default all instances of one class share one settings bundle per activity; override to
     * separate them.
     */
    protected Object getSettingsId() {
        return getClass().getName();
    }

    public Bundle getSettings() {
        return getSettings(requireActivity(), getSettingsId());
    }

    public void saveSettings(Bundle settings) {
        // Replaces, not merges, the bundle stored for this settings id.
        new ViewModelProvider(requireActivity()).get(Settings.class).bundles.put(getSettingsId(), settings);
    }

    public Fad7 setTaskId(int taskId) {
        getArguments().putInt(KEY_TASK_ID, taskId);
        return this;
    }

    public int getTaskId() {
        return getArguments().getInt(KEY_TASK_ID);
    }

    public int getIntValue(int index) {
        // Returns 0 when the value was never set.
        return getArguments().getInt(KEY_INT_VALUE + index);
    }

    protected void setIntValue(int index, int value) {
        getArguments().putInt(KEY_INT_VALUE + index, value);
    }

    public Fad7 setPositiveButton(int textResId) {
        getArguments().putInt(KEY_POSITIVE_BUTTON, textResId);
        return this;
    }

    public Fad7 setNegativeButton(int textResId) {
        getArguments().putInt(KEY_NEGATIVE_BUTTON, textResId);
        return this;
    }

    /**
     * A provider that is a fragment also becomes the target fragment, so that it is found again
     * after recreation.
     */
    @SafeVarargs
    public final Fad7 addMessengerProviders(MessengerProvider<Fad7>... providers) {
        for (MessengerProvider<Fad7> provider : providers) {
            mMessengerProviders.add(provider);
            // Only the first fragment provider becomes the target; later ones are kept only in the
            // list.
            if (provider instanceof Fragment && getTargetFragment() == null)
                setTargetFragment((Fragment) provider, 0);
        }
        return this;
    }

    public Fad7 show(FragmentManager fragmentManager) {
        // The class name is the tag, so findFragmentByTag with that name finds the shown dialog.
        show(fragmentManager, getClass().getName());
        return this;
    }

    /**
     * A dialog builder with the buttons set by {@link #setPositiveButton(int)} and
     * {@link #setNegativeButton(int)}; the positive button sends {@code positiveWhat}.
     */
    protected AlertDialog.Builder newAlertDialogBuilder(final int positiveWhat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A stored 0 means no button, since getInt returns 0 for an unset key.
        if (getArguments().getInt(KEY_POSITIVE_BUTTON) != 0)
            builder.setPositiveButton(getArguments().getInt(KEY_POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendMessage(positiveWhat);
                }
            });
        if (getArguments().getInt(KEY_NEGATIVE_BUTTON) != 0)
            builder.setNegativeButton(getArguments().getInt(KEY_NEGATIVE_BUTTON), null);
        return builder;
    }

    @SuppressWarnings("unchecked")
    protected void sendMessage(int what) {
        // Iterates a copy, so adding the target fragment as fallback leaves mMessengerProviders
        // unchanged.
        List<MessengerProvider<Fad7>> providers = new ArrayList<>(mMessengerProviders);
        if (providers.isEmpty() && getTargetFragment() instanceof MessengerProvider)
            providers.add((MessengerProvider<Fad7>) getTargetFragment());
        for (MessengerProvider<Fad7> provider : providers) {
            try {
                // Message.obtain with a null target handler; the receiver reads the fragment back
                // from obj.
                provider.getMessenger(this).send(Message.obtain(null, what, this));
            } catch (RemoteException e) {
                // A failed send is only printed; the remaining providers are still sent to.
                e.printStackTrace();
            }
        }
    }
}
