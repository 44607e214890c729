package com.calvoro.driver.iambob.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calvoro.driver.iambob.R;

import java.util.HashMap;
import java.util.List;

// extending BaseExpandableListAdapter to create custom adapter
// for ExpandableListView,to put data to children or group items
public class MyExpandableListAdapter extends  BaseExpandableListAdapter  {
	boolean	deleteconstant;
	Context	activity;
	//defined HashMap,to store children and group items as key value pair.
	HashMap<String,List<String>>	listHeader;
	/**
	 * Both maps are keyed by the strings in listDataHeader. listHeader values are read by index as
	 * date, hours, rides. listChild values are read as distance, total amount, incentive, bob
	 * coin, rating. Shorter lists throw IndexOutOfBoundsException.
	 */
	HashMap<String,List<String>>	listChild;
	//List object to store header titles.
	List<String>	listDataHeader;
	
	public ListDataChaged	listDataChaged;
	
	/**
	 * Hold only the group position of the last row drawn, so they change with scrolling and
	 * redraws.
	 */
	int	childpositio,headerpositio;
	
	// Constructor to initialize instance variables
	public MyExpandableListAdapter(Context	activity,List<String>	listDataHeader,
			HashMap<String,List<String>> listHeader,	HashMap<String,List<String>> listChild,
			boolean	databasevalue,ListDataChaged	lc) {
		this.activity	= activity;
		this.listDataHeader	=	listDataHeader;
		this.listHeader	=	listHeader;
		this.listChild	=	listChild;
		this.deleteconstant	=	databasevalue;
		this.listDataChaged	=	lc;
	}

	
	@Override
	//return the number of group items
	public int getGroupCount() {
		// The count comes from listHeader, while groups are looked up through listDataHeader, so
		// both must have the same number of entries.
		return	listHeader.size();
	}
	@Override
	//return the number of children for the specified group
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child row, which shows all of that group's detail fields.
		return	1;
	}
	@Override
	//returns the data associated with a specified group
	public Object getGroup(int groupPosition) {
		return	listDataHeader.get(groupPosition);
	}
	@Override
	//returns the data associated with the specified child by it's position. 
	public Object getChild(int groupPosition, int childPosition) {
		// A header key missing from listChild gives null from the map and then a
		// NullPointerException.
		return	listChild.get(listDataHeader.get(groupPosition)).get(childPosition);
	}
	@Override
	//get the group id associated with a specified group
	public long getGroupId(int groupPosition) {
		return	groupPosition;
	}
	@Override
	//get the id for a specified child
	public long getChildId(int groupPosition, int childPosition) {
		return	childPosition;
	}
	@Override
	//indicates whether the ids for groups returned by getGroupId(int)
	//and for children returned by getChildId(int,int) are stable and will not change
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when the data changes, so they are reported as not
		// stable.
		return	false;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A recycled row is reused when one is given. Every field is rewritten below, so no stale
		// text stays.
		if (convertView	==	null) {
			LayoutInflater	infalInflater	= (LayoutInflater) activity
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView	=infalInflater.inflate(R.layout.expansedetailheader, null);
		}
		
		TextView	date	= (TextView) convertView.findViewById(R.id.dateVale);
		date.setText(listHeader.get(listDataHeader.get(groupPosition)).get(0));
		
		TextView	hours	= (TextView) convertView.findViewById(R.id.hoursValue);
		hours.setText(listHeader.get(listDataHeader.get(groupPosition)).get(1));
		
		TextView	ride	= (TextView) convertView.findViewById(R.id.rideValue);
		ride.setText(listHeader.get(listDataHeader.get(groupPosition)).get(2));
		
		headerpositio	=	groupPosition;
		
		return convertView;
	}
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView	==	null) {
			LayoutInflater	infalInflater	= (LayoutInflater) activity
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView	=infalInflater.inflate(R.layout.expchilditem, null);
		}
childpositio	=	groupPosition;
		
		//get values for distance, total amount, incentive, bob coin and rating from the data set
		TextView	distance	= (TextView) convertView.findViewById(R.id.distanceValue);
		// childPosition is not used. The single child shows the group's listChild values by fixed
		// index.
		distance.setText(listChild.get(listDataHeader.get(groupPosition)).get(0));
		
		TextView	totalAmount	= (TextView) convertView.findViewById(R.id.totalAmountValue);
		totalAmount.setText(listChild.get(listDataHeader.get(groupPosition)).get(1));

		TextView	incentive	= (TextView) convertView.findViewById(R.id.incentiveValue);
		incentive.setText(listChild.get(listDataHeader.get(groupPosition)).get(2));
		
		TextView	bobCoin	= (TextView) convertView.findViewById(R.id.bobcoinValue);
		bobCoin.setText(listChild.get(listDataHeader.get(groupPosition)).get(3));
		
		TextView	rating	= (TextView) convertView.findViewById(R.id.maxRidevalue);
		rating.setText(listChild.get(listDataHeader.get(groupPosition)).get(4));
		return convertView;
	}
	//It indicates whether the child specified at childPosition within a group
	//specified by groupPosition is selectable.
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are clickable, so a child click listener on the list receives them.
		return true;
	}

}
