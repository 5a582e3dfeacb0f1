package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.fragments.NewOrderFragment;

public class SignInTest extends AppTestBase {

    @Test
    public void phoneAndCodeGiveTokenAndOpenClientScreen() {
        MainActivity main = signIn("0555000001", MainActivity.class);
        assertEquals(backend.account("0555000001").token,
                PreferenceManager.getDefaultSharedPreferences(app).getString("token", ""));
        waitFor("new order form", () -> main.getFragmentManager().findFragmentById(R.id.container)
                instanceof NewOrderFragment);
    }

    @Test
    public void emptyOrWrongCodeKeepsTheCodeForm() {
        LoginActivity login = codeForm("0555000001");

        // With the code field still empty, pressing enter must show the enter-code alert.
        click(login, R.id.btnEnter);
        assertEquals(login.getString(R.string.enter_code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Codes are four digits; this picks one that cannot match the code just sent.
        String wrong = backend.codeFor("0555000001").equals("0000") ? "1111" : "0000";
        type(login, R.id.edCode, wrong);
        click(login, R.id.btnEnter);
        waitFor("refusal", () -> "Error: Неверный код".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // No started activity shows that the wrong code signed nobody in.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownSavedTokenStaysOnLogin() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "stale").commit();
        LoginActivity login = start(LoginActivity.class, null);
        waitFor("refusal", () -> "Error: Неизвестный токен".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedTokenOpensSavedModeScreenAfterSplash() {
        signInDriver("0700111222");
        LoginActivity again = start(LoginActivity.class, null);
        // Finishing comes only once the token check answers, so it is awaited, not asserted.
        waitFor("token checked", again::isFinishing);
        Dialog splash = ShadowDialog.getLatestDialog();
        // The exact class rules out an AlertDialog, so this is the splash.
        assertEquals(Dialog.class, splash.getClass());
        assertTrue(shadowOf(splash).hasBeenDismissed());
        startedActivity(DriverActivity.class);
    }
}
