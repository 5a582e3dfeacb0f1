/*
 * Sends the username to the register endpoint with a plain RestTemplate GET and reads a
 * string-data Response. Unlike the BaseRequest subclasses, it attaches no token.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.models.Response;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class CodeRequest extends SpringAndroidSpiceRequest<Response> {
    private String username;

    public CodeRequest(String username) {
        super(Response.class);
        this.username = username;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/register/user?username=" + username;
        return getRestTemplate().getForObject(url, Response.class);
    }

    /**
     * One shared key for all usernames.
     */
    public String createCacheKey() {
        return getClass().getName();
    }
}
