/*
 * Shows a map of cars near the device and a panel with the driver of a tapped car. On start the
 * spice manager is started and a first CarsRequest is sent. Each successful reply rebuilds every
 * car marker from the returned users, adds the device marker, replaces the map overlays and sends
 * the next request at once. Positions keep refreshing until a reply fails, is not HTTP 200 or
 * carries no list. Tapping a marker fills the driver panel, any touch on the map hides it, and the
 * call button dials the number shown in it.
 */
package talmerix.com.keydriver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import talmerix.com.keydriver.R;
import talmerix.com.keydriver.models.User;
import talmerix.com.keydriver.network.CarsRequest;
import talmerix.com.keydriver.services.LocationService;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapFragment extends BaseFragment implements Marker.OnMarkerClickListener {
    final protected String TAG = "MapFragment";
    protected MapView map;
    protected ArrayList<Marker> carMarkers;
    protected TextView tvDriverPhone;
    protected TextView tvDriverName;
    protected TextView tvCar;
    protected RelativeLayout rlDriverInfo;
    protected ImageButton btnCallDriver;
    protected Marker iMarker;
    /**
     * Set to this fragment in onCreateView; markers built in the request listener use it as their
     * click listener.
     */
    protected MapFragment context;

    @Override
    public void onStart(){

        loadSettings();
        // The initial request goes out only together with starting the manager, so a start that
        // finds it already running sends nothing new.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
            performFirstRequest();
        }
        super.onStart();
    }

    @Override
    public void onStop(){

        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.free_drivers));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        initUIComponents(rootView);
        context=this;
        return rootView;
    }

    protected void initUIComponents(View v){

        map = (MapView) v.findViewById(R.id.mapview);
        map.setMultiTouchControls(true);
        // The map opens centred on the position LocationService reports when the view is inflated;
        // the device marker keeps that point and later updates do not move it.
        setMapCenter(new GeoPoint(LocationService.getLat(), LocationService.getLon()));
        tvDriverName = (TextView) v.findViewById(R.id.tvDriverName);
        tvCar = (TextView) v.findViewById(R.id.tvCar);
        tvDriverPhone = (TextView) v.findViewById(R.id.tvDriverPhone);
        rlDriverInfo = (RelativeLayout) v.findViewById(R.id.llDriverInfo);
        btnCallDriver = (ImageButton) v.findViewById(R.id.btnCallDriver);
        btnCallDriver.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The dialled number is the panel's phone text, which onMarkerClick fills from the
                // tapped marker's snippet, the user's username.
                call(tvDriverPhone.getText().toString());
            }
        });
        map.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the map still pan and zoom on the same touch, so hiding the
                // panel is only a side effect.
                hideDriverInfo();
                return false;
            }
        });
    }

    protected void hideDriverInfo(){
        rlDriverInfo.setVisibility(View.GONE);
    }
    protected void setMapCenter(GeoPoint center){
        // The device marker is only built here; it reaches the map when the listener appends it to
        // carMarkers, because addCarMarkers clears all overlays first.
        iMarker = new Marker(map);
        iMarker.setPosition(center);
        iMarker.setIcon(getResources().getDrawable(R.drawable.ic_marker));
        iMarker.setAnchor(0.5f, 1);
        iMarker.setTitle( getActivity().getString(R.string.im_here));

        map.getController().setCenter(center);
        // Zoom level 14 is fixed.
        map.getController().setZoom(14);
        map.invalidate();

        map.getController().setCenter(center);
        map.invalidate();
    }
    protected void performRequest(){
        CarsRequest request = new CarsRequest(token);
        // Same request as the first one but without setFirst; with no cache key and ALWAYS_EXPIRED
        // every poll goes to the network.
        spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new CarListRequestListener());
    }

    protected void performFirstRequest(){
        CarsRequest request = new CarsRequest(token);
        request.setFirst();
        spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new CarListRequestListener());
    }

    @Override
    public boolean onMarkerClick (Marker marker, MapView mapView){
        // The marker fields map back from onRequestSuccess: the title holds the user's name, the
        // snippet the username and the sub-description the car text. Returning true marks the tap
        // as handled.
        Log.d(TAG, marker.getSnippet());
        rlDriverInfo.setVisibility(View.VISIBLE);
        tvDriverName.setText(marker.getTitle());
        tvDriverPhone.setText(marker.getSnippet());
        tvCar.setText(marker.getSubDescription());
        return true;
    }

    protected void addCarMarkers(){
        // Overlays are replaced, not merged, so the list must already hold every marker to show,
        // including the device marker; carMarkers is always assigned before this runs.
        map.getOverlays().clear();
        map.getOverlays().addAll(carMarkers);
        map.invalidate();

    }

    protected class CarListRequestListener implements RequestListener<User.List.Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // A failed request ends the polling chain, because only onRequestSuccess sends the
            // next one.
            Toast.makeText(getActivity(), "Error during request: " + e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onRequestSuccess(User.List.Response response) {
            // A null reply, a non-200 status or a missing list also ends the chain and leaves the
            // markers already shown.
            if(response == null){
                Log.e(TAG, "response is null");
                return;
            }
            if(response.getStatus() != HttpURLConnection.HTTP_OK){
                Toast.makeText(getActivity(), "Error: " + response.getMessage(), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            User.List carList = response.getData();
            if(carList != null){
                // A new list each time, so markers from the previous poll are dropped when
                // addCarMarkers swaps the overlays.
                carMarkers = new ArrayList<Marker>();
                for(User c : carList){
                    Marker carMarker = new Marker(map);
                    carMarker.setPosition(c.getGeoPoint());
                    carMarker.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                    carMarker.setAnchor(0.5f, 1);
                    carMarker.setOnMarkerClickListener(context);
                    carMarker.setTitle(c.getName());
                    carMarker.setSnippet(c.getUsername());
                    // For model "Focus", colour "white" and number "A123" the panel shows "Focus
                    // white A123".
                    carMarker.setSubDescription(c.getCar_model()+" "+c.getCar_color()+" "+c.getCar_number());
                    carMarkers.add(carMarker);
                }
                carMarkers.add(iMarker);
                addCarMarkers();
                // keep polling for car positions
                performRequest();
            }
        }
    }
}
