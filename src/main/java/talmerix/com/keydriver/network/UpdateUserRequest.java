/*
 * Posts the given user object as the request body to the user update endpoint with the token, and
 * reads back a single user.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.User;

public class UpdateUserRequest extends BaseRequest<User.Response> {


    private String token;
    private User user;

    public UpdateUserRequest(User user, String token) {
        super(User.Response.class);
        this.token = token;
        this.user = user;

    }

    @Override
    public User.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/user/update";
        // As in CreateOrderRequest, the raw token goes to postForObject rather than through
        // setToken.
        return postForObject(url, token, user, User.Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
