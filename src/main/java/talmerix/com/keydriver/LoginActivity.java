/*
 * The screens run as one activity that swaps fragments in its content area, driven by the
 * fragments' callbacks. The phone form comes first, and its onLogged callback puts the code form
 * over it. Both onCoded and onTokened end the activity by opening the screen that the "mode"
 * preference names. A static helper that prompts for location settings is shared with other
 * screens.
 */
package talmerix.com.keydriver;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;

import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.fragments.CodeFragment;
import talmerix.com.keydriver.fragments.LoginFragment;

/**
 * The program's start: phone number, then the code from the SMS, then the screen of the saved
 * mode.
 */
public class LoginActivity extends ActionBarActivity
        implements LoginFragment.OnLoggedListener, CodeFragment.OnCodedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the shown fragment
        // itself, and adding another here would stack a second form over it.
        if (savedInstanceState == null) {
            showFragment(new LoginFragment(), false);
        }
    }

    /**
     * The fragment replaces whatever fills android.R.id.content; the back stack entry is optional
     * so the first form can be placed without one.
     */
    private void showFragment(Fragment fragment, boolean useToBackStack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (useToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onLogged() {
        // Kept on the back stack so Back from the code form returns to the phone form instead of
        // leaving the app.
        showFragment(new CodeFragment(), true);
    }

    @Override
    public void onTokened() {
        // This callback skips the code form and reaches the mode screen the same way onCoded does.
        showModeScreen();
    }

    @Override
    public void onCoded() {
        showModeScreen();
    }

    private void showModeScreen() {
        // Any value other than "driver" opens MainActivity, including a missing key, which reads
        // as "client".
        String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("mode", "client");
        startActivity(new Intent(this, "driver".equals(mode) ? DriverActivity.class : MainActivity.class));
        // Finishing removes the login screen from the task, so Back on the mode screen does not
        // return here.
        finish();
    }

    /**
     * Asks the user to switch location on and opens the location settings.
     */
    public static void showLocationEnableDialog(final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.warning));
        alertDialog.setMessage(context.getString(R.string.enable_location));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.menu_settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; nothing here checks afterwards
                        // whether location was actually switched on.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
