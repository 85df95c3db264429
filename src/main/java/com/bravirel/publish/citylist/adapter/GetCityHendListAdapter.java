/*
 * List adapter that shows one name per row from a list of City objects, inflating city_item only
 * when no recycled row is given. Subclasses read mContext and mList directly.
 */
package com.bravirel.publish.citylist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravirel.publish.R;
import com.bravirel.publish.model.City;

import java.util.ArrayList;

/**
 * 历史记录列表: one name per row. GetCityListAdapter shows the same list with letter titles.
 */
public class GetCityHendListAdapter extends BaseAdapter {
	protected Context mContext;
	protected ArrayList<City> mList = new ArrayList<City>();

	public GetCityHendListAdapter(Context context) {
		mContext = context;
	}

	public void setList(ArrayList<City> list) {
		// Only swaps the list reference; the view shows the new rows after the adapter is notified
		// of the change.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.city_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.cityName)).setText(mList.get(position).getArea_name());
		return convertView;
	}
}
