/*
 * Shows the same pull-to-refresh list of the user's entries as ShanghuFragment, but on a
 * SwipeListView whose rows carry their own right-side unbind panel instead of a swipe menu.
 * initView builds the list once; getNetData downloads the entries into mDatas, which
 * ShanghuAdapter renders. A tap on a row opens its link in HtmlPage. A tap on the row's unbind
 * text stores that row's position in mPosition and opens the confirmation dialog, whose confirm
 * callback passes it to delete. A successful delete reloads the list from the server.
 */
package com.bridevio.cover.frag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.wukong.demo.imkit.widget.DateUtil;
import com.bridevio.cover.HtmlPage;
import com.bridevio.cover.R;
import com.bridevio.cover.model.DataContent;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.joooonho.SelectableRoundedImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.refresh.PullToRefreshBase;
import com.bravirel.assembly.refresh.PullToRefreshListViewLeft;
import com.bravirel.assembly.views.IsOkDialog;
import com.bravirel.assembly.views.LoadingDialog;
import com.bravirel.assembly.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShanghuFragmentLeft extends BaseFragment {

	FrameLayout mContainer;
	PullToRefreshListViewLeft mInfoList;
	private SwipeListView mnews_listview;
	/**
	 * Backing list for the adapter, the row click handler and delete; indices refer to the
	 * contents from the last successful fetch.
	 */
	List<DataContent> mDatas;
	ShanghuAdapter mAdapter;
	LoadingDialog mDialog = null;

	/**
	 * Empty-state view, toggled after each fetch that returns status 200.
	 */
	RelativeLayout mNoneShangHu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and cached in mView, so later calls reuse the same list, adapter
		// and dialogs.
		if (mView == null) {
			initView(inflater, container);
		}
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the fragment resumes, including its first display.
		getNetData();
	}

	private void show() {

	}

	/**
	 * Set from the tapped unbind text's tag before the dialog opens, and read by the confirm
	 * callback.
	 */
	private int mPosition;
	/**
	 * Width of the right-side panel, read from the list once during setup and applied to every
	 * row's right view.
	 */
	private int mRightWidth = 0;
	IsOkDialog mIsOk;

	private void initView(LayoutInflater inflater, ViewGroup container) {
		// The dialog is created first so the row click handlers always find it ready.
		mIsOk = new IsOkDialog(getActivity(), new IsOkDialog.OnIsOkListener() {

			@Override
			public void onCancel() {
				mIsOk.dismiss();
			}

			@Override
			public void isOk() {
				delete(mPosition);
			}
		});
		mDatas = new ArrayList<DataContent>();
		// Inflates the left-panel layout variant; the list and empty-state views are looked up by
		// the same ids as in ShanghuFragment.
		mView = inflater.inflate(R.layout.fragment_homes_left, container, false);
		mNoneShangHu = (RelativeLayout) mView.findViewById(R.id.none_shanghu);
		mAdapter = new ShanghuAdapter();
		mInfoList = (PullToRefreshListViewLeft) mView
				.findViewById(R.id.list_shanghu);
		mInfoList.setBackgroundColor(Color.WHITE);
		mDialog = new LoadingDialog(getActivity());
		mInfoList.setPullLoadEnabled(true);
		mInfoList.setPullRefreshEnabled(true);
		mInfoList.setScrollLoadEnabled(false);
		mnews_listview = mInfoList.getRefreshableView();
		// Read once after the list is obtained; rows inflated later all use this value.
		mRightWidth = mnews_listview.getRightViewWidth();
		mnews_listview.setVerticalScrollBarEnabled(false);
		mnews_listview.setHorizontalScrollBarEnabled(false);
		mnews_listview.setAdapter(mAdapter);
		mnews_listview.setDivider(new ColorDrawable(Color.WHITE));
		mnews_listview.setDividerHeight(dp2px(10));
		mInfoList.setDividerPadding(dp2px(10));
		// The "last updated" label is set only here, to the time the view is built.
		mInfoList.setLastUpdatedLabel(DateUtil.getDate(System.currentTimeMillis()));
		mInfoList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {

					// Both gestures trigger a full reload that replaces the list; nothing is
					// appended.
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<SwipeListView> refreshView) {
						getNetData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<SwipeListView> refreshView) {
						getNetData();
					}
				});
		mnews_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("test", "setOnItemClickListener");
				// Subtracts the header count to turn a list position into an mDatas index; with
				// one header, position 3 maps to index 2.
				int pos = position - mnews_listview.getHeaderViewsCount();
				Intent intent = new Intent(getActivity(), HtmlPage.class);
				intent.putExtra("link", mDatas.get(pos).data.optString("link"));
				getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Posts the unbind request for entry ps, sending its "id" as bid and its "type"; ps must index
	 * the current mDatas.
	 */
	private void delete(int ps) {
		DataContent item = mDatas.get(ps);
		mDialog.show();
		RequestParams params = new RequestParams();
		params.put("bid", item.data.optString("id"));
		params.put("type", item.data.optString("type"));
		HttpClientUtils.post(ApiConfig.UNBUILD_SHANGHU, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable throwable, String content) {
						// On failure only the loading dialog closes, and the confirmation dialog
						// stays up.
						mDialog.dismiss();
						super.onFailure(throwable, content);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Log.i("test", "onSuccess:" + content);
						mDialog.dismiss();
						// Both dialogs close on every success callback, whatever the status or
						// "resp".
						mIsOk.dismiss();
						if (statusCode == 200) {
							Log.i("test", content);
							try {
								JSONObject obj = new JSONObject(content);
								String rtsp = obj.optString("resp");
								// Only a "resp" equal to ApiConfig.ONSUCESS reloads the list, so
								// the unbound entry disappears.
								if (rtsp.equals(ApiConfig.ONSUCESS)) {
									getNetData();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
				}, null);
	}

	/**
	 * Converts dp to whole pixels for the current screen; at density 2.0, dp2px(10) gives 20.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Fetches the list with the stored uid and token and rebuilds mDatas from the "params" array
	 * of the JSON reply.
	 */
	private void getNetData() {
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		HttpClientUtils.get(ApiConfig.LOGIN_SHANGHU_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable throwable, String content) {
						super.onFailure(throwable, content);
						// Either gesture may have started the request, so both indicators are
						// reset.
						mInfoList.onPullDownRefreshComplete();
						mInfoList.onPullUpRefreshComplete();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Log.i("test", "onSuccess:" + content);
						mInfoList.onPullDownRefreshComplete();
						mInfoList.onPullUpRefreshComplete();
						if (statusCode == 200) {
							Log.i("test", content);
							try {
								JSONObject obj = new JSONObject(content);
								String rtsp = obj.optString("resp");
								if (rtsp.equals(ApiConfig.ONSUCESS)) {
									JSONArray param = obj
											.getJSONArray("params");
									// Cleared only after "resp" reports success; otherwise the
									// previous entries remain.
									mDatas.clear();
									for (int i = 0; i < param.length(); i++) {
										DataContent dataContent = new DataContent();
										dataContent.data = param.getJSONObject(i);
										mDatas.add(dataContent);
									}
									if (mDatas.size() == 0) {
										mNoneShangHu.setVisibility(View.VISIBLE);
										mAdapter.notifyDataSetChanged();
									} else {
										mNoneShangHu.setVisibility(View.GONE);
										mAdapter.notifyDataSetChanged();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs for every status-200 reply, even when "resp" is not a success
							// or parsing threw, so the empty-state view and rows always match
							// whatever mDatas now holds.
							mNoneShangHu.setVisibility(mDatas.size() == 0 ? View.VISIBLE : View.GONE);
							mAdapter.notifyDataSetChanged();
						}
					};
				});
	}

	/**
	 * Builds each row with a left content area and a right unbind panel, filling the image and
	 * name from the entry's JSON.
	 */
	class ShanghuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataContent item = mDatas.get(position);
			final ViewHolder holder;
			// Row views are reused through the tag-held ViewHolder, so the view lookups happen
			// only on first inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_shanghu_left, null);
				holder.left = convertView.findViewById(R.id.item_left);
				holder.right = convertView.findViewById(R.id.item_right);
				holder.bill = (SelectableRoundedImageView) convertView
						.findViewById(R.id.img_bill);
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.click = (TextView) convertView.findViewById(R.id.yy);
				holder.mJiebang = (TextView) convertView.findViewById(R.id.item_right_txt); 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The right panel is given the list's right-view width and full row height on every
			// bind; the params type assumes its parent is a LinearLayout.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			holder.right.setLayoutParams(lp2);
			// An empty "cover_pic" is passed as null so Picasso shows the placeholder rather than
			// requesting a path.
			String pic_bill = item.data.optString("cover_pic");
			Log.i("test", "pic_bill:" + pic_bill);
			Picasso.with(getActivity()).load(pic_bill.isEmpty() ? null : pic_bill)
					.error(R.drawable.logo_big_x)// 图片加载失败后，显示的图片
					.placeholder(R.drawable.logo_big_x)// 加载中显示的图片
					.into(holder.bill);

			String name = item.data.optString("name");
			holder.right.setClickable(true);
			// The right panel is made clickable with a handler that only logs.
			holder.right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("test", "click");
				}
			});
			// The tag is reset on every bind, so a recycled row reports its current position, not
			// the one it was first built for. This adapter position is used directly as the mDatas
			// index.
			holder.mJiebang.setTag(position);
			holder.mJiebang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPosition = (Integer) v.getTag();
					if (mIsOk != null) {
						// Opens the dialog only when it is not already visible, so repeated taps
						// do not reopen it.
						if (!mIsOk.isShowing()) {
							mIsOk.dismiss();
							mIsOk.show();
						}
					}
				}
			});
			Log.i("test", "name:" + name);
			holder.name.setText(name);

			return convertView;
		}

		/**
		 * Caches a row's child views, including the left and right panels and the unbind text.
		 */
		class ViewHolder {
			SelectableRoundedImageView bill;
			TextView name;
			TextView click;
			TextView mJiebang;
			private View left;
			private View right;
		}
	}
}
