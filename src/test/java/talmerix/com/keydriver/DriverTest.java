/*
 * Drives the driver side, `DriverActivity`, against the in-process `backend`. Tests cover the
 * polled free-order list and calling a client once paid time is bought. They also cover the
 * incremental poll that adds only newer orders, and the list clearing on a backend failure. The
 * remaining tests cover the driver's own orders, balance and tariff purchase, and settings.
 * Helpers share the `driver` field set by `signInDriver`, and `open` switches screens through the
 * drawer.
 */
package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import talmerix.com.keydriver.backend.Backend;
import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.driver.fragments.BalanceFragment;
import talmerix.com.keydriver.driver.fragments.MyOrdersFragment;
import talmerix.com.keydriver.driver.fragments.OrdersFragment;
import talmerix.com.keydriver.driver.fragments.SettingsFragment;
import talmerix.com.keydriver.models.Order;

public class DriverTest extends AppTestBase {

    private static final String DRIVER = "0700111222";
    private DriverActivity driver;

    private Fragment screen() {
        return driver.getFragmentManager().findFragmentById(R.id.driver_container);
    }

    /**
     * Picks a drawer item and waits for both the fragment type and one of its views, so the caller
     * can use that view right away.
     */
    private void open(int item, Class<? extends Fragment> type, int view) {
        drawer(driver, R.id.driver_navigation_drawer, item);
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && driver.findViewById(view) != null);
    }

    private String text(int id) {
        return ((TextView) driver.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper lets the tariff dialog appear before the item at `position` is
     * clicked.
     */
    private void buyTarif(int position) {
        click(driver, R.id.btnStartTour);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }

    /**
     * Reads the next started activity, so callers clear the queue just before the tap that should
     * place the call.
     */
    private void assertCalled(String phone) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phone, call.getDataString());
    }

    @Test
    public void freeOrdersArePolledNewestFirstAndCallNeedsPaidTime() {
        // Orders 1 to 16 get phones 0555000011 to 0555000026, with order 16 the newest.
        for (int i = 1; i <= 16; i++) {
            backend.placeOrder("05550000" + (10 + i), "Адрес " + i, "100");
        }
        driver = signInDriver(DRIVER);
        ListView list = (ListView) driver.findViewById(R.id.lstOrders);
        // Only 14 of the 16 appear, newest first: positions 0 to 13 hold orders 16 down to 3.
        waitFor("orders", () -> list.getAdapter().getCount() == 14);
        assertEquals("Адрес 16", ((Order) list.getAdapter().getItem(0)).getSource());
        assertEquals("Адрес 3", ((Order) list.getAdapter().getItem(13)).getSource());
        // With no paid time the time label is empty, and tapping an order shows the must-pay
        // prompt instead of calling.
        assertEquals("", text(R.id.tvDriverTime));

        list.performItemClick(null, 0, 0);
        assertEquals(driver.getString(R.string.must_pay),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With 100 on the balance, tariff 0 gives paid time, and back on the list a tap calls the
        // newest order's client, phone 0555000026.
        backend.topUp(DRIVER, 100);
        open(2, BalanceFragment.class, R.id.btnStartTour);
        buyTarif(0);
        waitFor("paid time", () -> backend.account(DRIVER).paidUntil > 0);
        open(0, OrdersFragment.class, R.id.lstOrders);
        ListView paid = (ListView) driver.findViewById(R.id.lstOrders);
        waitFor("orders with phones", () -> paid.getAdapter().getCount() == 14);
        assertFalse(text(R.id.tvDriverTime).isEmpty());
        shadowOf(app).clearNextStartedActivities();
        paid.performItemClick(null, 0, 0);
        assertCalled("0555000026");
    }

    @Test
    public void laterOrderComesOnceOnTop() throws Exception {
        backend.placeOrder("0555000011", "Адрес 1", "100");
        backend.placeOrder("0555000012", "Адрес 2", "100");
        driver = signInDriver(DRIVER);
        ListView list = (ListView) driver.findViewById(R.id.lstOrders);
        waitFor("orders", () -> list.getAdapter().getCount() == 2);
        // Times are in seconds: the new order is a second later than the cursor.
        Thread.sleep(1100);
        backend.placeOrder("0555000013", "Адрес 3", "100");
        waitFor("new order", () -> list.getAdapter().getCount() == 3);
        assertEquals("Адрес 3", ((Order) list.getAdapter().getItem(0)).getSource());
        // Two more polls bring nothing again.
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 3, so the later polls did not add the new order again.
        assertEquals(3, list.getAdapter().getCount());

        // A failing backend empties the list.
        backend.down = true;
        waitFor("list emptied after an error", () -> list.getCount() == 0);
        // Back on the list after another screen, the cleared orders are fetched again.
        backend.down = false;
        open(1, MyOrdersFragment.class, R.id.lstOrders);
        driver.onBackPressed();
        waitFor("orders again", () -> screen() instanceof OrdersFragment
                && ((ListView) driver.findViewById(R.id.lstOrders)).getCount() == 3);
    }

    @Test
    public void myOrdersListsTakenOrdersAndTapCallsClient() {
        driver = signInDriver(DRIVER);
        // One order is taken by this driver and one is left free; only his own order is listed,
        // and tapping it calls its client.
        Backend.Trip trip = backend.placeOrder("0555000001", "Дордой", "150");
        trip.driver = backend.account(DRIVER);
        trip.status = "taken";
        backend.placeOrder("0555000002", "Ошский рынок", "100");

        open(1, MyOrdersFragment.class, R.id.lstOrders);
        ListView list = (ListView) driver.findViewById(R.id.lstOrders);
        waitFor("his order", () -> list.getAdapter().getCount() == 1);
        assertEquals("Дордой", ((Order) list.getAdapter().getItem(0)).getSource());
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, 0, 0);
        assertCalled("0555000001");
    }

    @Test
    public void balanceShowsAccountAndTarifIsBoughtOnlyWithMoney() throws Exception {
        driver = signInDriver(DRIVER);
        open(2, BalanceFragment.class, R.id.btnStartTour);
        // A new account shows its id, a zero balance and zero paid time as "0ч 0м ", and loads the
        // how-to-pay page into the web view.
        waitFor("balance", () -> !text(R.id.tvDriverBalance).isEmpty());
        assertEquals("" + backend.account(DRIVER).id, text(R.id.tvDriverId));
        assertEquals("0", text(R.id.tvDriverBalance));
        assertEquals("0ч 0м ", text(R.id.tvDriverTime));
        WebView page = (WebView) driver.findViewById(R.id.wvHowToPay);
        waitFor("how to pay", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Как пополнить баланс"));

        // With a zero balance, tariff 0 is refused with a toast carrying the backend's error text.
        buyTarif(0);
        waitFor("refusal", () -> "Error: Недостаточно средств на балансе".equals(ShadowToast.getTextOfLatestToast()));

        backend.topUp(DRIVER, 600);
        // The app takes the balance from its cache for a second.
        Thread.sleep(1000);
        // Tariff 1 takes 600 down to 100, so it costs 500. The time shows 7 days, or one minute
        // less if a minute passed before it is displayed.
        buyTarif(1);
        waitFor("new balance", () -> text(R.id.tvDriverBalance).equals("100"));
        assertTrue(text(R.id.tvDriverTime).matches("7д 0ч 0м |6д 23ч 59м "));
    }

    @Test
    public void settingsAreKeptAndSent() {
        // Saved settings reach the backend account and are shown again after leaving the screen
        // and returning.
        driver = signInDriver(DRIVER);
        open(3, SettingsFragment.class, R.id.btnSave);
        type(driver, R.id.etDriverName, "Бакыт");
        type(driver, R.id.etCarModel, "Honda Fit");
        type(driver, R.id.etCarColor, "белая");
        type(driver, R.id.etCarNumber, "01KG123");
        click(driver, R.id.btnSave);
        Backend.Account account = backend.account(DRIVER);
        waitFor("settings on the backend", () -> "01KG123".equals(account.car_number));
        assertEquals("Бакыт", account.name);
        assertEquals("Honda Fit", account.car_model);
        assertEquals("белая", account.car_color);

        open(0, OrdersFragment.class, R.id.lstOrders);
        open(3, SettingsFragment.class, R.id.btnSave);
        assertEquals("Бакыт", text(R.id.etDriverName));
        assertEquals("01KG123", text(R.id.etCarNumber));
    }
}
