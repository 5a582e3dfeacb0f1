/*
 * Checks the stored token against the token check endpoint and reads the reply as a single user.
 * No other parameters are sent.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.User;

public class CheckTokenRequest extends BaseRequest<User.Response> {
    private String token;

    public CheckTokenRequest( String token) {
        super(User.Response.class);
        this.token = token;

    }

    @Override
    public User.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/token/check";
        return getForObject(url, setToken(token), User.Response.class);
    }

    /**
     * Every instance gets the same key, because the token is not part of it.
     */
    public String createCacheKey() {
        return getClass().getName();
    }
}
