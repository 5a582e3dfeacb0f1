/*
 * Subclasses build their calls through these helpers, which share one header builder. A GET gets
 * its headers through setToken and getForObject, while a POST adds a JSON content type to the same
 * headers in postForObject.
 */
package talmerix.com.keydriver.common;

import android.util.Base64;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Base of the RoboSpice requests: the token goes as the Basic auth user name with a fixed
 * password part, as ApiController sends it, and JSON is asked for.
 */
public abstract class BaseRequest<T> extends SpringAndroidSpiceRequest<T> {

    public BaseRequest(Class<T> clazz) {
        super(clazz);
    }

    private static HttpHeaders headers(String token) {
        HttpHeaders headers = new HttpHeaders();
        // For a token "abc", the header becomes "Basic " plus the Base64 of "abc:emptyPassword".
        // NO_WRAP keeps the encoded value free of line breaks, which a header value must not
        // contain.
        String credentials = token + ":emptyPassword";
        headers.set("Authorization",
                "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }

    /**
     * The entity carries headers only and no body, as a GET needs.
     */
    protected HttpEntity<?> setToken(String token) {
        return new HttpEntity<Object>(headers(token));
    }

    protected T getForObject(String url, HttpEntity<?> entity, Class<T> clazz) {
        // exchange is used so the entity's auth headers go with the GET.
        return getRestTemplate().exchange(url, HttpMethod.GET, entity, clazz).getBody();
    }

    protected T postForObject(String url, String token, Object body, Class<T> clazz) {
        HttpHeaders headers = headers(token);
        // Only the POST declares a JSON body; the GET helper sends Accept alone.
        headers.setContentType(MediaType.APPLICATION_JSON);
        return getRestTemplate().postForObject(url, new HttpEntity<Object>(body, headers), clazz);
    }
}
