/*
 * Asks the server to buy the tariff with the given integer id through an authenticated GET on
 * /api/v2/driver/payment/buy, and returns the generic Response status.
 */
package talmerix.com.keydriver.driver.network;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.common.BaseRequest;
import talmerix.com.keydriver.models.Response;

public class SelectTarifRequest extends BaseRequest<Response> {

    private int tarif;
    private String token;

    public SelectTarifRequest(String token, int tarif) {
        super(Response.class);
        this.token = token;
        this.tarif = tarif;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // For example, tarif 3 gives the path /api/v2/driver/payment/buy?tarif=3 after the host
        // prefix.
        String url = MainActivity.host+"/api/v2/driver/payment/buy?tarif="+tarif;
        return getForObject(url,setToken(token),Response.class);
    }

    public String createCacheKey() {
        return getClass().getName();
    }
}
