/*
 * Shows a driver's ride summary for a date range. onCreate binds the views, fills the start field
 * with this week's Sunday and the end field with today, then sends a Volley GET with the driver id
 * and both dates. A successful reply with day rows is parsed by setAllData, turned into per-day
 * header and detail lists by storeData, and shown through a rebuilt expandable adapter, while
 * setTotalValue fills the totals panel. Each day's rides array is kept in MyUtils.vectorArray at
 * the same index as its list group, so a child click can open MyRidesActivity with that group
 * position. The date fields are changed through a picker activity started for a result.
 */
package com.calvoro.driver.iambob.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.app.AppController;
import com.calvoro.driver.iambob.app.UrlConfig;
import com.calvoro.driver.iambob.app.Utilities;
import com.calvoro.driver.iambob.exceptions.ExceptionLog;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStatus extends Activity {

	ExpandableListView expandableList;
	MyExpandableListAdapter myExpandableListAdapter;
	Button find;
	TextView startDate, endDate;
	
	/**
	 * These ids are used both as createDialog cases and as startActivityForResult request codes,
	 * so onActivityResult can tell which field to update.
	 */
	private static final int TO_DATE = 100;
	private static final int FROM_DATE = 200;
	
	/**
	 * listHeader maps each key to date, hours, ride count and id; listChild maps the same key to
	 * distance, amount, incentive, coins and rating; listDataHeader holds the keys in group order.
	 */
	HashMap<String, List<String>> listHeader;
	HashMap<String, List<String>> listChild;
	List<String> listDataHeader;

	private static final String TAG_SUCCESS = "success";

	// last date picked through the date set listeners
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	
	/**
	 * Given to the adapter so that a change it reports rebuilds the whole adapter from the current
	 * lists.
	 */
	ListDataChaged listDataChaged = new ListDataChaged() {

		@Override
		public void myListDataChanged() {
			initializeExpandable();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystatus);
		// Views must be bound first, because setDefDate writes into startDate and endDate and the
		// request then reads their text.
		initialize();
		setDefDate();
		getMyRidesDetailsRequest();
	}
	
	private void initialize() {
		expandableList = (ExpandableListView) findViewById(R.id.expandableListView);
		startDate = (TextView) findViewById(R.id.startdate);
		endDate = (TextView)findViewById(R.id.enddate);
		find = (Button)findViewById(R.id.find);
	}

	private void initializeExpandable() {		
		// A new adapter is built on every call, so storeData must have filled the three
		// collections first.
		myExpandableListAdapter = new MyExpandableListAdapter(this, listDataHeader, listHeader, listChild, true, listDataChaged);
		expandableList.setAdapter(myExpandableListAdapter);

		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false leaves the default expand and collapse behaviour in place.
				return false;
			}
		});

		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The group position indexes vectorArray directly, so only days whose rides array
				// is non-empty open the rides screen.
				if (MyUtils.vectorArray.elementAt(groupPosition).length() > 0) {
					Intent intent = new Intent(MyStatus.this, MyRidesActivity.class);
					intent.putExtra("position", groupPosition);
					startActivity(intent);
				}
				return false;
			}
		});
	}
		
	private void storeData(JSONArray array) {
		// All three collections are recreated on each call, so a new search replaces the previous
		// groups rather than appending to them.
		listDataHeader = new ArrayList<String>();
		listHeader = new HashMap<String, List<String>>();
		listChild = new HashMap<String, List<String>>();
		int loop = 0;
		List<DataSetClass> list = setAllData(array);
		
		for (DataSetClass data : list) {
			List<String> children = new ArrayList<String>();
			children.add(data.getDate());
			children.add(data.getHours());
			children.add(data.getRides());
			children.add(data.getUniqID());
			// Keys follow the row order: the third parsed day is stored as "list2" in both maps.
			listHeader.put("list" + loop, children);
			listDataHeader.add("list" + loop);
			List<String> passMoreChild = new ArrayList<String>();
			passMoreChild.add(data.getDistance());
			passMoreChild.add(data.getTotal_amount());
			passMoreChild.add(data.getIncentive());
			passMoreChild.add(data.getBobCoin());
			passMoreChild.add(data.getRating());
			listChild.put("list" + loop, passMoreChild);
			loop++;
		}			
		initializeExpandable();
	}
	
	/**
	 * For the end date the picker also receives the current start date and an Is_TO_DATE flag; for
	 * the start date it receives only the current start value. Any other id does nothing.
	 */
	protected void createDialog(final int id) {

		Intent i;
		switch (id) {
			case TO_DATE:
				String from_date = startDate.getText().toString();
				i = new Intent(this, MyCustomeDatePicker.class);
				i.putExtra("date", getDateToSet(R.id.enddate));
				i.putExtra("from_date", from_date);
				i.putExtra("Is_TO_DATE", true);
				startActivityForResult(i, TO_DATE);
			break;
			case FROM_DATE:
				i = new Intent(this, MyCustomeDatePicker.class);
				i.putExtra("date", getDateToSet(R.id.startdate));
				startActivityForResult(i, FROM_DATE);
			break;
		}
	}
	
	private String getDateToSet(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.startdate:
				createDialog(FROM_DATE);
			break;
			case R.id.enddate:
				createDialog(TO_DATE);
			break;
			case R.id.find:
				// The search runs only when both date fields hold text; otherwise a toast asks for
				// a date.
				if (startDate.getText().toString().equals("") || endDate.getText().toString().equals("")) {
					Toast.makeText(this, "Please select date.", Toast.LENGTH_SHORT).show();
				} else {
					getMyRidesDetailsRequest();
				}
			break;
		}
	}
	
	private void getMyRidesDetailsRequest() {
		Utilities.setApplicationContext(MyStatus.this);
		// The progress dialog shown here is hidden in both the response and the error listener.
		Utilities.showProgressDialog("", "Please wait",false);
		// If no driver id is stored, the request is sent with 0.
		long driver_id = MyUtils.get_Long_sharedPreference_value(this, "driver_id",0);
		// Both dates are taken from the displayed text and passed through MyUtils.dateConvert
		// before being placed in the query string.
		String url_my_rides = UrlConfig.URL_GET_MY_RIDES+ "?" + "driver_id=" + driver_id + "&" + "start_date=" + MyUtils.dateConvert(startDate.getText().toString()) + "&end_date=" + MyUtils.dateConvert(endDate.getText().toString());
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(	Request.Method.GET, url_my_rides, null, 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						JSONArray day_rides = null, total_rides = null;
						int success;
						Log.d("ride_response", response.toString());
						try {
							if (response != null) {
								Log.d("Driver Info : ::: ",response.toString());
								success = response.getInt(TAG_SUCCESS);
								System.out.println("///// success  " + success);
								// Only a success value of exactly 1 reads the arrays; any other
								// value hides the totals panel and reports that no rides are
								// available.
								if (success == 1) {
									day_rides = response.getJSONArray("day_rides"); 
									total_rides = response.getJSONArray("total_rides");
									// With success but no day rows, nothing is redrawn, so the
									// previous list and totals stay on screen.
									if (day_rides.length() > 0) {
										findViewById(R.id.totalLayout).setVisibility(View.VISIBLE);
										// storeData runs before the totals are set and also resets
										// MyUtils.vectorArray for the new results.
										storeData(day_rides);
										setTotalValue(total_rides);
									}									
								} else {
									findViewById(R.id.totalLayout).setVisibility(View.GONE);
									Toast.makeText(MyStatus.this.getApplicationContext(),"No Rides Available", Toast.LENGTH_LONG).show();
								}	
							} else {
								Toast.makeText(MyStatus.this.getApplicationContext(),"server is busy please try after some time", Toast.LENGTH_LONG).show();
							}							
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MyStatus.this.getApplicationContext(), "Error: " + e.getMessage(),Toast.LENGTH_LONG).show();
							ExceptionLog.logWrite();
						}						
						// Placed after the try block so the dialog closes after a JSON error as
						// well.
						Utilities.hideProgressDialog();
					}
		}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(MyStatus.this.getApplicationContext(),error.getMessage(), Toast.LENGTH_SHORT).show();
					ExceptionLog.logWrite();
					try {
						// The class is compared exactly, so only a plain TimeoutError gets the
						// extra timeout toast.
						if (error.getClass().equals(TimeoutError.class)) {
							Toast.makeText(MyStatus.this, "Oops. Timeout !", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
					Utilities.hideProgressDialog();
				}
		});
		// A backoff multiplier of 1.0 doubles the timeout after each retry.
		RetryPolicy policy = new DefaultRetryPolicy(UrlConfig.SOCKET_TIME_OUT, UrlConfig.RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjReq.setRetryPolicy(policy);
		// The request goes onto the app-wide queue, and its listeners are called later on the main
		// thread.
		AppController.getInstance().addToRequestQueue(jsonObjReq);
	}
	// Showing total values
	public void setTotalValue(JSONArray myJsonArray) {
		JSONObject obj;
		TextView totalLoginHours = (TextView)findViewById(R.id.totalloginhours);
		TextView totalrides = (TextView) findViewById(R.id.totalridesvalue);
		TextView totaldistance = (TextView) findViewById(R.id.totaldistance);
		TextView totalamount = (TextView) findViewById(R.id.totalamountvalue);
		TextView totalbobcoin = (TextView) findViewById(R.id.totalbobcoinvalue);
		TextView totalRating = (TextView)findViewById(R.id.totalratingvalue);
		TextView pay_due = (TextView) findViewById(R.id.salaryDueValue);
		// Every object writes the same text views, so when several are present the last one that
		// parses shows; an object missing a key is skipped after any fields already set from it.
		for (int i = 0; i < myJsonArray.length(); i++) {
			try {
				obj = myJsonArray.getJSONObject(i);
				totalLoginHours.setText(obj.getString("hours")); 
				totalrides.setText(obj.getString("count_rides"));
				totaldistance.setText(obj.getString("sum_distance"));
				totalamount.setText(obj.getString("sum_amount"));
				totalbobcoin.setText(obj.getString("sum_bob_coins_used"));
				totalRating.setText(obj.getString("avg_rating"));
				pay_due.setText(obj.getString("pay_due"));
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}

	// parses the day-wise data and keeps each day's rides in MyUtils.vectorArray
	public List<DataSetClass> setAllData(JSONArray myJsonArray) {
		JSONObject obj;
		List<DataSetClass> dayList = new ArrayList<DataSetClass>();
		// The vector is replaced on every parse, so its indexes start at 0 like the new list
		// groups.
		MyUtils.vectorArray = new Vector<JSONArray>();
		for (int i = 0; i < myJsonArray.length(); i++) {
			try {
				obj = myJsonArray.getJSONObject(i);
				DataSetClass data = new DataSetClass();
				// Every day gets the same id, "1".
				data.setUniqID("1");
				data.setDate(obj.getString("date"));
				data.setHours(obj.getString("hours"));
				data.setRides(obj.getString("count_rides"));
				data.setDistance(obj.getString("sum_distance"));
				data.setTotal_amount(obj.getString("sum_amount"));
				data.setBobCoin(obj.getString("sum_bob_coins_used"));
				data.setIncentive(obj.getString("bonus"));
				data.setRating(obj.getString("avg_rating"));
				// The rides array is read after every string field, and the day is added only
				// after it, so a row that fails adds to neither list and both stay aligned by
				// index.
				MyUtils.vectorArray.add(obj.getJSONArray("myrides"));
				dayList.add(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dayList;
	}

	// date current set .
	private void setDefDate() {
		// A new DatePicker starts on the current date, and capping it at now leaves today's value
		// unchanged.
		DatePicker datePicker = new DatePicker(MyStatus.this);
		datePicker.setMaxDate(System.currentTimeMillis());
		String dayOfMonth = String.valueOf(datePicker.getDayOfMonth());
		String monthOfYear = String.valueOf((datePicker.getMonth() + 1));
		String year = String.valueOf(datePicker.getYear());
		// Parsing with dd/MM/yyyy and formatting with dd-MM-yyyy adds zero padding: day 5 of month
		// 3 becomes "05-03-" followed by the year.
		String Mydate = dayOfMonth + "/" + monthOfYear + "/" + year;
		// Stays null if parsing fails, and that null is then passed to the end field.
		String updateDate = null;
		SimpleDateFormat format_initial = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date date_initial;
		try {
			date_initial = format_initial.parse(Mydate);
			updateDate = simpleDateFormat.format(date_initial);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// for getting sunday date from current date -.........
		Calendar c1 = Calendar.getInstance(); 
		// The week starts on Sunday whatever the locale, so this is the Sunday on or before today.
		// Day and month are not zero-padded here, unlike the end date.
		c1.setFirstDayOfWeek(Calendar.SUNDAY);
		c1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		int year1 = c1.get(Calendar.YEAR);
		// Calendar months start at 0, so adding 1 turns index 0 into 1.
		int month = c1.get(Calendar.MONTH) + 1;
		int day = c1.get(Calendar.DATE);
		String firstDayOfWeek = String.valueOf(day) + "-" + String.valueOf(month) + "-"+ String.valueOf(year1);
		// Start is this week's Sunday and end is today; the first request in onCreate uses these
		// values.
		updateFromDate(firstDayOfWeek);
		updateToDate(updateDate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves both fields unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TO_DATE:
				String[] date_result = data.getStringArrayExtra("servicedate");
				// The three returned parts are joined with slashes and parsed by the Date(String)
				// constructor, whose slash form reads month/day/year; the result is shown as
				// dd-MM-yyyy.
				String date = date_result[0] + "/" + date_result[1] + "/"+ date_result[2];
				endDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(new Date(date)));
				break;
			case FROM_DATE:
				String[] from_date_result = data.getStringArrayExtra("servicedate");
				String fromDate = from_date_result[0] + "/" + from_date_result[1] + "/"+ from_date_result[2];
				startDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(new Date(fromDate)));
				break;
			}
		}
		// The superclass is called for every result, including ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateFromDate(String formateDate) {
		startDate.setText(formateDate);
	}

	private void updateToDate(String formateDate) {
		endDate.setText(formateDate);
	}	

	/**
	 * The selected date fields are written and read only by the date set listeners; the month
	 * keeps DatePicker's zero-based value.
	 */
	int getSelectedYear() {
		return selectedYear;
	}

	void setSelectedYear(int selectedYear) {
		this.selectedYear = selectedYear;
	}

	int getSelectedMonth() {
		return selectedMonth;
	}

	void setSelectedMonth(int selectedMonth) {
		this.selectedMonth = selectedMonth;
	}

	int getSelectedDay() {
		return selectedDay;
	}

	void setSelectedDay(int selectedDay) {
		this.selectedDay = selectedDay;
	}
	
}
