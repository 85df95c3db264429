/*
 * Lets the user pick a departure or destination site and returns it to the caller. onCreate reads
 * the "type" extra to choose the request URL and the history key, then fills mData first with
 * saved history entries and later with the server's site list, all drawn by BrandAdapter. A tap
 * appends a new pick to mHistory, writes it back through mConfig, and finishes with the chosen
 * site's JSON in the "json" extra. The section headers rely on history rows coming before server
 * rows in mData.
 */
package com.bravirel.publish;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.publish.model.AppPub;
import com.bravirel.publish.model.TargetAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCityTarget extends BaseActivity {

	ListView mBrandList;
	BrandAdapter mAdapter;
	/**
	 * Rows shown by the list; history rows (isHistory true) come first, and server rows are
	 * appended after them.
	 */
	ArrayList<TargetAddress> mData;
	
	ConfiguRation mConfig;
	
	String mTarget="pub_target_city_history";
	String mStartAdd="pub_start_city_history";
	/**
	 * Key under which mConfig keeps the history JSON; it is set to mStartAdd or mTarget by type,
	 * and stays null for any other type.
	 */
	String HISTORY_KEY=null;
	
	/**
	 * Picked sites as JSON objects, kept in the order they were chosen.
	 */
	JSONArray mHistory=null;
	String mUrl;
	public static int TYPE_START_ADD=1,TYPE_TARGET_ADD=2;
	private int mType=TYPE_START_ADD;
	String mCid;
	
	String mEndAddId=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mConfig=new ConfiguRation(this);
		mData=new ArrayList<TargetAddress>();
		mAdapter=new BrandAdapter();
		
		// A missing extra falls back to the departure mode.
		mType=getIntent().getIntExtra("type", ActivityCityTarget.TYPE_START_ADD);
		
		if(mType==ActivityCityTarget.TYPE_START_ADD){
			mUrl=System.getProperty("cover.transit.base", "https://www.transit-app.example:443")+"/api/site/startsitelist";
			HISTORY_KEY=mStartAdd;
			setTitleName("出发地");
		}else if(mType==ActivityCityTarget.TYPE_TARGET_ADD){
			HISTORY_KEY=mTarget;	
			
			// Destination lists depend on the chosen departure site, which is passed as "cid" and
			// sent as srcSiteId.
			mCid=getIntent().getStringExtra("cid");
			mUrl=System.getProperty("cover.transit.base", "https://www.transit-app.example:443")+"/api/site/endsitelist?srcSiteId="+mCid;
			setTitleName("目的地");
		}
		
		// initHistory runs before getCityList so the saved entries sit at the start of mData; the
		// server response arrives asynchronously and is appended behind them.
		initView();
		initHistory();
		getCityList();
	}
	
	private void initView(){
		
		mBrandList=(ListView)findViewById(R.id.list_s);
		mBrandList.setAdapter(mAdapter);
		mBrandList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// remember newly picked addresses in the history list
				if(!mData.get(position).isHistory()&&!checkRepet(mData.get(position).getAddressInfo())){
				mHistory.put(mData.get(position).getAddressInfo());
				Log.i("test", "save");
				mConfig.shardString(HISTORY_KEY, mHistory.toString());
				}
				// The launching intent is reused as the result, so the caller gets back its own
				// extras plus "json".
				Intent data=getIntent();
				try{
					data.putExtra("json", mData.get(position).getAddressInfo().toString());
				}catch(Exception e){
					e.printStackTrace();
				}
				setResult(RESULT_OK,data);
				finish();
			}
				
			});
	}
	
	/**
	 * Scans mHistory linearly. siteId is read with optInt, so an object without a siteId counts as
	 * 0 and matches any saved entry that also lacks one.
	 */
	private boolean checkRepet(JSONObject obj){
		try{
			for(int i=0;i<mHistory.length();i++){
				if(obj.optInt("siteId")==mHistory.getJSONObject(i).optInt("siteId")){
					return true;
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return false;
	}
	
	private void initHistory(){
		
		// With nothing stored, history starts as an empty array and no history rows are added.
		String history_String=mConfig.getShardString(HISTORY_KEY, null);
		if(history_String!=null){
			try {
				mHistory=new JSONArray(history_String);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			mHistory=new JSONArray();
		}
		
		putData(mHistory,true);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_select_city;
	}

	private void getCityList(){
		
		// mUrl stays null when the type is neither mode, and then no request is made.
		if(mUrl!=null){
			HttpClientUtils.get(mUrl,new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(Throwable t, String strMsg) {
					Log.i("test", "onFailure:"+strMsg);
					super.onFailure(t, strMsg);
				}
				
				@Override
				public void onSuccess(int statusCode, String msg) {
					super.onSuccess(statusCode, msg);
					Log.i("test", "msg:"+msg);
						// Rows are added only when both the HTTP status and the body's "code" are
						// 200; a missing code reads as -1 and is ignored.
						if(statusCode==200){
							try {
								JSONObject obj=new JSONObject(msg);
								int code=obj.optInt("code", -1);
								if(code==200){
									putData(obj.getJSONArray("data"),false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
				}
			},AppPub.TOKEN);
		}
	}
	
	/**
	 * Wraps each JSON object in a TargetAddress tagged with isHistory. If an element fails to
	 * parse, the rows before it stay added and the list is still refreshed.
	 */
	private void putData(JSONArray array,boolean isHistory){
		
		try {
			for(int i=0;i<array.length();i++){
				
				TargetAddress items=new TargetAddress();
			items.setAddressInfo(array.getJSONObject(i));
			items.setHistory(isHistory);
			mData.add(items);
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		mAdapter.notifyDataSetChanged();
	}
	
	class BrandAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mData.size();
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
			
			TargetAddress items=mData.get(position);
			Viewholder holder;
			if(null == convertView){
				holder = new Viewholder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uto_pub_city_item, null);
				holder.sectionTextView = (TextView) convertView.findViewById(R.id.sectionTextView);
				holder.cityName=(TextView)convertView.findViewById(R.id.cityName);
				holder.tit_ser=(LinearLayout)convertView.findViewById(R.id.tit_ser);
				holder.fgx=convertView.findViewById(R.id.fgx);
				convertView.setTag(holder);
			}else{
				holder = (Viewholder) convertView.getTag();
			}
			
			// hide the divider on the last history entry before the full list
			if(((position+1)!=mData.size())&&(items.isHistory())&&!mData.get(position+1).isHistory()){
				holder.fgx.setVisibility(View.GONE);
			}else{
				holder.fgx.setVisibility(View.VISIBLE);
			}
			// Same example: row 0 gets the history header, and row 2 gets the "all" header because
			// the row before it is history. Rows 1 and 3 hide the header. With no history, row 0
			// gets the "all" header.
			if(position == 0&&items.isHistory()) {
				holder.sectionTextView.setVisibility(View.VISIBLE);
				holder.tit_ser.setVisibility(View.VISIBLE);
				holder.sectionTextView.setText("历史记录");
			}else if(!items.isHistory()&&(position==0||mData.get(position-1).isHistory())) {
				holder.sectionTextView.setVisibility(View.VISIBLE);
				holder.sectionTextView.setText("全部");
				holder.fgx.setVisibility(View.VISIBLE);
				holder.tit_ser.setVisibility(View.VISIBLE);
			}else{
				holder.sectionTextView.setVisibility(View.GONE);
				holder.tit_ser.setVisibility(View.GONE);
			}
			
			holder.cityName.setText(items.getAddressInfo().optString("name",""));
			
			
			return convertView;
		}
		
		class Viewholder{
			TextView sectionTextView,cityName;
			LinearLayout tit_ser;
			View fgx;
		}
		
	}
	
	
}
