/*
 * Splash screen that decides where the app starts. Two seconds after setup it requests the job
 * list, and whatever the outcome it then checks the saved uid and token. If either is missing it
 * opens LoginActivity; if both are present they are sent to the auto-login endpoint. A successful
 * auto-login copies the returned uid and token into AppConfig and the shared store and opens
 * MainActivity, while a rejected one clears the stored credentials before opening LoginActivity. A
 * job list that loads successfully is published through AppConfig.mJobData.
 */
package com.bridevio.cover;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.bridevio.cover.model.Jobs;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.update.PgyUpdateManager;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初始化的Actiivty
 * 
 */

public class InitActivity extends BaseActivity {

	ConfiguRation mConfig;

	ArrayList<Jobs> mJobData = null;

	@Override
	void initView() {
        // 注册pgyer
		PgyCrashManager.register(this);
		PgyUpdateManager.register(this);

		mConfig  = new ConfiguRation(this);
		mJobData = new ArrayList<Jobs>();
		// The delay keeps the splash layout on screen for 2000 ms before any network call. The
		// Handler is created on the UI thread, so getJobInfo starts there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getJobInfo();
			}
		}, 2000);
		
	}

	@Override
	int getLayoutId() {
		return R.layout.activity_init;
	}

	/**
	 * 说明： 如果登录数据匹配，则自动登录
	 */
	private void checkData() {
		String token = mConfig.getShardString("token", null);
		String uid = mConfig.getShardString("uid", null);
		// A missing value for either key means there is no usable session, so both must have been
		// saved before auto-login is tried.
		if (token == null || uid == null) {
			toLogin();
		} else {
			autoLogin(uid, token);
		}
	}

	/**
	 * 
	 * 说明： 自动登录
	 * 
	 * @param uid
	 * @param token
	 */
	private void autoLogin(String uid, String token) {
		String mac = StringUtils.getMacAdress(this);
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("uid", uid);
		params.put("device_token", mac);
		params.put("client", "android");
		params.put("type", "1");
		params.put("lan", "cn");
		HttpClientUtils.post(ApiConfig.AUTO_LOGIN, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String responseString) {
						super.onFailure(error, responseString);
						// A network failure leaves the stored credentials in place; only an
						// explicit non-success resp clears them.
						toLogin();
					}

					@Override
					public void onSuccess(int statusCode, String responseString) {
						super.onSuccess(statusCode, responseString);
						Log.i("test", "onSuccess:" + statusCode);
						if (statusCode == 200) {
							try {
								JSONObject obj = new JSONObject(responseString);
								String rtsp = obj.optString("resp");
								if (rtsp.equals(ApiConfig.ONSUCESS)) {
									JSONObject param = obj.getJSONObject("params");
									String token = param.optString("token");
									String uid = param.optString("id");
									AppConfig.UID   = uid;
									mConfig.shardString( "uid", uid);
									AppConfig.Token = token;
									mConfig.shardString("token", token);
									// The whole params object is kept as a JSON string under
									// userinfos.
									mConfig.shardString("userinfos", obj.optString("params"));
									goMain();
								} else {
									// Clearing all three keys sends the next launch straight to
									// login through checkData.
									mConfig.shardString("token", null);
									mConfig.shardString("userinfos", null);
									mConfig.shardString("uid", null);
									toLogin();
								}
							} catch (Exception e) {
								e.printStackTrace();
								toLogin();
							}
						}
					}
				}, null);
	}

	/**
	 * 
	 * 说明： 跳转到主界面
	 */
	private void goMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 
	 * 说明： 调到登录的界面
	 */
	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 说明： 
	 *      跳转到完善信息的界面
	 */
	private void toCompleteInfo() {
		Intent intent = new Intent(this, UserInfoComplete.class);
		startActivity(intent);
	}

	/**
	 * 
	 * 说明： 获得工作列表的信息
	 */
	private void getJobInfo() {
		RequestParams params = new RequestParams();
		params.put("uid"   , AppConfig.UID);
		params.put("token" , AppConfig.Token);
		params.put("client", "android");
		HttpClientUtils.get(ApiConfig.JOB_LIST, params,new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error, String responseString) {
					super.onFailure(error, responseString);
					// Failure still continues to checkData, so a job list that fails to load never
					// blocks startup.
					checkData();
				}

				@Override
				public void onSuccess(int statusCode, String responseString) {
					super.onSuccess(statusCode, responseString);
					Log.i("test", "onSuccess:" + responseString);
					if (statusCode == 200) {
						Log.i("test", responseString);
						try {
							JSONObject obj = new JSONObject(responseString);
							String rtsp = obj.optString("resp");
							if (rtsp.equals(ApiConfig.ONSUCESS)) {
								JSONArray array = obj.getJSONObject("params").getJSONArray("list");
								for (int i = 0; i < array.length(); i++) {
									Jobs item = new Jobs();
									JSONObject jitem = array.getJSONObject(i);
									item.setCareer_name(jitem.optString("career_name"));
									item.setId(jitem.optString("id"));
									mJobData.add(item);
								}
								// Published only when resp reports success; in any other case
								// AppConfig.mJobData keeps its previous value.
								AppConfig.mJobData = mJobData;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// This runs after every onSuccess, including a non-200 status or a parse
					// error, so startup moves on to the session check.
					checkData();
				}
			});
	}

}
