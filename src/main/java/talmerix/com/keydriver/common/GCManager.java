package talmerix.com.keydriver.common;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import talmerix.com.keydriver.models.User;
import talmerix.com.keydriver.network.UpdateUserRequest;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Push registration: in the background gets a registration id from GCM, keeps it in the default
 * preferences and sends it to the backend as the user's registration_id.
 */
public class GCManager {

    /**
     * The key under which the id is stored in the default preferences.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * The id under which the backend sends pushes to this app.
     */
    private static final String SENDER_ID = "keydriver";
    private static final String TAG = "GCManager";

    private final Context context;
    private final String token;
    private final SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    public GCManager(Context context, String token) {
        this.context = context;
        this.token = token;
        // The GCM register call blocks on the network, so it runs on its own thread and the
        // constructor returns at once.
        new Thread(this::register).start();
    }

    private void register() {
        String regId;
        try {
            regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            // On failure nothing is stored or sent, and nothing here tries again.
            Log.e(TAG, "register: " + e.getMessage());
            return;
        }
        // The id is stored even when there is no token to send it with; commit blocks, which is
        // acceptable on this thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PROPERTY_REG_ID, regId).commit();
        // Without a token the backend can't tell whose id it is.
        if (token == null || token.isEmpty()) {
            return;
        }
        User user = new User();
        user.setRegistration_id(regId);
        UpdateUserRequest request = new UpdateUserRequest(user, token);
        // Started for this one request; both listener paths call shouldStop, so the manager stops
        // after the answer.
        spiceManager.start(context);
        // Under its own cache key: stopping a manager drops the queued answers of its requests'
        // key, and with no key those of every request.
        spiceManager.execute(request, request.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                new RequestListener<User.Response>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        Log.e(TAG, "registration id not sent: " + e.getMessage());
                        spiceManager.shouldStop();
                    }

                    @Override
                    public void onRequestSuccess(User.Response response) {
                        spiceManager.shouldStop();
                    }
                });
    }
}
