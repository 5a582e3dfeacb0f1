/*
 * Checks that a location fix reaches the backend from the client and the driver, and that turning
 * off location leads to the settings screen. It also checks that a position broadcast from another
 * app does not change the driver's stored position.
 */
package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import talmerix.com.keydriver.backend.Backend;
import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.driver.fragments.OrdersFragment;
import talmerix.com.keydriver.services.LocationService;

public class LocationTest extends AppTestBase {

    @Test
    public void clientFixReachesBackend() {
        signIn("0555000001", MainActivity.class);
        // The fix is pushed to the backend, which stores it on the client account.
        fix(42.8746, 74.5698);
        Backend.Account client = backend.account("0555000001");
        waitFor("position on the backend", () -> client.lat != null);
        assertEquals(42.8746, client.lat, 1e-9);
        assertEquals(74.5698, client.lon, 1e-9);
    }

    @Test
    public void locationOffAsksToSwitchItOn() {
        // With both the GPS and the network provider off, sign-in asks the user to turn location
        // on, and the positive button opens the system location settings.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        signIn("0555000001", MainActivity.class);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.enable_location), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void driverFixGoesWithFreeOrdersQuery() throws Exception {
        DriverActivity driver = signInDriver("0700111222");
        fix(42.8746, 74.5698);
        // The free-orders screen takes the position when it starts polling.
        drawer(driver, R.id.driver_navigation_drawer, 0);
        Backend.Account account = backend.account("0700111222");
        waitFor("position in the query", () -> account.lat != null);
        assertEquals(42.8746, account.lat, 1e-9);
        assertEquals(74.5698, account.lon, 1e-9);
        // A location broadcast sent without the app's permission, as another app sends it, is ignored.
        otherApp().sendBroadcast(new Intent(LocationService.MY_LOCATION).putExtra("lat", 1.0).putExtra("lon", 2.0));
        shadowOf(Looper.getMainLooper()).idle();
        // `DriverActivity.lat` still holds the real fix rather than the forged 1.0.
        assertEquals(42.8746, DriverActivity.lat, 1e-9);
    }
}
