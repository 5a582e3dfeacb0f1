/*
 * Binds each Order to a row inflated from item_order, filling the update time, source, optional
 * destination, optional price and optional description. Rows are recycled through convertView, so
 * every optional section has its visibility set both ways on each bind. The Order list passed to
 * the constructor is kept and read directly by getView and get.
 */
package talmerix.com.keydriver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.models.Order;

import java.text.DateFormat;
import java.util.List;

public class MyOrdersAdapter extends ArrayAdapter<Order> {


    private Context context;
    /**
     * The list passed to the constructor; getView and get index into it.
     */
    private List<Order> items;

    public MyOrdersAdapter(Context context, int textViewResourceId,List<Order> items) {
        super(context, textViewResourceId,items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row already holds the item_order views, so the layout is inflated only when
        // there is nothing to reuse.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_order, null);
        }

        Order o = items.get(position);

        if (o != null) {
            TextView tvUpdatedAt = (TextView) v.findViewById(R.id.tvUpdatedAt);
            TextView tvSource = (TextView) v.findViewById(R.id.tvSource);
            TextView tvDestination = (TextView) v.findViewById(R.id.tvDestination);

            TextView tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);

            RelativeLayout rlTo = (RelativeLayout) v.findViewById(R.id.rlTo);
            RelativeLayout rlPrice = (RelativeLayout) v.findViewById(R.id.rlPrice);

            // Both formats follow the device's locale and 12/24-hour setting.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            // Date and time come from the same value and are joined with a space, giving one line
            // such as a short date followed by a clock time.
            tvUpdatedAt.setText(dateFormat.format(o.getDateUpdated_at()) + " " + timeFormat.format(o.getDateUpdated_at()));
            tvSource.setText(o.getSource());

            // An empty destination hides the whole "to" row. Otherwise the row is shown again,
            // because a recycled row may have been hidden for an earlier order.
            if (o.getDestination().equals("")) {
                rlTo.setVisibility(View.GONE);
            } else {
                tvDestination.setText(o.getDestination());
                rlTo.setVisibility(View.VISIBLE);
            }

            // A null price hides the price row. Otherwise the row is shown and the price is turned
            // into text by string concatenation, so 150 displays as "150".
            if (o.getPrice() == null) {
                rlPrice.setVisibility(View.GONE);
            } else {
                rlPrice.setVisibility(View.VISIBLE);
                tvPrice.setText("" + o.getPrice());
            }
            // An empty description hides its TextView. A non-empty one is shown and set.
            if (o.getDescription().equals("")) {
                tvDescription.setVisibility(View.GONE);
                tvDescription.setText(o.getDescription());
            } else {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setText(o.getDescription());
            }
            if (o.getDescription().equals("")) {
                tvDescription.setVisibility(View.GONE);
                tvDescription.setText(o.getDescription());
            } else {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setText(o.getDescription());
            }
        }

        return v;

    }

    /**
     * Returns the entry from the list held by this adapter, at the same index getView uses.
     */
    public Order get(int position) {
        return items.get(position);
    }

}
