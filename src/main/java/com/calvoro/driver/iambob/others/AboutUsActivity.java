/*
 * Shows an about screen with the app version, a call button and a custom centred action-bar title.
 * onCreate loads the layout and a thin font from assets, wires the call button and builds the
 * action bar. onStart refills the version text each time the screen becomes visible. The up arrow
 * enabled in setActionBar arrives in onOptionsItemSelected as android.R.id.home and finishes the
 * activity.
 */
package com.calvoro.driver.iambob.others;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvoro.driver.iambob.R;

public class AboutUsActivity extends ActionBarActivity{

	/**
	 * Set in onCreate and read in onStart, which Android calls after onCreate, so it is assigned
	 * by the time it is used.
	 */
	TextView version;
	Typeface myTypeface;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		version  = (TextView)findViewById(R.id.version);
		
		// Must be loaded before setActionBar() runs, because that method applies it to the title
		// view.
		myTypeface = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeue-Thin.ttf");

		Button callbutton = (Button)findViewById(R.id.callBtn);
		callbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				call();
			}
		});
		setActionBar();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Tapping the up arrow closes this screen instead of starting a new parent activity.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// This runs on every start, not only on creation, so the text is refreshed when the user
		// comes back; a versionName of "1.2" shows as "App Version :1.2", with no space after the
		// colon.
		version.setText("App Version :"+getVersionNumber());
	}
	
	private String getVersionNumber(){
	PackageManager	manager =	getPackageManager();
	PackageInfo		info = null;
		try {
			// Flags 0 is enough here, because only versionName is read.
			info	=	manager.getPackageInfo(
					getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return info.versionName; 
	}
	private void call() {
		String uri = "tel:5550100000";
		// ACTION_CALL places the call at once rather than opening the dialer, and the platform
		// needs the CALL_PHONE permission for it.
		Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse(uri));
		startActivity(callIntent);
	}

	private void setActionBar(){

		// The custom view has to be enabled and the default title hidden, or both titles would
		// show.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.action_bar_activity_title, null);
		TextView t = (TextView)v.findViewById(R.id.actionBarTitle);
		t.setTypeface(myTypeface); 
		t.setText("ABOUT US");
		// WRAP_CONTENT width with CENTER gravity centres the title across the bar, while
		// MATCH_PARENT height fills the bar vertically.
		ActionBar.LayoutParams	params	=	new	ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER);
		getSupportActionBar().setCustomView(v,params);

		//Show the home button as up navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

	}



}
