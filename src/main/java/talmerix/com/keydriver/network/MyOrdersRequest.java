/*
 * Loads the caller's orders as an order list. The one-argument constructor uses the passenger
 * endpoint and the two-argument constructor uses the driver endpoint. The driver field tags the
 * variant so each one gets its own cache key.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Order;

public class MyOrdersRequest extends BaseRequest<Order.List.Response> {
    private String token;
    String url;
    String driver;

    public MyOrdersRequest( String token ) {
        super(Order.List.Response.class);
        this.token = token;
        this.url = MainActivity.host + "/api/v2/client/orders/my";
        this.driver = "passenger";
    }

    public MyOrdersRequest( String token, String driver ) {
        super(Order.List.Response.class);
        this.token = token;
        this.url = MainActivity.host + "/api/v2/driver/orders/my";
        this.driver = driver;
    }

    @Override
    public Order.List.Response loadDataFromNetwork() throws Exception {
        return getForObject(url, setToken(token), Order.List.Response.class);
    }

    /**
     * Example: the passenger form gives the class name followed by "passenger", and the driver
     * form appends whatever string was passed.
     */
    public String createCacheKey() {
        return getClass().getName() + driver;
    }
}
