/*
 * Runs as a sticky background service that connects to the fused location API of Google Play
 * services and asks for high-accuracy updates about a minute apart, but only after 10 m of
 * movement. onConnected seeds 'fusedlat', 'fusedlon' and 'fusedtime' from the last known fix.
 * onLocationChanged writes the '_displacement' preferences, either from a sharp fix or from the
 * '_distance' preferences kept by LocationServiceTimerTest. saveLocationIntoDataBase reads those
 * values back through LocationDataTest and, depending on 'pickupdistance', updates the
 * accepted-trip table or writes a text file plus a DatabaseHelper row. A failed connection
 * rebuilds and reconnects the client.
 */
package com.calvoro.driver.iambob.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calvoro.driver.iambob.db.DatabaseHelper;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.io.File;
import java.io.FileWriter;

public class LocationServiceDisplacement extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Holds the fused last-known fix from onConnected; onLocationChanged replaces it with each
     * update that passes its accuracy test.
     */
    private Location mBestReading;

    Double lat;
    Double lon;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        buildGoogleApiClient();
        // No updates arrive until the connection succeeds, because the update request is made in
        // onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then connects again; the intent itself is not read.
        return Service.START_STICKY;
    }

    @Override
    public void onConnected(Bundle connectionHint) {



        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(60000); // milliseconds
        // Updates are requested about one minute apart and are held back unless the device has
        // moved at least 10 m since the last one.
        mLocationRequest.setSmallestDisplacement(10);

        // Read before waiting for updates so the preferences are seeded at once; getLastLocation
        // returns null when no fix is cached, which the check below handles.
        mBestReading = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,LocationServiceDisplacement.this);





        if (mBestReading != null)
        {
            lat=mBestReading.getLatitude();
            lon=mBestReading.getLongitude();

            // A 0.0 coordinate counts as no fix, matching LocationDataTest, which treats a stored
            // 0.0 as missing.
            if(lat!=0.0 && lon!=0.0)
            {

                try{
                    MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedlat",String.valueOf(lat));
                    MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedlon",String.valueOf(lon));
                    MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedtime",String.valueOf(mBestReading.getTime()));
                }
                catch (Exception ep)
                {
                    ep.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Only fixes with an accuracy better than 20 m are used directly. Every other callback
        // saves a point taken from the timer service's "_distance" values, once it has stored any.
        if (location!=null && location.getAccuracy() < 20 && location.getLatitude()!=0.0 && location.getLongitude()!=0.0 )
        {
            mBestReading = location;
            try{
                // The preferences must be written before the save, because
                // saveLocationIntoDataBase reads the coordinates back from them rather than from
                // location.
                MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedlat_displacement",String.valueOf(location.getLatitude()));
                MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedlon_displacement",String.valueOf(location.getLongitude()));


                saveLocationIntoDataBase();

            }
             catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // fall back to the last location stored by the timer service
            MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedlat_displacement",MyUtils.get_String_sharedPreference_value(this,"fusedlat_distance","0.0"));
            MyUtils.set_String_sharedPreference_value(LocationServiceDisplacement.this,"fusedlon_displacement",MyUtils.get_String_sharedPreference_value(this,"fusedlon_distance","0.0"));

            // Both getters read the values just copied, so a '_distance' pair never written by the
            // timer service yields 0.0 and skips the save. A pair such as 0.0 latitude with 77.2
            // longitude is skipped as well.
            if (LocationDataTest.getInstance().getLatitude_displacement(this) != 0 && LocationDataTest.getInstance().getLongitude_displacement(this) != 0)
                saveLocationIntoDataBase();

        }

    }

    private void saveLocationIntoDataBase() {
        // When 'pickupdistance' is set, the point goes to updateLocationTable_Accepted with 1 and
        // 'customer_id'; otherwise it goes to the file and DatabaseHelper below.
        if (MyUtils.get_boolean_sharedPreference_value(LocationServiceDisplacement.this, "pickupdistance"))//if already accepted
        {
            Toast.makeText(getApplicationContext(),"accepted ",Toast.LENGTH_SHORT).show();
            MyUtils.updateLocationTable_Accepted(1, getApplicationContext(), LocationDataTest.getInstance().getLatitude_displacement(getApplicationContext()),
                    LocationDataTest.getInstance().getLongitude_displacement(getApplicationContext()), MyUtils.get_Long_sharedPreference_value(this, "customer_id",0));

        } else {

            // Any failure while writing the file is swallowed, so the database insert below still
            // runs.
            try{
                File filename = new File(getFilesDir(), "lattestWithoutSnap.txt");
                filename.createNewFile();
                // FileWriter opened without append mode truncates the file, so it holds only the
                // latest pair, for example "|51.5,-0.12"; append here adds to the writer, not to
                // the existing file.
                FileWriter fw = new FileWriter(filename);
                fw.append("|"+LocationDataTest.getInstance().getLatitude_displacement(getApplicationContext()) +","+LocationDataTest.getInstance().getLongitude_displacement(getApplicationContext()));
                fw.flush();
                fw.close();
            }
            catch (Exception e)
            {

            }

            DatabaseHelper deb = new DatabaseHelper(LocationServiceDisplacement.this);
            // Coordinates are stored as strings, with 'customer_id' read as 0 when unset.
            deb.addLocation(String.valueOf(LocationDataTest.getInstance().getLatitude_displacement(getApplicationContext())), String.valueOf(LocationDataTest.getInstance().getLongitude_displacement(getApplicationContext())), MyUtils.get_Long_sharedPreference_value(LocationServiceDisplacement.this, "customer_id", 0));

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Replaces the client with a new instance and connects it, so each failure repeats this
        // cycle.
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Disconnects whichever client is current: the one built in onCreate or the latest from
        // onConnectionFailed.
        mGoogleApiClient.disconnect();
    }
}
