/*
 * Lets the user edit the profile that UserinfoActivity passes in as a JSON string extra, then
 * uploads the changes. onCreate must bind the views in initView before initParentData prefills
 * them from that JSON. Taps then set the pending values sex, birthday_s, mJobId and the avatar
 * (filepath and mBm) through a date picker, the JobList screen, or a camera or gallery picker
 * whose result arrives in onActivityResult. saveInfo posts only the non-empty pending values, plus
 * the image when one was picked, to ApiConfig.EDIT_INFO and closes the screen once the server
 * reports success.
 */
package com.bridevio.cover;

import android.annotation.SuppressLint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentero.datepicker.DatePikerFactory;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.BitmapUtil;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.PikerPhotoUtils;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.LoadingDialog;
import com.bravirel.publish.views.PopupWindowFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class UserinfoEditActivity extends Activity implements android.view.View.OnClickListener {
   ImageButton mBack;
   Button birthday, mSaveInfo;// 生日
   /**
    * An empty string means "unchanged", because saveInfo skips any of these that is still empty.
    * sex holds the Chinese label that is sent, not the numeric code the server returns.
    */
   private String sex = "", birthday_s = "";// 性别，生日
   DatePikerFactory mDatePiker;
   private String career = "";// 职业
   PopupWindowFactory mFactory;
   EditText tx_nikeNmae, tx_phone_number;// 昵称
   ImageView mBoy, mGril;
   TextView tx_offer;
   CircularImageView mHeader;
   RelativeLayout mTojob;
   LoadingDialog mShows;
   JSONObject mObjiect;
   /**
    * Holds the camera output path or the chosen gallery path. A non-null value makes saveInfo
    * attach mBm, the scaled bitmap built in onActivityResult.
    */
   private String filepath = null;
   /**
    * Request code that lets onActivityResult tell a JobList result apart from a photo result.
    */
   private int TO_JOB = 108;
   private String mJobId = "";
   private String mJobName = "";
   private Bitmap mBm = null;
   ConfiguRation mConfig;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      // 输入法自动下降Activity
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      // 去掉信息栏
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_edit_mine_info);
      mFactory = new PopupWindowFactory();
      mShows = new LoadingDialog(this);
      initView();
      initParentData();
   }

   /**
    * Any failure here, such as a missing "data" extra that makes the JSONObject constructor throw,
    * is swallowed. The fields stay blank and sex stays empty, so sex is sent only if the user taps
    * an icon. mConfig is created before the try so it is set either way.
    */
   private void initParentData() {
      mConfig = new ConfiguRation(this);
      try {
         JSONObject json = new JSONObject(getIntent().getStringExtra("data"));
         mObjiect = json;
         tx_nikeNmae.setText(mObjiect.optString("nickname"));
         String headpic = mObjiect.optString("headpic");
         // An empty headpic is passed to Picasso as null, because Picasso rejects an empty path
         // but treats null as "no image" and shows the default icon.
         Picasso.with(UserinfoEditActivity.this).load(headpic.isEmpty() ? null : headpic).error(R.drawable.icon_default).placeholder(R.drawable.icon_default).into(mHeader);
         tx_phone_number.setText(mConfig.getShardString("phone", ""));
         birthday.setText(mObjiect.optString("birthday"));
         tx_offer.setText(AppConfig.getJobName(mObjiect.optString("career_id")));
         // Any sex value other than 1, including a missing one, is treated as female for both the
         // label and the highlight.
         if (mObjiect.optInt("sex") == 1) {
            sex = "男";
            mBoy.setBackgroundResource(R.drawable.style_yuanxing_bg);
            mGril.setBackgroundColor(getResources().getColor(android.R.color.transparent));
         } else {
            sex = "女";
            mGril.setBackgroundResource(R.drawable.style_yuanxing_bg);
            mBoy.setBackgroundColor(getResources().getColor(android.R.color.transparent));
         }

      } catch (Exception e) {
      }
   }

   private void initView() {
      mBack = (ImageButton) findViewById(R.id.btn_n_back);
      mDatePiker = new DatePikerFactory(UserinfoEditActivity.this);
      tx_nikeNmae = (EditText) findViewById(R.id.edt_nikeNmae);
      tx_phone_number = (EditText) findViewById(R.id.edit_phone_number);
      tx_phone_number.setText("");
      mBoy = (ImageView) findViewById(R.id.sex_boy);
      mGril = (ImageView) findViewById(R.id.sex_girl);
      mTojob = (RelativeLayout) findViewById(R.id.li_curr_version);
      birthday = (Button) findViewById(R.id.edit_birthday);
      mHeader = (CircularImageView) findViewById(R.id.img_header);
      mSaveInfo = (Button) findViewById(R.id.btn_save);
      tx_offer = (TextView) findViewById(R.id.zhiye);
      birthday.setOnClickListener(this);
      mGril.setOnClickListener(this);
      mBoy.setOnClickListener(this);
      mSaveInfo.setOnClickListener(this);
      mHeader.setOnClickListener(this);
      mTojob.setOnClickListener(this);
      mBack.setOnClickListener(this);
   }

   @SuppressLint("NewApi")
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btn_n_back:
         finish();
         break;
      case R.id.img_header:
         if (mFactory == null)
            mFactory = new PopupWindowFactory();
         mFactory.showPhotoPiker(UserinfoEditActivity.this, new PopupWindowFactory.onPhotoPickerListener() {

            @Override
            public void onCamere() {
               // The path is stored now because onActivityResult needs it as a fallback when the
               // camera result carries no data.
               filepath = PikerPhotoUtils.getSysCamera(UserinfoEditActivity.this, "driverph");
               mFactory.dismissPhotoPiker();
            }

            @Override
            public void onChoose() {
               PikerPhotoUtils.goChoosePhoto(UserinfoEditActivity.this);
               mFactory.dismissPhotoPiker();
            }
         });
         break;
      case R.id.sex_boy:
         sex = "男";
         mBoy.setBackgroundResource(R.drawable.style_yuanxing_gary_bg);
         mBoy.setImageResource(R.drawable.boy_3x);
         mGril.setBackgroundColor(getResources().getColor(android.R.color.transparent));
         break;
      case R.id.sex_girl:
         sex = "女";
         mBoy.setImageResource(R.drawable.boy_3x);
         mGril.setBackgroundResource(R.drawable.style_yuanxing_gary_bg);
         mBoy.setBackgroundColor(getResources().getColor(android.R.color.transparent));
         break;
      case R.id.edit_birthday:
         mDatePiker.showPhotoPiker(UserinfoEditActivity.this, new DatePikerFactory.onDatePickListener() {

            @Override
            public void onPikers(int year, int month, int day, int mm, int ss) {
               Log.i("test", "year:month:day" + year + "--" + month + "--" + day);
               // The numbers are joined without zero padding, so 1990, 5 and 3 give "1990-5-3".
               // saveInfo sends a birthday only after a date has been picked here.
               birthday_s = year + "-" + month + "-" + day;
               birthday.setText(birthday_s);
            }
         });
         break;
      case R.id.li_curr_version:// 工作职业
         Intent intent = new Intent(this, JobList.class);
         // The result comes back in onActivityResult under TO_JOB, which reads the "id" and
         // "names" extras.
         startActivityForResult(intent, TO_JOB);
         break;
      case R.id.btn_save:
         saveInfo();
         break;

      default:
         break;
      }
   }

   /**
    * Builds the request from the pending values only, so a birthday, job or nickname that was left
    * untouched or blank is not sent and stays as the server has it.
    */
   private void saveInfo() {
      mShows.show();
      RequestParams params = new RequestParams();
      params.put("client", "android");
      if (!sex.equals(""))
         params.put("sex", sex);
      if (!birthday_s.equals(""))
         params.put("birthday", birthday_s);
      if (!mJobId.equals(""))
         params.put("career", mJobId);
      if (!tx_nikeNmae.getText().toString().equals(""))
         params.put("nickname", tx_nikeNmae.getText().toString());
      try {
         // Only mBm is uploaded, as a full-quality PNG under "file1"; filepath only signals that a
         // new picture was chosen.
         if (filepath != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mBm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            params.put("file1", isBm, null, "image/jpg");
         }
      } catch (Exception e1) {
         e1.printStackTrace();
      }
      Log.i("test", "param:" + params.toString());
      HttpClientUtils.post(ApiConfig.EDIT_INFO, params, new AsyncHttpResponseHandler() {
         @Override
         public void onFailure(Throwable error, String body) {
            super.onFailure(error, body);
            mShows.dismiss();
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
                     // getJSONObject throws when params is missing, so the screen closes only on a
                     // success response that carries a params object. The object itself is not
                     // used.
                     obj.getJSONObject("params");
                     // Finishing returns to UserinfoActivity, whose onResume fetches again and
                     // shows the saved values.
                     finish();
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
      Log.i("test", "onActivityResult");
      // Cancelled results change nothing. Any OK result whose code is not TO_JOB is treated as a
      // photo, from either the gallery or the camera.
      if (resultCode == RESULT_OK) {
         if (requestCode == TO_JOB) {
            mJobId = data.getStringExtra("id");
            mJobName = data.getStringExtra("names");
            tx_offer.setText(mJobName);
         } else {
            String path = null;
            try {
               path = PikerPhotoUtils.getPath(UserinfoEditActivity.this, data.getData());
               filepath = path;
               // BitmapUtil.isCamrea is set to match the image source before the bitmap is built
               // below.
               BitmapUtil.isCamrea = false;
               Log.i("test", "path:" + path);
            } catch (Exception e) {
               // camera results come without data, so fall back to the camera file
               path = filepath;
               BitmapUtil.isCamrea = true;
            }
            if (path != null) {
               // The scaled bitmap replaces the avatar preview and is also what saveInfo later
               // uploads.
               mBm = BitmapUtil.zoomIamge(path, 576, 1024);
               mHeader.setImageBitmap(mBm);
               Log.i("test", "path:" + path);
            }
         }

      }
   }
}
