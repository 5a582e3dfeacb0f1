package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ZoomButtonsController;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

import talmerix.com.keydriver.backend.Backend;
import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.services.LocationService;

/**
 * Shared setup of the jobs' tests: the backend stand-in on a free loopback port, MainActivity.host
 * pointed at it, the permissions the user grants, location on, and RoboSpice's service bound as
 * the host would bind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ZoomButtons.class)
public abstract class AppTestBase {

    /**
     * Robolectric's ZoomButtonsController builds no buttons, and the map view enables them; with
     * none to enable there is nothing to do.
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    protected Backend backend;
    protected Application app;
    private ServiceController<LocationService> locationService;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        // Set before any activity starts, so every request in the test goes to the test backend.
        // The field is static and shared.
        MainActivity.host = backend.url();
        app = RuntimeEnvironment.getApplication();
        // Granted so the app's permission checks pass as they do after the user accepts.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CALL_PHONE");
        // GPS on, so isLocationEnabled is true and LocationService registers for GPS.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent spice = new Intent(app, JacksonSpringAndroidSpiceService.class);
        // SpiceManager's bind gets the real service's binder, so requests are actually executed.
        IBinder binder = Robolectric.buildService(JacksonSpringAndroidSpiceService.class, spice)
                .create().get().onBind(spice);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonSpringAndroidSpiceService.class), binder);
        // As on a device, unbinding doesn't report a disconnect to the manager.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * The app is closed, as at the end of a run, so no screen's state outlives the test. The
     * backend stops first and the calls still on their way fail while their screens are open, so
     * no answer reaches a closed screen in a later test.
     */
    @After
    public void stopBackend() {
        backend.stop();
        // Lets calls that fail now that the backend is stopped report while their screens are
        // still open.
        runFor(300);
        for (ActivityController<?> running : activities) {
            if (!running.get().isDestroyed()) {
                running.pause().stop().destroy();
            }
        }
        // Runs whatever the destroyed screens posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A location fix, taken by LocationService as the host runs it. */
    protected void fix(double lat, double lon) {
        if (locationService == null) {
            // Created once per test; each later location only starts it again.
            locationService = Robolectric.buildService(LocationService.class).create();
        }
        // The start the resumed activity asked for.
        locationService.startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the looper so the broadcast reaches the screens before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in step with the clock, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 20 seconds of wall-clock time.
        if (!runUntil(20000, condition)) {
            fail("Timed out waiting for " + what);
        }
    }

    /** Runs the main looper, in step with the clock, for a while. */
    protected static void runFor(long millis) {
        runUntil(millis, () -> false);
    }

    /**
     * Each round advances the looper 25 ms, then sleeps 25 ms of real time so background requests
     * can answer. The deadline is wall-clock, and the looper runs at least once before the
     * condition is checked.
     */
    private static boolean runUntil(long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * The activity the app started last, created as the host would create it, after the host has
     * closed the ones that finished.
     */
    protected <T extends Activity> T startedActivity(Class<T> type) {
        // Each started intent is taken once and in order, so each call consumes the next one.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        for (ActivityController<?> running : activities) {
            // Destroys the screens that finished, as the system would, before the next one is
            // created.
            if (running.get().isFinishing() && !running.get().isDestroyed()) {
                running.pause().stop().destroy();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so stopBackend can close it.
        activities.add(controller);
        return controller.get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps a drawer item at its position in the list. */
    protected static void drawer(Activity activity, int drawerId, int position) {
        ListView list = (ListView) activity.findViewById(drawerId);
        // The position is also passed as the id. It is the list position, not the fixed index.
        list.performItemClick(null, position, position);
    }

    /** From the app's start: phone, the code the SMS brought, and the mode's screen. */
    protected <T extends Activity> T signIn(String phone, Class<T> screen) {
        LoginActivity login = codeForm(phone);
        // The code the backend would have sent by SMS.
        type(login, R.id.edCode, backend.codeFor(phone));
        click(login, R.id.btnEnter);
        // LoginActivity finishes right after starting the mode screen.
        waitFor("mode screen", () -> login.isFinishing());
        return startedActivity(screen);
    }

    /** From the app's start to the form that asks for the code the SMS brought. */
    protected LoginActivity codeForm(String phone) {
        // No intent, as when the app is opened from the launcher.
        LoginActivity login = start(LoginActivity.class, null);
        waitFor("login form", () -> login.findViewById(R.id.btnLogin) != null);
        type(login, R.id.edPhone, phone);
        click(login, R.id.btnLogin);
        waitFor("code form", () -> login.findViewById(R.id.btnEnter) != null);
        return login;
    }

    /** A driver: signed in, then switched to driver mode from the client's drawer. */
    protected DriverActivity signInDriver(String phone) {
        MainActivity client = signIn(phone, MainActivity.class);
        // Position 3 is driver mode only while no earlier item is hidden.
        drawer(client, R.id.navigation_drawer, 3);
        return startedActivity(DriverActivity.class);
    }

    /** An app without this app's permission, installed beside it, to send broadcasts from. */
    protected Context otherApp() throws PackageManager.NameNotFoundException {
        PackageInfo other = new PackageInfo();
        // A package other than this app's, holding none of its permissions.
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }
}
