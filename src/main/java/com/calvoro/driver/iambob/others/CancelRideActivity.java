/*
 * Shows the cancel-ride layout and adds no listeners, results or action-bar setup of its own.
 */
package com.calvoro.driver.iambob.others;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.calvoro.driver.iambob.R;

public class CancelRideActivity extends ActionBarActivity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_ride);
	}
	
}
