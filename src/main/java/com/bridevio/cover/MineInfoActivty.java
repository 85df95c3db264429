/*
 * Collects a phone number, an SMS code and a password and registers the account over HTTP. The
 * send-code button posts the number and, once the server confirms, starts a once-per-second
 * countdown on mHandler; through isSMS_CD this blocks further sends until the countdown ends. The
 * register button checks the three fields and posts them with the device's MAC address. On success
 * it puts uid and token both in the static AppConfig fields and into mConfig. onDestroy drops any
 * pending countdown message.
 */
package com.bridevio.cover;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.StringUtils;

import org.json.JSONObject;

public class MineInfoActivty extends Activity implements View.OnClickListener{

	EditText mEdit_username; //电话号码
	EditText mEdit_code; //验证码
	EditText mEdit_password; //密码
	Button mBtnSendCode; //获取验证码
	Button mRegister;    //注册
	ConfiguRation mConfig = null;
	/**
	 * Message code for countdown ticks; only its match with msg.what matters.
	 */
	private final int SMS_CODS_CD_TIME = 10086;
	int time = 60;
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each tick shows time, lowers it by one and schedules the next tick a second later.
			// Starting from 60, the button shows 60s down to 1s, and the tick after that finds
			// time at 0. It then restores the label, resets time to 60 and clears isSMS_CD, so
			// sending stays blocked about 61 seconds after the confirmation.
			if (msg.what == SMS_CODS_CD_TIME ) {
				if (time<=0) {
					mBtnSendCode.setText("发送验证码");
					time = 60;
					isSMS_CD = false;
				}else{
					mBtnSendCode.setText(time +"s");
					time--;
					mHandler.sendEmptyMessageDelayed(SMS_CODS_CD_TIME, 1*1000);
				}
				
			}
		};
	};
	private String LoginInfo;
	boolean isSMS_CD = false;//验证码倒计时是否进行中
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		mConfig = new ConfiguRation(this);
		initView();
	}
	private void initView() {
		mEdit_username = (EditText) findViewById(R.id.edit_username);
		mEdit_code = (EditText) findViewById(R.id.edit_code);
		mEdit_password = (EditText) findViewById(R.id.edit_password);
		
		mBtnSendCode = (Button) findViewById(R.id.btn_sendcode);  
		mRegister = (Button) findViewById(R.id.btn_register);
		
		mBtnSendCode.setOnClickListener(this);
		mRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			registerUser();
			break;
		case R.id.btn_sendcode:
			getSmsCode();
			break;
		default:
			break;
		}
	}
	/**
	 * 用户注册
	 */
	private void registerUser() {
		String phoneNumber = mEdit_username.getText().toString();
		String codes = mEdit_code.getText().toString();
		String pssword =  mEdit_password.getText().toString();
		// Fields are checked in the order phone, code, password, and only the first empty one is
		// reported; a value of only spaces passes the check.
		if (phoneNumber.equals("")) {
			Toast.makeText(this, getString(R.string._phonenotisnull), Toast.LENGTH_SHORT).show();
		}else if (codes.equals("")){
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		}else {
			String mac = StringUtils.getMacAdress(this);
			if (pssword.equals("")) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				RequestParams apiParams = new RequestParams();
				apiParams.put("mobile", phoneNumber);
				apiParams.put("type", "1");
				apiParams.put("pwd", pssword);
				apiParams.put("vcode", codes);
				apiParams.put("device_token", mac);
				apiParams.put("client", "android");
				
				HttpClientUtils.post(ApiConfig.REGISTER, apiParams,
						new AsyncHttpResponseHandler() {

							@Override
							public void onFailure(Throwable error,
									String content) {
								super.onFailure(error, content);
								Toast.makeText(MineInfoActivty.this, "网络错误，注册失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(int statusCode,
									String content) {
								super.onSuccess(statusCode, content);
								Log.i("test", "onSuccess:"+content);
								if (statusCode == 200) {
									Log.i("test", content);
									try {
										JSONObject obj = new JSONObject(
												content);
										String rtsp = obj
												.optString("resp");
										// The server's msg is shown for every parsed response,
										// successful or not.
										Toast.makeText(MineInfoActivty.this, obj.optString("msg"), Toast.LENGTH_SHORT).show();
										if (rtsp.equals(ApiConfig.ONSUCESS)) {
											// getJSONObject throws when params is missing; the
											// catch below swallows it, so nothing is stored.
											JSONObject param = obj.getJSONObject("params");
											String token = param.optString("token");
											String uid = param.optString("id");
											// Each value goes both to the static AppConfig field
											// and to mConfig.shardString; userinfos holds the
											// whole params object as text.
											AppConfig.UID = uid;
											mConfig.shardString("uid",uid);
											AppConfig.Token = token;
											mConfig.shardString("token",token);
											mConfig.shardString("userinfos", obj.optString("params"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}
						}, null);
				
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Removes pending countdown ticks so none reaches handleMessage after the activity is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private void getSmsCode(){
		// While a request or a countdown runs, taps on the send button do nothing.
		if (!isSMS_CD) {
			String phoneNumber = mEdit_username.getText().toString();
			if (phoneNumber.equals("")) {
				Toast.makeText(this,  "电话号码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				RequestParams apiParams = new RequestParams();
				apiParams.put("mobile", phoneNumber);
				apiParams.put("type", "1");
				// Set before the request so a second tap while it is in flight is ignored. Both
				// callbacks clear it, and only a success response sets it again for the countdown.
				isSMS_CD = true;
				HttpClientUtils.post(ApiConfig.SMS_CODE, apiParams,new AsyncHttpResponseHandler() 
						{

							@Override
							public void onFailure(Throwable error,
									String content) {
								super.onFailure(error, content);
								isSMS_CD = false;
							}

							@Override
							public void onSuccess(int statusCode,
									String content) {
								super.onSuccess(statusCode, content);
								isSMS_CD = false;
								Log.i("test", "onSuccess:"+content);
								if (statusCode == 200) {
									Log.i("test", content);
									try {
										JSONObject obj = new JSONObject(
												content);
										String rtsp = obj
												.optString("resp");
										if (rtsp.equals(ApiConfig.ONSUCESS)) {
											mConfig.shardString("session_id", obj.optString("session_id"));
											isSMS_CD =true;
											// The first tick arrives one second later and starts
											// the countdown in handleMessage.
											mHandler.sendEmptyMessageDelayed(SMS_CODS_CD_TIME, 1000);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}
						}, null);
			}
		}
		
	}
}
