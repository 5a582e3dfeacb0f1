/*
 * Second login step: it shows the phone number saved earlier and lets the user type the code
 * received for it. The enter button sends a TokenRequest with the phone and code. On a body status
 * of 200, the returned token is stored in the "token" preference and the host activity, which must
 * implement OnCodedListener, is notified through onCoded. Failures and other statuses show a
 * toast, and every listener path closes the progress dialog opened on submit.
 */
package talmerix.com.keydriver.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.models.User;
import talmerix.com.keydriver.network.TokenRequest;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class CodeFragment extends BaseFragment {

    private final String TAG = "CodeFragment";
    private OnCodedListener mCallback;

    private EditText edCode;
    private Button btnEnter;

    private TextView tvPhone;

    private String code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiced();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_code, container, false);
        initUIComponents(rootView);
        return rootView;
    }

    private void initUIComponents(View v) {
        tvPhone = (TextView) v.findViewById(R.id.tvPhone);
        // phone comes from the preferences loaded in BaseFragment.onCreate, which runs before
        // onCreateView.
        tvPhone.setText(phone);
        edCode = (EditText) v.findViewById(R.id.edCode);
        btnEnter = (Button) v.findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = edCode.getText().toString();
                if (code.equals("")) {
                    showOkDialog(getString(R.string.warning), getString(R.string.enter_code));
                } else {
                    // The request is queued before the progress dialog appears; the listener
                    // closes that dialog whether the request fails or succeeds.
                    tokenRequest();
                    showProgressDialog("", getString(R.string.checking_code));
                }

            }
        });
    }

    public void onCoded() {
        if (mCallback != null) {
            mCallback.onCoded();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, so a host activity without the callback is caught before any
            // code is submitted.
            mCallback = (OnCodedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoggedListener");
        }
    }

    private void tokenRequest() {
        TokenRequest request = new TokenRequest(phone, code);
        spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new TokenRequestListener());
    }

    private boolean saveSetting() {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();

        // token now holds the value just received in onRequestSuccess, which replaces the one
        // loaded at startup.
        if (token != null) editor.putString("token", token);
        return editor.commit();
    }

    public interface OnCodedListener {
        public void onCoded();
    }

    private class TokenRequestListener implements RequestListener<User.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Toast.makeText(getActivity(), "Error during request: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            closeProgressDialog();
        }

        @Override
        public void onRequestSuccess(User.Response user) {
            // Success is judged by the status field inside the parsed body; for example, a body
            // with status 403 lands in the else branch and its message is shown.
            if (user.getStatus() == HttpURLConnection.HTTP_OK) {
                token = user.getData().getToken();
                Log.d("CodeFragment", "token received");
                // onCoded fires only after the token commit succeeds; if commit returns false, the
                // user stays on this screen with no message.
                if (saveSetting()) {
                    onCoded();
                }
            } else {
                Toast.makeText(getActivity(), "Error: " + user.getMessage(), Toast.LENGTH_LONG).show();
            }
            closeProgressDialog();
        }
    }

}
