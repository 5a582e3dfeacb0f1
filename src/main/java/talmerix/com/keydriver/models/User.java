/*
 * Carries a user or driver record to and from JSON: credentials, name, car details, coordinates,
 * balance and driver time. The name and car text getters turn both null and the literal string
 * "null" into empty strings, and getGeoPoint builds a map point from the coordinates. Nested List
 * and Response types wrap a list of users or a single user in the shared response envelope used by
 * the network requests.
 */
package talmerix.com.keydriver.models;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.osmdroid.util.GeoPoint;

/**
 * Unknown JSON properties are skipped on read, and null fields are left out on write. Because
 * serialization reads the getters, the name, car number, car model and car color fields are
 * written as empty strings when unset instead of being omitted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class User {
    private String username;
    private Integer id;
    private String token;
    private String name;
    private String car_number;
    private Double lat;
    private Double lon;
    private String car_model;
    private String car_color;
    private String registration_id;
    private Integer balance;
    private Integer driver_time;

    public Integer getBalance() {
        return balance;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    public Integer getDriver_time() {
        return driver_time;
    }

    public void setDriver_time(Integer driver_time) {
        this.driver_time = driver_time;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        // Example: a name of null or "null" both yield "", while "abc" is returned unchanged.
        return name != null && !name.equals("null") ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCar_number() {
        return car_number != null && !car_number.equals("null") ? car_number : "";
    }

    public void setCar_number(String car_number) {
        this.car_number = car_number;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getCar_model() {
        return car_model != null && !car_model.equals("null") ? car_model : "";
    }

    public void setCar_model(String car_model) {
        this.car_model = car_model;
    }

    public String getCar_color() {
        return car_color != null && !car_color.equals("null") ? car_color : "";
    }

    public void setCar_color(String car_color) {
        this.car_color = car_color;
    }

    public String getRegistration_id() {
        return registration_id;
    }

    public void setRegistration_id(String registration_id) {
        this.registration_id = registration_id;
    }

    /**
     * Kept out of JSON. lat and lon must be non-null, since unboxing a null Double throws
     * NullPointerException.
     */
    @JsonIgnore
    public GeoPoint getGeoPoint() {
        return new GeoPoint(getLat(), getLon());
    }

    /**
     * List of users. Inside User this name hides java.util.List, so the bare name List here means
     * this class.
     */
    public static class List extends ArrayList<User> {
        public static class Response extends BaseResponse<List> {
            @Override
            public void setData(List data) {
                this.data = data;
            }

        }
    }

    public static class Response extends BaseResponse<User> {
    }
}
