/*
 * Shows the page from the link extra in a WebView, with the stored uid and token appended as query
 * parameters. JavaScript is enabled, and tapped links are followed inside the same view.
 */
package com.bridevio.cover;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridevio.cover.util.AppConfig;

/**
 * 说明：
 *      跳转到html网页
 *
 */
public class HtmlPage extends BaseActivity {

	WebView mWebs; // 展示的网页
	
	String link;

	@Override
	void initView() {
		mWebs = (WebView) findViewById(R.id.web_info);
		link = getIntent().getStringExtra("link");
		setTitleNmae("详细信息");
		// The parameters are joined with &, so the link must already carry a query: a link ending
		// in ?id=5 becomes ?id=5&uid=<uid>&token=<token>.
		mWebs.loadUrl(link+"&uid="+AppConfig.UID+"&token="+AppConfig.Token);
		mWebs.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading it here keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings webSettings = mWebs.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		mWebs.getSettings()
		.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	@Override
	int getLayoutId() {
		return R.layout.activity_htm_page;
	}
	
}
