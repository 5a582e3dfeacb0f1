package talmerix.com.keydriver.driver.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.models.Order;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * List adapter for driver order rows; reads from the list it was given, so changes to that list
 * show after notifyDataSetChanged().
 */
public class OrdersAdapter extends ArrayAdapter<Order> {

    private Context context;
    private List<Order> items;
    private LayoutInflater mInflater;

    public OrdersAdapter(Context context, int textViewResourceId, List<Order> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        TextView elapsedtime;
        TextView source;
        TextView destination;
        TextView price;
        TextView description;
        RelativeLayout rlDestination;
        RelativeLayout rlPrice;
    }

    @Override
    public int getCount() {
        // Reports the backing list's current size, so rows track whatever the caller has added or
        // removed.
        Log.d("KEYD_ANIM", "getCount(): " + items.size());
        return items.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Log.d("KEYD_ANIM", "getView for position " + position + ", v is " + ((v == null) ? "null" : "begin rec"));
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the view supplied by ListView is null.
        if (v == null) {
            // A null parent means the row's layout params from the XML root are not applied.
            v = mInflater.inflate(R.layout.driver_item_order, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.elapsedtime = (TextView) v.findViewById(R.id.tvElapsedTime);
            holder.source = (TextView) v.findViewById(R.id.tvSource);
            holder.destination = (TextView) v.findViewById(R.id.tvDestination);
            holder.price = (TextView) v.findViewById(R.id.tvPrice);
            holder.description = (TextView) v.findViewById(R.id.tvDescription);
            holder.rlDestination = (RelativeLayout) v.findViewById(R.id.rlTo);
            holder.rlPrice = (RelativeLayout) v.findViewById(R.id.rlPrice);
            v.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) v.getTag();
        }

        // Bind the data efficiently with the holder.
        Order o = items.get(position);
        if (o != null) {
            // Built on each bind because SimpleDateFormat is not thread-safe; the zone is fixed,
            // so times show the same on any device setting.
            SimpleDateFormat sdfCurrent = new SimpleDateFormat("d MMM y HH:mm:ss");
            sdfCurrent.setTimeZone(TimeZone.getTimeZone("Asia/Bishkek"));
            holder.elapsedtime.setText(sdfCurrent.format(o.getDateCreated_at()));
            holder.source.setText(o.getSource());
            // Destination, price and description rows are hidden when empty; each branch resets
            // visibility because recycled rows keep the previous order's state.
            if (o.getDestination().equals("")) {
                holder.rlDestination.setVisibility(View.GONE);
            } else {
                holder.destination.setText(o.getDestination());
                holder.rlDestination.setVisibility(View.VISIBLE);
            }
            if (o.getPrice() == null) {
                holder.rlPrice.setVisibility(View.GONE);
            } else {
                holder.rlPrice.setVisibility(View.VISIBLE);
                // Concatenation turns the price into its string form for display.
                holder.price.setText(o.getPrice() + "");
            }
            // Like destination, a null description throws rather than hiding.
            if (o.getDescription().equals("")) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(o.getDescription());
            }
        } else {
            // A null order leaves a recycled row showing its previous contents.
            Log.d("KEYD_ANIM", "Order is null in OrdersAdapter!");
        }

        return v;
    }

    /**
     * Returns the order at a list position, as used by item click handlers.
     */
    public Order get(int position) {
        return items.get(position);
    }
}
