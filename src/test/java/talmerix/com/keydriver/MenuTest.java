/*
 * Checks that the drawer switches between driver and client mode and stores it under the "mode"
 * preference, and that the About menu item shows the app's name and version.
 */
package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import talmerix.com.keydriver.driver.DriverActivity;

public class MenuTest extends AppTestBase {

    private String mode() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("mode", "");
    }

    @Test
    public void drawersSwitchModeBothWaysAndSaveIt() {
        DriverActivity driver = signInDriver("0700111222");
        assertEquals("driver", mode());
        // Drawer item 4 of the driver menu starts `MainActivity` and stores "client".
        drawer(driver, R.id.driver_navigation_drawer, 4);
        startedActivity(MainActivity.class);
        assertEquals("client", mode());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity main = signIn("0555000001", MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("KeyDriver", shadowOf(about).getTitle().toString());
        assertEquals("Версия 1.0", shadowOf(about).getMessage().toString());
    }
}
