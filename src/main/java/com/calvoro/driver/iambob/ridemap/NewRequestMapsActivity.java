/*
 * Shows a driver the pickup for a newly assigned ride and lets them navigate to it, call the
 * rider, start the trip or cancel it. onCreate reads the rider's coordinates, name, address, phone
 * and request id from shared preferences, then fills the views and a navigation drawer. onResume
 * registers a GPS-provider receiver and onPause unregisters it. Starting goes through a
 * confirmation dialog into RideStartedRequest; its success response resets fare state, reloads the
 * rate, charge and offer tables into the database, records the start location and opens
 * OnTripMapsActivity. Cancelling goes from the drawer's "Cancel" entry through a dialog into
 * cancelRiderRequest. Shared preference flags such as new_request_map and on_ride_map carry the
 * ride's state to the other activities.
 */
package com.calvoro.driver.iambob.ridemap;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.bean.NavDrawerItem;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.exceptions.UnCaughtException;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.location.LocationServiceTimerTest;
import com.calvoro.driver.iambob.request.DriverStatusAndWaitingForRequestActivity;
import com.calvoro.driver.iambob.request.NavDrawerListAdapter;
import com.calvoro.driver.iambob.services.CheckIfCancelldeService;
import com.calvoro.driver.iambob.slab_price.DistanceCalculationSlab;
import com.calvoro.driver.iambob.utility.DrawerMenuManager;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRequestMapsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Icon resources for the drawer, read by prepareListData and recycled there, so they are
     * usable only during that one call.
     */
    private TypedArray navMenuIcons;
    private String[] navMenuTitles;
    /**
     * Drawer rows built by prepareListData; the item click listener maps a clicked position back
     * to its title through this list.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
    NavDrawerListAdapter listAdapter;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    Button startTripBtn;
    /**
     * Set by getArrived: true once the driver is close enough that the button reads "Start Trip".
     */
    public boolean startTripButton = false;
    private boolean isTraveling = false;
    String name = "";
    String address = "";
    String phone = "";
    LinearLayout linearLayout;
    private static String url_rideStarted_request = UrlConfig.URL_RIDE_STARTED;
    private static String url_check_req_status = UrlConfig.URL_CHECK_REQ_STATUS;
    private static String url_cancel_rider_request = UrlConfig.URL_CANCEL_RIDER_REQUEST;
    /**
     * JSON key of the integer status code that both network responses branch on.
     */
    private static final String TAG_SUCCESS = "success";
    Intent intent;
    /**
     * Pickup coordinates for the navigation button; the 1.0 defaults are replaced in onCreate from
     * the customer_lat and customer_lon preferences.
     */
    double latitude = 1.0;
    double longitude = 1.0;
    private static LatLng DESTINATION;
    private TextView nameTv, addressTv;
    private TextView pickUpNote;
    /**
     * Rider request id loaded in onCreate and reloaded in cancelRiderRequest; RideStartedRequest
     * reads its own local copy instead.
     */
    long req_id;
    ImageButton navigate;
    /**
     * Destination address reverse-geocoded from the dlat/dlon values in the ride-start response.
     */
    String myaddressString;
    /**
     * Set to true when the driver picks "Cancel" in the drawer, before the confirmation dialog
     * appears.
     */
    boolean REQ_CANCELLED_BY_RIDER;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes UnCaughtException the default handler for uncaught exceptions on threads that have
        // no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        setContentView(R.layout.activity_new_request_maps);
        navigate = (ImageButton) findViewById(R.id.navigate);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds a turn-by-turn navigation URI to the pickup. For example, latitude
                    // 12.97 and longitude 77.59 give "google.navigation:q=12.97,77.59".
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Limits the intent to the maps app. If that app is missing, startActivity
                    // throws and the catch tells the driver.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                catch (Exception ee) {
                    Toast.makeText(getApplicationContext(), "Navigation not available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        startTripBtn = (Button) findViewById(R.id.startTripBtn);
        nameTv = (TextView) findViewById(R.id.customerName);
        addressTv = (TextView) findViewById(R.id.customerAddress);
        linearLayout = (LinearLayout) findViewById(R.id.callBtn);
        pickUpNote = (TextView) findViewById(R.id.pickUpNote);
        TextView textView = (TextView) findViewById(R.id.callTv);

        startTripBtn.setOnClickListener(this);
        linearLayout.setOnClickListener(this);
        intent = getIntent();
        // Double.parseDouble throws NumberFormatException if the stored text is not numeric; "1.0"
        // is used only when the key is absent.
        latitude = Double.parseDouble(MyUtils.get_String_sharedPreference_value(this, "customer_lat", "1.0"));
        longitude = Double.parseDouble(MyUtils.get_String_sharedPreference_value(this, "customer_lon", "1.0"));
        // The key "customer_nmae" is read again in cancelRiderRequest, so both reads must keep the
        // same spelling.
        name = MyUtils.get_String_sharedPreference_value(this, "customer_nmae", name);
        address = MyUtils.get_String_sharedPreference_value(this, "address", address);
        phone = MyUtils.get_String_sharedPreference_value(this, "customer_phone", phone);
        // The field still holds 0 here, so 0 is the fallback when customer_id is absent.
        req_id = MyUtils.get_Long_sharedPreference_value(this, "customer_id", req_id);
        String serviceType = MyUtils.get_String_sharedPreference_value(this, "servicetype", "");
        // Shows the service type above the rider name; if servicetype is absent, the first line is
        // blank.
        nameTv.setText(serviceType + "\n" + name);
        addressTv.setText(address);

        String pickNote = MyUtils.get_String_sharedPreference_value(this, "notes", "");
        // The layout's own text for the note view stays in place when no note is stored.
        if(!pickNote.equals("")){
            pickUpNote.setText(pickNote);
        }
        if (!isTraveling) {

            isTraveling = true;
        } else {
            isTraveling = false;
        }

        // Both titles start as the activity title; the drawer callbacks below do not change them.
        mTitle = mDrawerTitle = getTitle();
        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        setActionBar();

        // Opening or closing the drawer invalidates the options menu, so the framework calls
        // onPrepareOptionsMenu again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name,
                R.string.app_name) {
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.counter_text_bg));
        // The toggle listens to the drawer, so its indicator tracks the open and closed state that
        // onPostCreate syncs.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Must run after navMenuTitles and navMenuIcons are loaded and before the adapter is
        // built, because the adapter takes navDrawerItems.
        prepareListData();
        listAdapter = new NavDrawerListAdapter(this, navDrawerItems);
        mDrawerList.setAdapter(listAdapter);

        // drawer item click listener
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Closes the drawer before any action, so a dialog or a new screen is not covered
                // by it.
                mDrawerLayout.closeDrawers();
                String menuName = navDrawerItems.get(position).getTitle();
                // Matches by the visible title text, so the string resource for this entry must be
                // exactly "Cancel". Every other title is handed to DrawerMenuManager.
                if(menuName.equals("Cancel")){
                    REQ_CANCELLED_BY_RIDER = true;
                    cancelRideConfirmationAlertDialog();
                }
                else{
                    DrawerMenuManager drawerMenuMgrObj=new DrawerMenuManager(menuName,NewRequestMapsActivity.this);
                    drawerMenuMgrObj.execute();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Registered in onResume for PROVIDERS_CHANGED_ACTION. Each time the location providers
     * change, it shows the GPS dialog while the GPS provider is off.
     */
    private final BroadcastReceiver receiverCheckGPS = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (action.equals(action)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is checked, so the dialog appears even when network
                // location is still on.
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    MyUtils.gpsDialog(NewRequestMapsActivity.this);
                }
            }


        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume, so the receiver is live only while this screen is
        // in the foreground.
        unregisterReceiver(receiverCheckGPS);
    }


    /**
     * A non-cancelable dialog, so the driver must answer Yes, which sends the cancel request, or
     * No, which only dismisses it.
     */
    public void cancelRideConfirmationAlertDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Cancel Ride.. ");
        dialog.setMessage("Are you Sure ...!");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        cancelRiderRequest();
                    }
                });

        dialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Any exception from building or showing the dialog is printed rather than rethrown.
        try {
            // initialize the dialog box
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Replaces the text title with the centered action_bar_title view. Home-as-up is enabled so
     * the drawer indicator shows and its taps reach onOptionsItemSelected.
     */
    private void setActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.action_bar_title, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams
                (ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        getSupportActionBar().setCustomView(v, params);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GPS receiver is registered on every resume, which pairs with the unregister in
        // onPause.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.registerReceiver(receiverCheckGPS, filter);
        scheduleCheckRequest();
    }

    public void scheduleCheckRequest() {

    }

    /**
     * Sets the Utilities context, then shows a progress dialog that both the response and the
     * error callback hide.
     */
    private void cancelRiderRequest() {
        Utilities.setApplicationContext(this);
        Utilities.showProgressDialog("", "Please wait", false);
        // Re-reads the driver and rider values from preferences so the request uses what is
        // currently stored, with 0 or "" when absent.
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0);
        name = MyUtils.get_String_sharedPreference_value(this, "customer_nmae", "");
        phone = MyUtils.get_String_sharedPreference_value(this, "customer_phone", "");
        req_id = MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0);

        String driverStatus = "In-Active";
        // Example URL tail: "?driver_status=In-Active&phone=%2B15551234&req_id=42&driver_id=7".
        // Only the phone is encoded, so a "+" in it becomes "%2B"; the other values are numbers or
        // fixed text.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url_cancel_rider_request + "?driver_status=" + driverStatus + "&phone=" + Uri.encode(phone) + "&req_id=" + req_id + "&driver_id=" + driver_id,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null) {
                        Utilities.hideProgressDialog();
                        Log.d("Driver Info : ::: ", response.toString());
                        int success = response.getInt(TAG_SUCCESS);
                        System.out.println("///// success  "+success);
                        // Codes 4 and 1 are handled the same way: stop CheckIfCancelldeService,
                        // save background_request_check as "1" and go to the waiting screen. Any
                        // other code saves "0" and only closes this screen.
                        if(success == 4){
                            Intent check = new Intent(NewRequestMapsActivity.this, CheckIfCancelldeService.class);
                            stopService(check);
                            saveAlarmStatus("1");
                            Intent i = new Intent(NewRequestMapsActivity.this, DriverStatusAndWaitingForRequestActivity.class);
                            startActivity(i);
                            finish();
                        }else if(success == 1){
                            Intent check = new Intent(NewRequestMapsActivity.this, CheckIfCancelldeService.class);
                            stopService(check);
                            saveAlarmStatus("1");
                            Intent i = new Intent(NewRequestMapsActivity.this, DriverStatusAndWaitingForRequestActivity.class);
                            startActivity(i);
                            finish();
                        }else{
                            saveAlarmStatus("0");
                            finish();
                        }
                    } else {
                        // A null response shows the busy toast and leaves the driver on this
                        // screen; the progress dialog is still hidden below.
                        Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    ExceptionLog.logWrite();
                    System.out.println("Error: 1 " + e.getMessage());
                }
                // Runs after every branch and after the JSON catch, so the dialog is dismissed
                // whether or not parsing succeeded.
                Utilities.hideProgressDialog();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                // Reports every network error to ExceptionLog before the timeout check.
                ExceptionLog.logWrite();
                try {
                    // Compares exact classes, so only a plain TimeoutError gets the timeout toast,
                    // not a subclass.
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(NewRequestMapsActivity.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                Utilities.hideProgressDialog();

            }
        });
        // DefaultRetryPolicy takes the socket timeout in milliseconds, the number of retries and
        // the backoff multiplier; the values come from UrlConfig.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Volley delivers both callbacks on the main thread, which the Toast, startActivity and
        // finish calls in them need.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


    /**
     * Asks the Geocoder for at most one address and joins its lines, each followed by a newline.
     * For example, lines "12 Main Rd" and "Springfield" give "12 Main Rd\nSpringfield\n". An empty
     * list makes get(0) throw, and the catch returns "". Any geocoder failure also returns "".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder
                    .getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder(
                        "");

                // getMaxAddressLineIndex returns -1 when the address has no lines, so the loop is
                // skipped and the result is "".
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(
                            returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;
    }


    /**
     * Writes the given status to background_request_check and clears new_req_arrived and
     * new_request_map to "0". Callers pass "1" after a successful cancel and "0" otherwise.
     */
    private void saveAlarmStatus(String driverStatus) {
        System.out.println("n Cancel Request Activity");
        MyUtils.set_String_sharedPreference_value(this, "background_request_check", driverStatus);
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived", "0");
        MyUtils.set_String_sharedPreference_value(this, "new_request_map", "0");
    }

    /**
     * Tells the driver that the request is gone; its only button calls close, which moves to the
     * waiting screen.
     */
    public void showRequestCancelledDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Request Cancelled .. ");
        dialog.setMessage("Sorry .. Request has been cancelled....!");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        close();
                    }
                });

        AlertDialog alertDialog = dialog.create();

        // A failure to show the dialog is swallowed silently, and in that case close is never
        // reached.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Saves "1" as the status, then starts the waiting screen with CLEAR_TOP and NEW_TASK, which
     * drop the activities above an existing instance of it in its task.
     */
    private void close() {
        saveAlarmStatus("1");
        Intent i = new Intent(this, DriverStatusAndWaitingForRequestActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no items but returns true, so an empty menu is kept and the drawer toggle still
        // handles the home button.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore, so the drawer indicator matches whether the drawer was left
        // open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on, so the toggle can update its indicator for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Takes entries 0, 1, 2, 4, 5 and 6 from the parallel title and icon arrays, skipping index 3,
     * so both arrays need at least seven entries. getResourceId returns -1 for an entry without an
     * icon.
     */
    private void prepareListData() {

        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(
                0, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(
                1, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(
                2, -1)));

        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(
                4, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(
                5, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(
                6, -1)));

        // recycle the array
        navMenuIcons.recycle();

    }

    /**
     * Captures the current location once in lat and lon; the success callback reuses these same
     * values for lat1 and lon1.
     */
    private void RideStartedRequest() {
        double lat = LocationDataTest.getInstance().getLatitude(this);
        double lon = LocationDataTest.getInstance().getLongitude(this);
        Utilities.setApplicationContext(this);
        Utilities.showProgressDialog("", "Please wait", false);
        long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id", 0);
        long req_id = MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0);

        // Calling getPickupDistance while building the URL also stops the displacement location
        // service and clears the pickupdistance flag. Example tail:
        // "?req_id=42&pick_distance=1.3&lat=12.97&driver_id=7&lon=77.59".
        String urls = UrlConfig.URL_RIDE_STARTED_X + "?req_id=" + req_id + "&pick_distance=" + getPickupDistance() + "&lat="+ lat + "&driver_id=" + driver_id + "&lon=" + lon;
        Log.d("requestmap : ::: ", urls);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET,
                urls, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                Log.d("Driver Info : ::: ", response.toString());
                                int success = response.getInt(TAG_SUCCESS);
                                System.out.println("///// success  "+success);
                                if (success == 1) {
                                    saveRequestStatus(lat, lon);
                                    // Writes back the value it reads, so an existing value stays
                                    // the same and a missing key is stored as 0.
                                    MyUtils.set_Long_sharedPreference_value(NewRequestMapsActivity.this, "customer_id_checknewRequest", MyUtils.get_Long_sharedPreference_value(NewRequestMapsActivity.this, "customer_id_checknewRequest", 0));
                                    // Reading dlon inside this block throws a JSONException if the
                                    // response has dlat but no dlon. The catch below then skips
                                    // everything that comes after it in the success path.
                                    if(response.has("dlat")){
                                        MyUtils.set_String_sharedPreference_value(NewRequestMapsActivity.this, "destination_lat", response.getString("dlat"));
                                        String destLat = response.getString("dlat");
                                        String destLon = response.getString("dlon");
                                        myaddressString = getCompleteAddressString(Double.parseDouble(destLat), Double.parseDouble(destLon));
                                        MyUtils.set_String_sharedPreference_value(NewRequestMapsActivity.this, "destination_address", myaddressString);
                                    }
                                    if(response.has("dlon")){
                                        MyUtils.set_String_sharedPreference_value(NewRequestMapsActivity.this, "destination_lon", response.getString("dlon"));
                                    }
                                    // City 0 turns per-km pricing off and 1 turns it on; any other
                                    // value leaves the current setting unchanged.
                                    if (response.has("city")) {
                                        int cityint = response.getInt("city");
                                        switch (cityint){
                                            case 0:
                                                DistanceCalculationSlab.getInstance().perKmPrice = false;
                                                break;
                                            case 1:
                                                DistanceCalculationSlab.getInstance().perKmPrice = true;
                                                break;
                                            default:

                                        }

                                    }
                                    // The order matters: storingValueIntoDb also clears the
                                    // location table, so the start point must be saved afterwards
                                    // or it would be deleted.
                                    storingValueIntoDb(response);
                                    saveStartLocationIntoDataBase();
                                    saveRequestStatus(lat,lon);
                                    // The ride has started, so the service that watches for rider
                                    // cancellation is stopped.
                                    Intent stopCancel = new Intent(NewRequestMapsActivity.this, CheckIfCancelldeService.class);
                                    stopService(stopCancel);
                                    // Stores the phone's current time as the trip start time under
                                    // start_time.
                                    MyUtils.set_String_sharedPreference_value(NewRequestMapsActivity.this, "start_time",  MyUtils.currentMobileTime());
                                    Intent i = new Intent(NewRequestMapsActivity.this, OnTripMapsActivity.class);
                                    startActivity(i);
                                    NewRequestMapsActivity.this.finish();
                                } else if (success == 0) {
                                    Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                                    rideNotStartedStatus();
                                    NewRequestMapsActivity.this.finish();
                                } else if (success == 4) {
                                    Toast.makeText(getApplicationContext(), "Ride has been cancelled or reassigned.", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(NewRequestMapsActivity.this, DriverStatusAndWaitingForRequestActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            ExceptionLog.logWrite();
                            System.out.println("Error: 1 " + e.getMessage());
                        }
                        // Hides the progress dialog after every response branch, including a
                        // failed parse.
                        Utilities.hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                ExceptionLog.logWrite();
                try {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(NewRequestMapsActivity.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Utilities.hideProgressDialog();

            }
        });
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Resets the fare counters in DistanceCalculationSlab, clears the slab, rate card, offer and
     * location tables, then adds one row per element of rate_card, aux_charge and offer_table.
     * Every field is read as a string. A missing array or key throws, and the catch stops the
     * import partway, leaving the earlier tables filled and the later ones empty.
     */
    public void storingValueIntoDb(JSONObject jsonObject) {
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);


            DistanceCalculationSlab.getInstance().totalDistance = 0;
            DistanceCalculationSlab.getInstance().totalTimeInHHMMSS = "";
            DistanceCalculationSlab.getInstance().totalDistanceToShow = "";
            DistanceCalculationSlab.getInstance().remainingDistance = 0;
            DistanceCalculationSlab.getInstance().remainingTime = 0;
            DistanceCalculationSlab.getInstance().remainingBobcoins = 0;
            DistanceCalculationSlab.getInstance().totalPrice_AfterBobCoins = 0;

            databaseHelper.deleteSlabTable();

            databaseHelper.deleteRateCardTable();
            databaseHelper.deleteOfferTable();
            databaseHelper.deleteLocationTable();
            JSONArray jsonArray = jsonObject.getJSONArray("rate_card");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject rateCardObj = jsonArray.getJSONObject(i);
                databaseHelper.addSlabs(rateCardObj.getString("id"), rateCardObj.getString("is_slab"), rateCardObj.getString("min_distance"), rateCardObj.getString("max_distance"),
                        rateCardObj.getString("min_time"), rateCardObj.getString("max_time"), rateCardObj.getString("price_km"), rateCardObj.getString("price_min"), rateCardObj.getString("base_fare"), rateCardObj.getString("is_free"));
            }

            // Each aux_charge element becomes one row through addRateTable, carrying the service
            // tax, surcharge, tip and waiting charge.
            JSONArray aux_charge = jsonObject.getJSONArray("aux_charge");
            for (int i = 0; i < aux_charge.length(); i++) {
                JSONObject aux_chargeObj = aux_charge.getJSONObject(i);
                databaseHelper.addRateTable(aux_chargeObj.getString("id"), aux_chargeObj.getString("service_tax"), aux_chargeObj.getString("surcharge"), aux_chargeObj.getString("tip"),
                        aux_chargeObj.getString("waiting_charge"));
            }

            JSONArray offer_tableArray = jsonObject.getJSONArray("offer_table");
            for (int i = 0; i < offer_tableArray.length(); i++) {
                JSONObject offer_table = offer_tableArray.getJSONObject(i);
                databaseHelper.addOffers(offer_table.getString("id"), offer_table.getString("percent_off"), offer_table.getString("cashback"),
                        offer_table.getString("min_km"),
                        offer_table.getString("max_km"), offer_table.getString("min_time"),
                        offer_table.getString("max_time"), offer_table.getString("attribute"));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Stops and restarts the displacement location service, then clears the location table and
     * zeroes the distance counters. Finally it stores the current position as the trip's first
     * point under the customer_id request.
     */
    private void saveStartLocationIntoDataBase() {
        MyUtils.stopLocationService_displacement(this);
        MyUtils.startLocationService_displacement(this);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.deleteLocationTable();
        DistanceCalculationSlab.getInstance().totalDistance = 0;
        DistanceCalculationSlab.getInstance().distanceBefore30Mint = 0;
        DistanceCalculationSlab.getInstance().distanceAfter30Mint = 0;
        databaseHelper.addLocation(String.valueOf(LocationDataTest.getInstance().getLatitude(getApplicationContext())), String.valueOf(LocationDataTest.getInstance().getLongitude(getApplicationContext())), MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0));

    }


    @Override
    public void onClick(View v) {
        // Start Trip opens the confirmation dialog only when there is a connection; otherwise the
        // no-internet dialog is shown. The call area dials the rider.
        switch (v.getId()) {
            case R.id.startTripBtn:
                if (MyUtils.isConnectingToInternet(this)) {
                    rideStartConfirmationAlertDialog();


                } else {
                    internetErrorAlertDialog();

                }

                break;
            case R.id.callBtn:
                call();
                break;
        }
    }

    /**
     * Has side effects: it sets the pickupdistance flag to false and stops the displacement
     * service before it reads the pickup distance and returns it as text.
     */
    private String getPickupDistance() {
        MyUtils.set_boolean_shared_preference(getApplicationContext(),false,"pickupdistance");
        MyUtils.stopLocationService_displacement(this);
        return String.valueOf(DistanceCalculationSlab.getInstance().findDistancePickup(getApplicationContext()));
    }

    /**
     * A non-cancelable dialog whose only button closes it; the driver has to tap Start Trip again
     * after reconnecting.
     */
    public void internetErrorAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("No Internet  .. ");
        dialog.setMessage("No Internet connection . Please connect to internet. ...!");
        dialog.setCancelable(false);

        dialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        try {
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }


    /**
     * ACTION_CALL places the call directly. Without the CALL_PHONE permission, startActivity
     * throws a SecurityException, which is caught and printed. An empty phone number does nothing.
     */
    private void call() {
        try {
            if (phone.length() > 0) {
                String uri = "tel:" + phone;
                Intent callIntent = new Intent(Intent.ACTION_CALL,
                        Uri.parse(uri));
                startActivity(callIntent);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void rideStartConfirmationAlertDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Start Ride .. ");
        dialog.setMessage("Are you Sure ...!");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both coordinates must be non-zero. Otherwise the ride is not started:
                        // the driver sees a toast, LocationServiceTimerTest is started and the
                        // driver has to confirm again.
                        if (LocationDataTest.getInstance().getLatitude(NewRequestMapsActivity.this) != 0 && LocationDataTest.getInstance().getLongitude(NewRequestMapsActivity.this) != 0) {

                            RideStartedRequest();
                        } else {
                            Toast.makeText(getApplicationContext(), "Ride not started location is 0", Toast.LENGTH_LONG).show();
                            Intent startLocation = new Intent(NewRequestMapsActivity.this, LocationServiceTimerTest.class);
                            startService(startLocation);

                        }
                    }
                });

        dialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Re-enables the Start Trip button when the driver declines.
                        startTripBtn.setEnabled(true);

                    }
                });

        AlertDialog alertDialog = dialog.create();
        // Unlike the other dialogs in this class, this show call is not wrapped in a try, so an
        // exception here reaches the caller.
        alertDialog.show();
    }


    /**
     * A distance of 1 or less from findArrivedDistance counts as arrived. For example, 0.8 sets
     * "Start Trip" and returns true, while 1.5 sets "Arrived" and returns false. Both branches
     * overwrite the initial true.
     */
    private boolean getArrived() {
        boolean arrived = true;

        if (DistanceCalculationSlab.getInstance().findArrivedDistance(this) <= 1) {
            startTripBtn.setText("Start Trip");
            startTripButton = true;
            arrived = true;

        } else {
            startTripButton = false;
            startTripBtn.setText("Arrived");
            arrived = false;
        }
        return arrived;
    }


    /**
     * Clears new_request_map and on_ride_map when the server refuses to start the ride.
     */
    private void rideNotStartedStatus() {
        MyUtils.set_String_sharedPreference_value(this, "new_request_map", "0");

        MyUtils.set_String_sharedPreference_value(this, "on_ride_map", "0");
    }

    /**
     * Marks the ride as in progress: on_ride_map is set to "1" and the new-request flags and
     * net_work_status are set to "0". lat1 and lon1 hold the start coordinates as text, for
     * example "12.97".
     */
    private void saveRequestStatus(double lat, double lon) {


        MyUtils.set_String_sharedPreference_value(this, "new_request_map", "0");
        MyUtils.set_String_sharedPreference_value(this, "new_req_arrived","0");
        MyUtils.set_String_sharedPreference_value(this, "on_ride_map", "1");
        MyUtils.set_String_sharedPreference_value(this, "net_work_status", "0");
        MyUtils.set_String_sharedPreference_value(this, "lat1", "" + lat);
        MyUtils.set_String_sharedPreference_value(this, "lon1", "" + lon);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            System.out.println("");
        }

        // Returns true for the back key without calling super, so back never leaves this screen;
        // every other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
