/*
 * Builds Retrofit clients against the host in MainActivity plus "/api/v2/", with JSON conversion
 * and RxJava call adapters. When a token is present, an OkHttp interceptor rewrites every request.
 * It sends the token as the Basic-auth user name, asks for JSON, and appends
 * suppress_response_code=1. driverFreeOrders wraps the raw endpoint in a poll that repeats every
 * three seconds and delivers results on the Android main thread.
 */
package talmerix.com.keydriver.common;

import android.util.Base64;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.models.Order;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Query;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApiController implements ApiInterface {

    /**
     * Static, so each constructor call overwrites it for every instance. The constructor must run
     * before getApi builds a client.
     */
    public static String BASE_URL;

    private String token;

    public ApiController(String token){

        this.token = token;

        BASE_URL = MainActivity.host + "/api/v2/";

    }

    public ApiInterface getApi() {
        // Builds a new Retrofit and OkHttp client on every call. The polling code calls this on
        // each tick.
        return createAdapter().create(ApiInterface.class);
    }

    private Retrofit createAdapter() {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // With a null or empty token no interceptor is added, so requests carry neither the auth
        // header nor the extra query parameter.
        if(token != null && !token.isEmpty()) {
            String credentials = token + ":emptyPassword";
            // NO_WRAP keeps the Base64 text on one line, as an HTTP header value requires.
            final String basic =
                    "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            httpClient.addInterceptor(chain -> {
                Request original = chain.request();

                // Request customization: add query parameter
                HttpUrl originalHttpUrl = original.url();



                // The parameter is appended to whatever query the request already has, for example
                // time, lat and lon.
                HttpUrl url = originalHttpUrl.newBuilder()
                        .addQueryParameter("suppress_response_code", "1")
                        .build();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Authorization", basic)
                        .header("Accept", "application/json")
                        .method(original.method(), original.body())
                        .url(url);

                Request request = requestBuilder.build();
                return chain.proceed(request);
            });
        }

        OkHttpClient client = httpClient.build();
        return builder.client(client).build();
    }

    @Override
    public Observable<ApiResponse<List<Order>>> driverFreeOrders(@Query("time")String lastOrderDate, @Query("lat") String lat, @Query("lon") String lon) {

        // The first tick fires at once, then one fires every three seconds until unsubscribed. The
        // three arguments are captured once, so every poll sends the same time, lat and lon.
        // flatMap does not wait for earlier calls, so slow responses can overlap and arrive out of
        // order.
        return Observable
                .interval(0, 3, TimeUnit.SECONDS) // каждые 3 секунд запрос списка заказов
                .flatMap(t -> getApi().driverFreeOrders(lastOrderDate, lat, lon)
                                .subscribeOn(Schedulers.io())
                )
                .observeOn(AndroidSchedulers.mainThread());
    }




}
