/*
 * Shows a history screen. onCreate creates a ShanghuAdapter, binds it to a list along with a back
 * button, and loads an H5 history page into a WebView with AppConfig.UID and AppConfig.Token in
 * the query string. The page host comes from the cover.wap.base system property when it is set.
 * getNetData parses a list response from ApiConfig.LOGIN_SHANGHU_LIST into DataContent entries in
 * mDatas and switches between an empty-state layout and the list.
 */
package com.bridevio.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridevio.cover.model.DataContent;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.XRefreashListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YuYueHistoryActivity extends Activity {
	TextView mBtnCallBack;
	XRefreashListView mInfoList;
	RelativeLayout mNoneShangHu;
	List<DataContent> mDatas;
	WebView mWebs;
	ShanghuAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 输入法自动下降Activity
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 去掉信息栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yuyue_history);
		// The adapter must exist before initView, which attaches it to the list.
		mAdapter = new ShanghuAdapter();
		initView();
		InitWeb();
	}

	private void InitWeb() {
		mWebs = (WebView) findViewById(R.id.web_info);
		// Setting the cover.wap.base system property replaces the default host; uid and token
		// travel as plain query parameters.
		mWebs.loadUrl(System.getProperty("cover.wap.base", "http://wap.appvendor.example") + "/h5/html/history.php?&uid=" + AppConfig.UID + "&token=" + AppConfig.Token);
		mWebs.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading each clicked link in this same WebView and returning true keeps
				// navigation inside the screen instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings webSettings = mWebs.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 扩大比例的缩放
		webSettings.setUseWideViewPort(true);
		// 自适应屏幕
		webSettings.setLoadWithOverviewMode(true);
		// LOAD_DEFAULT uses cached content while it is valid and otherwise goes to the network.
		mWebs.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	private void initView() {
		mNoneShangHu = (RelativeLayout) findViewById(R.id.none_shanghu);
		mBtnCallBack = (TextView) findViewById(R.id.btn_back);
		mInfoList = (XRefreashListView) findViewById(R.id.list_shanghu);
		mInfoList.setAdapter(mAdapter);
		mBtnCallBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sends the same uid, token and client parameters as the profile fetch. Each element of the
	 * response's params array is wrapped in a DataContent.
	 */
	private void getNetData() {
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		params.put("client", "android");
		HttpClientUtils.get(ApiConfig.LOGIN_SHANGHU_LIST, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String body) {
				super.onFailure(error, body);
			}

			@Override
			public void onSuccess(int statusCode, String body) {
				super.onSuccess(statusCode, body);
				Log.i("test", "onSuccess:" + body);
				if (statusCode == 200) {
					Log.i("test", body);
					try {
						JSONObject obj = new JSONObject(body);
						String rtsp = obj.optString("resp");
						if (rtsp.equals(ApiConfig.ONSUCESS)) {
							JSONArray param = obj.getJSONArray("params");
							// Entries are appended, not replaced, so each successful call adds to
							// what mDatas already holds.
							for (int i = 0; i < param.length(); i++) {
								DataContent content = new DataContent();
								content.data = param.getJSONObject(i);
								mDatas.add(content);
							}
							// An empty result shows the none_shanghu layout; otherwise that layout
							// is hidden and the list is told to redraw.
							if (mDatas.size() == 0) {
								mNoneShangHu.setVisibility(View.VISIBLE);
							} else {
								mNoneShangHu.setVisibility(View.GONE);
								mAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	class ShanghuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (3 + 2);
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
			// Rows are inflated once, and their subviews are cached in a ViewHolder set as the
			// view's tag, so recycled views skip the findViewById lookups.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_yuyue_history, null);

				holder.name = (TextView) convertView.findViewById(R.id.names);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.la_ = (TextView) convertView.findViewById(R.id.la_);
				holder.cancel = (TextView) convertView.findViewById(R.id.cancel);
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}

		/**
		 * Caches the subview lookups of one item_yuyue_history row.
		 */
		class ViewHolder {
			CircularImageView bill;
			TextView name;
			TextView price;
			TextView time;
			TextView la_;
			TextView cancel;
		}
	}
}
