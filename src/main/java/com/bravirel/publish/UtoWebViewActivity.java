package com.bravirel.publish;

import android.os.Bundle;
import android.webkit.WebView;

public class UtoWebViewActivity extends BaseActivity {
    /**
     * Values for the "type" extra, each selecting one page and title in initView.
     */
    public static int web_type_pass_lowyer = 1;// 乘客法律条款
    public static int web_type__dirver_lowyer = 2;// 司机法律条款
    public static int web_type_helper_pass = 3;// 乘客使用帮助
    public static int web_type_helper_driver = 4;// 司机使用帮助
    public static int web_type_uto_websit = 5;// 官网
    WebView mWebView;
    private String            mUrlPassLowyer   =  System.getProperty("publish.carapp.web", "http://www.carapp.example") + "/informationService.html" ;
    private String            mUrlDirverLowyer =  System.getProperty("publish.carapp.web", "http://www.carapp.example") + "/platformService.html" ;
    private String            mUrlDirverHelper = System.getProperty("publish.carapp.web", "http://www.carapp.example") + "/driver.html" ;
    private String            mUrlPassHelper   =  System.getProperty("publish.carapp.web", "http://www.carapp.example") + "/passenger.html" ;
    private String            mUrlUtoWeb  =  System.getProperty("publish.carapp.web", "http://www.carapp.example") + "/" ;
    private int mType=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 1, the passenger legal page.
        mType = getIntent().getIntExtra("type", 1);
        initView();
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.webview);
        // The passenger legal URL is preset, so a type outside 1–5 still loads that page but
        // leaves the title unset.
        String murl=mUrlPassLowyer;
        if (mType == web_type_pass_lowyer) {
            setTitleName("法律条款");
            murl=mUrlPassLowyer;
        } else if (mType == web_type__dirver_lowyer) {
            setTitleName("法律条款");
            // The driver legal page shares the "法律条款" title with the passenger one; only the URL
            // differs.
            murl=mUrlDirverLowyer;
        } else if (mType == web_type_helper_pass) {
            setTitleName("使用帮助");
            murl=mUrlPassHelper;
        } else if (mType == web_type_helper_driver) {
            setTitleName("使用帮助");
            murl=mUrlDirverHelper;
        }else if (mType == web_type_uto_websit) {
            setTitleName("畅行官网");
            murl=mUrlUtoWeb;
        }
        mWebView.loadUrl(murl);
    }

    @Override
    public int getLayoutId() {
        return R.layout.uto_websit_layout;
    }
}
