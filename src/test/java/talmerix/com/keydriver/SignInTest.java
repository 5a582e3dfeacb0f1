package talmerix.com.keydriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void phoneAndCodeGiveTokenAndOpenClientScreen() {
        MainActivity main = signIn("0555000001", MainActivity.class);
        assertEquals(backend.account("0555000001").token,
                PreferenceManager.getDefaultSharedPreferences(app).getString("token", ""));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container)
                instanceof talmerix.com.keydriver.fragments.NewOrderFragment);
    }
}
