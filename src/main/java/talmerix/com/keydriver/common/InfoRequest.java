package talmerix.com.keydriver.common;

import talmerix.com.keydriver.MainActivity;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Loads a named info page from the backend as HTML.
 */
public class InfoRequest extends SpringAndroidSpiceRequest<String> {
    private String name;

    public InfoRequest(String name) {
        super(String.class);
        this.name = name;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(MainActivity.host + "/api/v2/info/" + name, String.class);
    }

    public String createCacheKey() {
        return getClass().getName() + name;
    }
}
