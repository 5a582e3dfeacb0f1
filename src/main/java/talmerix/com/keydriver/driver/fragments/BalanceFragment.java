/*
 * Shows the driver's id, balance and driver time, an HTML page of payment instructions, and lets
 * the driver pick a tariff. Creating the view starts both the payment-info and the balance request
 * through the shared spiceManager, and the refresh button repeats the balance request. The start
 * button opens SelectTarifDialog, whose choice comes back through onTarifSelected as a tariff
 * request, and a successful tariff change triggers another balance request. Balance and tariff
 * requests open the progress dialog before executing, and every listener path of those two closes
 * it; the payment request uses no progress dialog.
 */
package talmerix.com.keydriver.driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.common.Helper;
import talmerix.com.keydriver.common.InfoRequest;
import talmerix.com.keydriver.driver.fragments.dialog.SelectTarifDialog;
import talmerix.com.keydriver.driver.network.BalanceRequest;
import talmerix.com.keydriver.driver.network.SelectTarifRequest;
import talmerix.com.keydriver.models.Response;
import talmerix.com.keydriver.models.User;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class BalanceFragment extends DriverBaseFragment implements SelectTarifDialog.DialogClickListener {

    private TextView tvDriverId;
    private TextView tvDriverBalance;
    private TextView tvDriverTime;
    private Button btnRefresh;
    private Button btnStartTour;
    private WebView wvHowToPay;

    private final String TAG = "BalanceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, where the first requests are executed through spiceManager.
        setSpiced();
        // Goes through DriverBaseFragment.setTitle, which also writes the title into the hosting
        // activity, so that activity has to be a DriverActivity.
        setTitle(getActivity().getString(R.string.menu_balance));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driver_fragment_balance, container, false);
        initUIComponents(rootView);
        // Both requests start each time the view is created; only balanceRequest shows the
        // progress dialog, so only it must reach closeProgressDialog.
        howToPayRequest();
        balanceRequest();
        return rootView;
    }

    private void initUIComponents(View v) {
        tvDriverId = (TextView) v.findViewById(R.id.tvDriverId);
        tvDriverBalance = (TextView) v.findViewById(R.id.tvDriverBalance);
        tvDriverTime = (TextView) v.findViewById(R.id.tvDriverTime);

        btnRefresh = (Button) v.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balanceRequest();
            }
        });
        btnStartTour = (Button) v.findViewById(R.id.btnStartTour);
        btnStartTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectTarifDialog();
            }
        });
        wvHowToPay = (WebView) v.findViewById(R.id.wvHowToPay);
    }

    private void showSelectTarifDialog() {
        // Create an instance of the dialog fragment and show it
        SelectTarifDialog selectDlg = new SelectTarifDialog();
        // This fragment implements SelectTarifDialog.DialogClickListener, and its onTarifSelected
        // is where the chosen tariff enters selectTarifRequest.
        selectDlg.setTargetFragment(this, 0);
        selectDlg.show(getFragmentManager(), "dlg2");
    }

    protected void selectTarifRequest(int tarif) {
        showProgressDialog("", getActivity().getString(R.string.loading));
        SelectTarifRequest request = new SelectTarifRequest(token, tarif);
        // Always expired, so a tarif change is not served from cache.
        spiceManager.execute(request, request.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new SelectTarifRequestListener());
    }

    protected void balanceRequest() {
        showProgressDialog("", getActivity().getString(R.string.loading));
        BalanceRequest request = new BalanceRequest(token);
        // A cached balance no older than one second is reused, so a quick second tap on refresh
        // may show the same values without a new call.
        spiceManager.execute(request, request.createCacheKey(), DurationInMillis.ONE_SECOND, new BalanceRequestListener());
    }

    protected void howToPayRequest() {
        InfoRequest request = new InfoRequest("payment");
        // Payment instructions are cached for one hour.
        spiceManager.execute(request, request.createCacheKey(), DurationInMillis.ONE_HOUR, new PaymentRequestListener());
    }

    /**
     * Called when a tarif has been selected in the dialog.
     *
     * @param tarif tarif id
     */
    @Override
    public void onTarifSelected(int tarif) {
        selectTarifRequest(tarif);
        Log.d(TAG, "onTarifSelected " + tarif);
    }

    public class PaymentRequestListener implements RequestListener<String> {
        /**
         * A failure is ignored, so the web view keeps whatever it showed before.
         */
        @Override
        public void onRequestFailure(SpiceException exception) {
        }

        @Override
        public void onRequestSuccess(final String result) {
            // Empty base and history URLs; the HTML string from the server is rendered as
            // received.
            wvHowToPay.loadDataWithBaseURL("", result, "text/html", "UTF-8", "");
        }
    }

    public class BalanceRequestListener implements RequestListener<User.Response> {

        @Override
        public void onRequestFailure(SpiceException exception) {
            // Failure only closes the progress dialog; the text fields keep their previous values.
            closeProgressDialog();
        }

        @Override
        public void onRequestSuccess(final User.Response response) {
            // The status field inside the response is checked apart from transport success; any
            // value other than 200 shows the server message and leaves the fields unchanged.
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                Toast.makeText(getActivity(), "Ошибка: " + response.getMessage(),
                        Toast.LENGTH_LONG).show();
                closeProgressDialog();
            } else {
                User user = response.getData();
                tvDriverId.setText("" + user.getId());
                tvDriverBalance.setText("" + user.getBalance());
                // Index 0 is shown only when positive, while indices 1 and 2 always appear with
                // their unit letters, so an array of {0, 3, 15} renders as "3ч 15м ".
                int days[] = Helper.splitToComponentTimes(user.getDriver_time());
                String sdays = "";
                if (days[0] > 0) { sdays = days[0] + "д "; }
                tvDriverTime.setText(sdays + days[1] + "ч " + days[2] + "м ");

                closeProgressDialog();
            }
        }
    }

    public class SelectTarifRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException exception) {
            closeProgressDialog();
        }

        @Override
        public void onRequestSuccess(final Response response) {
            // Closed before the status check, so both branches end with the dialog closed.
            closeProgressDialog();
            if (response.getStatus() != HttpURLConnection.HTTP_OK) {
                Toast.makeText(getActivity(), "Error: " + response.getMessage(),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.select_tarif_success),
                        Toast.LENGTH_LONG).show();
                // Each successful change is followed by a fresh balance request, which opens the
                // progress dialog again.
                balanceRequest();
            }
        }
    }
}
