/*
 * Lists the user's orders and opens the tapped one in the main screen. The adapter is built over
 * orderList, a list the fragment owns for its whole life. Each successful MyOrdersRequest clears
 * and refills that same list and notifies the adapter, so the ListView shows the new rows without
 * a new adapter. A request is sent every time the view is created.
 */
package talmerix.com.keydriver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.R;
import talmerix.com.keydriver.adapters.MyOrdersAdapter;
import talmerix.com.keydriver.models.Order;
import talmerix.com.keydriver.network.MyOrdersRequest;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class MyOrdersFragment extends BaseFragment {
    private ListView lstOrders;
    private MyOrdersAdapter ordersAdapter;
    private ProgressBar progressBar;
    /**
     * Created once with the fragment and never reassigned, since the adapter keeps a reference to
     * this instance.
     */
    private Order.List orderList = new Order.List();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiced();
        setTitle(getString(R.string.menu_my_orders));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);
        initUIComponents(rootView);
        performRequest();
        return rootView;
    }

    private void initUIComponents(View v){
        lstOrders = (ListView) v.findViewById(R.id.lstOrders);
        ordersAdapter = new MyOrdersAdapter(getActivity(),R.layout.driver_item_order,
                orderList);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        lstOrders.setAdapter(ordersAdapter);
        lstOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View itemClicked,
                                    final int position, long id) {

                // The order at the tapped row, read through the adapter from orderList.
                Order o = ordersAdapter.get(position);
                onOrderSelected(o);

            }
        });

    }

    protected void performRequest(){
        MyOrdersRequest request = new MyOrdersRequest(token);
        // With a cache key and ONE_MINUTE, a cached reply younger than a minute can be served
        // instead of a network call, so reopening the list within a minute may show the earlier
        // data.
        spiceManager.execute(request,
                request.createCacheKey(), DurationInMillis.ONE_MINUTE, new OrderListRequestListener());
    }

    protected void onOrderSelected(Order o){
        // The host must be MainActivity; any other activity makes this cast throw.
        MainActivity ma = (MainActivity) getActivity();
        ma.showMainFragment(o);
    }

    public class OrderListRequestListener implements RequestListener<Order.List.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // On failure the spinner is hidden and the list is left as it was, with the error shown.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Error: " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(Order.List.Response response) {
            // Hidden before the status check, so the spinner also goes away on error replies.
            progressBar.setVisibility(View.GONE);
            if(response.getStatus() != HttpURLConnection.HTTP_OK){
                Toast.makeText(getActivity(), "Error: " + response.getMessage(), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Order.List orders = response.getData();
            // A null data field leaves the current rows unchanged, while an empty list clears
            // them.
            if(orders != null){
                // Refilled in place rather than reassigned, because the adapter holds this exact
                // list object.
                orderList.clear();
                for(Order order : orders){
                    orderList.add(order);
                }
                if(ordersAdapter != null)
                    ordersAdapter.notifyDataSetChanged();
            }
        }
    }
}
