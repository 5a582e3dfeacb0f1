/*
 * Stand-in for the Android support library's ActionBarActivity (android.support.v7.app), which no
 * registry here serves: an Activity whose support calls go to the framework's own action bar and
 * fragment manager, since every fragment of the app is an android.app.Fragment.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class ActionBarActivity extends Activity {

    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }

    /**
     * The library returns its support FragmentManager instead.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
