/*
 * Lets a driver edit their name and car model, color and number. onCreateView fills four text
 * fields from the default shared preferences. The save button first writes the fields back under
 * the same preference keys, and only when that commit succeeds does it copy them into a User and
 * send it to the server with UpdateDriverRequest. The spice manager is enabled in onCreate through
 * setSpiced, so the base class starts it in onStart before any save can run.
 */
package talmerix.com.keydriver.driver.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.driver.network.UpdateDriverRequest;
import talmerix.com.keydriver.models.User;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class SettingsFragment extends DriverBaseFragment {

    /**
     * Preference keys shared by loadMySettings and saveSetting; they are public, so code outside
     * this fragment can use the same names.
     */
    public static final String DRIVER_NAME = "driver_name";
    public static final String DRIVER_CAR_MODEL = "driver_car_model";
    public static final String DRIVER_CAR_COLOR = "driver_car_color";
    public static final String DRIVER_CAR_NUMBER = "driver_car_number";

    private Button btnSave;

    private EditText etDriverName;
    private EditText etCarModel;
    private EditText etCarColor;
    private EditText etCarNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, because the base class starts the spice manager only when this
        // flag is set, and updateDriverRequest needs the manager running.
        setSpiced();
        setTitle(getActivity().getString(R.string.menu_settings));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driver_fragment_settings, container, false);
        initUIComponents(rootView);
        // Runs after initUIComponents because it writes into the EditText fields that method looks
        // up.
        loadMySettings();
        return rootView;
    }

    private void initUIComponents(View v) {
        etDriverName = (EditText) v.findViewById(R.id.etDriverName);
        etCarModel = (EditText) v.findViewById(R.id.etCarModel);
        etCarColor = (EditText) v.findViewById(R.id.etCarColor);
        etCarNumber = (EditText) v.findViewById(R.id.etCarNumber);

        btnSave = (Button) v.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server update is sent only if the local commit returned true; a failed
                // commit skips it with no message.
                if (saveSetting()) {

                    // Built from the fields' current text, the same values saveSetting just
                    // stored, not read back from preferences.
                    User user = new User();
                    user.setName(etDriverName.getText().toString());
                    user.setCar_model(etCarModel.getText().toString());
                    user.setCar_color(etCarColor.getText().toString());
                    user.setCar_number(etCarNumber.getText().toString());

                    updateDriverRequest(user);
                }
            }
        });
    }

    private void updateDriverRequest(User user) {
        // token is the value the base class read from the "token" preference in onCreate, or an
        // empty string if none was saved.
        UpdateDriverRequest request = new UpdateDriverRequest(user,token);
        // The listener ignores both the result and any failure.
        spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new UpdateDriverRequestListener());
    }

    private boolean saveSetting() {
        boolean result = true;
        // Reassigns the settings field inherited from the base class to the current activity's
        // default preferences.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();

        String driverName = etDriverName.getText().toString();
        String carModel = etCarModel.getText().toString();
        String carColor = etCarColor.getText().toString();
        String carNumber = etCarNumber.getText().toString();

        if (driverName != null) editor.putString(DRIVER_NAME, driverName);
        if (carModel != null) editor.putString(DRIVER_CAR_MODEL, carModel);
        if (carColor != null) editor.putString(DRIVER_CAR_COLOR, carColor);
        if (carNumber != null) editor.putString(DRIVER_CAR_NUMBER, carNumber);

        // commit writes synchronously and reports success; only then is the confirmation toast
        // shown and true returned, otherwise false is returned without a message.
        if (editor.commit()) {
            Toast.makeText(getActivity(),"\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e", Toast.LENGTH_LONG).show();
        } else {
            result = false;
        }

        return result;
    }

    private void loadMySettings() {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The empty-string defaults mean a first launch shows four blank fields instead of null
        // text.
        String driverName = settings.getString(DRIVER_NAME, "");
        String carModel = settings.getString(DRIVER_CAR_MODEL, "");
        String carColor = settings.getString(DRIVER_CAR_COLOR, "");
        String carNumber = settings.getString(DRIVER_CAR_NUMBER, "");

        etDriverName.setText(driverName);
        etCarModel.setText(carModel);
        etCarColor.setText(carColor);
        etCarNumber.setText(carNumber);
    }

    private class UpdateDriverRequestListener implements RequestListener<User.Response> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(User.Response response) {
        }
    }
}
