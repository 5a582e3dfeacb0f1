/*
 * Form for creating an order with from, to, price and info fields, optionally pre-filled from an
 * Order passed through newInstance. The order button builds an Order from the fields and sends a
 * CreateOrderRequest while a progress dialog is shown. The listener closes the dialog and, only on
 * HTTP 200, calls onOrdered, which forwards to the host activity. onAttach requires that activity
 * to implement OnOrderedListener.
 */
package talmerix.com.keydriver.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.R;
import talmerix.com.keydriver.models.Order;
import talmerix.com.keydriver.network.CreateOrderRequest;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class NewOrderFragment extends BaseFragment {
    private Button btnOrder;
    private EditText edFrom;
    private EditText edTo;
    private EditText edPrice;
    private EditText edInfo;
    private MainActivity ma;
    public static NewOrderFragment newInstance(Order o) {
        NewOrderFragment f = new NewOrderFragment();
        Bundle args = new Bundle();
        // The order may be null; setData then leaves the fields empty.
        args.putParcelable("order" , o);
        f.setArguments(args);
        return f;
    }
    private Order getOrderArg() {
        // Needs the arguments that newInstance sets; a fragment made with the plain constructor
        // has none, so getArguments returns null and this call throws.
        return getArguments().<Order>getParcelable("order");
    }

    /**
     * Values are copied into the fields once when the view is created; edits are not written back
     * to the argument.
     */
    private void setData(){
        Order o = getOrderArg();
        if(o != null){
            edFrom.setText(o.getSource());
            edTo.setText(o.getDestination());
            edPrice.setText(o.getPrice());
            edInfo.setText(o.getDescription());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiced();
        setTitle(getString(R.string.menu_new_order));
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_order, container, false);
        initUIComponents(rootView);
        // Runs after initUIComponents because it writes to the EditText fields bound there.
        setData();
        return rootView;
    }

    private void initUIComponents(View v){

        ma = (MainActivity) getActivity();
        edFrom = (EditText) v.findViewById(R.id.edFrom);
        edTo = (EditText) v.findViewById(R.id.edTo);
        edPrice = (EditText) v.findViewById(R.id.edPrice);
        edInfo = (EditText) v.findViewById(R.id.edInfo);
        btnOrder = (Button) v.findViewById(R.id.btnOrder);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only From is required; To, price and info may be empty and are then sent as
                // empty strings.
                if(!edFrom.getText().toString().equals("")){
                    Order order = new Order();
                    order.setSource(edFrom.getText().toString());
                    order.setDestination(edTo.getText().toString());
                    order.setPrice(edPrice.getText().toString());
                    order.setDescription(edInfo.getText().toString());
                    createOrderRequest(order);
                    // Shown right after the request is queued; both listener callbacks close it.
                    showProgressDialog("", "Отправляю заказ");
                }else
                    showOkDialog("Внимание", "Заполните поле Откуда");
            }
        });
        // Menu items 0 to 3 are shown and 4 hidden; WaitDriverFragment sets the opposite state, so
        // each screen leaves the menu as it needs it.
        ma.unHideMenuItem(0);
        ma.unHideMenuItem(1);
        ma.unHideMenuItem(2);
        ma.unHideMenuItem(3);
        ma.hideMenuItem(4);
    }

    private void createOrderRequest(Order order){
        CreateOrderRequest request = new CreateOrderRequest(order, token);
        // No cache key and ALWAYS_EXPIRED, so each tap sends a new request and nothing is cached.
        spiceManager.execute(request, null,
                DurationInMillis.ALWAYS_EXPIRED, new CreateOrderRequestListener());
    }

    private class CreateOrderRequestListener implements RequestListener<Order.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Toast.makeText(getActivity(), "Ошибка: " + e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
            closeProgressDialog();
        }

        @Override
        public void onRequestSuccess(Order.Response response) {
            // On an error status onOrdered is not called, so the form stays open with its entered
            // values for another try.
            if(response.getStatus() != HttpURLConnection.HTTP_OK){
                Toast.makeText(getActivity(), "Error: " + response.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }else{
                onOrdered();
            }
            closeProgressDialog();
        }
    }
    private OnOrderedListener mCallback;

    public interface OnOrderedListener {
        public void onOrdered();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Checked once on attach, so a host without the interface fails right away rather than
            // when an order succeeds.
            mCallback = (OnOrderedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnOrderedListener");
        }
    }

    public void onOrdered() {
        // mCallback is set in onAttach; the null check covers a call before attachment.
        if(mCallback != null)
            mCallback.onOrdered();
    }
}
