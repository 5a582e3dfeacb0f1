/*
 * Sends an authenticated GET to /api/v2/user, after the host prefix from MainActivity, and parses
 * the reply into User.Response. The token given to the constructor goes through the base class's
 * setToken on each load.
 */
package talmerix.com.keydriver.driver.network;

import android.util.Log;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.User;

public class BalanceRequest extends BaseRequest<User.Response> {

    private String token;

    public BalanceRequest(String token) {
        super(User.Response.class);
        this.token = token;
    }

    @Override
    public User.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host+"/api/v2/user";
        Log.d("BalanceRequest", "loadDataFromNetwork");
        return getForObject(url,setToken(token),User.Response.class);
    }

    /**
     * All instances return this one key, the class name.
     */
    public String createCacheKey() {
        return getClass().getName();
    }
}
