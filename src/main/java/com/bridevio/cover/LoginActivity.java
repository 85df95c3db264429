/*
 * Login screen that repeats BaseActivity's window setup itself instead of extending it. The login
 * button checks that phone and password are not empty, saves the phone, and posts the credentials
 * to the login endpoint under a loading dialog, with the value from StringUtils.getMacAdress sent
 * as device_token. On a success resp, the returned uid and token are set in AppConfig and written
 * to the shared store together with the full params JSON, and MainActivity replaces this screen.
 * Forgot-password opens FindPassword on top of this screen, while register swaps it for
 * RegisterActivty.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.StringUtils;
import com.bravirel.assembly.views.LoadingDialog;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	Button mGoLogin;
	Button mRegister;
	ImageButton mBtnForgetPassword;
	EditText mInputUserName;
	EditText mInputPassword;

	LoadingDialog mLoad;

	ConfiguRation mConfig = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//屏幕竖放
		LoginActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//键盘弹出时平移界面
		LoginActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Has to come before setContentView, since window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		mConfig = new ConfiguRation(this);
		mLoad = new LoadingDialog(this);

		initView();

	}

	/**
	 * 说明：
	 * 初始化界面
	 */
	private void initView() {
		mBtnForgetPassword = (ImageButton) findViewById(R.id.btn_forget_password);
		mInputUserName = (EditText) findViewById(R.id.edit_username);
		mInputPassword = (EditText) findViewById(R.id.edit_password);
		mGoLogin = (Button) findViewById(R.id.btn_login);
		mRegister = (Button) findViewById(R.id.btn_register);

		mRegister.setOnClickListener(this);
		mGoLogin.setOnClickListener(this);
		mBtnForgetPassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_forget_password:
			forgetPassword();
			break;
		case R.id.btn_login:
			goLogin();
			break;
		case R.id.btn_register:
			Intent intent = new Intent(this, RegisterActivty.class);
			startActivity(intent);
			// Finishing removes the login screen from the back stack while registration is shown.
			finish();
			break;
		}
	}

	
	/**
	 * 
	 * 说明：
	 *     忘记密码
	 */
	private void forgetPassword() {
		Intent intent = new Intent(this, FindPassword.class);
		// The login screen stays open underneath, so finishing FindPassword returns here.
		startActivity(intent);
	}

	/**
	 * 说明： 登录
	 */
	private void goLogin() {
		String phoneNumber = mInputUserName.getText().toString();
		String pssword = mInputPassword.getText().toString();
		if (phoneNumber.equals("")) {
			Toast.makeText(this, "電話號碼不能為空", 0).show();
		} else {
			// Read before the password check, but it is only used in the request.
			String mac = StringUtils.getMacAdress(this);
			if (pssword.equals("")) {
				Toast.makeText(this, "密碼不能為空", 0).show();
			} else {
				mLoad.show();
				// The phone is stored as soon as both fields pass and before the server replies,
				// so it is kept even if login fails.
				mConfig.shardString("phone", phoneNumber);
				RequestParams params = new RequestParams();
				params.put("mobile", phoneNumber);
				params.put("type", "1");
				params.put("pwd", pssword);
				params.put("device_token", mac);
				params.put("client", "android");
				params.put("lan", "cn");

				HttpClientUtils.post(ApiConfig.LOGIN, params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(Throwable error,
									String responseString) {
								super.onFailure(error, responseString);
								mLoad.dismiss();
							}

							@Override
							public void onSuccess(int statusCode,
									String responseString) {
								super.onSuccess(statusCode, responseString);
								Log.i("test", "onSuccess:" + statusCode);
								// Dismissed first, so the dialog also closes on non-200 or
								// unparseable replies.
								mLoad.dismiss();
								if (statusCode == 200) {
									try {
										JSONObject obj = new JSONObject(
												responseString);
										String rtsp = obj.optString("resp");
										// The server's msg is shown for success and rejection
										// alike, so any error text comes from the response.
										Toast.makeText(LoginActivity.this,
												obj.optString("msg"), 0).show();
										if (rtsp.equals(ApiConfig.ONSUCESS)) {
											JSONObject param = obj
													.getJSONObject("params");
											String token = param
													.optString("token");
											String uid = param.optString("id");
											// Setting AppConfig and the stored keys together
											// matches InitActivity's auto-login, which reads uid
											// and token back from the store on the next launch.
											AppConfig.UID   = uid;
											AppConfig.Token = token;
											mConfig.shardString("uid", uid);
											mConfig.shardString("token", token);
											mConfig.shardString("userinfos", obj.optString("params"));
											goMain();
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

	
	/**
	 * 说明：
	 * 界面调转到登陆成功的界面
	 */
	private void goMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
