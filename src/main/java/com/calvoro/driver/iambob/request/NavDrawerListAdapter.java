/*
 * Feeds a drawer list from a list of NavDrawerItem. The count, item and id come straight from that
 * list, and getView reuses or inflates a row and fills its icon and title from the item at that
 * position.
 */
package com.calvoro.driver.iambob.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvoro.driver.iambob.R;
import com.calvoro.driver.iambob.bean.NavDrawerItem;

import java.util.ArrayList;

/**
 * Drawer rows: R.layout.drawer_list_item with the item's icon in R.id.icon and its title in
 * R.id.title.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem or getView for a row.
        return navDrawerItems == null ? 0 : navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only holds while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated; a recycled one is reused, so every view in it is set
        // again below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the parent here.
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
        }
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

        NavDrawerItem item = navDrawerItems.get(position);
        // getResourceId(i, -1) gives -1 for a missing icon entry; such a row shows no icon.
        if (item.getIcon() > 0) {
            imgIcon.setImageResource(item.getIcon());
        } else {
            // Clearing matters on a recycled row, which would otherwise keep the icon of the item
            // it last showed.
            imgIcon.setImageDrawable(null);
        }
        txtTitle.setText(item.getTitle());
        return convertView;
    }
}
