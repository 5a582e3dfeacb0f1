/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver (android.support.v4.content),
 * which no registry here serves: starts a service while holding a partial wake lock, which the
 * service releases with completeWakefulIntent when its work is done.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK = "talmerix.com.keydriver.wake_lock";
    private static final long TIMEOUT_MS = 60 * 1000;
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private static int lastId = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = ++lastId;
            intent.putExtra(EXTRA_WAKE_LOCK, id);
            ComponentName service = context.startService(intent);
            if (service != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "keydriver:" + service.getShortClassName());
                lock.acquire(TIMEOUT_MS);
                wakeLocks.put(id, lock);
            }
            return service;
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK, 0));
            // An intent whose id has no lock here, such as one already completed or one without
            // the extra, gives false in this stub; the support library gives false only when the
            // extra is missing and true for an unknown id.
            if (lock == null) {
                return false;
            }
            if (lock.isHeld()) {
                lock.release();
            }
            return true;
        }
    }
}
