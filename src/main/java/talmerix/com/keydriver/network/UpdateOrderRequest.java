/*
 * Sends one of three order actions (refresh, raise or reject) as a token-bearing GET and parses
 * the reply as Order.Response. The constructor chooses the endpoint once from a type constant.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Order;

public class UpdateOrderRequest extends BaseRequest<Order.Response> {
    public static final int TYPE_REFRESH = 1;
    public static final int TYPE_RAISE = 2;
    public static final int TYPE_REJECT = 3;
    private String url;
    private String token;

    /**
     * type must be TYPE_REFRESH, TYPE_RAISE or TYPE_REJECT. Any other value matches no case and
     * leaves url null.
     */
    public UpdateOrderRequest(int type, String token) {
        super(Order.Response.class);
        this.token = token;
        switch (type) {
            case TYPE_REFRESH:
                this.url = MainActivity.host + "/api/v2/client/order/refresh";
                break;
            case TYPE_RAISE:
                this.url = MainActivity.host + "/api/v2/client/order/raise";
                break;
            case TYPE_REJECT:
                this.url = MainActivity.host + "/api/v2/client/order/reject";
                break;
        }

    }

    @Override
    public Order.Response loadDataFromNetwork() throws Exception {

        return getForObject(url, setToken(token), Order.Response.class);
    }

    /**
     * All three action types share one key.
     */
    public String createCacheKey() {
        return getClass().getName();
    }
}
