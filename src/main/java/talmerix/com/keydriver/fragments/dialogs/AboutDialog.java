/*
 * The version comes from the installed package's info.
 */
package talmerix.com.keydriver.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import talmerix.com.keydriver.R;

/**
 * The action bar's About: the app's name and version.
 */
public class AboutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the message is still shown with an empty version.
            version = "";
        }
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.version, version))
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
