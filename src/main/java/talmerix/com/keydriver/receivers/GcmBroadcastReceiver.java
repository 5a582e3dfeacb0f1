package talmerix.com.keydriver.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import talmerix.com.keydriver.services.GcmIntentService;

/**
 * Receives GCM messages and hands them to GcmIntentService, holding a wake lock until it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicit component, so the intent reaches the service whatever its action.
        intent.setComponent(new ComponentName(context, GcmIntentService.class));
        // The wake lock is held until the service calls completeWakefulIntent for this intent.
        startWakefulService(context, intent);
    }
}
