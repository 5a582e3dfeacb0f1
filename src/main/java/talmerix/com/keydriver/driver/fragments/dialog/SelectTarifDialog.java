/*
 * The host must set a target fragment that implements DialogClickListener before showing the
 * dialog. Tapping a row reports that row's tariff number to the target.
 */
package talmerix.com.keydriver.driver.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import talmerix.com.keydriver.R;

/**
 * Lists the tariffs; the chosen one goes to the target fragment.
 */
public class SelectTarifDialog extends DialogFragment {

    public interface DialogClickListener {
        void onTarifSelected(int tarif);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The click handler casts getTargetFragment(), so a missing target or one without the
        // interface fails at the tap. Cancel has no listener and just dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_tarif)
                .setItems(R.array.tarifs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tariffs are numbered from 1.
                        ((DialogClickListener) getTargetFragment()).onTarifSelected(which + 1);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
