/*
 * Posts the given order as the request body to the orders endpoint with the token, and parses the
 * server's reply as Order.Response.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Order;

public class CreateOrderRequest extends BaseRequest<Order.Response> {
    private String token;
    private Order order;

    public CreateOrderRequest(Order order,String token) {
        super(Order.Response.class);
        this.token = token;
        this.order = order;

    }

    @Override
    public Order.Response loadDataFromNetwork() throws Exception {
        String url = MainActivity.host + "/api/v2/client/orders";
        // Unlike the GET requests, this passes the raw token to postForObject rather than through
        // setToken.
        return postForObject(url, token,order, Order.Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
