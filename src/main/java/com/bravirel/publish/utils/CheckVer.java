/*
 * Checks for a newer app build and installs it. checkVerStart records the context and type, picks
 * the driver or passenger version URL and sends a GET with the access token; a successful reply's
 * data object is kept in mData and its version compared with the installed version code. If the
 * server's is higher, a dialog offers the update; confirming downloads the file named by data's
 * url into the app's external files directory, and a finished download opens the system package
 * installer on it. The shared instance keeps context, type, data and save path between these
 * steps.
 */
package com.bravirel.publish.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.StringUtils;
import com.bravirel.publish.model.AppPub;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;

public class CheckVer {
	private static CheckVer mVer;
	public static int UTO_DRIVER = 1;
	public static int UTO_PASSENGER = 2;
	private Context mContext;
	
	private String mDriverUrl 		=  System.getProperty("cover.vendor.base", "https://www.vendor-server.example:443") + "/app/common/version/driver";
	
	private String mPassngerUrl 	= System.getProperty("cover.vendor.base", "https://www.vendor-server.example:443") + "/app/common/version/passenger";
	
	/**
	 * Replaced on each checkVerStart call according to the type.
	 */
	private String mUrl = mDriverUrl;
	
	private int mType = UTO_DRIVER;
	
	/**
	 * Last data object from the server; the confirm button reads this field, not the argument
	 * passed to checkVer.
	 */
	private  JSONObject mData = null;

	/**
	 * Lazily creates one shared instance, so each call overwrites the context and type left by the
	 * previous one.
	 */
	public  static CheckVer getInstace(){
		if(mVer == null){
			mVer =new CheckVer();
		}
		return mVer;
	}
	
	/**
	 * start check vers
	 * @param context
	 * @param type
	 */
	public void checkVerStart(Context context, int type){
		mContext = context;
		this.mType = type;
		// Any type other than UTO_PASSENGER, such as 5, falls back to the driver URL.
		if(type == UTO_PASSENGER){
			mUrl = mPassngerUrl;
		}else{
			mUrl = mDriverUrl;
		}
		HttpClientUtils.get(mUrl,new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Log.i("test", "getVerUpdate:"+content);
				// Both the HTTP status and the body's code must be 200; parse errors are only
				// printed, and the failure callback does nothing extra.
				if(statusCode ==200){
					try {
						JSONObject obj =new JSONObject(content);
						int code = obj.getInt("code");
						if(code==200){
							mData = obj.optJSONObject("data");
							checkVer(mData);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}, AppPub.TOKEN);
	}
	
	/**
	 * check vers
	 * @param data
	 */
	private void checkVer(JSONObject data){
		// optInt gives 0 for a missing version, so with an installed code of 3 the check 0 > 3
		// fails and no dialog appears.
		int serverCode = data.optInt("version");
		int currCode = StringUtils.getVersionCode(mContext);
		if(serverCode>currCode){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		    builder.setMessage("发现有新版本");
		    builder.setTitle("提示");
		    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		            downApk(mData);
		        }
		    });
		    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });
		    builder.create().show();
		}
	}
	
	private void downApk(JSONObject data){
		String downloadUrl = data.optString("url");
		Log.i("test","downloadUrl:"+downloadUrl);
		// Type 2 yields uto2.apk; an existing file of that name is deleted so the download starts
		// fresh.
		String savePath =mContext.getExternalFilesDir(null).getAbsolutePath()+"/"+"uto"+mType+".apk";
		File file = new File(savePath);
		if(file.exists()){
			file.delete();
		}
		// Stored for installApk, which runs later from the download's success callback.
		mSavePath = savePath;
		Log.i("test","savePath:"+savePath);
		FinalHttp fh =new FinalHttp();
		fh.download(downloadUrl, savePath, true, new AjaxCallBack<File>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.i("test","onFailure:"+strMsg);
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public AjaxCallBack<File> progress(boolean progress, int rate) {
				Log.i("test", "progress:"+progress);
				return super.progress(progress, rate);
			}

			@Override
			public void onSuccess(File t) {
				Log.i("test", "onSuccess:");
				super.onSuccess(t);
				installApk();
			}
		});
	}
	
	String mSavePath ;
	private void installApk(){
		File apkfile = new File(mSavePath);  
        // Returns silently if the downloaded file is absent.
        if (!apkfile.exists()) {  
            return;  
        }  
        Intent i = new Intent(Intent.ACTION_VIEW);  
        // A file URI with the package-archive MIME type makes the system open the installer.
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),  
                "application/vnd.android.package-archive");  
        mContext.startActivity(i);  
	}
}
