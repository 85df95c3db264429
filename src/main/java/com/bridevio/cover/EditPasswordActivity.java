/*
 * Password-change screen. Save checks the old password, the new password and the confirmation in
 * that order, shows the prompt for the first one that fails, and only when all pass posts the old
 * and new password to the edit-password endpoint. A loading dialog covers the request and is
 * dismissed in both callbacks. A success code in the response's resp field sends the user back to
 * LoginActivity.
 */
package com.bridevio.cover;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bridevio.cover.util.ApiConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.views.LoadingDialog;

import org.json.JSONObject;

public class EditPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	LoadingDialog mLoad;
	Button mBack;
	Button mSave;

	EditText mOldPwd;
	EditText mNewPwd;
	EditText mReNewPwd;

	@Override
	void initView() {
		mLoad = new LoadingDialog(this);

		mBack = (Button) findViewById(R.id.btn_i_back);
		mSave = (Button) findViewById(R.id.btn_save);

		mOldPwd = (EditText) findViewById(R.id.input_old_password);
		mNewPwd = (EditText) findViewById(R.id.input_new_password);
		mReNewPwd = (EditText) findViewById(R.id.input_renew_password);

		mBack.setOnClickListener(this);
		mSave.setOnClickListener(this);

	}

	@Override
	int getLayoutId() {
		return R.layout.activity_edit_password;
	}

	@Override
	public void onClick(View v) {
		int _id = v.getId();
		switch (_id) {
		case R.id.btn_save:
			saveEditPassword();
			break;
		case R.id.btn_i_back:
			finish();
			break;
		}
	}

	/**
	 * 
	 * 说明：
	 * 保存修改的密码
	 */
	private void saveEditPassword() {
		String oldPass = mOldPwd.getText().toString();
		String newPwd = mNewPwd.getText().toString();
		String newRePwd = mReNewPwd.getText().toString();
		if (oldPass.equals("")) {
			
			showToast(getString(R.string._qsrysmm));
		} else if (newPwd.equals("")) {
			showToast(getString(R.string._qsrxmm));
		} else if (newRePwd.equals("")) {
			showToast(getString(R.string._qqrxmm));
		} else if (!newPwd.equals(newRePwd)) {
			showToast("两次密码不一致");
		} else {
			mLoad.show();
			// The confirmation value is not sent; it is only compared locally.
			RequestParams params = new RequestParams();
			params.put("oldpwd", oldPass);
			params.put("newpwd", newPwd);
			params.put("client", "android");
			HttpClientUtils.post(ApiConfig.EDIT_PASSWORD, params,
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
							Log.i("test", "onSuccess:" + responseString);
							mLoad.dismiss();
							// Only HTTP 200 is parsed. The server's msg is toasted whatever resp
							// says, so a rejection shows the server's own text.
							if (statusCode == 200) {
								Log.i("test", responseString);
								try {
									JSONObject obj = new JSONObject(
											responseString);
									String rtsp = obj.optString("resp");
									Toast.makeText(EditPasswordActivity.this,
											obj.optString("msg"), 0).show();
									if (rtsp.equals(ApiConfig.ONSUCESS)) {
										showToast("修改密码成功");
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
	 * 说明：
	 * 退出到登录页面
	 */
	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP brings an existing LoginActivity in the back stack to the top and removes this
		// screen and any above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
