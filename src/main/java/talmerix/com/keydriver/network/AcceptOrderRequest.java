/*
 * Sends a GET to the order accept endpoint with the phone as a query parameter and the token
 * passed through setToken, and parses the reply as Order.Response.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Order;

public class AcceptOrderRequest extends BaseRequest<Order.Response> {
    private String token;
    private String phone;

    public AcceptOrderRequest(String phone, String token) {
        super(Order.Response.class);
        this.token = token;
        this.phone = phone;
    }

    @Override
    public Order.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/client/order/accept?" +
                "phone=" + phone;
        return getForObject(url,setToken(token), Order.Response.class);
    }

    /**
     * Every instance yields the same key, whatever phone or token it carries.
     */
    public String createCacheKey() {
        return getClass().getName();
    }
}
