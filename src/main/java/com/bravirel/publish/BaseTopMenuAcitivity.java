/*
 * Base for screens with a row of tabs above a ViewPager and a sliding cursor line under the
 * checked tab. A subclass fills mTags and mViews, then calls initAall, which reads the screen size
 * into Variable, finds the views, sets listeners and builds one radio button per tag. Tab ids
 * equal page indexes, so checking a tab switches the pager, and selecting a page checks its tab
 * and slides the cursor.
 */
package com.bravirel.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravirel.assembly.common.Variable;
import com.bravirel.assembly.util.StringUtils;
import com.bravirel.publish.adapter.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class BaseTopMenuAcitivity extends BaseActivity {

	protected String[] mTags;

	protected ImageView mCursorBtn;
	protected FrameLayout mTagLayout;
	protected ViewPager mPager;
	protected RadioGroup mRadioGroup;

	protected List<View> mViews = new ArrayList<View>();
	protected LayoutInflater mInflater;

	protected ArrayList<RadioButton> childs;
	protected int curPosition;
	protected int oldIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Order matters: mInflater and Variable.WIDTH must be set, and the views found, before
	 * setmTags uses them.
	 */
	public void initAall() {
		mInflater = getLayoutInflater();
		initScreenProperties(this);
		getView();
		setListeners();
		setmTags();
	}

	protected void getView() {
		mRadioGroup = (RadioGroup) this.findViewById(R.id.live_tag_group);
		mCursorBtn = (ImageView) this.findViewById(R.id.cursor_btn);
		mTagLayout = (FrameLayout) this.findViewById(R.id.tag_layout);
		mPager = (ViewPager) this.findViewById(R.id.pager);
	}

	public void initScreenProperties(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Stored in static Variable fields and overwritten each time a tab screen initializes.
		Variable.DESITY = dm.density;
		Variable.WIDTH = dm.widthPixels;
		Variable.HEIGHT = dm.heightPixels;
		System.out.println("w:" + Variable.WIDTH + ",h:" + Variable.HEIGHT
				+ ",d:" + Variable.DESITY);
	}

	protected void setListeners() {
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i("test", "test:" + checkedId);
				// This works because setmTags gives each button an id equal to its index.
				mPager.setCurrentItem(checkedId);
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				scrollLine(position);
				// Checking the tab calls back into the radio listener with the same index.
				childs.get(position).setChecked(true);
			}
		});

	}

	/**
	 * Animates from the previous tab's left edge to the new tab's left edge. For 360 px tabs,
	 * moving from tab 0 to tab 2 slides from 0 to 720 px in 500 ms, and fillAfter keeps the cursor
	 * there. oldIndex is updated so the next slide starts from this tab.
	 */
	protected void scrollLine(int position) {
		RadioButton child = childs.get(position);
		TranslateAnimation ta = new TranslateAnimation(childs.get(oldIndex)
				.getLeft(), child.getLeft(), 0, 0);
		oldIndex = position;
		ta.setFillAfter(true);
		ta.setFillEnabled(true);
		ta.setDuration(500);
		mCursorBtn.startAnimation(ta);
	}

	protected void setmTags() {

		mRadioGroup.removeAllViews();
		// Each tab gets an equal share of the screen width, e.g. 1080 px over 3 tags gives 360 px,
		// so mTags must be non-empty. The cursor takes the same width, is 1 dp tall and sits 40 dp
		// from the top.
		int btnWidth = Variable.WIDTH / mTags.length;

		childs = new ArrayList<RadioButton>();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(btnWidth,
				StringUtils.dip2px(this, 1));
		params.topMargin = StringUtils.dip2px(this, 40);
		mCursorBtn.setLayoutParams(params);

		int size = mTags.length;
		for (int i = 0; i < size; i++) {
			RadioButton child = (RadioButton) this.mInflater.inflate(
					R.layout.tag_item, null);
			child.setLayoutParams(new RadioGroup.LayoutParams(btnWidth,
					RadioGroup.LayoutParams.MATCH_PARENT));
			this.mRadioGroup.addView(child);
			this.childs.add(child);
			// Ids 0 to n-1 match both the page indexes and the childs indexes.
			child.setId(i);
			child.setText(mTags[i]);
		}

		// curPosition must be a valid tag index here.
		this.childs.get(curPosition).setChecked(true);

		mTagLayout.setVisibility(View.VISIBLE);

		// mViews must hold one page per tag for the indexes to line up.
		mPager.setAdapter(new MyPagerAdapter(mViews));
		mPager.setCurrentItem(curPosition);
	}

	@Override
	public int getLayoutId() {
		return 0;
	}
}
