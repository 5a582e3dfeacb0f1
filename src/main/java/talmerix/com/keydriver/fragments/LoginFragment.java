/*
 * First login screen, which also decides at startup whether login is needed. When its view is
 * created it shows a splash dialog and, if a token is stored, checks it with CheckTokenRequest. A
 * body status of 200 calls onTokened on the host activity, while no token, a failure or any other
 * status just closes the splash and leaves the phone form. Pressing login saves the entered phone,
 * sends a CodeRequest and shows a progress dialog; a 200 reply calls onLogged.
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
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.fragments.dialogs.SplashDialog;
import talmerix.com.keydriver.models.Response;
import talmerix.com.keydriver.models.User;
import talmerix.com.keydriver.network.CheckTokenRequest;
import talmerix.com.keydriver.network.CodeRequest;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class LoginFragment extends BaseFragment {

    private final String TAG = "LoginFragment";

    private EditText edPhone;
    private Button btnLogin;

    private OnLoggedListener mCallback;

    private SplashDialog splash;

    private View rootView;

    /**
     * It is static, so after the first onCreate it stays true for the rest of the process; nothing
     * here resets it.
     */
    public static boolean isStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiced();
        isStarted = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // The splash is shown before the token check, so the closeSplash calls in the no-token
        // branch and in the listener have a dialog to dismiss.
        showSplash();

        checkTokenRequest();

        initUIComponents(rootView);
        Log.d(TAG,"onCreateView");
        return rootView;
    }

    private void checkTokenRequest() {
        Log.d(TAG,"checkTokenRequest");
        // The base class loads a missing token as an empty string, so both checks cover the
        // never-logged-in case, which skips the network and closes the splash at once.
        if (token != null && !token.equals("")) {
            CheckTokenRequest request = new CheckTokenRequest(token);
            spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new CheckTokenRequestListener());
        } else {
            Log.d(TAG,"token is null");
            closeSplash();
        }
    }

    private void initUIComponents(View v) {
        edPhone = (EditText) v.findViewById(R.id.edPhone);
        // Pre-fills the last phone number stored by saveSetting.
        edPhone.setText(phone);
        btnLogin = (Button) v.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is stored first because codeRequest reads the phone field that
                // saveSetting sets; the commit result is ignored, so the request is sent even if
                // saving failed.
                saveSetting();
                codeRequest();
                showProgressDialog("", getString(R.string.i_send_a_request));
            }
        });
    }

    private boolean saveSetting() {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        phone = edPhone.getText().toString();
        if (phone != null) editor.putString("phone", phone);
        return editor.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnLoggedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoggedListener");
        }
    }

    public void onLogged() {
        if (mCallback != null) {
            mCallback.onLogged();
        }
    }

    public void onTokened() {
        if (mCallback != null) {
            mCallback.onTokened();
        }
    }

    private void codeRequest() {
        CodeRequest request = new CodeRequest(phone);
        spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new CodeRequestListener());
    }

    public void showSplash () {
        // splash is not cleared after a dismiss, so a second call on the same instance shows
        // nothing.
        if (splash == null) {
            Log.d("splash","showSplash");
            splash = new SplashDialog();
            splash.show(getFragmentManager(),"dlg2");
        }
    }

    public void closeSplash () {
        if (splash != null) {
            Log.d("splash","closeSplash");
            splash.dismiss();
        }
    }

    /**
     * The host activity must implement both callbacks, or onAttach throws.
     */
    public interface OnLoggedListener {
        public void onLogged();

        public void onTokened();
    }

    private class CheckTokenRequestListener implements RequestListener<User.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // On failure the splash is closed before the toast, and on success after handling, so
            // it is dismissed on every path.
            closeSplash();
            Toast.makeText(getActivity(), "Error during request: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            Log.d(TAG,e.getLocalizedMessage());
        }

        @Override
        public void onRequestSuccess(User.Response user) {
            // A 200 status in the body leads to onTokened; any other status shows the server
            // message and leaves the user on the phone form.
            if (user.getStatus() == HttpURLConnection.HTTP_OK) {
                onTokened();
            } else {
                Toast.makeText(getActivity(), "Error: " + user.getMessage(), Toast.LENGTH_LONG).show();
            }
            closeSplash();
        }
    }

    private class CodeRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Toast.makeText(getActivity(), "Error during request: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            closeProgressDialog();
        }

        @Override
        public void onRequestSuccess(Response response) {
            // This uses the same body-status check as the token listener, but here the dialog
            // closed afterward is the progress dialog from the login button.
            if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                onLogged();
            } else {
                Toast.makeText(getActivity(), "Error: " + response.getMessage(), Toast.LENGTH_LONG).show();
            }
            closeProgressDialog();
        }
    }

}
