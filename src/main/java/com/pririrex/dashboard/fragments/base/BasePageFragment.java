package com.pririrex.dashboard.fragments.base;

import androidx.fragment.app.Fragment;

/**
 * A page of the dashboard; the activity that shows it takes its title from here.
 */
public abstract class BasePageFragment extends Fragment {

    /**
     * @return the string resource of the page's title.
     */
    public abstract int getTitle();
}
