/*
 * Hosts one fragment per activity in the R.id.fad7_f5f48ccd__fragment container, made by
 * reflection from a FragmentInfo and given that info's arguments. Subclasses call addFragment,
 * typically from onCreate, and it adds nothing when the fragment manager has already restored a
 * fragment there.
 */
package bratania.android.fad7;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Activity that hosts a fragment in {@code R.id.fad7_f5f48ccd__fragment}.
 */
public class ActivityWithFragments extends AppCompatActivity {

    /**
     * Describes a fragment to create: its class, a title resource id and an optional argument
     * bundle.
     */
    public static class FragmentInfo {
        public final Class<? extends Fragment> clazz;
        public final int titleId;
        public final Bundle args;

        public FragmentInfo(Class<? extends Fragment> clazz, int titleId, Bundle args) {
            this.clazz = clazz;
            this.titleId = titleId;
            this.args = args;
        }

        public Fragment newFragment() throws ReflectiveOperationException {
            // Needs an accessible no-argument constructor; otherwise the reflective exception
            // reaches addFragment.
            return clazz.getDeclaredConstructor().newInstance();
        }
    }

    /**
     * Adds the fragment of {@code info}, with its arguments, unless the container already holds a
     * (restored) one.
     */
    protected void addFragment(FragmentInfo info) {
        // After recreation the fragment manager restores the old fragment into the container, so
        // adding again would stack a duplicate.
        if (getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment) != null)
            return;
        Fragment fragment;
        try {
            fragment = info.newFragment();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Merges into any arguments the fragment's constructor set; keys in info.args overwrite
        // the same keys there.
        if (info.args != null) {
            if (fragment.getArguments() == null)
                fragment.setArguments(new Bundle());
            fragment.getArguments().putAll(info.args);
        }
        // commitNow attaches the fragment before this method returns.
        getSupportFragmentManager().beginTransaction().add(R.id.fad7_f5f48ccd__fragment, fragment).commitNow();
    }
}
