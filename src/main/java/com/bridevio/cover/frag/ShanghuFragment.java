/*
 * Shows a pull-to-refresh list of entries fetched for the logged-in user, lets a tap open the
 * entry's link in HtmlPage, and lets a swipe menu unbind an entry after confirmation. initView
 * wires the list, adapter, swipe menu and dialogs once; getNetData downloads the whole list and
 * replaces mDatas, which ShanghuAdapter renders. The swipe handler stores the chosen index in
 * mPosition and opens the confirmation dialog, whose confirm callback passes that index to delete.
 * A successful delete calls getNetData again, so the list always reflects the server after an
 * unbind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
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
import com.bravirel.assembly.refresh.PullToRefreshListViewSlid;
import com.bravirel.assembly.views.IsOkDialog;
import com.bravirel.assembly.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShanghuFragment extends BaseFragment{
	
	FrameLayout mContainer;
	PullToRefreshListViewSlid mInfoList;
	private SwipeMenuListView mnews_listview;
	/**
	 * Backing list for the adapter and both click handlers; every index used by them refers to
	 * this list as last filled by getNetData.
	 */
	List<DataContent> mDatas;
	ShanghuAdapter mAdapter;
	LoadingDialog mDialog = null;
	
	/**
	 * Empty-state view, shown only when a successful fetch returns no entries.
	 */
	RelativeLayout mNoneShangHu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and kept in mView, so a fragment whose view already exists reuses
		// the same list, adapter and dialogs.
		if(mView == null){
			initView(inflater,container);
		}
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, which also covers the first display after creation.
		getNetData();
	}
	private void show(){
		
	}
	
	/**
	 * Index into mDatas chosen by the swipe menu; it must be set before the confirmation dialog is
	 * shown, because isOk reads it.
	 */
	private int mPosition;
	IsOkDialog mIsOk;
	private void initView(LayoutInflater inflater, ViewGroup container) {
		// The dialog is created first so the swipe handler below always finds it ready.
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
		// Created before the adapter is attached, because getCount reads it as soon as the list
		// lays out.
		mDatas = new ArrayList<DataContent>();
		mView = inflater.inflate(R.layout.fragment_homes, container,false);
		mNoneShangHu = (RelativeLayout) mView.findViewById(R.id.none_shanghu);
		mAdapter = new ShanghuAdapter();
		mInfoList = (PullToRefreshListViewSlid) mView.findViewById(R.id.list_shanghu);
		mInfoList.setBackgroundColor(Color.WHITE);
		mDialog = new LoadingDialog(getActivity());
		// Both pull gestures are enabled, while automatic loading on reaching the bottom is turned
		// off.
		mInfoList.setPullLoadEnabled(true);
		mInfoList.setPullRefreshEnabled(true);
		mInfoList.setScrollLoadEnabled(false);
		mnews_listview = mInfoList.getRefreshableView();
		mnews_listview.setVerticalScrollBarEnabled(false);
		mnews_listview.setHorizontalScrollBarEnabled(false);
		mnews_listview.setAdapter(mAdapter);
		mnews_listview.setDivider(new ColorDrawable(Color.rgb(245, 245, 245)));
		mnews_listview.setDividerHeight(dp2px(10));
		mInfoList.setDividerPadding(dp2px(10));
		// Both gestures call the same full reload, so a pull-up refetches and replaces the whole
		// list rather than appending a page.
		mInfoList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<SwipeMenuListView> refreshView) {
				getNetData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<SwipeMenuListView> refreshView) {
				getNetData();
			}
		});
		// Every row gets one swipe item, a red delete button labelled "解绑"; its index is 0 in the
		// menu click callback.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				deleteItem.setTitle("解绑");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		mnews_listview.setMenuCreator(creator);
		
		mnews_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("test", "setOnItemClickListener");
				// List positions count header views, so the header count is subtracted to get the
				// mDatas index; with one header, position 3 maps to index 2.
				int pos = position - mnews_listview.getHeaderViewsCount();
				Intent intent = new Intent(getActivity(), HtmlPage.class);
				intent.putExtra("link", mDatas.get(pos).data.optString("link"));
				getActivity().startActivity(intent);
			}
		});
		
		mnews_listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				Log.i("test", "setOnMenuItemClickListener");
				// Same header adjustment; the resulting index is kept for the confirm callback.
				int pos = position - mnews_listview.getHeaderViewsCount();
				mPosition = pos;
				if(mIsOk != null){
					// The dialog is shown only when it is not already visible, so a second swipe
					// while it is open does not reopen it.
					if(!mIsOk.isShowing()){
						mIsOk.dismiss();
						mIsOk.show();
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Sends the unbind request for mDatas entry ps, using its "id" as bid and its "type"; ps must
	 * still be valid for the current list.
	 */
	private void delete(int ps){
		DataContent item = mDatas.get(ps);
		mDialog.show();
		RequestParams params = new RequestParams();
		params.put("bid", item.data.optString("id"));
		params.put("type", item.data.optString("type"));
		HttpClientUtils.post(ApiConfig.UNBUILD_SHANGHU, params,
				new AsyncHttpResponseHandler(){
					@Override
					public void onFailure(Throwable throwable, String content) {
						// On failure only the loading dialog closes; the confirmation dialog stays
						// open so the user can retry or cancel.
						mDialog.dismiss();
						super.onFailure(throwable, content);
					}
					
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Log.i("test", "onSuccess:" + content);
						mDialog.dismiss();
						// Both dialogs close on any success callback, even when the status or
						// "resp" value does not report success.
						mIsOk.dismiss();
						if(statusCode  == 200){
							Log.i("test", content);
							try {
								JSONObject obj = new JSONObject(content);
								String rtsp = obj.optString("resp");
								// Only a "resp" equal to ApiConfig.ONSUCESS triggers the reload
								// that removes the entry from the list.
								if(rtsp.equals(ApiConfig.ONSUCESS)){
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
	 * Converts density-independent pixels to pixels for the current screen, truncating toward
	 * zero; at density 1.5, dp2px(10) gives 15 and dp2px(90) gives 135.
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
	 * Requests the list with the stored uid and token; the response must be JSON whose "resp"
	 * equals ApiConfig.ONSUCESS and whose "params" is an array of entry objects.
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
						// Both indicators are reset because either pull gesture may have started
						// this request.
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
									// Cleared only after a successful "resp", so a failed or
									// rejected fetch keeps the previous entries on screen.
									mDatas.clear();
									for (int i = 0; i < param.length(); i++) {
										DataContent dataContent = new DataContent();
										dataContent.data = param.getJSONObject(i);
										mDatas.add(dataContent);
									}
									// An empty "params" array shows the empty-state view; in both
									// branches the adapter is notified so the rows match mDatas.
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
						}
					};
				});
	}
	
	/**
	 * Draws one row per mDatas entry, showing its "cover_pic" image and "name".
	 */
	class ShanghuAdapter extends BaseAdapter{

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
			// Recycled row views keep their ViewHolder in the tag, so the findViewById lookups run
			// only when a new row is inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_shanghu, null);
				holder.bill = (SelectableRoundedImageView) convertView.findViewById(R.id.img_bill);
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.click = (TextView) convertView.findViewById(R.id.yy);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// A missing "cover_pic" yields an empty string, which is turned into null so Picasso
			// shows the placeholder instead of loading a path.
			String pic_bill = item.data.optString("cover_pic");
			Log.i("test", "pic_bill:" + pic_bill);
			Picasso.with(getActivity()).load(pic_bill.isEmpty() ? null : pic_bill)
			.error(R.drawable.logo_big_x)//图片加载失败后，显示的图片 
			.placeholder(R.drawable.logo_big_x)//加载中显示的图片  
			.into(holder.bill);
			
			String name = item.data.optString("name");
			Log.i("test", "name:" + name);
			holder.name.setText(name);
			
			return convertView;
		}
		
		/**
		 * Holds the child views looked up once per inflated row.
		 */
		class ViewHolder{
			SelectableRoundedImageView bill;
			TextView name;
			TextView click;
		}
	}
}
