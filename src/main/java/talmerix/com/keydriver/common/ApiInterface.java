/*
 * Declares a single Retrofit endpoint: a GET to driver/orders with time, lat and lon query
 * parameters, returning the wrapped order list as an Observable.
 */
package talmerix.com.keydriver.common;

import talmerix.com.keydriver.models.Order;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiInterface {
    @GET("driver/orders")
    Observable<ApiResponse<List<Order>>> driverFreeOrders(@Query("time")String lastOrderDate, @Query("lat") String lat, @Query("lon") String lon);

}
