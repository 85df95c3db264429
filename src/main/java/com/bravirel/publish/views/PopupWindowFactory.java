/*
 * Builds a full-screen photo-source popup anchored at the bottom of the screen and wires its
 * camera, album and cancel buttons to a caller-supplied listener. Each showPhotoPiker call
 * inflates a new layout and popup and stores them in the fields. dismissPhotoPiker and hideCamere
 * therefore act only on the popup shown last, and do nothing before the first show.
 */
package com.bravirel.publish.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bravirel.publish.R;

public class PopupWindowFactory {

	/**
	 * These hold the latest popup and its views, and are replaced on every show.
	 */
	PopupWindow mPopPhotoPiker = null;
	View mViewPhotoPiker = null;
	Button onCamere = null;
	Button onXiangce = null;
	Button cancel = null;

	public PopupWindowFactory() {
	}

	public void dismissPhotoPiker() {
		if (mPopPhotoPiker != null) mPopPhotoPiker.dismiss();
	}

	@SuppressLint("InflateParams")
	public void showPhotoPiker(Context mContext, final onPhotoPickerListener listener) {
		
		LayoutInflater layout = LayoutInflater.from(mContext);
		mViewPhotoPiker = layout.inflate(R.layout.pop_photo_piker, null);
		// Filling the window both ways lets the translucent background dim the whole screen behind
		// the layout.
		mPopPhotoPiker = new PopupWindow(mViewPhotoPiker, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// 硕开动画
		mPopPhotoPiker.setAnimationStyle(R.style.mypopwindow_anim_style);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x90000000);
		mPopPhotoPiker.setBackgroundDrawable(dw);
		mPopPhotoPiker.setOutsideTouchable(true);
		mPopPhotoPiker.update();
		mPopPhotoPiker.setTouchable(true);
		mPopPhotoPiker.setFocusable(true);
		mViewPhotoPiker.setFocusableInTouchMode(true);
		mPopPhotoPiker.setOutsideTouchable(true);
		onCamere = (Button) mViewPhotoPiker.findViewById(R.id.camere);
		onXiangce = (Button) mViewPhotoPiker.findViewById(R.id.xiangce);
		cancel = (Button) mViewPhotoPiker.findViewById(R.id.cancel);
		// A button is wired only if the layout contains its id, so a missing button is skipped
		// instead of throwing.
		if (onCamere != null) {
			onCamere.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					listener.onCamere();
				}
			});
		}
		if (cancel != null) {
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Only Cancel closes the popup here. The camera and album callbacks leave it
					// open, so the listener has to call dismissPhotoPiker if it should close.
					mPopPhotoPiker.dismiss();
				}
			});
		}
		if (onXiangce != null) {
			onXiangce.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					listener.onChoose();
				}
			});
		}
		// 显示popupWindow
		mPopPhotoPiker.showAtLocation(mViewPhotoPiker, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Call this after showPhotoPiker, because before then the field is null and nothing happens.
	 */
	public void hideCamere(){
		if(onCamere != null) onCamere.setVisibility(View.GONE);
		
	}

	public interface onPhotoPickerListener {
		public void onCamere();

		public void onChoose();
	}
}
