/*
 * Keeps a live list of free orders for the driver, fetched from the API with a cursor of the last
 * seen update time plus the driver's coordinates. Polling starts in onResume and stops in onPause
 * through a CompositeSubscription that each pollOrders call creates anew. Each non-empty batch is
 * prepended to orderList, moves the cursor and restarts the poll with it; an error empties the
 * list and resets the cursor. Tapping an order either shows a warning dialog or dials the client's
 * username.
 */
package talmerix.com.keydriver.driver.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.common.ApiController;
import talmerix.com.keydriver.common.ApiResponse;
import talmerix.com.keydriver.common.Helper;
import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.driver.adapters.OrdersAdapter;
import talmerix.com.keydriver.models.Order;
import talmerix.com.keydriver.models.User;

import java.util.LinkedList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class OrdersFragment extends DriverBaseFragment {

    private ListView lstOrders;
    private ProgressBar pbLoading;
    private TextView tvDriverTime;
    private OrdersAdapter ordersAdapter;

    /**
     * Shared with OrdersAdapter, which reads it in getCount and getView, so changes are made in
     * place and followed by notifyDataSetChanged.
     */
    private LinkedList<Order> orderList = new LinkedList<>();

    /**
     * Update time of the last order received; each poll sends it so only newer orders are
     * requested.
     */
    private String lastOrderDate = "";

    private CompositeSubscription compositeSubscription;

    public OrdersFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the views that the callbacks touch exist before the
        // first poll.
        pollOrders();
    }

    /**
     * Polls with the cursor and position of the moment; started again whenever the cursor moves.
     */
    private void pollOrders() {
        ApiController api = new ApiController(token);

        // Coordinates are read from static fields on DriverActivity when polling starts.
        String lat = "" + DriverActivity.lat;
        String lon = "" + DriverActivity.lon;
        // A new container per poll; when a batch restarts polling, the previous one is
        // unsubscribed first.
        compositeSubscription = new CompositeSubscription();
        compositeSubscription.add(api.driverFreeOrders(lastOrderDate, lat, lon)
                .subscribe(this::onGetOrders, this::onGetOrdersError));
    }

    final void onGetOrdersError(Throwable throwable) {
        pbLoading.setVisibility(View.GONE);
        orderList.clear();
        // The cleared orders are asked for again from the start when polling resumes.
        lastOrderDate = "";
        if (ordersAdapter != null) ordersAdapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), "Ошибка: " + throwable.toString(),
                Toast.LENGTH_SHORT).show();
        Log.e("onGetOrders", "" + throwable.getMessage());
    }

    final void onGetOrders(ApiResponse<List<Order>> listApiResponse) {
        pbLoading.setVisibility(View.GONE);
        // The status is compared as the string "200"; any other value only shows the message and
        // keeps both the list and the cursor.
        if (!listApiResponse.getStatus().equals("200")) {
            Toast.makeText(getActivity(), "Error: " + listApiResponse.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e("onGetOrders", listApiResponse.getMessage());
        } else {
            List<Order> orders = listApiResponse.getData();
            // The driver time from the response extra is refreshed on every successful reply,
            // including an empty batch.
            tvDriverTime.setText(Helper.splitToComponentTimesStr(listApiResponse.getExtra().getDriver_time(), getActivity()));
            if (orders != null) {
                // Newest orders go to the front; the list is capped in size
                for (Order order : orders) {
                    orderList.addFirst(order);
                    // Checked after each insert, so the list settles at 14 entries: with 14
                    // present, adding one makes 15 and the oldest entry at the tail is dropped.
                    if (orderList.size() >= 15) {
                        orderList.pollLast();
                    }
                    // Overwritten for each order, so the cursor ends as the update time of the
                    // response's last order, which is also the one left at the front of the list.
                    lastOrderDate = order.getUpdated_at();
                }
                if (ordersAdapter != null) ordersAdapter.notifyDataSetChanged();
                // Only a non-empty batch restarts polling with the moved cursor; after an empty
                // batch no new poll is started here.
                if (!orders.isEmpty()) {
                    compositeSubscription.unsubscribe();
                    pollOrders();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops results from arriving while paused; onResume builds a new container, so this one
        // is not reused.
        compositeSubscription.unsubscribe();
        compositeSubscription.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No setSpiced call here, since this fragment fetches through ApiController rather than
        // spiceManager.
        setTitle(getActivity().getString(R.string.menu_orders));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driver_fragment_orders, container, false);
        initUIComponents(rootView);
        return rootView;
    }

    private void initUIComponents(View v) {
        tvDriverTime = (TextView) v.findViewById(R.id.tvDriverTime);
        lstOrders = (ListView) v.findViewById(R.id.lstOrders);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

        // The adapter holds the same orderList instance that the poll callbacks modify.
        ordersAdapter = new OrdersAdapter(getActivity(), R.layout.driver_item_order, orderList);

        if (lstOrders == null) {
            Log.d("FIX", "lstOrders is null");
        }
        if (ordersAdapter == null) {
            Log.d("FIX", "ordersAdapter is null");
        }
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

    private void onOrderSelected(Order o) {
        User user = o.getClient();
        // A missing client, a null username or an empty one all lead to the warning dialog instead
        // of a call.
        if (user == null || user.getUsername() == null || user.getUsername().equals("")) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getActivity().getString(R.string.warning));
            alertDialog.setMessage(getActivity().getString(R.string.must_pay));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            Log.d("ORDERS1", user.getUsername());
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The username is used as the number in a tel: URI, and ACTION_CALL places the call
            // directly instead of opening the dialer.
            callIntent.setData(Uri.parse("tel:" + user.getUsername()));
            startActivity(callIntent);
        }
    }
}
