/*
 * First-run screen. Its one button opens CaptureActivity with isFirst set to true and finishes
 * itself, so going back from the scanner does not return here.
 */
package com.bridevio.cover;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.zbar.lib.CaptureActivity;

public class FirstRegister extends BaseActivity implements View.OnClickListener {

	ImageButton mToSys;
	
	@Override
	void initView() {
		mToSys = (ImageButton) findViewById(R.id.btn_to_sys);
		mToSys.setOnClickListener(this);
	}

	@Override
	int getLayoutId() {
		return R.layout.activity_first_register;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_to_sys:
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("isFirst", true);
			startActivity(intent);
			finish();
			break;
		}
	}

}
