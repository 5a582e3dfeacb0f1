/*
 * Shows a caller-info overlay when an incoming call comes from a known driver. On a ringing
 * phone-state broadcast, it reads the stored token and, only while WaitDriverFragment.started is
 * set, sends a CheckDriverRequest through RoboSpice with the incoming number. A successful HTTP
 * 200 reply carrying a driver with a non-empty username shows a top-of-screen overlay and
 * broadcasts CALL_END inside the app. A later OFFHOOK or IDLE state removes the overlay. The
 * incoming-call flag and the overlay view are static, so that separate receiver instances handling
 * later broadcasts can still see and remove them.
 */
package talmerix.com.keydriver.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.fragments.WaitDriverFragment;
import talmerix.com.keydriver.models.User;
import talmerix.com.keydriver.network.CheckDriverRequest;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Set only on RINGING, so an OFFHOOK or IDLE that follows an outgoing call leaves the overlay
     * alone.
     */
    private static boolean incomingCall = false;
    /**
     * This action is broadcast as soon as a ringing number is matched to a driver, with the
     * driver's username in the "phone" extra.
     */
    public static String CALL_END = "talmerix.com.keydriver.receivers.CallReceiver.CALL_END";

    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private Context context;
    private String token;
    private boolean rcvd = false;
    private SharedPreferences settings;
    private final String TAG = "CallReceiver";
    /**
     * Holds the overlay that is currently attached, or null. While it is non-null, showWindow will
     * not build a second overlay.
     */
    private static ViewGroup windowLayout;
    private static WindowManager windowManager;

    private void loadSettings() {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // When no token has been stored, the empty string is sent with the request as is.
        token = settings.getString("token", "");
    }

    private void checkDriverRequest(String phone) {
        Log.d(TAG, "checkDriverRequest");
        // When the flag is false, a ringing call only sets incomingCall and no lookup or overlay
        // follows.
        if (WaitDriverFragment.started) {
            Log.d(TAG, "checkDriverRequest WaitDriverFragment.started");
            CheckDriverRequest request = new CheckDriverRequest(phone, token);
            // The spice manager is started only when a request runs and asked to stop again in
            // either listener callback.
            if (!spiceManager.isStarted()) spiceManager.start(context);
            // An always-expired duration with a null cache key sends the request to the network
            // each time.
            spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new CheckDriverRequestListener());
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        this.context = context;

        // Broadcasts with any other action are ignored, and the preferences are not read for them.
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {

            loadSettings();

            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // The incoming number can be null when the platform withholds it; it is then
                // logged as "null" and passed on unchanged.
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                incomingCall = true;
                Log.d(TAG, "" + phoneNumber);
                checkDriverRequest(phoneNumber);

            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Example: the phone rings and the call is answered, so OFFHOOK closes the overlay
                // and clears the flag. The IDLE that comes at hang-up then does nothing.
                if (incomingCall) {
                    closeWindow();
                    incomingCall = false;
                }

            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (incomingCall) {
                    closeWindow();
                    incomingCall = false;
                }
            }
        }
    }

    private void showWindow(User driver) {

        // Only one overlay exists at a time. If a second driver call rings while one is shown, the
        // new driver's data is not displayed.
        if (windowLayout == null) {

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The window spans the full width with the height of its content. FLAG_NOT_FOCUSABLE
            // keeps key input with the app underneath, and FLAG_NOT_TOUCH_MODAL lets touches
            // outside the overlay pass through to it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP;

            windowLayout = (ViewGroup) layoutInflater.inflate(R.layout.info_caller, null);

            TextView tvDriverName = (TextView) windowLayout.findViewById(R.id.tvDriverName);
            tvDriverName.setText(driver.getName());

            TextView tvPhone = (TextView) windowLayout.findViewById(R.id.tvPhone);
            ImageButton buttonClose = (ImageButton) windowLayout.findViewById(R.id.buttonClose);

            // The driver's username, not a separate phone field, fills the phone text view.
            tvPhone.setText(driver.getUsername());

            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWindow();
                }
            });

            windowManager.addView(windowLayout, params);
        }
    }

    private void closeWindow() {

        // The window manager is fetched from the current context instead of the static field. This
        // lets a receiver instance that never showed the overlay still remove it.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowLayout != null) {
            wm.removeView(windowLayout);
            // Clearing the field lets the next matched call build a fresh overlay.
            windowLayout = null;
        }
    }

    private void sendIntent(String driver) {

        Intent i = new Intent();

        i.putExtra("phone", driver);
        i.setAction(CALL_END);
        // Setting the package limits delivery to receivers inside this app.
        i.setPackage(context.getPackageName());

        context.sendBroadcast(i);

        Log.d(TAG, "sendIntent");
    }

    private class CheckDriverRequestListener implements RequestListener<User.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // Asking the manager to stop on both outcomes pairs with the start in
            // checkDriverRequest, so the manager runs only while a lookup is in flight.
            if (spiceManager.isStarted()) spiceManager.shouldStop();
            Log.d(TAG, "onRequestFailure");
        }

        @Override
        public void onRequestSuccess(User.Response response) {
            Log.d(TAG, "checkDriverRequest onRequestSuccess");
            if (spiceManager.isStarted()) spiceManager.shouldStop();

            if (response == null) {
                Log.d(TAG, "Error: response is null");
                return;
            }

            // The status read here is the one in the response body. Any value other than 200 is
            // logged with its message, and no overlay is shown.
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Error: " + response.getMessage());
                return;
            }

            User driver = response.getData();

            Log.d(TAG, "onRequestSuccess");

            // A null driver, a null username or an empty username ends handling silently.
            // Otherwise the overlay is shown first and then the username is broadcast.
            if (driver != null && driver.getUsername() != null && !driver.getUsername().equals("")) {
                showWindow(driver);
                Log.d(TAG, "onRequestSuccess " + driver.getUsername());
                sendIntent(driver.getUsername());
            }
        }
    }

}
