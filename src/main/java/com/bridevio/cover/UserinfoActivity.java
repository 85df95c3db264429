/*
 * Shows a read-only profile screen for the user given by AppConfig.UID and AppConfig.Token. Each
 * time the screen resumes, it fetches the record from ApiConfig.GET_USERINFO and fills the sex
 * icon, nickname, birthday, job name and avatar from the response's params object. The phone
 * number comes from local ConfiguRation storage, not from the server. The params object is kept in
 * mData, and the edit button passes it as a JSON string to UserinfoEditActivity, so editing works
 * only after one successful load.
 */
package com.bridevio.cover;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.LoadingDialog;

import org.json.JSONObject;

public class UserinfoActivity extends Activity {
	ImageButton mGoEdit, mBack;
	ImageView mSex;
	CircularImageView mHeader;
	TextView tx_nikeNmae, tx_phone_number, birthday, tx_offer;
	LoadingDialog mShows;
	ConfiguRation mConfig;
	/**
	 * Both hold the params object from the last successful response and stay null until then.
	 */
	JSONObject mObjiect, mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 输入法自动下降Activity
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 去掉信息栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mine_info);
		mConfig = new ConfiguRation(UserinfoActivity.this);
		mShows = new LoadingDialog(UserinfoActivity.this);
		initView();
	}

	/**
	 * Binds the views and sets up the two buttons; loading happens in onResume instead.
	 */
	private void initView() {
		mSex = (ImageView) findViewById(R.id.sex_girl);
		tx_nikeNmae = (TextView) findViewById(R.id.tx_nikeNmae);
		tx_phone_number = (TextView) findViewById(R.id.tx_phone_number);
		birthday = (TextView) findViewById(R.id.birthday);
		mHeader = (CircularImageView) findViewById(R.id.img_header);
		tx_offer = (TextView) findViewById(R.id.tx_offer);
		mGoEdit = (ImageButton) findViewById(R.id.btn_edit_info);
		mBack = (ImageButton) findViewById(R.id.btn_i_back);
		mGoEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps before the first successful fetch do nothing, since there is no record to
				// edit yet. UserinfoEditActivity reads the record back from the "data" key.
				if (mData != null) {
					Intent intent = new Intent(UserinfoActivity.this, UserinfoEditActivity.class);
					intent.putExtra("data", mData.toString());
					startActivity(intent);
				}

			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume, not only in onCreate, reloads the screen after returning from
		// UserinfoEditActivity, which finishes itself once a save succeeds.
		getNetData();
	}

	private void getNetData() {
		mShows.show();
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		params.put("client", "android");
		HttpClientUtils.get(ApiConfig.GET_USERINFO, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String body) {
				// The loading dialog is dismissed in both callbacks, so a failed request does not
				// leave it up.
				mShows.dismiss();
				super.onFailure(error, body);
			}

			@Override
			public void onSuccess(int statusCode, String body) {
				super.onSuccess(statusCode, body);
				Log.i("test", "onSuccess:" + body);
				mShows.dismiss();
				if (statusCode == 200) {
					Log.i("test", body);
					try {
						JSONObject obj = new JSONObject(body);
						String rtsp = obj.optString("resp");
						if (rtsp.equals(ApiConfig.ONSUCESS)) {
							// If the response has no params object, mObjiect and mData become
							// null. The field reads below then throw into the catch, leaving the
							// text and avatar unchanged.
							mObjiect = obj.optJSONObject("params");
							mData = mObjiect;
							mSex.setVisibility(View.VISIBLE);
							// A sex of 1 shows the boy icon and 2 the girl icon. Any other value,
							// including a missing field that optInt reads as 0, hides the icon but
							// keeps its layout space.
							if (mObjiect.optInt("sex") == 1)
								mSex.setImageResource(R.drawable.boy_3x);
							else if (mObjiect.optInt("sex") == 2)
								mSex.setImageResource(R.drawable.girl_3x);
							else
								mSex.setVisibility(View.INVISIBLE);
							tx_nikeNmae.setText(mObjiect.optString("nickname"));
							tx_phone_number.setText(mConfig.getShardString("phone", ""));
							birthday.setText(mObjiect.optString("birthday"));
							tx_offer.setText(AppConfig.getJobName(mObjiect.optString("career_id")));
							Picasso.with(UserinfoActivity.this).load(mObjiect.optString("headpic")).error(R.drawable.icon_default).placeholder(R.drawable.icon_default).into(mHeader);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		});

	}

}
