/*
 * Waiting screen shown after an order is placed: the car map and polling from MapFragment, with a
 * radar animation over it. Twenty seconds after the view is created, and after each Retry or +10,
 * a no-answer prompt offers Retry, which sends an UpdateOrderRequest of type TYPE_REFRESH, or +10,
 * which sends TYPE_RAISE. The back key opens a cancel dialog whose OK sends TYPE_REJECT and
 * returns to the main screen. Two static flags tie these together: started marks the span between
 * onStart and onStop, and isAcceptDialogRun holds off the prompt while the cancel dialog is open.
 */
package talmerix.com.keydriver.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.R;
import talmerix.com.keydriver.models.Order;
import talmerix.com.keydriver.network.UpdateOrderRequest;
import talmerix.com.keydriver.views.RadarView;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.osmdroid.views.MapView;

public class WaitDriverFragment extends MapFragment {
    /**
     * Static, so shared by every instance and readable from other classes; set after MapFragment's
     * onStart has run and cleared after its onStop.
     */
    public static boolean started = false;
    /**
     * Reset in onCreate so a new instance does not inherit a value an earlier one left in this
     * static field.
     */
    public static boolean isAcceptDialogRun = false;
    private final String TAG = "WaitDriverFragment";
    private MainActivity ma;
    private RadarView mRadarView = null;


    @Override
    public void onStart() {
        super.onStart();
        started=true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAcceptDialogRun=false;
        setTitle(getString(R.string.search_driver));
    }

    public void startAnimation(){
        if(mRadarView != null)
            mRadarView.startAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wait_driver, container, false);
        initUIComponents(rootView);
        loadSettings();
        // Starts car polling with a plain request; MapFragment.onStart also sends its first
        // request whenever it has to start the spice manager.
        performRequest();
        // MapFragment.onCreateView is not called from this override, so context is set here; car
        // marker clicks and the prompt's null check rely on it.
        context=this;
        // The first prompt is due twenty seconds from here.
        showRenewDialog();
        return rootView;
    }

    /**
     * Twenty seconds after each call, shows the no-answer prompt. While a decision dialog is open,
     * it reschedules itself instead. Retry and +10 reschedule the next prompt; Close ends the
     * cycle.
     */
    public void showRenewDialog(){
        // A new Handler each call, bound to the calling thread's looper; all callers here run on
        // the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (context != null) {
                    // If the fragment is stopped or detached when the timer fires, nothing is
                    // shown and nothing is rescheduled, so the cycle ends there.
                    if (started && getActivity() != null) {
                        if (isAcceptDialogRun) {
                            // Checks again in another twenty seconds rather than stacking the
                            // prompt over the cancel dialog.
                            showRenewDialog();
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle("");
                            // Not cancelable, so the prompt closes only through its three buttons.
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(getString(R.string.no_one_answered));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showRenewDialog();
                                    // The next prompt is scheduled before the request goes out, so
                                    // it arrives twenty seconds after the tap whatever the reply.
                                    updateRequest(UpdateOrderRequest.TYPE_REFRESH);
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "+10", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showRenewDialog();
                                    updateRequest(UpdateOrderRequest.TYPE_RAISE);
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }
            }
        }, 1000 * 20);
    }

    @Override
    protected void initUIComponents(View v){
        super.initUIComponents(v);
        map = (MapView) v.findViewById(R.id.mapview);
        mRadarView = (RadarView) v.findViewById(R.id.viewRadar);
        // The radar draws its circles and starts animating as soon as the view is built.
        mRadarView.setShowCircles(true);
        startAnimation();
        ma = (MainActivity) getActivity();
        // The root view must be focusable and focused to receive key events; without this the back
        // key would not reach the listener below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on ACTION_UP only, so each back press opens a single dialog; every other
                // key is passed on.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    showCancelOrderDialog();
                    return true;
                }
                return false;
            }
        });
        // Reverse of NewOrderFragment: items 0 to 3 are hidden and 4 shown while waiting.
        ma.hideMenuItem(0);
        ma.hideMenuItem(1);
        ma.hideMenuItem(2);
        ma.hideMenuItem(3);
        ma.unHideMenuItem(4);

    }

    public void showCancelOrderDialog(){
        // Set while this dialog is open, so the no-answer prompt only reschedules itself; Cancel
        // clears it.
        isAcceptDialogRun = true;
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.warning));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.menu_cancel_order)+"?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The reject request is sent and the main screen shown at once, without waiting
                // for the reply.
                updateRequest(UpdateOrderRequest.TYPE_REJECT);
                ma.showMainFragment();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isAcceptDialogRun = false;
            }
        });
        alertDialog.show();
    }

    private void updateRequest(int type){
        UpdateOrderRequest request = new UpdateOrderRequest(type, token);
        // No cache key and ALWAYS_EXPIRED, so every refresh, raise or reject reaches the server.
        spiceManager.execute(request, null,
                DurationInMillis.ALWAYS_EXPIRED, new UpdateRequestListener());
    }

    private class UpdateRequestListener implements RequestListener<Order.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Toast.makeText(getActivity(), "Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onRequestSuccess(Order.Response response) {
            if(response.getStatus() != HttpURLConnection.HTTP_OK){
                Toast.makeText(getActivity(), "Error: " + response.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }else{
                // The toast shows the price label followed by the price of the order in the reply.
                Toast.makeText(getActivity(), getString(R.string.price)+response.getData().getPrice(), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
