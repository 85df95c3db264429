/*
 * Collects a new user's profile (sex, nickname, birthday and an optional avatar) and posts it to
 * the edit-info endpoint. Tapping the avatar offers gallery or camera; the camera path is kept in
 * filepath, and onActivityResult loads the chosen image through BitmapUtil.zoomIamge into mBm and
 * the header view. The date picker fills birthday_s, the sex buttons set sex, and the save button
 * shows a loading dialog before saveInfo validates and sends. Validation failures, network
 * failures and replies each dismiss that dialog, and a successful reply finishes this screen and
 * opens FirstRegister.
 */
package com.bridevio.cover;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentero.datepicker.DatePikerFactory;
import com.bridevio.cover.util.ApiConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.BitmapUtil;
import com.bravirel.assembly.util.PikerPhotoUtils;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.LoadingDialog;
import com.bravirel.publish.views.PopupWindowFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 完善个人资料
 */
public class UserInfoComplete extends Activity implements View.OnClickListener {
    CircularImageView mHeader;
    EditText mInputName;
    TextView mBirthday;
    ImageView mGirl ;
    ImageView mBoy ;
    /**
     * Created in onCreate; the avatar click recreates it only if it is null.
     */
    PopupWindowFactory mFactory;
    ImageView mSelectBirthday;

    Button mSave;
    LoadingDialog mShows;
    DatePikerFactory mDatePiker;

    /**
     * "1" goes with the boy button and "2" with the girl button, as the profile screens read it.
     * It starts as "2" and clicks only ever set one of those.
     */
    private String sex = "2";
    /**
     * Stays empty until a date is picked; saveInfo refuses to send while it is empty.
     */
    private String birthday_s = "";
    /**
     * Holds the camera output path after onCamere, then the resolved path of a picked image;
     * saveInfo attaches the photo only when it is non-null.
     */
    private  String filepath = null;

    /**
     * Scaled avatar bitmap from the last OK activity result; null until an image has been loaded.
     */
    private Bitmap mBm = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制为竖屏
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // requestWindowFeature must run before setContentView, so the layout is set only after the
        // window settings.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userinfo_complete);
        mFactory = new PopupWindowFactory();
        mShows = new LoadingDialog(UserInfoComplete.this);
        mDatePiker = new DatePikerFactory(this);
        initView();
    }

    private void initView(){
        mHeader = (CircularImageView)findViewById(R.id.img_header);
        mInputName = (EditText)findViewById(R.id.edit_name);
        mBirthday = (TextView)findViewById(R.id.edit_birthday);
        mSelectBirthday = (ImageView)findViewById(R.id.birth_select);
        mGirl = (ImageView)findViewById(R.id.sex_girl);
        mBoy = (ImageView)findViewById(R.id.sex_boy);
        mSave = (Button)findViewById(R.id.btn_cmp);


        mHeader.setOnClickListener(this);
        mGirl.setOnClickListener(this);
        mBoy.setOnClickListener(this);
        mSave.setOnClickListener(this);
        // The boy image starts in its unselected look, matching the default sex value of "2".
        mBoy.setImageResource(R.drawable.boy_noselect);
        mSelectBirthday.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
    switch (v.getId()){

        case R.id.img_header:
            if(mFactory == null){
                mFactory = new PopupWindowFactory();
            }
            mFactory.showPhotoPiker(this, new PopupWindowFactory.onPhotoPickerListener() {
                @Override
                public void onChoose() {
                    PikerPhotoUtils.goChoosePhoto(UserInfoComplete.this);
                    mFactory.dismissPhotoPiker();
                }

                @Override
                public void onCamere() {
                    // The returned path is kept so onActivityResult can fall back to it when the
                    // result carries no picked image.
                    filepath = PikerPhotoUtils.getSysCamera(UserInfoComplete.this,"driverph");
                    mFactory.dismissPhotoPiker();

                }
            });

            break;
        case R.id.sex_boy:
            sex = "1";
            mBoy.setBackgroundResource(R.drawable.style_yuanxing_bg);
            mBoy.setImageResource(R.drawable.boy_3x);
            mGirl.setBackgroundColor( getResources().getColor(android.R.color.transparent));
            break;
        case R.id.sex_girl:
            sex = "2";
            mGirl.setBackgroundResource(R.drawable.style_yuanxing_bg);
            // Selecting girl restores the boy image and clears the boy background, undoing what
            // the boy case set.
            mBoy.setImageResource(R.drawable.boy_noselect);
            mBoy.setBackgroundColor( getResources().getColor(android.R.color.transparent));
            break;


        case R.id.birth_select:
            mDatePiker.showPhotoPiker(this, new DatePikerFactory.onDatePickListener() {
                @Override
                public void onPikers(int year, int month, int day, int HH, int mm) {
                    Log.i("test","year:month:day"+year+"--"+month+"--"+day);
                    // Month and day are used as the picker delivers them, with no zero padding,
                    // e.g. 1990, 5 and 3 give "1990-5-3".
                    birthday_s = year+"-"+month+"-"+day;
                    mBirthday.setText(birthday_s);
                }
            });
            break;

        case R.id.btn_cmp:

            // The dialog is shown before validation; saveInfo dismisses it on each early return
            // and on every reply.
            mShows.show();
            saveInfo();
            break;
        }
    }

    private void toLogin(){
        Intent intent = new Intent(UserInfoComplete.this, FirstRegister.class);
        startActivity(intent);
    }

    /**
     * Checks run in the order sex, name, birthday, and the first empty one stops with a toast.
     * client is always sent as "android", and the photo part is added only after all three checks
     * pass.
     */
    private void saveInfo(){
        String name = mInputName.getText().toString();

        RequestParams params = new RequestParams();

        params.put("client","android");


        if(sex.equals("")){
            mShows.dismiss();
            Toast.makeText(UserInfoComplete.this,"请选择性别",Toast.LENGTH_SHORT).show();
            return;
        }else {
            params.put("sex",sex);
        }

        if(name.equals("")){
            mShows.dismiss();
            Toast.makeText(UserInfoComplete.this,"输入姓名",Toast.LENGTH_SHORT).show();
            return;
        }else {
            params.put("nickname",name);
        }

        if(birthday_s.equals("")){
            mShows.dismiss();
            Toast.makeText(UserInfoComplete.this,"出生日期呢",Toast.LENGTH_SHORT).show();
            return;
        }else{
            params.put("birthday",birthday_s);
        }

        try {
            // The photo is attached only once filepath is set and a bitmap was loaded. The bitmap
            // is encoded as PNG, which is lossless, so the quality value 100 has no effect.
            if( filepath != null && mBm != null){
                // The bytes are copied from the output stream into a new input stream because the
                // photo is handed to RequestParams as an InputStream.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                mBm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
                params.put("file1", isBm,null,"image/jpg");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        Log.i("test","param:"+params.toString());


        // On HTTP 200 with the success resp this screen finishes and FirstRegister opens; any
        // other reply, a failure or a parse error leaves the user here with the entered data
        // intact.
        HttpClientUtils.post(ApiConfig.EDIT_INFO, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);
                mShows.dismiss();

            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                Log.i("test", "onSuccess:" + content);
                mShows.dismiss();

                if (statusCode == 200) {
                    Log.i("test", content);
                    try {
                        JSONObject obj = new JSONObject(content);
                        String rtsp = obj.optString("resp");

                        if (rtsp.equals(ApiConfig.ONSUCESS)) {
                            JSONObject param = obj.getJSONObject("params");
                            UserInfoComplete.this.finish();
                            toLogin();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("test","onActivityResult");

        // The block runs only when the result is OK, for both gallery and camera returns.
        // requestCode is not checked.
        if(resultCode == RESULT_OK){
            String path = null;
            try {
                // The result's URI is resolved to a file path; a null data intent or an
                // unresolvable URI makes this throw, which sends control to the catch below.
                path = PikerPhotoUtils.getPath(UserInfoComplete.this,data.getData());

                filepath = path;
                // The flag is set in both branches, so it always describes the current result
                // before zoomIamge runs.
                BitmapUtil.isCamrea = false;
                Log.i("test", "path:" + path);
            }catch (Exception e){
                // no picked image: fall back to the camera file
                BitmapUtil.isCamrea = true;
                path = filepath;
            }


            if(path != null){
                // The image is loaded scaled by zoomIamge with the arguments 576 and 1024 and kept
                // in mBm, which saveInfo later encodes and uploads.
                mBm = BitmapUtil.zoomIamge(path,576,1024);
                mHeader.setImageBitmap(mBm);
                Log.i("test","path:"+path);

            }
        }

    }
}
