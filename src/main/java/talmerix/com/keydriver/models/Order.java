/*
 * Jackson and Gson fill the fields through the no-argument constructor. Jackson writes only
 * non-null fields. The derived Date getters convert the second strings on demand and are hidden
 * from JSON. Parcelling carries every field except client, and the nested Response and List types
 * give Jackson concrete types for the backend's envelope.
 */
package talmerix.com.keydriver.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An order as the backend sends it, read by Jackson (RoboSpice) and Gson (Retrofit). The times
 * are Unix seconds as strings, so they can go back unencoded in a URL as the polling cursor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Order implements Parcelable {
    private String source;
    private String destination;
    private String price;
    private String description;
    /**
     * Not written to the parcel, so an order passed through an Intent or Bundle arrives with
     * client null.
     */
    private User client;
    /**
     * Unix seconds as a decimal string, for example "1500000000"; both time fields may be null.
     */
    private String created_at;
    private String updated_at;

    /**
     * Needed by Jackson and Gson, and by CREATOR, which fills the fields directly.
     */
    public Order() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public User getClient() {
        return client;
    }

    public void setClient(User client) {
        this.client = client;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Kept out of JSON so these derived values are never written back to the backend as extra
     * properties.
     */
    @JsonIgnore
    public Date getDateCreated_at() {
        return toDate(created_at);
    }

    @JsonIgnore
    public Date getDateUpdated_at() {
        return toDate(updated_at);
    }

    private static Date toDate(String unixSeconds) {
        // Multiplies as a long, so large second counts do not overflow: "1500000000" becomes
        // 1500000000000 milliseconds. A non-numeric string throws NumberFormatException, and null
        // gives null.
        return unixSeconds == null ? null : new Date(Long.parseLong(unixSeconds) * 1000L);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes must stay in the same order as the reads in createFromParcel, since a parcel is
        // read back by position only.
        out.writeString(source);
        out.writeString(destination);
        out.writeString(price);
        out.writeString(description);
        out.writeString(created_at);
        out.writeString(updated_at);
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            Order o = new Order();
            o.source = in.readString();
            o.destination = in.readString();
            o.price = in.readString();
            o.description = in.readString();
            o.created_at = in.readString();
            o.updated_at = in.readString();
            return o;
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Wrapper for responses that carry a single order.
     */
    public static class Response extends BaseResponse<Order> {
    }

    /**
     * Concrete list type so Jackson can bind a JSON array of orders without generic type
     * information.
     */
    public static class List extends ArrayList<Order> {
        /**
         * Its data field binds directly to a JSON array of orders.
         */
        public static class Response extends BaseResponse<List> {
            @Override
            public void setData(List data) {
                this.data = data;
            }
        }
    }
}
