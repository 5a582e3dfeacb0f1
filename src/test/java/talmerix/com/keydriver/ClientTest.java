/*
 * Drives the client side of the app through Robolectric against the in-process `backend`. Tests
 * cover sending an order and the waiting screen's retry, raise and cancel prompts. They also cover
 * repeating an order from the history, tapping a free driver on the map, and matching an incoming
 * call to a driver. Every helper reads the shared `main` activity, so `openClient()` must run
 * first in each test. `order()` leaves exactly one trip, so tests read it as
 * `backend.trips().get(0)`.
 */
package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import talmerix.com.keydriver.backend.Backend;
import talmerix.com.keydriver.fragments.ActiveOrderFragment;
import talmerix.com.keydriver.fragments.MapFragment;
import talmerix.com.keydriver.fragments.MyOrdersFragment;
import talmerix.com.keydriver.fragments.NewOrderFragment;
import talmerix.com.keydriver.fragments.WaitDriverFragment;
import talmerix.com.keydriver.receivers.CallReceiver;

public class ClientTest extends AppTestBase {

    /**
     * Phone the client signs in with; `backend.account(CLIENT)` looks up the same account to
     * compare with a trip's client.
     */
    private static final String CLIENT = "0555000001";
    private MainActivity main;

    /**
     * Returns the fragment now in the activity's container; tests check its type to tell which
     * screen is showing.
     */
    private Fragment screen() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private void openClient() {
        main = signIn(CLIENT, MainActivity.class);
        // Waiting for `btnOrder` as well as the fragment type makes sure the form's views exist
        // before `type` and `click` use them.
        waitFor("new order form", () -> screen() instanceof NewOrderFragment && main.findViewById(R.id.btnOrder) != null);
    }

    /**
     * Fills the form with the given source and price, a fixed destination and empty extra info,
     * submits it, and waits for the waiting screen.
     */
    private void order(String from, String price) {
        type(main, R.id.edFrom, from);
        type(main, R.id.edTo, "Ала-Тоо");
        type(main, R.id.edPrice, price);
        type(main, R.id.edInfo, "");
        click(main, R.id.btnOrder);
        waitFor("waiting screen", () -> screen() instanceof WaitDriverFragment);
    }

    /**
     * Asserts the newest dialog's message and returns the dialog, so the caller can press one of
     * its buttons.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Only the newest toast is compared, so a toast shown later with different text would keep
     * this waiting.
     */
    private void waitForToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newOrderIsSentAndWaitingOpens() {
        openClient();
        // Submitting the empty form shows the prompt for the missing source and creates no trip.
        click(main, R.id.btnOrder);
        dialog("Заполните поле Откуда");
        assertTrue(backend.trips().isEmpty());

        order("Дордой", "100");
        Backend.Trip trip = backend.trips().get(0);
        assertSame(backend.account(CLIENT), trip.client);
        assertEquals("Дордой", trip.source);
        assertEquals("Ала-Тоо", trip.destination);
        assertEquals("100", trip.price);
    }

    @Test
    public void waitingPromptRetriesRaisesAndBackCancels() {
        openClient();
        order("Дордой", "100");
        Backend.Trip trip = backend.trips().get(0);

        // Twenty seconds on the main looper's clock bring up the no-answer prompt. Its positive
        // button resends at the same price, so the toast still says 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        dialog(main.getString(R.string.no_one_answered)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Цена: 100");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The neutral button raises the price by 10, from 100 to 110, and the backend trip takes
        // the new price.
        dialog(main.getString(R.string.no_one_answered)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForToast("Цена: 110");
        assertEquals("110", trip.price);

        // A full back press (down then up) asks whether to cancel. The negative answer keeps
        // waiting, so the no-answer prompt comes again after another 20 seconds.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog("Отменить заказ?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Declining the no-answer prompt does not cancel either: the next back press still offers
        // cancelling, and only its positive answer rejects the trip.
        dialog(main.getString(R.string.no_one_answered)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog("Отменить заказ?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("order rejected", () -> trip.status.equals("rejected"));
        waitFor("new order form", () -> screen() instanceof NewOrderFragment);
    }

    @Test
    public void myOrdersListsOrdersAndTapRepeatsOne() {
        openClient();
        order("Дордой", "100");
        // While waiting the drawer holds only "cancel order".
        drawer(main, R.id.navigation_drawer, 0);
        dialog("Отменить заказ?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("order rejected", () -> backend.trips().get(0).status.equals("rejected"));
        waitFor("new order form", () -> screen() instanceof NewOrderFragment);

        // After the cancelled order, drawer item 1 opens the order history, whose single row is
        // that rejected order.
        drawer(main, R.id.navigation_drawer, 1);
        waitFor("my orders", () -> screen() instanceof MyOrdersFragment);
        ListView list = (ListView) main.findViewById(R.id.lstOrders);
        waitFor("order row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Дордой", ((TextView) row.findViewById(R.id.tvSource)).getText().toString());

        // Tapping the row fills the new-order form with its source and price.
        list.performItemClick(row, 0, 0);
        waitFor("form of the order", () -> screen() instanceof NewOrderFragment && main.findViewById(R.id.edFrom) != null);
        assertEquals("Дордой", ((EditText) main.findViewById(R.id.edFrom)).getText().toString());
        assertEquals("100", ((EditText) main.findViewById(R.id.edPrice)).getText().toString());
    }

    @Test
    public void mapShowsFreeDriverAndTapShowsHisDetails() {
        // The driver sits a little away from the client's fix. The car model, colour and number
        // set here are joined with spaces in `tvCar`.
        Backend.Account driver = backend.addDriver("0700111222", "Бакыт", 42.8746, 74.5698);
        driver.car_model = "Honda Fit";
        driver.car_color = "белая";
        driver.car_number = "01KG123";
        openClient();
        fix(42.8740, 74.5690);
        drawer(main, R.id.navigation_drawer, 2);
        waitFor("map", () -> screen() instanceof MapFragment && main.findViewById(R.id.mapview) != null);
        MapView map = (MapView) main.findViewById(R.id.mapview);
        waitFor("driver's marker", () -> marker(map, "Бакыт") != null);

        // A down and an up at the same point 50 ms apart make a tap, placed 5 pixels above the
        // marker's projected position.
        Point p = map.getProjection().toPixels(marker(map, "Бакыт").getPosition(), null);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        // One second of looper time lets the tap handler fill and show the driver panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, main.findViewById(R.id.llDriverInfo).getVisibility());
        assertEquals("Бакыт", ((TextView) main.findViewById(R.id.tvDriverName)).getText().toString());
        assertEquals("0700111222", ((TextView) main.findViewById(R.id.tvDriverPhone)).getText().toString());
        assertEquals("Honda Fit белая 01KG123", ((TextView) main.findViewById(R.id.tvCar)).getText().toString());
    }

    @Test
    public void ringingDriverIsOfferedAndAcceptedOrderShowsHim() {
        // The driver is stored in the same international form the call brings, so the number
        // matches him.
        backend.addDriver("+996700111222", "Бакыт", 42.8746, 74.5698);
        openClient();
        order("Дордой", "100");
        Backend.Trip trip = backend.trips().get(0);

        // The number comes in international form.
        ring("+996700111222");
        String question = main.getString(R.string.do_you_agree_with_the_driver);
        waitFor("accept dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Besides the accept dialog, the app adds a window holding `buttonClose`; it is found
        // among the window manager's views and shows the ringing driver's name.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View overlay = windows.getViews().stream()
                .filter(v -> v.findViewById(R.id.buttonClose) != null).findFirst().get();
        assertEquals("Бакыт", ((TextView) overlay.findViewById(R.id.tvDriverName)).getText().toString());

        // Accepting assigns the ringing driver to the trip, marks it taken, and switches to the
        // active-order map with his marker.
        dialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("order taken", () -> "taken".equals(trip.status));
        assertSame(backend.account("+996700111222"), trip.driver);
        waitFor("active order map", () -> screen() instanceof ActiveOrderFragment);
        MapView map = (MapView) main.findViewById(R.id.mapview);
        waitFor("driver on the map", () -> marker(map, "Бакыт") != null);
    }

    /**
     * Sends the phone-state broadcast the system sends for a ringing call, with the caller's
     * number.
     */
    private void ring(String phone) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phone));
    }

    @Test
    public void callIsCheckedOnlyWhileWaitingAndOnlyFromDrivers() throws Exception {
        // The first call comes before any order exists, and the second from a number with no
        // driver account. Neither may offer a driver.
        backend.addDriver("0700111222", "Бакыт", 42.8746, 74.5698);
        openClient();
        ring("0700111222");
        order("Дордой", "100");
        ring("0555999999");
        // A call broadcast sent without the app's permission, as another app sends it, is ignored.
        otherApp().sendBroadcast(new Intent(CallReceiver.CALL_END).putExtra("phone", "0700111222"));
        // After a second of run time, the test checks there is no overlay window, no driver on the
        // trip and no accept dialog.
        runFor(1000);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        assertTrue(windows.getViews().stream().noneMatch(v -> v.findViewById(R.id.buttonClose) != null));
        assertEquals(null, backend.trips().get(0).driver);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(last == null || !main.getString(R.string.do_you_agree_with_the_driver)
                .equals(shadowOf(last).getMessage().toString()));
    }

    /**
     * Returns the first map overlay that is a `Marker` with the given title, or null when none
     * matches yet, which lets `waitFor` poll on it.
     */
    static Marker marker(MapView map, String title) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle())) {
                return (Marker) overlay;
            }
        }
        return null;
    }
}
