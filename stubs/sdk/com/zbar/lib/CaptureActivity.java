// Stand-in for the zbar QR scanner screen (com.zbar.lib.CaptureActivity), sample-app code that no
// registry serves. The camera is a device, so the scanned code is typed into an EditText instead.
// The merchant code read from the QR code binds the merchant via ApiConfig.BUILD_SHANGHU; after a bind
// the screen opens MainActivity when started with extra isFirst, and finishes in any case.
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class CaptureActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CaptureActivity";

    EditText mCode;
    Button mBind;
    private boolean isFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = getIntent().getBooleanExtra("isFirst", false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mCode = new EditText(this);
        mCode.setHint("商户码");
        mBind = new Button(this);
        mBind.setText("绑定");
        mBind.setOnClickListener(this);
        root.addView(mCode);
        root.addView(mBind);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        String code = mCode.getText().toString().trim();
        if (code.length() == 0) {
            Toast.makeText(this, "请输入商户码", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("uid", AppConfig.UID);
        params.put("token", AppConfig.Token);
        mBind.setEnabled(false);
        HttpClientUtils.post(ApiConfig.BUILD_SHANGHU, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);
                mBind.setEnabled(true);
                Toast.makeText(CaptureActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                Log.i(TAG, "bind:" + content);
                mBind.setEnabled(true);
                try {
                    JSONObject obj = new JSONObject(content);
                    Toast.makeText(CaptureActivity.this, obj.optString("msg"), Toast.LENGTH_SHORT).show();
                    if (obj.optString("resp").equals(ApiConfig.ONSUCESS)) {
                        if (isFirst) {
                            Intent intent = new Intent();
                            intent.setClassName(CaptureActivity.this, "com.bridevio.cover.MainActivity");
                            startActivity(intent);
                        }
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
