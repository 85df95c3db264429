/*
 * Password-recovery screen. After checking that the username field is not empty, it posts that
 * value as mobile, with type 1 and client android, to the find-password endpoint while a loading
 * dialog shows. The server's msg is toasted for any parseable 200 response, and a success resp
 * closes the screen.
 */
package com.bridevio.cover;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridevio.cover.util.ApiConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.views.LoadingDialog;

import org.json.JSONObject;

public class FindPassword extends BaseActivity implements View.OnClickListener{

	TextView mBack;
	Button   mSendSms;
	EditText mInputUsName;
	
	LoadingDialog mLoad;

	@Override
	void initView() {
		mLoad             = new LoadingDialog(this);
		mBack             = (TextView) findViewById(R.id.tx_back);
		mSendSms          = (Button) findViewById(R.id.btn_send);
		mInputUsName      = (EditText) findViewById(R.id.edit_username);
		
		mBack.setOnClickListener(this);
		mSendSms.setOnClickListener(this);
	}

	@Override
	int getLayoutId() {
		return R.layout.activity_find_password;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tx_back:
			finish();
			break;
		case R.id.btn_send:
			findPassword();
			break;
		}
	}

	
	/**
	 * 说明：
	 *     发送短信验证
	 */
	private void findPassword() {
		String usname = mInputUsName.getText().toString();
		// Only the exact empty string is rejected; whitespace is passed through to the server.
		if(usname.equals("")){
			showToast("用户名不能为空");
		}else{
			mLoad.show();
			RequestParams params = new RequestParams();
			// The text from the username field is what the endpoint receives as mobile.
			params.put("mobile", usname);
			params.put("type"  , "1");
			params.put("client", "android");
			HttpClientUtils.post(ApiConfig.FIND_PASSWORD, params, new AsyncHttpResponseHandler(){
				@Override
				public void onFailure(Throwable error, String responseString) {
					super.onFailure(error, responseString);
					mLoad.dismiss();
				}
				@Override
				public void onSuccess(int statusCode, String responseString) {
					super.onSuccess(statusCode, responseString);
					Log.i("test", "onSuccess:" + responseString);
					// Dismissed before parsing, so the dialog closes even when the status is not
					// 200 or the JSON is malformed.
					mLoad.dismiss();
					if (statusCode == 200) {
						Log.i("test", responseString);
						try {
							JSONObject obj  = new JSONObject(responseString);
							String rtsp     = obj.optString("resp");
							Toast.makeText(FindPassword.this, obj.optString("msg"), 0).show();
							if (rtsp.equals(ApiConfig.ONSUCESS)) {
								toLogin();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, null);
		}
	}
	
	/**
	 * This only finishes the screen. LoginActivity.forgetPassword leaves the login screen running
	 * underneath, so when opened from there this returns to it.
	 */
	private void toLogin(){
		finish();
	}

}
