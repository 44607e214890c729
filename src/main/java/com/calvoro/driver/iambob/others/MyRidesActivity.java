/*
 * Shows a driver's ride history as a scrolling table, with summary figures in text views above it.
 * On creation, the activity picks one ride array from MyUtils.vectorArray by the intent's
 * "position" extra. It turns each JSON ride into a MyRidesBean in myRidesList, then draws the
 * table from that list. The two nested listeners handle a Volley JSON reply. On success they fill
 * the summary views and count up the amount, then replace myRidesList and draw the table again;
 * otherwise they show a toast. Both listeners close the shared progress dialog when they finish.
 */
package com.calvoro.driver.iambob.others;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.bean.MyRidesBean;
import com.calvoro.driver.iambob.bean.NavDrawerItem;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.network.ConnectionDetector;
import com.calvoro.driver.iambob.request.NavDrawerListAdapter;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyRidesActivity extends AppCompatActivity {

    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private ArrayList<NavDrawerItem> navDrawerItems;
    NavDrawerListAdapter listAdapter;

    MyRidesBean myRidesBean;
    /**
     * Holds the rides that displayTable draws. setDataArray only appends to it, while the response
     * listener clears it before refilling.
     */
    ArrayList<MyRidesBean> myRidesList = new ArrayList<MyRidesBean>();
    /**
     * Source array for the ride rows: taken from MyUtils.vectorArray at startup, and replaced by
     * the "myrides" array of a successful reply.
     */
    JSONArray myRidesJsonArray = null;
    JSONArray myRidesJsonWeeklyArray = null;

    //Lines for Table & Views
    private LinearLayout linearTableLayout;
    /**
     * Screen width in pixels, used as the minimum width of the white divider row above the header.
     */
    private int width;
    /**
     * Shared log tag, also used by the static listener classes.
     */
    private static String TAG = MyRidesActivity.class.getSimpleName();
    Typeface myTypeface;

    ConnectionDetector connectionDetector;

    private TextView txRides;
    private TextView txKms;
    private TextView txAmount;
    private TextView hours;
    private TextView txCoins;
    private TextView txRating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rides);

        //Lines added For Table & Views
        linearTableLayout= (LinearLayout) findViewById(R.id.layout);
        txRides = (TextView) findViewById(R.id.txRides);
        txKms = (TextView) findViewById(R.id.txKms);
        txAmount = (TextView) findViewById(R.id.txAmount);
        hours = (TextView) findViewById(R.id.hours);
        txCoins = (TextView) findViewById(R.id.txCoins);
        txRating = (TextView) findViewById(R.id.txRating);
        connectionDetector = new ConnectionDetector(this);

        myTypeface = Typeface
                .createFromAsset(getAssets(), "fonts/"
                        + "HelveticaNeue-Thin.ttf");

        // Empties the container so that only the table built by displayTable ends up inside it.
        linearTableLayout.removeAllViews();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = metrics.widthPixels;

        // Must run after linearTableLayout and width are set, because displayTable reads both.
        setDataArray();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //DataArray from JSON Array
    @SuppressWarnings("static-access")
    private void setDataArray() {
        // Falls back to index 0 when the extra is absent. Vector.elementAt throws
        // ArrayIndexOutOfBoundsException for a position at or past the vector's size.
        int position = getIntent().getIntExtra("position", 0);

        myRidesJsonArray = MyUtils.vectorArray.elementAt(position);

        // A JSONException stops the loop but not the drawing. If the third object lacks "amount",
        // the first two rides are kept and displayTable still runs with them.
        try {

            for (int i = 0 ; i< myRidesJsonArray.length() ; i++){

                JSONObject c = myRidesJsonArray.getJSONObject(i);
                myRidesBean = new MyRidesBean();

                // getString throws JSONException when a key is missing and turns non-string
                // values, such as a number 12.5, into their text form "12.5".
                myRidesBean.setDate(c.getString("date"));
                myRidesBean.setDistance(c.getString("distance"));
                myRidesBean.setAmount(c.getString("amount"));
                myRidesBean.setBobcoins(c.getString("bob_coins_used"));

                myRidesList.add(myRidesBean);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        displayTable();
    }


    @SuppressWarnings("deprecation")
    private void displayTable() {

        // Debug trace to standard output.
        System.out
                .println("/////////////////////////////  displayTable   //");


        ScrollView sv = new ScrollView(this);

        // One default params object is shared by every row added to the table.
        android.widget.TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();

        TableLayout tableLayout = new TableLayout(this);


        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();

        // These margins, weight 1 and 50-pixel height are applied to the divider row, the header
        // and every ride row.
        tableRowParams.setMargins(1, 0, 10, 0);
        tableRowParams.weight = 1;
        tableRowParams.height = 50;

        // A plain white view in its own row acts as a divider line above the header.
        View v = new View(this);

        v.setBackgroundColor(Color.WHITE);
        TableRow tr_line = new TableRow(this);
        tr_line.setBackgroundColor(Color.WHITE);
        tr_line.setLayoutParams(tableRowParams);
        tr_line.addView(v);
        tr_line.setMinimumWidth(width);

        tableLayout.addView(tr_line, tableLayoutParams);

        // Gray header row. Its column order (SNo., Date, Distance, Amount, Coins) matches the
        // cells added for each ride below.
        TableRow tr_head = new TableRow(this);

        tr_head.setBackgroundColor(Color.GRAY);

        tr_head.setLayoutParams(tableRowParams);

        TextView label_sno = new TextView(this);

        label_sno.setText("SNo.");
        label_sno.setPadding(10, 0, 10, 1);
        label_sno.setHeight(60);
        tr_head.addView(label_sno);

        TextView label_date = new TextView(this);
        label_date.setText("Date");
        label_date.setPadding(10, 0, 10, 1);
        label_date.setHeight(60);
        tr_head.addView(label_date);

        TextView label_distance = new TextView(this);
        label_distance.setText("Distance(in Km)");
        label_distance.setGravity(Gravity.CENTER);
        label_distance.setPadding(10, 0, 10, 1);
        tr_head.addView(label_distance);

        TextView label_amount = new TextView(this);
        label_amount.setText("Amount");
        label_amount.setGravity(Gravity.CENTER);
        label_amount.setPadding(10, 0, 10, 1);
        tr_head.addView(label_amount);

        // The header row is attached before its Coins label is added. That is still fine: it is
        // the same row object, so Coins shows as the fifth header column.
        tableLayout.addView(tr_head, tableLayoutParams);

        TextView coins = new TextView(this);
        coins.setText("Coins");
        coins.setGravity(Gravity.CENTER);
        coins.setPadding(10, 0, 10, 1);
        tr_head.addView(coins);

        TableRow.LayoutParams tableRowParams1 = new TableRow.LayoutParams();

        tableRowParams1.setMargins(10, 0, 10, 0);
        tableRowParams1.weight = 1;
        tableRowParams1.height = 80;

        for (int i = 0; i < myRidesList.size() ; i++) {

            String date = myRidesList.get(i).getDate();
            String distance = myRidesList.get(i).getDistance();
            String amount = myRidesList.get(i).getAmount();
            String bobcoins = myRidesList.get(i).getBobcoins();

            final TableRow tr_ride = new TableRow(this);
            // The row and all five of its cells take the ride's list index as their view id.
            tr_ride.setId(i);
            tr_ride.setBackgroundColor(Color.TRANSPARENT);

            tr_ride.setLayoutParams(tableRowParams);

            TextView ride_sno = new TextView(this);
            ride_sno.setId(i);

            ride_sno.setTextSize(16);
            // The serial number is 1-based. The expression is evaluated left to right, so the
            // number is added before the string is joined: i = 2 gives "3", not "21".
            ride_sno.setText(i + 1 + "");
            ride_sno.setPadding(10, 0, 10, 0);
            // TextView.setHeight takes pixels, so the 70 here and the 60 on the header labels are
            // not density-scaled.
            ride_sno.setHeight(70);
            tr_ride.addView(ride_sno);

            TextView ride_date = new TextView(this);
            ride_date.setId(i);
            ride_date.setText(date);
            ride_date.setTextSize(16);
            ride_date.setPadding(10, 0, 10, 0);
            ride_date.setHeight(70);
            tr_ride.addView(ride_date);

            TextView ride_distance = new TextView(this);
            ride_distance.setId(i);

            ride_distance.setGravity(Gravity.CENTER);
            ride_distance.setText(distance);
            ride_distance.setTextSize(16);
            ride_distance.setPadding(10, 0, 10, 1);
            tr_ride.addView(ride_distance);

            TextView ride_amount = new TextView(this);
            ride_amount.setId(i);

            ride_amount.setGravity(Gravity.CENTER);
            ride_amount.setTextSize(16);
            ride_amount.setText(amount);
            ride_amount.setPadding(10, 0, 10, 0);
            tr_ride.addView(ride_amount);

            TextView ride_coins = new TextView(this);
            ride_coins.setId(i);

            ride_coins.setGravity(Gravity.CENTER);
            ride_coins.setTextSize(16);
            ride_coins.setText(bobcoins);
            ride_coins.setPadding(10, 0, 10, 0);
            tr_ride.addView(ride_coins);

            tableLayout.addView(tr_ride, tableLayoutParams);

        }

        // The table sits inside a HorizontalScrollView inside a ScrollView, so wide columns scroll
        // sideways and long lists scroll vertically.
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.addView(tableLayout);
        sv.addView(hsv);

        linearTableLayout.addView(sv);

    }

    /**
     * Counts the text of t up from 0 to total over one second, showing whole numbers along the
     * way.
     */
    public void countNumbers(int total, final TextView t) {
        ValueAnimator animator = new ValueAnimator();
        // Object values need an explicit TypeEvaluator, set below, because ValueAnimator cannot
        // interpolate arbitrary objects on its own.
        animator.setObjectValues(0, total);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                t.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Linear interpolation rounded to an int. With total 250 the view shows round(250
                // × 0.5) = 125 at mid-animation and round(83.25) = 83 at a third.
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });
        animator.setDuration(1000);
        animator.start();
    }

    // Fills the ride summary and the rides table from a server response
    static class RidesResponseListener implements Response.Listener<JSONObject> {
        /**
         * The activity whose views and ride fields this listener writes. Volley delivers responses
         * on the main thread, so these view updates run on the UI thread.
         */
        final MyRidesActivity activity;

        RidesResponseListener(MyRidesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, response.toString());
            try {
                if (response != null) {
                    Log.d("Driver Info : ::: ", response.toString());
                    // A missing or non-numeric "success" throws JSONException, which leads to the
                    // error toast below.
                    int success = response.getInt("success");
                    System.out.println("///// success  " + success);
                    if (success == 1 ) {
                        activity.myRidesJsonArray = response.getJSONArray("myrides");

                        activity.txRides.setText(response.getString("count_rides"));
                        activity.txKms.setText(response.getString("sum_distance"));

                        // sum_amount must be a whole-number string such as "1250" for
                        // Integer.parseInt; the amount then counts up from 0 to that value.
                        activity.countNumbers(Integer.parseInt(response.getString("sum_amount")),activity.txAmount);


                        activity.txCoins.setText(response.getString("sum_bob_coins_used"));
                        activity.hours.setText(response.getString("hours"));

                        activity.txRating.setText("Avg. Rating: "+response.getString("avg_rating"));


                        // Uses the same per-ride keys and rules as setDataArray. The reply's rides
                        // replace those shown.
                        activity.myRidesList.clear();
                        // A JSONException part-way through leaves myRidesList only partly refilled
                        // and skips the redraw, so the previously drawn table stays on screen.
                        for (int i = 0 ; i< activity.myRidesJsonArray.length() ; i++){

                            JSONObject c = activity.myRidesJsonArray.getJSONObject(i);
                            activity.myRidesBean = new MyRidesBean();

                            activity.myRidesBean.setDate(c.getString("date"));
                            activity.myRidesBean.setDistance(c.getString("distance"));
                            activity.myRidesBean.setAmount(c.getString("amount"));
                            activity.myRidesBean.setBobcoins(c.getString("bob_coins_used"));

                            activity.myRidesList.add(activity.myRidesBean);



                        }
                        // The scrolling table under linearTableLayout is drawn again from
                        // myRidesList.
                        activity.linearTableLayout.removeAllViews();
                        activity.displayTable();
                    } else {
                        // Any success value other than 1 updates only the rating line and leaves
                        // the other summary figures as they were.
                        activity.txRating.setText("Avg. Rating: "+response.getString("avg_rating"));
                        Toast.makeText(activity.getApplicationContext(), "No Rides Available", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Reached only when the reply object is null.
                    Toast.makeText(activity.getApplicationContext(), "server is busy please try after some time", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), "Error: "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
                ExceptionLog.logWrite();
            }

            // Runs after every path through the try, including a caught JSONException, so the
            // progress dialog is closed in each case.
            Utilities.hideProgressDialog();
        }
    }

    /**
     * Reports a failed rides request with a toast showing the error message, adds a second toast
     * for a timeout, and then closes the progress dialog.
     */
    static class RidesErrorListener implements Response.ErrorListener {
        final MyRidesActivity activity;

        RidesErrorListener(MyRidesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(activity.getApplicationContext(),
                    error.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionLog.logWrite();
            try {

                // The class is compared exactly, so only a TimeoutError itself, not a subclass,
                // triggers the extra timeout toast, which follows the general one.
                if (error.getClass().equals(TimeoutError.class)) {

                    Toast.makeText(activity, "Oops. Timeout !", Toast.LENGTH_LONG)
                            .show();
                }

            } catch (Exception e) {

                e.printStackTrace();

            }

            // Closes the progress dialog on every error, whether or not it was a timeout.
            Utilities.hideProgressDialog();
        }

    }
}
