/*
 * Fetches driver records as a user list, either all drivers or the current driver depending on the
 * constructor. Unless setFirst was called beforehand, each load waits four seconds before the GET,
 * which paces repeated polling.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.User;

public class CarsRequest extends BaseRequest<User.List.Response> {
    private String token;
    private String url;
    private boolean first = false;

    public CarsRequest(String token) {
        super(User.List.Response.class);
        this.token = token;
        this.url = MainActivity.host + "/api/v2/client/drivers";

    }

    /**
     * The two-argument form targets the current-driver endpoint instead of the full driver list.
     */
    public CarsRequest(String token, String my) {
        super(User.List.Response.class);
        this.token = token;
        this.url = MainActivity.host + "/api/v2/client/driver/current";
    }

    public void setFirst(){
        first = true;
    }

    @Override
    public User.List.Response loadDataFromNetwork() throws Exception {
        // Polling delay, skipped for the first request
        if (!first)
            Thread.sleep(4000);
        return getForObject(url, setToken(token), User.List.Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
