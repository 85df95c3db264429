/*
 * Shows the user's reminder messages in a pull-to-refresh list filled from the server. initView
 * builds the list and adapter and makes the first request. Pulling down or up calls the same
 * getSysMessage, which refetches everything with the uid and token from AppConfig. On a successful
 * response mDatas is rebuilt from the remmsg array, and DataAdapter draws each entry's content
 * text and send time. The back button finishes the activity.
 */
package com.bridevio.cover;

import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.wukong.demo.imkit.widget.DateUtil;
import com.bridevio.cover.model.DataContent;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.refresh.PullToRefreshBase;
import com.bravirel.assembly.refresh.PullToRefreshListView;
import com.bravirel.assembly.views.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageList extends BaseActivity {

    PullToRefreshListView mInfoList;
    private ListView mnews_listview;
    RelativeLayout mNoneShangHu;
    ImageButton back;
    DataAdapter mAdapter;
    List<DataContent> mDatas;

    @Override
    int getLayoutId() {
        return R.layout.activity_push_message;
    }

	@Override
	void initView() {
		// mDatas must exist before the adapter is attached, because getCount reads its size.
		mDatas = new ArrayList<DataContent>();
		mAdapter = new DataAdapter();
        mNoneShangHu = (RelativeLayout) findViewById(R.id.none_shanghu);
        back = (ImageButton) findViewById(R.id.btn_i_back);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        mInfoList = (PullToRefreshListView) findViewById(R.id.list_shanghu);
        mInfoList.setBackgroundColor(0xffffffff);

        mInfoList.setPullLoadEnabled(true);
        mInfoList.setPullRefreshEnabled(true);
        // New data is loaded only through the pull gestures, not by scrolling to the end of the
        // list.
        mInfoList.setScrollLoadEnabled(false);
        mnews_listview = mInfoList.getRefreshableView();
        mnews_listview.setVerticalScrollBarEnabled(false);
        mnews_listview.setHorizontalScrollBarEnabled(false);
        mnews_listview.setAdapter(mAdapter);
        mnews_listview.setDivider(new ColorDrawable(0xfffcfcfc));
        mnews_listview.setDividerHeight(1);

        mInfoList.setLastUpdatedLabel(DateUtil.getDate(System.currentTimeMillis()));
        mInfoList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mInfoList.setLastUpdatedLabel(DateUtil.getDate(System.currentTimeMillis()));
                getSysMessage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up refetches the whole list rather than a next page, because getSysMessage
                // sends no paging value.
                getSysMessage();
            }
        });
        getSysMessage();
	}
	 private void getSysMessage() {
		 	RequestParams apiParams = new RequestParams();
			apiParams.put("uid", AppConfig.UID);
			apiParams.put("token", AppConfig.Token);
			
			HttpClientUtils.get(ApiConfig.GET_REMINE_MESSAGE, apiParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(Throwable error,
								String content) {
							// Both indicators are ended first on failure and on success alike, so
							// the list leaves its refreshing state whatever the response.
							mInfoList.onPullDownRefreshComplete();
							mInfoList.onPullUpRefreshComplete();
							super.onFailure(error, content);
						}

						@Override
						public void onSuccess(int statusCode,
								String content) {
							mInfoList.onPullDownRefreshComplete();
							mInfoList.onPullUpRefreshComplete();
							super.onSuccess(statusCode, content);
							Log.i("test", " sys  onSuccess:"+content);
							mInfoList.setLastUpdatedLabel(DateUtil.getDate(System.currentTimeMillis()));
							if (statusCode == 200) {
								Log.i("test", content);
								try {
									JSONObject obj = new JSONObject(content);
									String rtsp = obj.optString("resp");
									// If resp differs from ApiConfig.ONSUCESS, or if params or
									// remmsg is missing (getJSONObject and getJSONArray throw,
									// caught below), the current entries stay as they are.
									if (rtsp.equals(ApiConfig.ONSUCESS)) {
										JSONArray sysmsg = obj.getJSONObject("params").getJSONArray("remmsg");
										// the server returns the full list, so replace what is shown
										mDatas.clear();
										for (int i = 0; i < sysmsg.length(); i++){
											DataContent mDataContent = new DataContent();
											mDataContent.data = sysmsg.getJSONObject(i);
											// Every entry built here gets type 1.
											mDataContent.type = 1;
											mDatas.add(mDataContent);
										}
										mAdapter.notifyDataSetChanged();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
	}

	class DataAdapter extends BaseAdapter{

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
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataContent item = mDatas.get(position);
			ViewHolder holder;
			// Rows are inflated once and then reused. The ViewHolder kept in the tag avoids
			// repeating the findViewById lookups on recycled views.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_push_item,null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.tx_msg);
				holder.time = (TextView) convertView.findViewById(R.id.tx_time);
				holder.icon = (CircularImageView) convertView.findViewById(R.id.img_icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.content.setText(item.data.optString("content"));
			// send_time is read as seconds and multiplied by 1000 to get milliseconds. For
			// example, 1500 becomes 1500000 ms, and a missing value reads as 0 through optLong.
			String times = com.alibaba.wukong.demo.imkit.widget.DateUtil.formatRimetShowTime(parent.getContext(), item.data.optLong("send_time") * 1000, false);
			holder.time.setText(times);
			return convertView;
		}
		class ViewHolder{
			TextView content;
			TextView time;
			CircularImageView icon;
		}
		
	}

}
