/*
 * Extends the name list with letter group titles: each row's title comes from its sortNo and is
 * shown only on the first row of a run with the same title. As a scroll listener it also passes
 * the title of the top visible row to a PinnedHeaderListView and clears the shared Cheeses.flag
 * when the user starts scrolling by touch.
 */
package com.bravirel.publish.citylist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirel.assembly.widget.PinnedHeaderListView;
import com.bravirel.publish.R;
import com.bravirel.publish.model.Cheeses;

/**
 * 按首字母分组的列表: a row shows its letter title when it starts a group. As the list scrolls,
 * the group of the top row is pinned on a PinnedHeaderListView.
 */
public class GetCityListAdapter extends GetCityHendListAdapter implements AbsListView.OnScrollListener {

	public GetCityListAdapter(Context context) {
		super(context);
	}

	private String getSection(int position) {
		String sortNo = mList.get(position).getSortNo();
		// A null sortNo gives an empty title; upper-casing puts "b" and "B" in one group.
		return sortNo == null ? "" : sortNo.toUpperCase();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_city_item, parent, false);
		}
		TextView section = (TextView) convertView.findViewById(R.id.sectionTextView);
		String title = getSection(position);
		// Only the previous row is compared, so rows must be sorted by title for each group to
		// show its title once.
		boolean first = position == 0 || !title.equals(getSection(position - 1));
		section.setVisibility(first ? View.VISIBLE : View.GONE);
		section.setText(title);
		((TextView) convertView.findViewById(R.id.cityName)).setText(mList.get(position).getArea_name());
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			Cheeses.flag = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a PinnedHeaderListView gets a title; header rows are then subtracted, so e.g. 2
		// headers and firstVisibleItem 5 give list row 3, and while a header is at the top the
		// negative position hides the bar.
		if (!(view instanceof PinnedHeaderListView)) {
			return;
		}
		// the header rows (history) come before the first brand
		int position = firstVisibleItem - ((ListView) view).getHeaderViewsCount();
		((PinnedHeaderListView) view).setPinnedHeaderText(
				position >= 0 && position < mList.size() ? getSection(position) : null);
	}
}
