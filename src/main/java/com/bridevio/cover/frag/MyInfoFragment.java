/*
 * Shows the signed-in user's profile screen: on view creation it requests the user info and puts
 * the nickname and head picture into the header, and its rows open profile, booking history and
 * password screens. The exit button sends a logout request with the current uid and token, clears
 * the stored values and global AppConfig ids, and opens the login screen without waiting for the
 * reply; a successful reply clears them once more and finishes the host activity.
 */
package com.bridevio.cover.frag;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevio.cover.EditPasswordActivity;
import com.bridevio.cover.LoginActivity;
import com.bridevio.cover.R;
import com.bridevio.cover.UserinfoActivity;
import com.bridevio.cover.YuYueHistoryActivity;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.StringUtils;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.LoadingDialog;

import org.json.JSONObject;

public class MyInfoFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Only the first three layouts get click listeners; mLiCurrVerson is only looked up.
	 */
	LinearLayout mLiInfo,mYYHistory,mLiEditPassword,mLiCurrVerson;
	ConfiguRation mConfig;
	LoadingDialog mLoads;
	/**
	 * Last params object returned by the user-info request; replaced on each successful reply.
	 */
	JSONObject mData;
	TextView mNikeName;
	CircularImageView mHeadr;
	TextView mTxVerson;
	Button mExitLogin;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated once and reused when the fragment's view is recreated.
		if(mView==null){
			initView(inflater,container);
		}
		return mView;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.li_myinfo:
			toInfo(UserinfoActivity.class);
			break;
		case R.id.li_yy_history:
			toInfo(YuYueHistoryActivity.class);
			break;
		case R.id.li_edit_password:
			toEditPassword();
			break;
		case R.id.btn_exit_user:
			// The arguments are read before the lines below null AppConfig.UID and Token, so the
			// request carries the old credentials.
			autoLogin(AppConfig.UID, AppConfig.Token);
			// Stored values are blanked at once, so the login screen opened next starts signed out
			// even if the logout request fails.
			mConfig.shardString("uid", "");
			mConfig.shardString("token", "");
			mConfig.shardString("userinfos", "");
			AppConfig.Token=null;
			AppConfig.UID=null;
			toLogin();
			break;
			
		default:
			break;
		}
		
	}
	private void toEditPassword(){
		Intent intent=new Intent(getActivity(), EditPasswordActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Shows the loading dialog until the logout request fails or returns; either path dismisses
	 * it.
	 */
	private void autoLogin(final String uid,final String token){
		mLoads.show();
		RequestParams parms=new RequestParams();
		parms.put("token", token);
		parms.put("uid", uid);
		HttpClientUtils.post(ApiConfig.EXIT_LOGIN, parms, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable error, String content) {
				mLoads.dismiss();
				super.onFailure(error, content);
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				mLoads.dismiss();
				Log.i("test", "onSuccess:"+content);
				if (statusCode==200) {
					Log.i("test", content);
					try {
						JSONObject obj=new JSONObject(content);
						String rtsp=obj.optString("resp");
						// On a successful reply the stored values are cleared again, this time set
						// to null, and the host activity is finished; the click already opened the
						// login screen.
						if(rtsp.equals(ApiConfig.ONSUCESS)){
							mConfig.shardString("token", null);
							mConfig.shardString("userinfos", null);
							mConfig.shardString("uid", null);
							AppConfig.Token=null;
							AppConfig.UID=null;
							getActivity().finish();
}
					} catch (Exception e) {
					e.printStackTrace();
					}
				}
			}}, null);
	}
	private void toLogin(){
		Intent intent=new Intent(getActivity(), LoginActivity.class);
		getActivity().startActivity(intent);
	}
	private void toInfo(Class<?> cla){
		Intent intent=new Intent(getActivity(), cla);
		getActivity().startActivity(intent);
	}

	/**
	 * Builds the view tree and listeners once; mConfig and mLoads are created here, so onClick and
	 * autoLogin depend on this having run.
	 */
	private void initView(LayoutInflater inflater, ViewGroup container) {
		mView=inflater.inflate(R.layout.fragment_mine, container, false);
		mLiInfo=(LinearLayout)mView.findViewById(R.id.li_myinfo);
		mConfig=new ConfiguRation(getActivity());
		mLoads=new LoadingDialog(getActivity());
		mNikeName=(TextView)mView.findViewById(R.id.tx_nike_name);
		mHeadr=(CircularImageView)mView.findViewById(R.id.img_header);
		mYYHistory=(LinearLayout)mView.findViewById(R.id.li_yy_history);
		mLiEditPassword=(LinearLayout)mView.findViewById(R.id.li_edit_password);
		mLiCurrVerson=(LinearLayout)mView.findViewById(R.id.li_curr_version);
		mTxVerson=(TextView)mView.findViewById(R.id.tx_curr_version);
		// The version label is set once, when the view is built.
		mTxVerson.setText(StringUtils.getVersion(getActivity()));
		mExitLogin=(Button)mView.findViewById(R.id.btn_exit_user);
		
		mLiInfo.setOnClickListener(this);
		mYYHistory.setOnClickListener(this);
		mLiEditPassword.setOnClickListener(this);
		mLiInfo.setOnClickListener(this);
		mExitLogin.setOnClickListener(this);
	}
	/**
	 * Needs AppConfig.UID and Token to be set; a non-200 status, a resp other than
	 * ApiConfig.ONSUCESS or a parse error leaves the name and picture unchanged.
	 */
	private void getNetData(){
		RequestParams params=new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		HttpClientUtils.get(ApiConfig.GET_USERINFO, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Log.i("test", "onSuccess:"+content);
				if (statusCode==200) {
					Log.i("test", content);
					try {
						JSONObject obj=new JSONObject(content);
						String rtsp=obj.optString("resp");
						if(rtsp.equals(ApiConfig.ONSUCESS)){
							mData=obj.optJSONObject("params");
							Log.i("test", "params:"+mData.toString());
							mNikeName.setText(mData.optString("nickname"));
							Log.i("test", "url"+ApiConfig.BASE_URL+mData.optString("headpic"));
							// headpic is passed to Picasso as returned, without the BASE_URL
							// prefix, with icon_default used both while loading and on error.
							Picasso.with(getActivity())
							.load(mData.optString("headpic"))
							.error(R.drawable.icon_default)
							.placeholder(R.drawable.icon_default).into(mHeadr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs each time the view is attached, so the profile header is refreshed on every return
		// to this fragment.
		getNetData();
	}

}
