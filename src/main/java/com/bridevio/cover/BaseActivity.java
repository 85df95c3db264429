/*
 * Shared base for the app's screens. onCreate fixes portrait orientation, pans the window for the
 * soft keyboard, drops the title bar and inflates the layout from the subclass's getLayoutId. It
 * then calls initView before wiring an optional back control. Subclasses also get toast and title
 * helpers that look up fixed view ids.
 */
package com.bridevio.cover;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BaseActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//屏幕竖放
		BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//键盘弹出时平移界面
		BaseActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Must run before setContentView on the next line, because the platform rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		
		initView();
		initBack();
	}
	
	abstract int getLayoutId(); // 获取视图Id
	abstract void initView();   // 初始化View
	
	/* 开始这是返回键的点击事件 */
	private void initBack() {
        // A layout without a btn_back view returns null here and gets no back handler.
        TextView  back = (TextView) findViewById(R.id.btn_back);
		if(back !=null){
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}    
	
	/**
	 * 说明：
	 * 显示Toast
	 * 
	 * @param info
	 */
	protected void showToast(String info) {
		// Concatenating with "" turns a null argument into the text "null" instead of throwing.
		Toast.makeText(this, info + "", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 说明：
	 *      设置标题名称
	 * @param titleName
	 */
	protected void setTitleNmae(String titleName) {
		TextView title = (TextView) findViewById(R.id.tx_title_name);
		if(title != null){
			title.setText(titleName);
		}
	}
	
}
