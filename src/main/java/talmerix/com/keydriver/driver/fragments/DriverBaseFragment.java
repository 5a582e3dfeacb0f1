package talmerix.com.keydriver.driver.fragments;

import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.fragments.BaseFragment;

/**
 * Base for driver screens; titles also go to the hosting DriverActivity.
 */
public abstract class DriverBaseFragment extends BaseFragment {

    /**
     * Stores the title and passes it on to the hosting driver activity.
     */
    @Override
    public void setTitle(String subtitle) {
        title = subtitle;
        // Assumes the host is a DriverActivity; any other host throws ClassCastException.
        DriverActivity da = (DriverActivity) this.getActivity();
        da.mTitle = subtitle;
    }
}
