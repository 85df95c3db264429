/*
 * Registers a new account by phone number: the user first requests an SMS code, then submits
 * phone, code and password to the register endpoint. getSmsCode posts the phone number and, when
 * the server answers with the success resp value, stores the session id and starts a 60-second
 * countdown driven by mHandler. isSMS_CD blocks further code requests until that countdown ends.
 * registerUser checks the three fields and posts them with the device MAC; on success it saves
 * uid, token and the raw params object in AppConfig and mConfig, then opens UserInfoComplete.
 */
package com.bridevio.cover;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.StringUtils;

import org.json.JSONObject;

/**
 * 注册
 */

public class RegisterActivty extends BaseActivity implements  View.OnClickListener {

    ImageButton mBack;
    EditText mEdit_username;
    EditText mEdit_code;
    EditText mEdit_password;
    Button mBtnSendCode;
    TextView mTxBack;


    Button mRegister;

    ConfiguRation mConfig = null;

    /**
     * Message id for the countdown tick; the handler acts only on messages with this what value,
     * and onDestroy removes pending ones by the same id.
     */
    private final int SMS_CODS_CD_TIME = 10086;
    /**
     * Seconds left in the countdown; put back to 60 when it reaches zero, so the next successful
     * request starts a full minute again.
     */
    int time = 60;
    /**
     * Each tick shows the remaining seconds on the send button, decrements time and reposts itself
     * one second later. Trace from a successful reply at t=0: at t=1 the button shows "60s" and
     * time becomes 59; at t=60 it shows "1s" and time becomes 0; at t=61 the label is restored,
     * time is reset and isSMS_CD is cleared, which ends the chain.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == SMS_CODS_CD_TIME){
                if(time<=0){
                    mBtnSendCode.setText(getResources().getString(R.string._sendsmscode));
                    time = 60;
                    isSMS_CD = false;
                    return;
                }
                mBtnSendCode.setText(time+"s");
                time--;
                mHandler.sendEmptyMessageDelayed(SMS_CODS_CD_TIME,1*1000);
            }
        }
    };
    @Override
    int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are dropped so the handler does not keep relabelling the button after the
        // activity is destroyed.
        mHandler.removeMessages(SMS_CODS_CD_TIME);
        super.onDestroy();
    }
    /**
     * True while the countdown runs; set only after a successful SMS reply and cleared by the
     * handler when time runs out, so a failed request leaves the button usable.
     */
    boolean isSMS_CD = false;
    @Override
    void initView() {

        // mConfig is the store that the SMS and register replies write session_id, uid, token and
        // userinfos into.
        mConfig = new ConfiguRation(RegisterActivty.this);

        mEdit_username = (EditText)findViewById(R.id.edit_username);
        mEdit_code = (EditText)findViewById(R.id.edit_code);
        mBack = (ImageButton)findViewById(R.id.btn_i_back);
        mEdit_password = (EditText)findViewById(R.id.edit_password);
        mBtnSendCode = (Button)findViewById(R.id.btn_sendcode);

        mRegister = (Button)findViewById(R.id.btn_register);

        mBtnSendCode.setOnClickListener(this);
        mTxBack = (TextView)findViewById(R.id.btn_i_f);

        mRegister.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mTxBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both back controls open the login screen and then finish this one, so this screen is not
        // left under the login screen.
        switch (v.getId()){
            case R.id.btn_i_back:
            case R.id.btn_i_f:
                toLogin();
                finish();
                break;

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
     * Validates phone, code and password in that order and stops at the first empty one with a
     * toast; the text is not trimmed, so a field holding only spaces passes. The MAC address is
     * sent as device_token, and type is fixed to "1", the same value the SMS request sends.
     */
    private void registerUser() {

        String phoneNumber = mEdit_username.getText().toString();
        String codes = mEdit_code.getText().toString();
        String pssword = mEdit_password.getText().toString();

        if(phoneNumber.equals("")){
            Toast.makeText(RegisterActivty.this,"请输入手机号码",Toast.LENGTH_SHORT).show();
            return;
        }
        if(codes.equals("")){
            Toast.makeText(RegisterActivty.this,"请输入短信验证码",Toast.LENGTH_SHORT).show();
            return;
        }
        String mac = StringUtils.getMacAdress(this);

        if(pssword.equals("")){
            Toast.makeText(RegisterActivty.this,"请输入密码",Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("mobile",phoneNumber);
        params.put("type","1");
        params.put("pwd",pssword);
        params.put("vcode",codes);
        params.put("device_token",mac);
        params.put("client","android");



        // A network failure shows an error toast. On HTTP 200 the server's msg is toasted first;
        // only when resp equals ApiConfig.ONSUCESS are the ids stored and the profile screen
        // opened, so a rejected registration stays on this screen. Parse errors are printed and
        // otherwise ignored.
        HttpClientUtils.post(ApiConfig.REGISTER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);
                Toast.makeText(RegisterActivty.this, "网络错误，注册失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                // the response carries the login token, so only the status is logged
                Log.i("test", "onSuccess:" + statusCode);


                if (statusCode == 200) {
                    try {
                        JSONObject obj = new JSONObject(content);


                        Toast.makeText(RegisterActivty.this, obj.optString("msg"), Toast.LENGTH_SHORT).show();
                        String rtsp = obj.optString("resp");
                        if (rtsp.equals(ApiConfig.ONSUCESS)) {

                            JSONObject param = obj.getJSONObject("params");
                            String token = param.optString("token");
                            String uid = param.optString("id");
                            // uid and token go both to the AppConfig fields that later requests
                            // read and to mConfig; userinfos keeps the whole params object as a
                            // string.
                            AppConfig.UID = uid;
                            mConfig.shardString("uid",uid);
                            AppConfig.Token = token;
                            mConfig.shardString("token",token);
                            mConfig.shardString("userinfos",obj.optString("params"));

                            // This activity is not finished after a successful registration, so it
                            // stays in the back stack behind the profile screen.
                            toCompleteInfo();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null);


    }
    private String LoginInfo;
    private void toLogin(){
        Intent intent = new Intent(RegisterActivty.this, LoginActivity.class);
        startActivity(intent);
    }

    private void toCompleteInfo(){
        Intent intent = new Intent(RegisterActivty.this, UserInfoComplete.class);
        startActivity(intent);
    }
    /**
     * Ignored while the countdown runs. Only an empty phone number is rejected here; no other
     * format check is made before the request.
     */
    private void getSmsCode() {
        if(isSMS_CD){
            return;
        }
        String phoneNumber = mEdit_username.getText().toString();
        if(phoneNumber.equals("")){
            Toast.makeText(RegisterActivty.this,"输入手机号",Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("mobile",phoneNumber);
        params.put("type","1");
        params.put("client","android");


        // A failed request shows nothing and leaves isSMS_CD false, so the user can tap again at
        // once.
        HttpClientUtils.post(ApiConfig.SMS_CODE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);

            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                // the response carries the session id, so only the status is logged
                Log.i("test", "onSuccess:" + statusCode);


                if (statusCode == 200) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        String rtsp = obj.optString("resp");

                        // The session id from this reply is stored for later use. The isSMS_CD
                        // check keeps a second overlapping reply from starting a second tick
                        // chain, which would make the countdown drop two seconds per second.
                        if (rtsp.equals(ApiConfig.ONSUCESS)) {
                            mConfig.shardString("session_id",obj.optString("session_id"));
                            if (!isSMS_CD) {
                                isSMS_CD = true;
                                mHandler.sendEmptyMessageDelayed(SMS_CODS_CD_TIME,1*1000);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null);
    }
}
