/*
 * Fetches the driver's order list with a GET on /api/v2/driver/orders, passing the last order time
 * and the driver's latitude and longitude as query parameters. Unless setFirst has been called,
 * each load waits two seconds before sending. Only a request flagged as first goes out at once.
 */
package talmerix.com.keydriver.driver.network;

import android.util.Log;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Order;

public class OrdersRequest extends BaseRequest<Order.List.Response> {

    private String token;
    private String lastOrderDate;
    private String lat;
    private String lon;

    private boolean first = false;

    public OrdersRequest(String token, String lastOrderDate, String lat, String lon) {
        super(Order.List.Response.class);
        this.token = token;
        this.lastOrderDate = lastOrderDate;
        this.lat = lat;
        this.lon = lon;
        Log.d("ORDERS","OrdersRequest constructor");
    }

    /**
     * Must be called before the request is executed, because the flag is read inside
     * loadDataFromNetwork.
     */
    public void setFirst() {
        this.first = true;
    }

    @Override
    public Order.List.Response loadDataFromNetwork() throws Exception {
        if (!first) Thread.sleep(2000);
        // The values are joined as plain strings, so a null argument shows up as the literal text
        // null in the query.
        String url = MainActivity.host+"/api/v2/driver/orders?time="+lastOrderDate+"&lat="+lat+"&lon="+lon;
        Log.d("ORDERS","loadDataFromNetwork");
        return getForObject(url,setToken(token),Order.List.Response.class);
    }


    public String createCacheKey() {
        return getClass().getName();
    }
}
