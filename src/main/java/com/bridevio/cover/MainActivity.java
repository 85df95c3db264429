/*
 * Runs a three-tab screen and starts background sign-in. Tapping a tab image calls setSelect to
 * swap the tab drawables, then changDFrag to put the matching fragment in the container and show
 * or hide the scan and message labels; the scan label opens CaptureActivity. At creation the
 * activity also starts push work and begins a callback chain: initWukongLogin posts to the auth
 * endpoint, wukongLogin signs into the IM service with the returned values, and getNetData then
 * copies the server's avatar and nickname into the IM user profile. Back must be pressed twice
 * within three seconds to exit.
 */
package com.bridevio.cover;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.auth.ALoginParam;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.demo.util.DemoUtil;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.UserService;
import com.baidu.android.pushservice.PushManager;
import com.bridevio.cover.frag.MeesageFragment;
import com.bridevio.cover.frag.MyInfoFragment;
import com.bridevio.cover.frag.ShanghuFragmentLeft;
import com.bridevio.cover.log.LogUtils;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.bridevio.cover.util.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

	FrameLayout mContainer;
	ShanghuFragmentLeft mFrag1;
	MeesageFragment mFrag3;
	MyInfoFragment mFrag2;
	TextView mSaoyisao;
	TextView tx_message;
	RelativeLayout mTops;
	List<ImageView> mTabs;
	/**
	 * Pressed-state drawables. They are indexed like tabids and mTabs, and selects holds the
	 * normal drawables, so all three arrays must keep the same length and order.
	 */
	int[] select_down = { R.drawable.homedown, R.drawable.newsdownx,
			R.drawable.medown };
	int[] selects = { R.drawable.homex, R.drawable.news, R.drawable.me_txs };
	int[] tabids = { R.id.frag1, R.id.frag2, R.id.frag3 };
	/**
	 * Fragments by tab index: 0 is mFrag1, 1 is mFrag3 and 2 is mFrag2, so the field numbers do
	 * not match the tab positions.
	 */
	List<Fragment> mFrag;
	/**
	 * Set by the first back press and cleared 3 seconds later; a second press while it is true
	 * exits.
	 */
	boolean backnum = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The title feature must be requested before setContentView adds content, or the window
		// rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Both lists are created before initFrag and initView fill them. setSelect(0) and
		// changDFrag(0) need both filled, so these calls must stay in this order.
		mTabs = new ArrayList<ImageView>();
		mFrag = new ArrayList<Fragment>();
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(MainActivity.this, "api_key"));
		initFrag();
		initView();
		setSelect(0);
		changDFrag(0);
		// The sign-in and profile sync finish later on their HTTP and IM callbacks, not within
		// onCreate.
		initWukongLogin();
	}

	/**
	 * Fetches the profile with the uid and token held in AppConfig and stores the head picture URL
	 * in ApiConfig.icons. It is called only from the IM login success callback, after mUserService
	 * has been assigned.
	 */
	private void getNetData() {
		RequestParams apiParams = new RequestParams();
	 	apiParams.put("uid", AppConfig.UID);
		apiParams.put("token", AppConfig.Token);
		
		HttpClientUtils.get(ApiConfig.GET_USERINFO, apiParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error,
							String content) {
						super.onFailure(error, content);
					}

					@Override
					public void onSuccess(int statusCode,
							String content) {
						super.onSuccess(statusCode, content);
						if (statusCode == 200) {
							Log.i("test",content);
							try {
								JSONObject obj = new JSONObject(content);
								String rtsp = obj.optString("resp");
								if (rtsp.equals(ApiConfig.ONSUCESS)) {
									JSONObject mObjiect = obj.optJSONObject("params");
									ApiConfig.icons = mObjiect.optString("headpic");
									// With no UserService neither field is updated. The nickname
									// call is issued straight after the avatar call, without
									// waiting for that call to finish.
									if (mUserService != null) {
										mUserService.updateAvatar(new com.alibaba.wukong.Callback<Void>() {

											@Override
											public void onException(
													String arg0, String arg1) {

											}

											@Override
											public void onProgress(Void arg0,
													int arg1) {

											}

											@Override
											public void onSuccess(Void arg0) {
												Log.i("test", "load img_towukong  ok");
											}
										}, mObjiect.optString("headpic"));
										if (mUserService != null) {
											mUserService.updateNickname(new com.alibaba.wukong.Callback<Void>() {

												@Override
												public void onException(String arg0, String arg1) {
												}

												@Override
												public void onProgress(Void arg0, int arg1) {

												}

												@Override
												public void onSuccess(Void arg0) {
													// Only a successful nickname update closes the
													// shared progress dialog; the empty onException does
													// not.
													DemoUtil.dismissProgressDialog();
													Log.i("test", "load nike_towukong  ok");
												}
											}, mObjiect.optString("nickname"));
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	/**
	 * Null until IM login succeeds; written on the login callback and read by getNetData.
	 */
	private UserService mUserService;
	//初始化悟空的登录信息
	private void initWukongLogin() {
		RequestParams apiParams = new RequestParams();
		apiParams.put("client", "android");
		HttpClientUtils.post(ApiConfig.wukongAuth, apiParams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Log.i("test", "onSuccess:initWukongLogin"+content);
				if (statusCode == 200) {
					Log.i("test", content);
					try {
						JSONObject obj = new JSONObject(content);
						String rtsp = obj.optString("resp");
						// getString and getLong throw when a key is missing, and the catch below
						// then skips wukongLogin, so IM login is attempted only when all five
						// values are present.
						if (rtsp.equals(ApiConfig.ONSUCESS)) {
							JSONObject  params = obj.optJSONObject("params");
							ALoginParam param = new ALoginParam();
							param.domain = params.getString("domain");
							param.nonce = params.getString("nonce");
							param.signature = params.getString("signature");
							param.openId = params.getLong("openId");
							param.timestamp = params.getLong("timestamp");
							Log.i("test", "signature:"+param.signature);
							wukongLogin(param);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
	}
	//登录
	private void wukongLogin(ALoginParam aLoginParam) {
		Log.i("test", "aLoginParam:"+aLoginParam.toString());
		// Failures are only logged, so getNetData does not run and the profile is not synced.
		AuthService.getInstance().login(aLoginParam, new com.alibaba.wukong.Callback<AuthInfo>() {
			@Override
			public void onException(String arg0, String arg1) {
				LogUtils.e("bridevio", "悟空登录失败， s:" + arg0 + "  s1:" + arg1);
			}

			@Override
			public void onProgress(AuthInfo arg0, int arg1) {

			}

			@Override
			public void onSuccess(AuthInfo authInfo) {
				AuthService.getInstance().setNickname("nikename");
				LogUtils.e("bridevio", "登录成功的authInfo 信息是：id:" + authInfo.getOpenId() +
						"  nickname:" + authInfo.getNickname() + "  status:" + authInfo.getStatus() +
						"  mobile:" + authInfo.getMobile() + "  domain:" + authInfo.getDomain());
				// The profile is synced only once the IM login has succeeded.
				mUserService = IMEngine.getIMService(UserService.class);
				getNetData();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode  == (KeyEvent.KEYCODE_BACK))
		{
			if (backnum) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}else {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				backnum = true;
				// The Handler is created on the thread running onKeyDown, so the reset runs on
				// that same thread after 3000 ms.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						backnum = false;
					}
				},3000);
			}
			
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void initFrag() {
		mFrag1 = new ShanghuFragmentLeft();
		mFrag2 = new MyInfoFragment();
		mFrag3 = new MeesageFragment();
		mFrag.add(mFrag1);
		mFrag.add(mFrag3);
		mFrag.add(mFrag2);
	}

	private void initView() {
		mContainer = (FrameLayout) findViewById(R.id.container);
		mSaoyisao = (TextView) findViewById(R.id.tx_saoyisao);
		tx_message= (TextView) findViewById(R.id.tx_message);
		mSaoyisao.setOnClickListener(this);
		mTops=(RelativeLayout) findViewById(R.id.top);
		// Images are looked up in tabids order, so index i in mTabs matches select_down[i],
		// selects[i] and mFrag.get(i).
		for (int i = 0; i < tabids.length; i++) {
			ImageView img = (ImageView) findViewById(tabids[i]);
			img.setOnClickListener(this);
			mTabs.add(img);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tx_saoyisao:
			toSaoyisao();
			break;
		case R.id.frag1:
			setSelect(0);
			changDFrag(0);
			break;
		case R.id.frag2:
			setSelect(1);
			changDFrag(1);
			break;
		case R.id.frag3:

			setSelect(2);
			changDFrag(2);
			break;
		default:
			break;
		}
	}

	private void toSaoyisao() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
	}

	/**
	 * Index 0 shows only the scan label, 1 shows only the message label, and 2 shows neither. For
	 * example, changDFrag(1) hides tx_saoyisao, shows tx_message and puts mFrag.get(1), the
	 * MeesageFragment, in the container. An index outside 0..2 makes mFrag.get throw.
	 */
	private void changDFrag(int i) {
		if (i==1||i==2) {
			mSaoyisao.setVisibility(View.GONE);
		}else{
			mSaoyisao.setVisibility(View.VISIBLE);
		}
		if (i==0||i==2) {
			tx_message.setVisibility(View.GONE);

		}else{
			tx_message.setVisibility(View.VISIBLE);
		}
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace removes whatever fragment the container held, so only one tab's fragment is
		// attached at a time.
		transaction.replace(R.id.container, mFrag.get(i));
		transaction.commit();
	}

	/**
	 * An mk outside 0..2 leaves every tab with its normal drawable.
	 */
	private void setSelect(int mk) {
		for (int i = 0; i < mTabs.size(); i++) {
			if (mk==i) {
				mTabs.get(i).setImageResource(select_down[i]);
			}else{
				mTabs.get(i).setImageResource(selects[i]);
			}
			
		}
	}
}
