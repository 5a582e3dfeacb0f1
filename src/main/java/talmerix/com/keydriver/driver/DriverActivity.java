/*
 * Runs the driver mode of the app. onCreate records "driver" as the saved mode, loads the saved
 * token, sets up the navigation drawer and opens the fragment named by a push notification's
 * extras. onResume and onPause work as a pair. onResume starts the location service once
 * permissions are granted, registers a receiver that copies broadcast coordinates into static lat
 * and lon fields, and creates a GCManager with the token. onPause undoes those steps. Drawer
 * selections replace the content fragment and add each one to the back stack.
 */
package talmerix.com.keydriver.driver;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import talmerix.com.keydriver.LoginActivity;
import talmerix.com.keydriver.MainActivity;
import talmerix.com.keydriver.Manifest;
import talmerix.com.keydriver.R;
import talmerix.com.keydriver.common.GCManager;
import talmerix.com.keydriver.driver.fragments.BalanceFragment;
import talmerix.com.keydriver.driver.fragments.MyOrdersFragment;
import talmerix.com.keydriver.driver.fragments.NavigationDrawerFragment;
import talmerix.com.keydriver.driver.fragments.OrdersFragment;
import talmerix.com.keydriver.driver.fragments.SettingsFragment;
import talmerix.com.keydriver.services.LocationService;

import com.tbruyelle.rxpermissions.RxPermissions;

public class DriverActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Push
     */
    public static GCManager gcm = null;


    private String TAG = "DriverActivity";



    private SharedPreferences settings;
    /**
     * Read in onCreate by loadSettings and passed to GCManager in each onResume.
     */
    private String token;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    public CharSequence mTitle;

    // local coordinates
    public static double lat = 0, lon = 0;

    @Override
    protected void onPause() {
        Log.d("LocationService", "DriverActivity onPause");
        super.onPause();
        // Undoes the registration made in onResume. The two calls must stay paired across the
        // lifecycle.
        unregisterReceiver(sendLocationReceiver);
        // The flag is cleared before stopService is called.
        LocationService.shouldContinue = false;
        stopService(new Intent(this, LocationService.class));
        gcm = null;
    }

    @Override
    protected void onResume() {
        Log.d("LocationService", "DriverActivity onResume");

        super.onResume();

        // Only shows a dialog; the rest of onResume continues either way.
        if (!LocationService.isLocationEnabled(this)) {
            LoginActivity.showLocationEnableDialog(this);
        }
        // requestEach emits one result per permission. Each granted result calls startService, so
        // the service may be started twice, and a denial of either permission finishes the
        // activity.
        RxPermissions.getInstance(this)
                .requestEach(
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(permission -> { // will emit 2 Permission objects
                    if (permission.granted) {
                        // `permission.name` is granted !
                        startService(new Intent(this, LocationService.class));
                        Log.d(TAG, "start service");
                    } else {

                        finish();
                    }
                });

        //region Регистрируем BroadcastReceiver
        // создаем фильтр для BroadcastReceiver
        IntentFilter sendLocationFilter = new IntentFilter();

        // описание действий которые будет ловить BroadcastReceiver
        sendLocationFilter.addAction(LocationService.MY_LOCATION);

        // регистрируем (включаем) BroadcastReceiver: only senders holding the app's C2D_MESSAGE
        // permission can deliver location broadcasts here.

        registerReceiver(sendLocationReceiver, sendLocationFilter, Manifest.permission.C2D_MESSAGE, null);

        //endregion
        gcm = new GCManager(getApplicationContext(),token);

    }

    private BroadcastReceiver sendLocationReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast missing either extra sets that coordinate to 0.
            lat = intent.getDoubleExtra("lat", 0);
            lon = intent.getDoubleExtra("lon", 0);

            Log.d(TAG, "sendLocationReceiver");

        }
    };

    @Override
    public void onBackPressed() {

        // Every showFragment call adds a back-stack entry, so this pops until one entry remains.
        // It then leaves the rest to the default handling.
        if (getFragmentManager().getBackStackEntryCount() > 1) {

            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //region Загрузка настроек

        loadSettings();
        // Needs only preferences, so it can run before super.onCreate. Every creation overwrites
        // the saved mode with "driver".
        changeModeSettings("driver");

        //endregion

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);


        // The drawer comes from the support fragment manager. Content fragments use
        // getFragmentManager, which is the manager whose back stack onBackPressed counts.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.driver_navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.driver_navigation_drawer,
                (DrawerLayout) findViewById(R.id.driver_drawer_layout));


        //region Проверка клика из push уведомлении
        Intent intent = getIntent();
        // Only intents with extras open a fragment here. A launch without extras leaves the
        // container untouched by this block.
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Log.i("KEY-PUSH", "Let's show fragment '" + bundle.getString("fragment") + "'.");

                // A missing "fragment" key reads as ""; it and unknown values open the order list.
                switch (bundle.getString("fragment", "")) {
                        case "balance": showFragment(new BalanceFragment()); break;
                        case "order-list": showFragment(new OrdersFragment()); break;
                        case "my-orders": showFragment(new MyOrdersFragment()); break;
                        case "settings": showFragment(new SettingsFragment()); break;
                    default:
                        showFragment(new OrdersFragment()); break;
                }
            }
        }
        //endregion

    }
    protected void changeModeSettings(String mode){
        //region Сохраняем режим
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = settings.edit();

        ed.putString("mode", mode);

        // commit writes synchronously, so the mode is stored before onCreate goes on.
        ed.commit();
        //endregion
    }


    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Positions with no case fall back to this order list. Position 4 calls changeMode, which
        // starts MainActivity and finishes this activity, and the order list is still committed
        // afterwards.
        Fragment fragment = new OrdersFragment();
        switch (position) {
            case 0: fragment = new OrdersFragment(); break;
            case 1: fragment = new MyOrdersFragment(); break;
            case 2: fragment = new BalanceFragment(); break;
            case 3: fragment = new SettingsFragment(); break;
            case 4:changeMode(); break;
        }
        showFragment(fragment);
    }
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        // The tag is the fragment's full class name, so a shown fragment can be looked up by its
        // class.
        String FRAGMENT_TAG = fragment.getClass().getName();
        fragmentManager
                .beginTransaction()
                .replace(R.id.driver_container, fragment, FRAGMENT_TAG)
                .addToBackStack("back")
                .commit();
    }
    public void changeMode() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Restores the title captured in onCreate.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // The options menu is inflated only while the drawer is closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // action_settings is reported as handled without further action, and other items go to the
        // default handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    /**
     * Загрузка настроек
     */
    private void loadSettings(){
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // With no saved token this is an empty string.
        token = settings.getString("token","");
    }
}
