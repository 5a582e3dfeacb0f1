/*
 * Reports a latitude and longitude to the location endpoint as query parameters with the token,
 * and reads a string-data Response.
 */
package talmerix.com.keydriver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Response;

public class SendLocationRequest extends BaseRequest<Response> {
    private String token;
    private double lat;
    private double lon;

    public SendLocationRequest(double lat, double lon, String token) {
        super(Response.class);
        this.token = token;
        this.lat = lat;
        this.lon = lon;

    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // Doubles are appended with Java's default formatting, so 55.75 becomes "55.75" while
        // 0.00001 becomes "1.0E-5".
        String url = MainActivity.host + "/api/v2/geo/location?lat=" + lat + "&lon=" + lon;
        return getForObject(url, setToken(token), Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
