/*
 * Sends the username and code to the register endpoint with a plain RestTemplate GET and reads
 * back a single user record.
 */
package talmerix.com.keydriver.network;

import android.util.Log;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.models.User;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class TokenRequest extends SpringAndroidSpiceRequest<User.Response> {
    private String username;
    private String code;

    public TokenRequest(String username, String code) {
        super(User.Response.class);
        this.username = username;
        this.code = code;
    }

    @Override
    public User.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/register/user?code=" + code + "&username=" + username;
        // The logged URL replaces the code with asterisks, so the code value is not written to the
        // log, while the username is.
        Log.d("GetTOKEN-URL", MainActivity.host + "/api/v2/register/user?code=***&username=" + username);
        return getRestTemplate().getForObject(url, User.Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
