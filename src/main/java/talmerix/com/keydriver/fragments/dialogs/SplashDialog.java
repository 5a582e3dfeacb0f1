package talmerix.com.keydriver.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import talmerix.com.keydriver.R;

/**
 * Full-screen splash shown while the saved token is checked.
 */
public class SplashDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A full-screen theme covers the whole window during the check.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_splash);
        // Back and outside taps cannot dismiss it, so the host must dismiss it itself.
        setCancelable(false);
        return dialog;
    }
}
