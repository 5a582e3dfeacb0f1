/*
 * POSTs the given User to /api/v2/user/update with the token and parses the reply as
 * User.Response. SettingsFragment sends it after saving the driver's details locally.
 */
package talmerix.com.keydriver.driver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.User;

public class UpdateDriverRequest extends BaseRequest<User.Response> {

    private String token;
    private User user;

    public UpdateDriverRequest(User user, String token) {
        super(User.Response.class);
        this.token = token;
        this.user = user;
    }

    @Override
    public User.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host+"/api/v2/user/update";
        // Unlike the GET requests here, this passes the raw token straight to postForObject rather
        // than through setToken.
        return postForObject(url,token,user,User.Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
