/*
 * Asks the call check endpoint about the given phone and parses the reply as a single user,
 * sending the token through setToken.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.User;

public class CheckDriverRequest extends BaseRequest<User.Response> {
    private String token;
    private String phone;

    public CheckDriverRequest(String phone, String token) {
        super(User.Response.class);
        this.token = token;
        this.phone = phone;

    }

    @Override
    public User.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/client/call/check?phone=" + phone;


        return getForObject(url, setToken(token), User.Response.class);
    }

    /**
     * The key is constant per class, so any two checks share one key, even for different phones.
     */
    public String createCacheKey() {
        return getClass().getName();
    }
}
