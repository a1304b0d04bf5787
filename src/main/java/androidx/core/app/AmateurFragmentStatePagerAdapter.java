package androidx.core.app;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The project's own pager adapter base, on AndroidX's FragmentStatePagerAdapter.
 */
public abstract class AmateurFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    public AmateurFragmentStatePagerAdapter(FragmentManager fm) {
        // Only the page shown is resumed; the other pages are held at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }
}
