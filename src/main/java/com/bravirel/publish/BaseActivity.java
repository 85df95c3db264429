/*
 * Base screen for the module's activities. It fixes portrait orientation, drops the title bar,
 * sets the layout the subclass returns from getLayoutId, tints the status bar, registers the
 * activity in UTOConfigs.mApps and wires an optional back button. Subclasses call super.onCreate
 * first, so their views exist before they look them up. It also offers helpers for a loading bar,
 * toasts, the title text and sending the user to login on a 401 code.
 */
package com.bravirel.publish;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.bravirel.publish.model.AppPub;
import com.bravirel.publish.utils.UTOConfigs;

@SuppressLint("InflateParams")
public abstract class BaseActivity extends FragmentActivity implements
		Handler.Callback {

	/**
	 * Created in onCreate with this activity as its callback; handleMessage here handles nothing.
	 */
	private Handler mHandler;

	protected String TAG = "test";

	LinearLayout mLoadBar = null;

	View layout_2 = null;

	TextView titlel;
	Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Must come before setContentView, because the platform requires window features to be
		// requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(getLayoutId());
		initSystemBar(this);
		mHandler = new Handler(this);
		UTOConfigs.mApps.add(this);
		initBack();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public abstract int getLayoutId();

	/**
	 * Layouts without a btn_back view simply get no back handler.
	 */
	private void initBack() {
		TextView back = (TextView) findViewById(R.id.btn_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}

	/**
	 * Looks up the prgo view on each call; dissmisLoadBar only hides the view found by the last
	 * showLoadBar.
	 */
	protected void showLoadBar() {
		mLoadBar = (LinearLayout) findViewById(R.id.prgo);
		if (mLoadBar != null) {
			mLoadBar.setVisibility(View.VISIBLE);
		}
	}

	protected void dissmisLoadBar() {
		if (mLoadBar != null) {
			mLoadBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only 401 is acted on. It opens the host app's LoginActivity, passenger or driver per
	 * AppPub.isPassenger, with CLEAR_TOP, and finishes this screen. If that fails, the exception
	 * is printed and the screen stays.
	 */
	protected void checkCode(int code) {
		switch (code) {
		case 401:
			// unauthorized: go back to the login screen of the host app
			try {
				Intent intent = new Intent();
				String targerName = "";
				if (AppPub.isPassenger) {
					targerName = "com.bravirel.passenger.LoginActivity";
				} else {
					targerName = "com.bravirel.driver.LoginActivity";
				}
				ComponentName cmp = new ComponentName(getApplicationContext(),
						targerName);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setComponent(cmp);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}

	protected Handler getHandler() {
		return mHandler;
	}

	protected void showLog(String log) {
		Log.i(TAG, log);
	}

	/**
	 * The toast view comes from toast_bgs, and titlel is its infos text view, which receives the
	 * message.
	 */
	public void showToast(String info) {
		if (layout_2 == null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout1 = inflater.inflate(R.layout.toast_bgs,
					null);
			titlel = (TextView) layout1.findViewById(R.id.infos);

			mToast = new Toast(this);
			mToast.setView(layout1);
		}
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setDuration(Toast.LENGTH_SHORT);
		titlel.setText(info);
		mToast.show();
	}

	@Override
	public boolean handleMessage(Message arg0) {
		return false;
	}

	/* 沉浸式状态栏 */
	public static void initSystemBar(Activity activity) {
		
		// Only the non-passenger build gets the translucent status bar (API 19 and up) and the
		// pub_title tint.
		if (!AppPub.isPassenger) {

			if (Build.VERSION.SDK_INT >= 19) {
				setTranslucentStatus(activity, true);
			}
			// 创建状态栏的管理实例
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			// 激活状态栏设置
			tintManager.setStatusBarTintEnabled(true);
			if (!AppPub.isPassenger) {
				// 设置一个颜色给系统栏
				tintManager.setStatusBarTintResource(R.color.pub_title);
			}

		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Does nothing when the layout has no tx_title_name view or name is null.
	 */
	protected void setTitleName(String name) {
		TextView title = (TextView) findViewById(R.id.tx_title_name);
		if (title != null && name != null) {
			title.setText(name);
		}
	};

}
