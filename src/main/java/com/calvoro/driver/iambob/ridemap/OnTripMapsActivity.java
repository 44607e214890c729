/*
 * Runs the driver's screen for a trip in progress. It shows the drop address and note saved in
 * shared preferences, opens turn-by-turn navigation to the drop point, and hosts a side drawer
 * menu. Ending a trip needs a non-zero current location and a Yes in a confirmation dialog. The
 * activity then writes the end coordinates and end time to preferences and stores a stop location
 * in the database. A background task computes the fare through DistanceCalculationSlab and saves
 * the figures to preferences, and BillingActivity is then opened with those figures read back as
 * string extras. A GPS receiver is live only between onResume and onPause, and the back key is
 * swallowed so the trip screen cannot be left that way.
 */
package com.calvoro.driver.iambob.ridemap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.maps.GeoApiContext;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.bean.NavDrawerItem;
import com.calvoro.driver.iambob.bean.RateCardAuxBean;
import com.calvoro.driver.iambob.bean.RateCardBean;
import com.calvoro.driver.iambob.bean.RideBean;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.location.LocationDataTest;
import com.calvoro.driver.iambob.location.LocationServiceTimerTest;
import com.calvoro.driver.iambob.request.NavDrawerListAdapter;
import com.calvoro.driver.iambob.slab_price.DistanceCalculationSlab;
import com.calvoro.driver.iambob.utility.DrawerMenuManager;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener only for the End Trip button; the navigate button and the drawer list
 * use their own anonymous listeners.
 */
public class OnTripMapsActivity extends AppCompatActivity implements View.OnClickListener {
    Button endTrpBtn;
    protected static final String TAG = "location-updates-sample";
    protected String mLastUpdateTime;

    protected Boolean mRequestingLocationUpdates;
    /**
     * Placeholder text that onStart replaces with the saved destination_lat and destination_lon
     * values, which also fall back to "1.0" when absent.
     */
    String latitude = "1.0";
    String longitude = "1.0";

    /**
     * Filled from LocationDataTest when the driver confirms the end of the trip, then passed to
     * BillingActivity as the "lat" and "lon" extras.
     */
    double lat2, lon2;
    RideBean rideBean;
    /**
     * Read from the "customer_id" preference in onCreate, with 0 if it is absent, and sent to
     * billing as the "req_id" extra.
     */
    private long C_REQ_ID;
    private final int TEN_SECONDS = 10000;
    private double distance;

    private static String url_get_rate_card = UrlConfig.URL_GET_RATE_CARD;

    private static final String TAG_SUCCESS = "success";
    JSONArray rateCardArray;
    JSONArray rateCardAuxArray;
    RateCardBean rateCardBean;
    RateCardAuxBean rateCardAuxBean;
    String total_time_travell;
    long finalTimeInMinutes;
    DatabaseHelper databaseHelper;
    private GeoApiContext geoApiContext;

    ListView mDrawerList;
    TextView customerAddress, DropNote;


    NavDrawerListAdapter listAdapter;


    ImageButton navigate;
    float totalPrice = 0;
    float remainingBobcoins = 0;

    /**
     * Filled by updateRateCardRequest with one bean per "rate_card" entry; rateCardAuxList gets
     * one per "aux_charge" entry.
     */
    ArrayList<RateCardBean> rateCardList = new ArrayList<RateCardBean>();
    float bobcoin;
    String DISTANCE = "0";
    ArrayList<RateCardAuxBean> rateCardAuxList = new ArrayList<>();
    //--------Variables navigation drawer----------//
    private CharSequence mDrawerTitle;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    private CharSequence mTitle;

    // nav drawer title
    private String[] navMenuTitles;

    // slide menu items
    private TypedArray navMenuIcons;

    private ArrayList<NavDrawerItem> navDrawerItems;

    //For GPS Check
    private final BroadcastReceiver receiverCheckGPS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(action)) {

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is checked, so a network-only location setting still
                // triggers the dialog.
                boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGpsEnable) {

                    MyUtils.gpsDialog(OnTripMapsActivity.this);

                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";
        setContentView(R.layout.activity_on_trip_maps);
        // Keeps the display awake for as long as this window is shown, so the trip screen stays
        // readable while driving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        customerAddress = (TextView) findViewById(R.id.customerAddress);
        DropNote = (TextView) findViewById(R.id.DropNote);
        databaseHelper = new DatabaseHelper(this);


        geoApiContext = new GeoApiContext().setApiKey(getString(R.string.google_maps_web_services_key));

        // Utilities shows its progress dialog on the context set here, which is why the drawer
        // click handler can call showProgressDialog without passing a context.
        Utilities.setApplicationContext(OnTripMapsActivity.this);


        C_REQ_ID = MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0);


        // drawer labels
        mDrawerTitle = getTitle();
        mTitle = mDrawerTitle;

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // The custom action bar view and the home-as-up flags must be set before the drawer toggle
        // is synced in onPostCreate, or the toggle icon has nowhere to appear.
        setActionBar();
        // toggle nav drawer on selecting action bar app icon/title
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_name, R.string.app_name) {
            // Invalidating the menu on open and close makes the framework call
            // onPrepareOptionsMenu again.
            public void onDrawerClosed(View view) {

                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {

                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.setBackgroundColor(getResources().getColor(R.color.counter_text_bg));
        // Registering the toggle as drawer listener is what drives the open and close callbacks
        // above and the indicator animation.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Must run before the adapter is built, since it creates navDrawerItems.
        prepareListData();

        listAdapter = new NavDrawerListAdapter(OnTripMapsActivity.this, navDrawerItems);
        mDrawerList.setAdapter(listAdapter);

        Utilities.setApplicationContext(OnTripMapsActivity.this);

        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Closes the drawer and shows a non-cancelable progress dialog, then hands the
                // clicked title to DrawerMenuManager. Positions index navDrawerItems, not the
                // resource arrays, so list position 3 carries resource entry 4.
                mDrawerLayout.closeDrawers();

                Utilities.showProgressDialog("Cab App", "please wait ...", false);

                // the item that was clicked's name
                String menuName = navDrawerItems.get(position).getTitle();

                DrawerMenuManager drawerMenuMgrObj = new DrawerMenuManager(menuName, OnTripMapsActivity.this);
                drawerMenuMgrObj.execute();


            }
        });

        endTrpBtn = (Button) findViewById(R.id.endTrpBtn);
        endTrpBtn.setOnClickListener(this);

        Log.v("OnTripActivity", "Sensor Listener Unregistered");

        // The drop address is split on commas and its first two parts are used as latitude and
        // longitude for navigation. For example, "12.97,77.59" gives the URI
        // "google.navigation:q=12.97,77.59".
        String dropadd = MyUtils.get_String_sharedPreference_value(this, "drop_address", "");
        final String[] dLat_dLon = dropadd.split(",");

        navigate = (ImageButton) findViewById(R.id.navigate);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The try covers both the array access and startActivity. An address with fewer
                // than two comma parts throws ArrayIndexOutOfBounds, and a device without the maps
                // app throws ActivityNotFoundException; both end in the toast.
                try {

                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + dLat_dLon[0] + "," + dLat_dLon[1]);


                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // Attempt to start an activity that can handle the Intent
                    startActivity(mapIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Navigation not available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        String dropNote = MyUtils.get_String_sharedPreference_value(this, "notes", "");
        String droppAddress = MyUtils.get_String_sharedPreference_value(this, "drop_address", "");
        customerAddress.setText(droppAddress);
        // The note view is only overwritten when a note was saved, so an empty preference leaves
        // the layout's own text in place.
        if (!(dropNote.equals("")))
            DropNote.setText(dropNote);


    }

    @SuppressLint("InflateParams")
    private void setActionBar() {
        // Hides the default title and centres the inflated action_bar_title view instead, while
        // the home flags keep the drawer indicator clickable.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_title, null);

        // assign the view to the actionbar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        getSupportActionBar().setCustomView(v, params);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the foreground, so the destination is reloaded from preferences
        // each time rather than kept from onCreate.
        latitude = MyUtils.get_String_sharedPreference_value(this, "destination_lat", "1.0");
        longitude = MyUtils.get_String_sharedPreference_value(this, "destination_lon", "1.0");


    }


    @Override
    protected void onResume() {
        super.onResume();


        // This registration must stay paired with the unregister in onPause: unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(receiverCheckGPS, filter);
    }


    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(receiverCheckGPS);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, but returning true still lets the (empty) options menu be shown.
        return true;
    }

    /**
     * Only the drawer toggle handles items; it returns true for the home icon, which opens or
     * closes the drawer, and false for anything else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle state is synced here because the drawer's open state is restored only after
        // onCreate.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwarding the new configuration lets the toggle refresh its indicator after rotation.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    //Function to prepare Data for Menu List
    private void prepareListData() {

        // Takes titles and icons 0, 1, 2, 4, 5 and 6, leaving out 3. The arrays need at least 7
        // entries.
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));

        // Recycle the typed array
        navMenuIcons.recycle();
    }

    @Override
    public void onClick(View v) {
        // Only the End Trip button is routed here; any other view falls to the default branch and
        // does nothing.
        switch (v.getId()) {
            case R.id.endTrpBtn:
                // Both coordinates must be non-zero before the confirmation dialog appears. A
                // reading of 12.9 and 0 is refused: the location service is started and the driver
                // has to press End Trip again once a fix exists.
                if(LocationDataTest.getInstance().getLatitude(this) !=0 && LocationDataTest.getInstance().getLongitude(this) != 0){
                rideEndConfirmationAlertDialog();
                }
                else {
                    Intent startLocation = new Intent(this, LocationServiceTimerTest.class);
                    startService(startLocation);
                    Toast.makeText(getApplicationContext(),"Ride not stopped, location is 0", Toast.LENGTH_LONG).show();



                }
                break;

            default:
                break;
        }

    }


    /**
     * Restarts the displacement location service and then stores the displacement coordinates with
     * the customer id. These come from getLatitude_displacement, not the getLatitude values saved
     * as the billing coordinates, so the two pairs can differ.
     */
    private void saveStopLocationIntoDataBase() {
        MyUtils.stopLocationService_displacement(this);
        MyUtils.startLocationService_displacement(this);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.addLocation(String.valueOf(LocationDataTest.getInstance().getLatitude_displacement(getApplicationContext())), String.valueOf(LocationDataTest.getInstance().getLongitude_displacement(getApplicationContext())), MyUtils.get_Long_sharedPreference_value(this, "customer_id", 0));

    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the driver must
     * answer Yes or No.
     */
    public void rideEndConfirmationAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(OnTripMapsActivity.this);
        dialog.setTitle("End Trip.");
        dialog.setMessage("Confirm End Trip.");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                lat2 = LocationDataTest.getInstance().getLatitude(OnTripMapsActivity.this);
                lon2 = LocationDataTest.getInstance().getLongitude(OnTripMapsActivity.this);

                // The latitude key is spelled "billinglat" and the longitude key "bilinglon";
                // readers must use these exact strings.
                MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "billinglat", String.valueOf(lat2));
                MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "bilinglon", String.valueOf(lon2));


                // end_time must be saved before getActualtime runs, because that method reads it
                // back from preferences.
                MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "end_time", MyUtils.currentMobileTime());

                // The stop location is stored and the elapsed time worked out before the fare task
                // starts, so the order of these three calls matters.
                saveStopLocationIntoDataBase();
                total_time_travell = getActualtime();
                new CalculatePriceAndDistance().execute();

            }

        });

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No leaves the trip running and enables the End Trip button.
                endTrpBtn.setEnabled(true);
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Shows a blocking progress dialog, computes and saves the fare off the main thread, then
     * either reports failure or moves on to billing.
     */
    class CalculatePriceAndDistance extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {

            // Showing progress dialog
            progressDialog = new ProgressDialog(OnTripMapsActivity.this);
            progressDialog.setMessage("Please wait ...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.show();

            super.onPreExecute();
        }

        @SuppressWarnings("TryWithIdenticalCatches")
        protected String doInBackground(String... args) {

            // Any failure is logged and "failed" is returned, so onPostExecute keeps the trip
            // screen instead of billing with the previous trip's figures.
            try {
                // Java evaluates arguments left to right, so calculatePrice runs first and the
                // later fields of the same singleton are read after it has filled them for this
                // trip. Moving any field read before the calculatePrice call would pass stale
                // values.
                saveTripInfo((float) DistanceCalculationSlab.getInstance().calculatePrice(OnTripMapsActivity.this),
                        (float) DistanceCalculationSlab.getInstance().totalPrice_AfterBobCoins,
                        (float) DistanceCalculationSlab.getInstance().remainingBobcoins,
                        (float) DistanceCalculationSlab.getInstance().totalDistance,
                        DistanceCalculationSlab.getInstance().totalTimeInHHMMSS,
                        DistanceCalculationSlab.getInstance().totalDistanceToShow


                );
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLog.logWrite();
                return "failed";
            }
            return "success";
        }

        protected void onPostExecute(String res) {
            // dismiss the dialog once done
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On failure the activity stays open with the trip still active, so the driver can
            // press End Trip again.
            if (!res.equals("success")) {
                Toast.makeText(getApplicationContext(), "Fare not calculated, please try again", Toast.LENGTH_LONG).show();
                return;
            }

            //Now saving request status in preference
            saveRequestStatus();

            // These extras are read back from preferences, where saveTripInfo has just put
            // this trip's figures.
            Intent i = new Intent(OnTripMapsActivity.this, BillingActivity.class);
            // Coordinates go as strings through concatenation, for example 12.9716 becomes
            // "12.9716".
            i.putExtra("lat", "" + lat2);
            i.putExtra("lon", "" + lon2);
            i.putExtra("req_id", "" + C_REQ_ID);
            // The float preferences are turned into strings the same way, so a saved 12.5f is sent
            // as "12.5". A missing key gives "0.0".
            i.putExtra("distance", "" + MyUtils.get_Float_sharedPreference_value(OnTripMapsActivity.this, "distance", 0));
            i.putExtra("price", "" + MyUtils.get_Float_sharedPreference_value(OnTripMapsActivity.this, "price", 0));
            i.putExtra("total", "" + MyUtils.get_Float_sharedPreference_value(OnTripMapsActivity.this, "total_price", 0));
            i.putExtra("timetravell", "" + MyUtils.get_String_sharedPreference_value(OnTripMapsActivity.this, "total_time_travell", "0"));
            i.putExtra("distance_show", "" + MyUtils.get_String_sharedPreference_value(OnTripMapsActivity.this, "distance_show", "0"));
            startActivity(i);
            // Finishing removes the trip screen from the back stack, so back from billing cannot
            // return to an ended trip.
            OnTripMapsActivity.this.finish();
        }

    }

    /**
     * Parses start_time and end_time with the pattern yyyy-MM-dd HH:mm:ss and splits their
     * difference. For example, start 10:00:00 and end 10:25:40 differ by 1,540,000 ms, giving 0
     * hours, 25 minutes and 40 seconds. That returns "0:25:40" and sets finalTimeInMinutes to 26,
     * since 40 seconds round up. Parts are not zero-padded, so 5 minutes 3 seconds reads "0:5:3".
     */
    public String getActualtime() {
        String finaltime = "";
        String time1 = MyUtils.get_String_sharedPreference_value(this, "end_time", "0");
        String time2 = MyUtils.get_String_sharedPreference_value(this, "start_time", "0");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If either time fails to parse, such as the "0" default, the exception is printed and ""
        // is returned with finalTimeInMinutes left at its previous value.
        try {
            Date d1 = format.parse(time1);
            Date d2 = format.parse(time2);

            long diff = d1.getTime() - d2.getTime();
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;

            long secontRoundOffTimeMinut;

            // Thirty seconds or more count as one extra minute: 29 seconds adds nothing, 30 adds
            // one.
            if (diffSeconds >= 30) secontRoundOffTimeMinut = 1;
            else secontRoundOffTimeMinut = 0;
            finaltime = String.valueOf(diffHours) + ":" + String.valueOf(diffMinutes) + ":" + diffSeconds;
            finalTimeInMinutes = (diffHours * 60) + diffMinutes + secontRoundOffTimeMinut;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return finaltime;
    }


    /**
     * Clears the new-request, on-ride and request-arrived flags to "0" and raises feed_back to
     * "1". It is only called after a successful fare calculation, so a failure leaves the on-trip
     * flags as they were.
     */
    private void saveRequestStatus() {
        System.out.println("n Cancel Request Activity");
        MyUtils.set_String_sharedPreference_value(this, "new_request_map", "0");
        MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "on_ride_map", "0");

        MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "feed_back", "1");

        MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "new_req_arrived", "0");
    }


    /**
     * Runs on the background thread and writes every trip figure the billing intent later reads.
     * The totalPrice argument, the price after the bob coin deduction, is stored under
     * "total_price" and sent as the "total" extra. The remaining coins and "net_work_status" are
     * written here but not read in this activity.
     */
    private void saveTripInfo(float price, float totalPrice, float remainingBobcoins, float distance, String timeTravell, String distanceShow) {

        MyUtils.set_Float_sharedPreference_value(OnTripMapsActivity.this, "rem_bob_coin", remainingBobcoins);
        MyUtils.set_Float_sharedPreference_value(OnTripMapsActivity.this, "total_price", totalPrice);
        MyUtils.set_Float_sharedPreference_value(OnTripMapsActivity.this, "price", price);
        MyUtils.set_Float_sharedPreference_value(OnTripMapsActivity.this, "distance", distance);
        MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "net_work_status", "1");
        MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "total_time_travell", timeTravell);
        MyUtils.set_String_sharedPreference_value(OnTripMapsActivity.this, "distance_show", distanceShow);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is still consumed by the return below; only the print runs here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("");
        }
        // Back is consumed, so the driver cannot leave an active trip with the back button; other
        // keys work as usual.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the rate card with a GET request. When the response's "success" field is 1, it
     * appends one RateCardBean per "rate_card" entry and one RateCardAuxBean per "aux_charge"
     * entry. Any other success value is ignored without a message, while a null response shows
     * "Server is busy".
     */
    private void updateRateCardRequest() {
        // Volley's json object request
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url_get_rate_card, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                // A missing "success" field throws JSONException, which the catch
                                // below logs and reports in a toast.
                                int success = response.getInt(TAG_SUCCESS);
                                System.out.println("///// success  " + response);


                                if (success == 1) {

                                    rateCardArray = response.getJSONArray("rate_card");

                                    rateCardAuxArray = response.getJSONArray("aux_charge");
                                    // A missing or non-numeric field throws partway through a
                                    // loop, so entries parsed before it stay in the list.
                                    for (int i = 0; i < rateCardArray.length(); i++) {

                                        JSONObject c = rateCardArray.getJSONObject(i);
                                        System.out.println(" min_distance   " + c.getInt("min_distance"));
                                        rateCardBean = new RateCardBean();
                                        rateCardBean.setSlabId(c.getLong("id"));
                                        rateCardBean.setMinDistance(c.getInt("min_distance"));
                                        rateCardBean.setMaxDistance(c.getInt("max_distance"));
                                        rateCardBean.setPrice((float) c.getDouble("price"));
                                        rateCardBean.setIsSlab(c.getInt("is_slab"));
                                        System.out.println(" isSlab   " + c.getInt("is_slab"));
                                        rateCardList.add(rateCardBean);
                                    }
                                    for (int ii = 0; ii < rateCardAuxArray.length(); ii++) {
                                        JSONObject c = rateCardAuxArray.getJSONObject(ii);

                                        rateCardAuxBean = new RateCardAuxBean();
                                        rateCardAuxBean.setBookingCharge(c.getInt("booking_charge"));
                                        rateCardAuxBean.setServiceTax(c.getInt("service_tax"));
                                        rateCardAuxBean.setSurCharge(c.getInt("surcharge"));
                                        rateCardAuxBean.setTip(c.getInt("tip"));
                                        rateCardAuxBean.setWaitingCharge(c.getInt("waiting_charge"));
                                        // The server's "min_km" value is stored through
                                        // setIsPriceOrTime.
                                        rateCardAuxBean.setIsPriceOrTime(c.getInt("min_km"));
                                        rateCardAuxList.add(rateCardAuxBean);
                                    }

                                }
                            } else {
                                // Server is busy
                                Toast.makeText(getApplicationContext(),
                                        "Server is busy", Toast.LENGTH_LONG).show();

                            }
                        } catch (JSONException e) {

                            ExceptionLog.logWrite();
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and server errors are logged, and the Volley error message is shown
                // briefly.
                ExceptionLog.logWrite();
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
        // Each attempt times out after UrlConfig.SOCKET_TIME_OUT and uses Volley's default retry
        // count and backoff multiplier. The request then goes to the shared queue held by
        // AppController.
        RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


}
