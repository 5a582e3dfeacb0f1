/*
 * Lists the orders tied to the current driver and lets a tap on one pass its client's username to
 * call. Creating the view builds the adapter over orderList and fires one MyOrdersRequest with a
 * one-minute cache; the listener refills that same list in place and notifies the adapter. Tapping
 * a row hands the order to onOrderSelected, which acts only when a client with a non-empty
 * username is attached.
 */
package talmerix.com.keydriver.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.adapters.MyOrdersAdapter;
import talmerix.com.keydriver.models.Order;
import talmerix.com.keydriver.network.MyOrdersRequest;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class MyOrdersFragment extends DriverBaseFragment {

    private ListView lstOrders;
    private ProgressBar progressBar;
    private MyOrdersAdapter ordersAdapter;

    /**
     * The adapter is given this exact instance, so results must be copied into it in place rather
     * than replacing the field.
     */
    private Order.List orderList = new Order.List();

    public MyOrdersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiced();
        setTitle(getActivity().getString(R.string.menu_my_orders));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);
        initUIComponents(rootView);
        performRequest();
        return rootView;
    }

    private void initUIComponents(View v) {
        lstOrders = (ListView) v.findViewById(R.id.lstOrders);
        ordersAdapter = new MyOrdersAdapter(getActivity(), R.layout.driver_item_order, orderList);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        lstOrders.setAdapter(ordersAdapter);
        lstOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                Order o = ordersAdapter.get(position);
                onOrderSelected(o);
            }
        });
    }

    protected void performRequest() {
        MyOrdersRequest request = new MyOrdersRequest(token, "driver");
        // A response cached within the last minute is reused instead of making a new call.
        spiceManager.execute(request, request.createCacheKey(), DurationInMillis.ONE_MINUTE,
                new OrderListRequestListener());
    }

    protected void onOrderSelected(Order o) {
        // Orders without a client, or whose client username is empty, do nothing on tap.
        if (o.getClient() != null) {
            if (!o.getClient().getUsername().equals("")) {
                call(o.getClient().getUsername());
            }
        }
    }

    public class OrderListRequestListener implements RequestListener<Order.List.Response> {

        @Override
        public void onRequestFailure(SpiceException exception) {
            // The progress bar is hidden on every outcome; on failure the list keeps its old
            // contents.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Error: " + exception.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(final Order.List.Response response) {
            progressBar.setVisibility(View.GONE);
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                Toast.makeText(getActivity(), "Error: " + response.getMessage(),
                        Toast.LENGTH_LONG).show();
            } else {
                Order.List orders = response.getData();
                if (orders == null) {
                    // A 200 reply without data leaves the list as it was.
                    closeProgressDialog();
                } else {
                    // Clearing first makes each result replace the previous one, so rows from an
                    // earlier load don't pile up.
                    orderList.clear();
                    for (Order order: orders) {
                        orderList.add(order);
                    }
                    // notifyDataSetChanged makes the ListView rebind its rows from the refilled
                    // list.
                    if (ordersAdapter != null)
                        ordersAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
