package talmerix.com.keydriver.driver.fragments;

import talmerix.com.keydriver.R;

/**
 * The driver's drawer: orders, my orders, balance, settings, client mode.
 */
public class NavigationDrawerFragment extends talmerix.com.keydriver.fragments.NavigationDrawerFragment {

    @Override
    protected int getMenuItems() {
        // Only the item list differs; the hiding and getRealPosition mapping come from the base
        // fragment.
        return R.array.driver_menu;
    }

    /**
     * Adds nothing; the base fragment's onAttach casts the host to the base interface.
     */
    public interface NavigationDrawerCallbacks
            extends talmerix.com.keydriver.fragments.NavigationDrawerFragment.NavigationDrawerCallbacks {
    }
}
