package talmerix.com.keydriver.common;

import talmerix.com.keydriver.MainActivity;

import org.springframework.http.HttpMethod;
import org.springframework.http.converter.StringHttpMessageConverter;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Loads a named info page from the backend as HTML.
 */
public class InfoRequest extends SpringAndroidSpiceRequest<String> {
    private String name;

    public InfoRequest(String name) {
        super(String.class);
        // The name goes into the path unencoded, so a "/" or "?" in it changes the URL.
        this.name = name;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        // The service's template reads JSON only, so the page is read as text here.
        return getRestTemplate().execute(MainActivity.host + "/api/v2/info/" + name, HttpMethod.GET, null,
                response -> new StringHttpMessageConverter().read(String.class, response));
    }

    /**
     * Class name plus page name, so each page is cached apart; a null name gives a key ending in
     * "null".
     */
    public String createCacheKey() {
        return getClass().getName() + name;
    }
}
