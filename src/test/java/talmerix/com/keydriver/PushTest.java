/*
 * Checks that the push registration id stored in preferences reaches the backend. It delivers push
 * messages through the app's `GcmIntentService` and checks the notification each leaves and the
 * screen its tap opens. Messages of another mode's type show nothing; plain messages open
 * `LoginActivity`; client and driver messages open the screen named by "fragment".
 */
package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import talmerix.com.keydriver.backend.Backend;
import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.driver.fragments.OrdersFragment;
import talmerix.com.keydriver.fragments.MapFragment;
import talmerix.com.keydriver.fragments.MyOrdersFragment;
import talmerix.com.keydriver.services.GcmIntentService;

public class PushTest extends AppTestBase {

    @Test
    public void registrationIdReachesBackend() {
        signIn("0555000001", MainActivity.class);
        Backend.Account client = backend.account("0555000001");
        waitFor("registration id", () -> client.registration_id != null);
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", ""),
                client.registration_id);
    }

    /** A GCM message as the push service delivers it; the notifications it left. */
    private List<Notification> push(String type, String fragment) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notifications are cleared first, so the returned list holds only those from this
        // message.
        notifications.cancelAll();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Водитель найден").putExtra("type", type).putExtra("fragment", fragment));
        shadowOf(Looper.getMainLooper()).idle();
        Intent wakeful;
        // Skips other started services until the one aimed at `GcmIntentService`, whose intent
        // then starts the service by hand.
        do {
            wakeful = shadowOf(app).getNextStartedService();
        } while (!GcmIntentService.class.getName().equals(wakeful.getComponent().getClassName()));
        ServiceController<GcmIntentService> service =
                Robolectric.buildService(GcmIntentService.class, wakeful).create().startCommand(0, 1);
        // The service stops itself once it has handled the message, so the notifications are in
        // place by then.
        waitFor("message handled", () -> shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void pushShowsForItsModeOrAsMessageAndOpensNamedScreen() {
        signIn("0555000001", MainActivity.class);
        // Signed in as a client, a driver-type push shows no notification, and a message-type push
        // opens `LoginActivity`.
        assertTrue(push("driver", "balance").isEmpty());
        Intent message = shadowOf(push("message", null).get(0).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), message.getComponent().getClassName());

        Notification shown = push("client", "map").get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        MainActivity main = start(MainActivity.class, tap);
        waitFor("map", () -> main.getFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);

        // The "my-orders" name opens the order history instead of the map.
        MainActivity mine = start(MainActivity.class, shadowOf(push("client", "my-orders").get(0).contentIntent).getSavedIntent());
        waitFor("my orders", () -> mine.getFragmentManager().findFragmentById(R.id.container) instanceof MyOrdersFragment);

        // Drawer item 3 switches to driver mode, after which a driver-type push with no screen
        // named opens the free-order list.
        drawer(mine, R.id.navigation_drawer, 3);
        startedActivity(DriverActivity.class);
        DriverActivity driver = start(DriverActivity.class, shadowOf(push("driver", null).get(0).contentIntent).getSavedIntent());
        waitFor("order list", () -> driver.getFragmentManager().findFragmentById(R.id.driver_container) instanceof OrdersFragment);
    }
}
