/*
 * Runs the driver's home screen: a map whose position marker refreshes every 5 seconds, a
 * navigation drawer, an Active/In-Active switch and a passenger-code lookup. The switch sends the
 * status to the server with Volley and starts or stops the location service and the GcmMessage
 * service. Only the server's reply writes the "toggal_driver" flag, and onCreate reads that flag
 * to restore the switch. A code lookup reads shared-preference ride flags and, when they allow it,
 * saves the customer's details, starts the cancellation-check service and opens the request map.
 * onStart goes straight to that map when a background request flag is set.
 */
package com.calvoro.driver.iambob.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.bean.NavDrawerItem;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.exceptions.UnCaughtException;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.location.LocationServiceTimerTest;
import com.calvoro.driver.iambob.ridemap.NewRequestMapsActivity;
import com.calvoro.driver.iambob.services.CheckIfCancelldeService;
import com.calvoro.driver.iambob.services.RegistrationIntentService;
import com.calvoro.driver.iambob.sms.smsReadMSG;
import com.calvoro.driver.iambob.utility.DrawerMenuManager;
import com.calvoro.driver.iambob.utility.MyUtils;

import bralaza.GcmMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class DriverStatusAndWaitingForRequestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null until initilizeMap gets a map; the refresh runnable checks it before drawing.
     */
    private GoogleMap googleMap;
    Marker mPositionMarker;
    /**
     * Assigned in scheduleSendLocation. The refresh runnable re-posts through this field and
     * onDestroy cancels through it, so both use the same handler.
     */
    Handler handler;
    // used to store app title
    private CharSequence mTitle;

    // slide menu items
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;

    /**
     * Indexed by list position in the drawer click handler, so its order must match the adapter's
     * rows.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
    private DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    NavDrawerListAdapter listAdapter;

    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    IntentFilter mIntentFilter;
    private Switch mySwitch;
    private final smsReadMSG smsReceiver = new smsReadMSG();
    /**
     * Holds the server's status words, "Active" or "In-Active". It is set from the stored flag in
     * onCreate and again on each switch change.
     */
    String driverStatus = "";
    private String phoneNumber;
    int versionCode = 0;
    private static final String TAG_SUCCESS = "success";
    private static String url_update_driver_status = UrlConfig.URL_UPDATE_DRIVER_STATUS;
    private static String TAG = DriverStatusAndWaitingForRequestActivity.class.getSimpleName();
    private Location mCurrentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Route uncaught exceptions to the app's own handler.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        setContentView(R.layout.activity_driver_status_and_waiting_for_request);
        mySwitch = (Switch) findViewById(R.id.mySwitch);
        mIntentFilter = new IntentFilter();
        mTitle = mDrawerTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);


        // The custom action bar is set up before the drawer toggle is built on it below.
        setActionBar();

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.app_name, /* "open drawer" description for accessibility */
                R.string.app_name /* "close drawer" description for accessibility */
        ) {
            // Invalidating the menu makes the framework call onPrepareOptionsMenu, which here only
            // defers to the superclass.
            public void onDrawerClosed(View view) {

                supportInvalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {

                supportInvalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.counter_text_bg));
        // Registers the toggle so it sees drawer open and close events and calls the overrides
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        prepareListData();
        listAdapter = new NavDrawerListAdapter(this, navDrawerItems);
        // The adapter shows navDrawerItems in list order, which lets the click handler map a
        // position straight back to an item.
        mDrawerList.setAdapter(listAdapter);

        //To start Loader we have to set context for the utility class at each instances first time application launches.
        Utilities.setApplicationContext(this);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //To start Loader we have to set context for the utility class at each instances first time application launches.
                Utilities.setApplicationContext(DriverStatusAndWaitingForRequestActivity.this);
                mDrawerLayout.closeDrawers();

                // The dialog is shown before the drawer manager runs; nothing in this click
                // handler hides it.
                Utilities.showProgressDialog("Road Buddy!", "One moment", false);


                // The tapped row's title picks the screen. DrawerMenuManager gets the title and
                // this activity, then execute is called with an empty Void array.
                String menuName = navDrawerItems.get(position).getTitle();
                DrawerMenuManager drawerMenuMgrObj = new DrawerMenuManager(menuName, DriverStatusAndWaitingForRequestActivity.this);
                drawerMenuMgrObj.execute(new Void[0]);

            }
        });
        phoneNumber = MyUtils.get_String_sharedPreference_value(this, "driver_phone_number", "");
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0L);
        // The driver counts as logged in only with a non-empty phone number and a non-zero
        // driver_id. finish() only schedules the close, so the rest of onCreate still runs.
        if (phoneNumber.length() <= 0 || driver_id == 0) {
            Toast.makeText(getApplicationContext(), "Please Login....", Toast.LENGTH_LONG).show();
            finish();
        }
        // The service gets "sendToken" set to true and the driver's phone number.
        Intent registration = new Intent(this, RegistrationIntentService.class);
        registration.putExtra("sendToken", true);
        registration.putExtra("phone", phoneNumber);
        startService(registration);
        // The stored flag sets the switch before its listener is attached below, so restoring the
        // state sends no status request and does not touch the location service.
        if (MyUtils.get_boolean_sharedPreference_value(this, "toggal_driver")) {
            mySwitch.setChecked(true);
            driverStatus = "Active";
            Intent in = new Intent(this, GcmMessage.class);
            startService(in);
        } else {
            mySwitch.setChecked(false);
            driverStatus = "In-Active";
            Intent in = new Intent(this, GcmMessage.class);
            stopService(in);

        }
        // Each toggle sends the new status to the server at once. Only a successful reply changes
        // the stored "toggal_driver" flag, so a failed attempt leaves the switch and the stored
        // flag out of step.
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    driverStatus = "Active";
                    updateRiderStatusRequest(driverStatus);
                    startLocationService();
                    Intent in = new Intent(DriverStatusAndWaitingForRequestActivity.this, GcmMessage.class);
                    startService(in);
                } else {
                    driverStatus = "In-Active";
                    updateRiderStatusRequest(driverStatus);
                    stopLocationService();
                    Intent in = new Intent(DriverStatusAndWaitingForRequestActivity.this, GcmMessage.class);
                    stopService(in);
                }
            }
        });
        // Starts the 5-second marker refresh loop that onDestroy ends.
        scheduleSendLocation();
    }

    /**
     * Creates a handler on the calling thread, which here is the main thread, and posts the first
     * refresh after 5000 ms. The runnable keeps re-posting itself from then on.
     */
    public void scheduleSendLocation() {
        handler = new Handler();
        handler.postDelayed(runnable, 5000);

    }

    // Refreshes the marker every 5 seconds.
    Runnable runnable = new Runnable() {
        public void run() {
            if (googleMap != null)
                addmrker();
            // Re-posts itself through the current handler field every 5000 ms until onDestroy
            // removes it. Ticks without a map add no marker.
            handler.postDelayed(runnable, 5000);
        }
    };

    private void initilizeMap() {
        if (googleMap == null) {
            // getMap can return null while the map is not ready. The field then stays null, a
            // later call tries again, and the refresh runnable skips drawing in the meantime.
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // When the switch was on, unchecking it here also runs the change listener. That sends its
        // own In-Active update and stops the location and message services before the location
        // service is started again below.
        if (!MyUtils.servicesAvailable(this)) {
            // Google Play services was not available for some reason
            mySwitch.setChecked(false);
            updateRiderStatusRequest("In-Active");
        }

        startLocationService();

        // The flag is cleared before the redirect, so one background request leads to one jump to
        // the map. NEW_TASK with CLEAR_TASK removes this activity from the task.
        if (MyUtils.get_boolean_sharedPreference_value(getApplicationContext(), "backgroundgcmmessage_request")) {
            MyUtils.set_boolean_shared_preference(getApplicationContext(), false, "backgroundgcmmessage_request");
            Intent intent = new Intent(this, NewRequestMapsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // With no pending background request, "dialogopen" is reset to false and the message
            // service is started again.
            MyUtils.set_boolean_shared_preference(getApplicationContext(), false, "dialogopen");
            Intent in = new Intent(this, GcmMessage.class);
            startService(in);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // addmrker needs a non-null map. If it throws, for example while the map is still null,
        // the catch retries the service start and map setup without drawing a marker.
        try {
            startLocationService();
            initilizeMap();
            addmrker();
        } catch (Exception e) {
            startLocationService();
            initilizeMap();
        }
        final IntentFilter intentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");

        // Registered on every resume and unregistered in onPause, so the receiver is only active
        // while the screen is in the foreground.
        registerReceiver(receiverCheckGPS, intentFilter);
        LocationManager mlocManager;
        mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // GPS is checked on each resume as well as on each provider change, so the dialog can show
        // again every time the screen returns.
        if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MyUtils.gpsDialog(DriverStatusAndWaitingForRequestActivity.this);

        }
    }

    /**
     * Callers must make sure googleMap is set. The runnable checks it first, and onResume relies
     * on its catch instead.
     */
    public void addmrker() {

        // create marker
        MarkerOptions marker = new MarkerOptions().position(new LatLng(LocationDataTest.getInstance().getLatitude(this), LocationDataTest.getInstance().getLongitude(this))).title("Hello Maps ").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        // Clearing first removes the previous marker, so each refresh leaves exactly one marker on
        // the map.
        googleMap.clear();
        // adding marker
        googleMap.addMarker(marker);

        // The location is read again for the camera, so the camera target can differ from the
        // marker if the stored location changes between the reads. Zoom 17 is a street-level view.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(LocationDataTest.getInstance().getLatitude(this), LocationDataTest.getInstance().getLongitude(this))).zoom(17).build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(receiverCheckGPS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting refresh loop so it does not keep running after the activity is
        // gone.
        handler.removeCallbacks(runnable);
    }

    /**
     * Calling startService on a service that is already running delivers another start command to
     * it instead of creating a second instance. That is why onCreate, onStart, onResume and the
     * switch can all call this.
     */
    private void startLocationService() {
        Intent locationServiceIntent = new Intent(this, LocationServiceTimerTest.class);
        startService(locationServiceIntent);
    }

    private void stopLocationService() {
        Intent locationServiceIntent = new Intent(this, LocationServiceTimerTest.class);
        stopService(locationServiceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the drawer toggle handles menu items; any item it does not take returns false.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /*
     * Called when invalidateOptionsMenu() is triggered
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replaces the title with a centred custom view. It also enables the home button, which
     * onOptionsItemSelected passes to the drawer toggle.
     */
    private void setActionBar() {

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_title, null);
        android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        getSupportActionBar().setCustomView(v, params);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    private void prepareListData() {

        // A new list is built on each call, and the adapter is created from it right after in
        // onCreate.
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        // The fourth entry takes title and icon index 6. So nav_drawer_items and nav_drawer_icons
        // need at least 7 entries. The icons are recycled below, so every getResourceId call must
        // come before that.
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));


        // Recycle the typed array
        navMenuIcons.recycle();

    }

    @Override
    public void onClick(View v) {
        // The buttton id spelling must match the layout. The code is trimmed first, so input made
        // only of spaces gets the prompt instead of a lookup.
        switch (v.getId()) {
            case R.id.passengercodebuttton:
                EditText codetext = (EditText) findViewById(R.id.passengerCode);
                if (!codetext.getText().toString().trim().equals("")) {
                    getNewRequestStatusRequest(codetext.getText().toString().trim());
                } else {
                    Toast.makeText(getApplicationContext(), "Enter the number", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * "net_work_status" is always set to "1". Only "background_request_check" follows the status:
     * "1" for Active, "0" otherwise.
     */
    private void saveAlarmStatus(String status) {
        MyUtils.set_String_sharedPreference_value(this, "background_request_check", status);
        MyUtils.set_String_sharedPreference_value(this, "net_work_status", "1");
    }

    /**
     * Sends the status with a progress dialog showing. The reply decides what is stored locally,
     * so the preferences follow the server's answer rather than the switch.
     */
    private void updateRiderStatusRequest(final String driverStatus) {
        Utilities.setApplicationContext(this);
        Utilities.showProgressDialog("", "Please wait", false);

        // The parameters go in the query string without encoding; "Active" and "In-Active" need
        // none.
        String url = url_update_driver_status + "?driver_status=" + driverStatus + "&phone=" + phoneNumber;
        Log.d(TAG, "URL:" + url);
        // A POST with a null JSON body, so everything the server gets travels in the URL.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    if (response != null) {
                        // Check for error node in json

                        Log.d("Driver Info : ::: ", response.toString());

                        // getInt throws JSONException when "success" is missing. The catch then
                        // logs it, nothing is stored, and the dialog is still hidden after the
                        // catch.
                        int success = response.getInt(TAG_SUCCESS);
                        System.out.println("///// success " + " " + success);
                        // Example: status "Active" with success 1 stores "1" and true. Status
                        // "In-Active" with success 1, or any other success value, stores "0" and
                        // false.
                        if (success == 1) {

                            Log.d(TAG, "Success");
                            if (driverStatus.equals("In-Active")) {

                                saveAlarmStatus("0");
                                MyUtils.set_boolean_shared_preference(DriverStatusAndWaitingForRequestActivity.this, false, "toggal_driver");
                            } else {

                                saveAlarmStatus("1");
                                MyUtils.set_boolean_shared_preference(DriverStatusAndWaitingForRequestActivity.this, true, "toggal_driver");
                            }

                        } else {
                            // Any non-1 reply records the driver as inactive, even when "Active"
                            // was requested.
                            saveAlarmStatus("0");
                            MyUtils.set_boolean_shared_preference(DriverStatusAndWaitingForRequestActivity.this, false, "toggal_driver");
                        }

                    } else {
                        //Network Error
                        Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ExceptionLog.logWrite();
                }

                //To stop the loader
                Utilities.hideProgressDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getLocalizedMessage());
                Log.d(TAG, "Error: " + error.getLocalizedMessage());
                // Logging happens for every error; the toast below is extra and only for timeouts.
                ExceptionLog.logWrite();
                try {
                    // The test is for the exact class, so subclasses of TimeoutError get no toast.
                    // The dialog is hidden either way.
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(DriverStatusAndWaitingForRequestActivity.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utilities.hideProgressDialog();
            }
        });

        // Adding request to request queue
        RetryPolicy policy = new DefaultRetryPolicy(
                UrlConfig.SOCKET_TIME_OUT,
                UrlConfig.RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The timeout and retry count come from UrlConfig, and the backoff uses Volley's default
        // multiplier.
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Reacts to location provider changes while registered between onResume and onPause.
     */
    private final BroadcastReceiver receiverCheckGPS = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(action)) {
                LocationManager mlocManager;
                mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The dialog only appears when the GPS provider is off; turning GPS on shows
                // nothing.
                if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    MyUtils.gpsDialog(DriverStatusAndWaitingForRequestActivity.this);
                }

            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("");
        }
        // Back is consumed, so the keyboard cannot leave this screen; other keys work as usual.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * The ride flags are read once here, before the request is sent. The callback uses these
     * copies, so changes made while the request is in flight are not seen.
     */
    private void getNewRequestStatusRequest(String code) {
        String phone = MyUtils.get_String_sharedPreference_value(this, "driver_phone_number", "");
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0L);
        String new_req_maped = MyUtils.get_String_sharedPreference_value(this, "new_request_map", "");
        String req_arrived = MyUtils.get_String_sharedPreference_value(this, "new_req_arrived", "");
        String on_ride = MyUtils.get_String_sharedPreference_value(this, "on_ride_map", "");

        // Sends the driver's id, phone and last known position; only the passenger code is
        // URI-encoded.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, UrlConfig.URL_CHECK_NEW_REQUEST + "?driver_id=" + driver_id +
                "&phone=" + phone + "&lat=" + LocationDataTest.getInstance().getLatitude(this) + "&lon=" + LocationDataTest.getInstance().getLongitude(this) + "&req_id=" + Uri.encode(code), null, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null) {

                        // The reply must carry an integer "success". Otherwise a JSONException is
                        // logged and no toast is shown.
                        int success = response.getInt(TAG_SUCCESS);
                        System.out.println("///// successRequest " + " " + response);

                        // The dialog is hidden before branching, so every parsed reply closes it.
                        Utilities.hideProgressDialog();
                        if (success == 1) {
                            // The request map opens unless the driver is on a ride, or both the
                            // arrived and mapped flags are "1". For example, arrived="1",
                            // mapped="", on_ride="" still opens it.
                            if ((!(req_arrived.equals("1")) || (!(new_req_maped.equals("1")))) && (!(on_ride.equals("1")))) {

                                // Any missing key among these reads throws JSONException, which
                                // skips the save and the navigation.
                                String name = response.getString("name");
                                // The value is read but not kept, so it acts only as a check that
                                // the key exists.
                                response.getString("address");
                                // This is the customer's phone from the reply; it shadows the
                                // driver's phone read above.
                                String phone = response.getString("phone");
                                long req_id = response.getLong("req_id");
                                String lat = response.getString("lat");
                                String lon = response.getString("lon");
                                String bobcoins = response.getString("bobcoins");


                                // lat and lon arrive as strings and are parsed to doubles to look
                                // up a readable address for the saved record.
                                String myaddressString = MyUtils.getCompleteAddressString(DriverStatusAndWaitingForRequestActivity.this.getApplicationContext(), Double.parseDouble(lat), Double.parseDouble(lon));

                                // The customer's position, request id, bobcoins, name, phone and
                                // address are saved together before the map screen opens.
                                MyUtils.saveCustomerLatAndLon(DriverStatusAndWaitingForRequestActivity.this.getApplicationContext(), lat, lon, req_id, bobcoins, name, phone, myaddressString);

                                // The cancellation-check service is started before the map
                                // activity opens.
                                Intent intent = new Intent(DriverStatusAndWaitingForRequestActivity.this, CheckIfCancelldeService.class);
                                startService(intent);
                                Intent myintent = new Intent(DriverStatusAndWaitingForRequestActivity.this, NewRequestMapsActivity.class);
                                // The map activity starts in a fresh task, which removes this
                                // screen from the back stack.
                                myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(myintent);

                            }
                        } else {
                            // A non-1 success means no matching request; the driver only gets a
                            // short toast.
                            Toast.makeText(DriverStatusAndWaitingForRequestActivity.this, "The request may have been cancelled or reassigned", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        //Network Error
                        Toast.makeText(DriverStatusAndWaitingForRequestActivity.this.getApplicationContext(), "Server is busy", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    ExceptionLog.logWrite();
                    e.printStackTrace();
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are logged and the driver is asked to try again; the
                // progress dialog is not touched here.
                ExceptionLog.logWrite();
                Toast.makeText(DriverStatusAndWaitingForRequestActivity.this, "The request could not be checked, please try again", Toast.LENGTH_LONG).show();
            }
        });
        // Adding request to request queue
        RetryPolicy policy = new DefaultRetryPolicy(
                UrlConfig.SOCKET_TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Same timeout as the status update, but with Volley's default retry count instead of the
        // configured one.
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

}
