/*
 * Common base for the app's fragments. In onCreate it loads the saved token and phone from the
 * default shared preferences. It also keeps the action bar title, owns a RoboSpice SpiceManager,
 * and offers helpers for progress dialogs, OK dialogs and phone calls. Subclasses that send
 * requests call setSpiced in onCreate; onStart then starts the manager and onStop asks it to stop,
 * which ties requests to the time the fragment is started.
 */
package talmerix.com.keydriver.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import talmerix.com.keydriver.MainActivity;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

public abstract class BaseFragment extends Fragment {

    /**
     * A manager is created for every fragment instance, but it is started in onStart only when
     * spiced is true.
     */
    protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private boolean spiced = false;

    protected SharedPreferences settings;
    protected String token;
    protected String phone;

    // Заголовок на actionbar
    protected String title = "KeyDriver";

    private ProgressDialog progressDialog;

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * This also writes the title into MainActivity's mTitle, so it has to be called while attached
     * to a MainActivity, as from onCreate; a null or different activity would throw.
     */
    public void setTitle(String title) {
        this.title = title;
        MainActivity ma = (MainActivity) getActivity();
        ma.mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSettings();
    }

    @Override
    public void onStart() {
        // This check happens before super.onStart, and a fragment that never called setSpiced
        // leaves the manager stopped.
        if (!spiceManager.isStarted() && spiced) {
            spiceManager.start(getActivity());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    protected void setSpiced() {
        spiced = true;
    }

    protected void showProgressDialog(String title, String text) {
        // Each call replaces the stored reference, so closeProgressDialog dismisses only the most
        // recently shown dialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void showOkDialog(String title, String text) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(text);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "\u041e\u041a" ,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    protected void closeProgressDialog() {
        // Does nothing if no progress dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void call(String phone) {
        // Null or empty numbers are ignored; otherwise a tel: URI starts a direct call with
        // ACTION_CALL, which needs the call-phone permission.
        if (phone != null && !phone.equals("")) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phone));
            startActivity(callIntent);
        }
    }

    protected void loadSettings() {
        // Missing values become empty strings, so subclasses test the token against "" as well as
        // null.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        token = settings.getString("token", "");
        phone = settings.getString("phone", "");
    }

}
