/*
 * Picker that loads the job list from the server into a ListView and returns the tapped job to its
 * caller. BaseActivity.onCreate has already run initView once before onCreate here builds the
 * list, loading dialog and adapter. onCreate then calls initView again, so the adapter is attached
 * and a request starts. Each successful response replaces mJobData and refreshes the adapter. A
 * tap puts the job's id and name into the launching intent, sets RESULT_OK and finishes.
 */
package com.bridevio.cover;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridevio.cover.model.Jobs;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.views.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 说明： 工作列表
 * 
 */
public class JobList extends BaseActivity {

	LoadingDialog mLoads;

	ListView mJobs;

	JobAdapter mAdapter;

	ArrayList<Jobs> mJobData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mJobData = new ArrayList<Jobs>();
		mLoads   = new LoadingDialog(this);
		mAdapter = new JobAdapter();
		// Second initView call. The first, made from BaseActivity.onCreate, ran while mAdapter and
		// mLoads were still null.
		initView();
	}

	@Override
	int getLayoutId() {
		return R.layout.activity_job_list;
	}

	@Override
	void initView() {
		mJobs = (ListView) findViewById(R.id.list_info);
		mJobs.setAdapter(mAdapter);
		mJobs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reuses the intent that started this activity as the result, adding id and names
				// for a caller that started it for a result.
				Intent intent = getIntent();
				intent.putExtra("id", mJobData.get(position).getId());
				intent.putExtra("names", mJobData.get(position)
						.getCareer_name());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		getJobInfo();		
	}

	/**
	 * 说明： 获取网络请求
	 */
	private void getJobInfo() {
		// Covers the first initView call from BaseActivity.onCreate, which happens before mLoads
		// is created.
		if (mLoads != null) {
			mLoads.show();
		}
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		params.put("client", "android");
		HttpClientUtils.get(ApiConfig.JOB_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String responseString) {
						mLoads.dismiss();
						super.onFailure(error, responseString);
					}

					@Override
					public void onSuccess(int statusCode, String responseString) {
						super.onSuccess(statusCode, responseString);
						Log.i("test", "onSuccess:" + responseString);
						mLoads.dismiss();
						if (statusCode == 200) {
							Log.i("test", responseString);
							try {
								JSONObject obj  = new JSONObject(responseString);
								String resp = obj.optString("resp");
								if (resp.equals(ApiConfig.ONSUCESS)) {
									JSONArray array = obj.getJSONObject(
											"params").getJSONArray("list");
									// Clearing before refilling means each response replaces the
									// list, so overlapping responses do not leave duplicate
									// entries.
									mJobData.clear();
									for (int i = 0; i < array.length(); i++) {
										Jobs item = new Jobs();
										JSONObject jitem = array.getJSONObject(i);
										item.setCareer_name(jitem
												.optString("career_name"));
										item.setId(jitem.optString("id"));
										mJobData.add(item);
									}
									// getCount reads mJobData directly, so this notification is
									// what makes the ListView redraw with the new rows.
									mAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 
	 * 说明： 
	 *      工作列表适配器
	 * 
	 */
	class JobAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The row count follows mJobData, which stays empty until a successful response
			// arrives.
			return mJobData.size();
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
			Holder hoder = null;
			// Inflates only when no recycled row is passed in, and caches the TextView in a Holder
			// tag so scrolling skips repeated lookups.
			if (convertView == null) {
				hoder = new Holder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_job, null);
				hoder.mTx = (TextView) convertView.findViewById(R.id.tx_job_name);
				convertView.setTag(hoder);
			} else {
				hoder = (Holder) convertView.getTag();
			}
			hoder.mTx.setText(mJobData.get(position).getCareer_name());
			return convertView;
		}
	}

	class Holder {
		TextView mTx;
	}
}
