/*
 * Client-mode screen that hosts a navigation drawer, swaps order screens into one container and
 * sends server calls through a RoboSpice manager. The manager runs from onStart to onStop. From
 * onResume to onPause the activity runs the location service, listens for two broadcasts and keeps
 * a static GCManager. A location broadcast becomes a SendLocationRequest. A call-end broadcast
 * opens a dialog whose Yes sends an AcceptOrderRequest and shows the active order. The token read
 * once in onCreate is passed to every request.
 */
package talmerix.com.keydriver;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import talmerix.com.keydriver.common.GCManager;
import talmerix.com.keydriver.driver.DriverActivity;
import talmerix.com.keydriver.fragments.ActiveOrderFragment;
import talmerix.com.keydriver.fragments.MapFragment;
import talmerix.com.keydriver.fragments.MyOrdersFragment;
import talmerix.com.keydriver.fragments.NavigationDrawerFragment;
import talmerix.com.keydriver.fragments.NewOrderFragment;
import talmerix.com.keydriver.fragments.WaitDriverFragment;
import talmerix.com.keydriver.fragments.dialogs.AboutDialog;
import talmerix.com.keydriver.models.Response;
import talmerix.com.keydriver.models.Order;
import talmerix.com.keydriver.network.AcceptOrderRequest;
import talmerix.com.keydriver.network.SendLocationRequest;
import talmerix.com.keydriver.network.UpdateOrderRequest;
import talmerix.com.keydriver.receivers.CallReceiver;
import talmerix.com.keydriver.services.LocationService;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

public class MainActivity extends ActionBarActivity
	implements NavigationDrawerFragment.NavigationDrawerCallbacks,
			   NewOrderFragment.OnOrderedListener {

	// Домен, к которому отправляем запросы
	public static String host = "https://service.example";
	/**
	 * Static so other classes can reach it; built with the token in onResume and reset to null in
	 * onPause, so it is non-null only while this activity is resumed.
	 */
	public static GCManager gcm = null;

	/**
	 * Created in the constructor, started in onStart and asked to stop in onStop, so execute calls
	 * belong between those two points.
	 */
	private SpiceManager spiceManager;
	private String TAG = "MainActivity";

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	public CharSequence mTitle;

	private SharedPreferences settings;
	/**
	 * Read once in loadSettings, empty when none is stored; every request and the GCManager
	 * receive this value.
	 */
	private String token;


	/**
	 * Shared by both confirm dialogs; checking isShowing keeps a second call-end or cancel event
	 * from stacking another dialog on top.
	 */
	private AlertDialog alertDialog;

	public MainActivity() {
		spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
	}

	/**
	 * Started before super.onStart so fragments starting now already have a running service;
	 * isStarted prevents a second start.
	 */
	@Override public void onStart() {
		if (!spiceManager.isStarted())
			spiceManager.start(this);
		super.onStart();
	}

	@Override public void onStop() {
		if (spiceManager.isStarted())
			spiceManager.shouldStop();
		super.onStop();
	}

	/**
	 * Undoes what onResume sets up: both receivers are registered again on every resume, so they
	 * must be unregistered here. The service's static flag is cleared before the service is
	 * stopped.
	 */
	@Override protected void onPause() {
		super.onPause();

		unregisterReceiver(sendLocationReceiver);
		unregisterReceiver(callEndReceiver);
		LocationService.shouldContinue = false;
		stopService(new Intent(this, LocationService.class));
		Log.d(TAG, "stop service");

		gcm = null;
	}

	@Override protected void onResume() {
		super.onResume();

		// Location being off only prompts the user; the steps below still run.
		boolean isLocationEnable = LocationService.isLocationEnabled( this );
		if(!isLocationEnable){
			LoginActivity.showLocationEnableDialog(this);
		}

		// requestEach emits one result per permission: each granted one starts the location
		// service again, and any denied one finishes the activity, so all three are needed to stay
		// here.
		RxPermissions.getInstance(this)
				.requestEach(
						"android.permission.READ_PHONE_STATE",
						"android.permission.ACCESS_FINE_LOCATION",
						"android.permission.WRITE_EXTERNAL_STORAGE")
				.subscribe((Permission permission) -> {
					if(permission.granted ){
						startService(new Intent(this, LocationService.class));
						Log.d(TAG, "start service");
					} else {
						finish();
					}
				});

		IntentFilter sendLocationFilter = new IntentFilter();
		sendLocationFilter.addAction(LocationService.MY_LOCATION);
		// Only senders holding the app's C2D_MESSAGE permission can deliver location and call
		// broadcasts here.
		registerReceiver(sendLocationReceiver, sendLocationFilter, Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(callEndReceiver, new IntentFilter(CallReceiver.CALL_END), Manifest.permission.C2D_MESSAGE, null);

		// Rebuilt on every resume with the token loaded in onCreate.
		gcm = new GCManager(getApplicationContext(), token);
	}

	private void acceptDriverRequest (String _accept_phone){
		AcceptOrderRequest request = new AcceptOrderRequest(_accept_phone, token);
		// No cache key and an always-expired duration, so no cached response is reused and each
		// call reaches the server.
		spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new AcceptDriverRequestListener());
	}

	private void sendLocationRequest(double _lat, double _lon) {

		// Checked on every update, so positions arriving after location is switched off are
		// dropped rather than sent.
		boolean isLocationEnable = LocationService.isLocationEnabled( this );
		if(isLocationEnable) {
			SendLocationRequest request = new SendLocationRequest(_lat, _lon, token);
			spiceManager.execute(request, null, DurationInMillis.ALWAYS_EXPIRED, new SendLocationRequestListener());
		}
	}

	/**
	 * Failures are only logged; success needs no action.
	 */
	private class SendLocationRequestListener implements RequestListener<Response> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Log.d(TAG, "onRequestFailure - " + spiceException.getMessage());
		}

		@Override public void onRequestSuccess(Response response) {

		}
	}

	private class AcceptDriverRequestListener implements RequestListener<Order.Response> {
		@Override public void onRequestFailure(SpiceException spiceException) {
			Log.d(TAG, "AcceptDriver onRequestFailure " + spiceException.getMessage());
		}

		@Override
		public void onRequestSuccess(Order.Response acceptDriverResponse) {
			Log.d(TAG, "AcceptDriver onRequestSuccess " + acceptDriverResponse.getMessage());
		}
	}

	private BroadcastReceiver sendLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "sendLocationReceiver");
			// Missing extras default to 0, so a broadcast without lat and lon sends the
			// coordinates 0,0.
			sendLocationRequest(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
		}
	};



	private BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The phone extra is passed on unchanged and later sent as the accepted driver's
			// phone.
			showAcceptDriverDialog(intent.getStringExtra("phone"));
		}
	};

	/**
	 * Not cancelable, so only its buttons close it. While it is open
	 * WaitDriverFragment.isAcceptDialogRun is true and No clears the flag; Yes sends the accept
	 * request and pushes the active order screen.
	 */
	private void showAcceptDriverDialog (final String _accept_phone) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			WaitDriverFragment.isAcceptDialogRun = true;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.warning));
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.do_you_agree_with_the_driver));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							acceptDriverRequest(_accept_phone);
							showActiveOrderFragment();
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							WaitDriverFragment.isAcceptDialogRun = false;


						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Uses the same shared dialog and WaitDriverFragment flag as the accept dialog.
	 */
	private void showCancelOrderDialog () {
		if (alertDialog == null || !alertDialog.isShowing()) {
			WaitDriverFragment.isAcceptDialogRun = true;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.warning);
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.to_cancel_the_order));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Rejects the order, then returns to a fresh new-order screen and
							// clears the back stack.
							spiceManager.execute(new UpdateOrderRequest(UpdateOrderRequest.TYPE_REJECT, token), null, DurationInMillis.ALWAYS_EXPIRED, null);
							showMainFragment();
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							WaitDriverFragment.isAcceptDialogRun = false;
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * The mode is saved as client before the layout is built; the token has to be loaded here
	 * because onResume hands it to the GCManager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		loadSettings();
		changeModeSettings("client");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The drawer comes from the support fragment manager, while screens in showFragment go
		// through the framework manager.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));



		// The fragment extra picks the first screen: new-order, a missing name or any unknown name
		// start a fresh new-order root, while map and my-orders are pushed on the back stack. With
		// no extras nothing is shown from here.
		Intent intent = getIntent();
		if(intent != null)
		{
			Bundle b = intent.getExtras();

			if(b != null) {
				Log.i("KEY-PUSH", "Let's show fragment '" + b.getString("fragment") + "'.");
				String fragmentName = b.getString("fragment");
				if (fragmentName == null)
					fragmentName = "";
				switch (fragmentName) {
					case "new-order":
						showMainFragment();
						break;
					case "map":
						showFragment(new MapFragment(), true);
						break;
					case "my-orders":
						showFragment(new MyOrdersFragment(), true);
						break;
					default:
						showMainFragment();
						break;

				}


			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The drawer fragment can hide items, so it maps a visible position to a menu index; without
	 * the drawer every position becomes 0.
	 */
	public int getRealPosition(int position) {
		if (mNavigationDrawerFragment != null)
			return mNavigationDrawerFragment.getRealPosition(position);
		else
			return 0;
	}

	public void hideMenuItem (int position) {
		if (mNavigationDrawerFragment != null)
			mNavigationDrawerFragment.hideMenuItem(position);
	}

	public void unHideMenuItem (int position) {
		if (mNavigationDrawerFragment != null)
			mNavigationDrawerFragment.unHideMenuItem(position);
	}

	/**
	 * commit writes synchronously, so the mode is stored before the method returns.
	 */
	protected void changeModeSettings(String mode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor ed = settings.edit();

		ed.putString("mode", mode);
		ed.commit();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {


		// Indexes are 0 new order, 1 my orders, 2 map, 3 driver mode, 4 cancel order; any other
		// index does nothing.
		switch(getRealPosition(position)) {
			case 0:
				showFragment(NewOrderFragment.newInstance(new Order()), true);
				break;
			case 1:
				showFragment(new MyOrdersFragment(), true);
				break;
			case 2:
				showFragment(new MapFragment(), true);
				break;
			case 3:
				changeMode();
				break;
			case 4:
				showCancelOrderDialog();
				break;
		}
	}

	/**
	 * The fragment is tagged with its class name. When pushed, Back can undo the replace;
	 * otherwise the whole back stack is popped first, so the new fragment becomes the root.
	 */
	private void showFragment (Fragment fragment, boolean useToBackStack) {
		FragmentManager fragmentManager = getFragmentManager();
		String FRAGMENT_TAG = fragment.getClass().getName();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (useToBackStack)
			fragmentTransaction.addToBackStack(null);
		else
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Заменяем текущий фрагмент новым
		fragmentTransaction.replace(R.id.container, fragment, FRAGMENT_TAG);
		// Подтверждаем операцию
		fragmentTransaction.commit();
	}

	/**
	 * An empty order as the new root, used after cancelling and as the default first screen.
	 */
	public void showMainFragment () {
		showFragment(NewOrderFragment.newInstance(new Order()), false);
	}

	/**
	 * Pushed, so Back returns to the screen shown before.
	 */
	public void showMainFragment (Order order) {
		showFragment(NewOrderFragment.newInstance(order), true);
	}

	public void showActiveOrderFragment () {
		showFragment(new ActiveOrderFragment(), true);
	}


	/**
	 * Finishing after the start keeps this activity from staying under the driver screen.
	 */
	public void changeMode() {
		Intent intent = new Intent(this, DriverActivity.class);
		startActivity(intent);
		finish();
	}

	public void restoreActionBar() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();

		// Pops only while more than one entry is stacked; with exactly one entry the count is 1
		// and Back falls to the default handling.
		if(fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();


		// Settings is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.action_about){
			AboutDialog about = new AboutDialog();
			about.show(getFragmentManager(), "dlg2");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The waiting screen becomes the root, which clears the back stack so Back cannot return to
	 * the order form.
	 */
	@Override
	public void onOrdered() {
		mTitle = getString(R.string.search_driver);
		restoreActionBar();

		showFragment(new WaitDriverFragment(), false);

	}

	private void loadSettings() {

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing token reads as an empty string.
		token = settings.getString("token", "");
	}


}
