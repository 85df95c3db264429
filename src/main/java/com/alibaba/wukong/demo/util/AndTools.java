package com.alibaba.wukong.demo.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 演示界面的 Android 小工具
 */
public class AndTools {

    /**
     * 短时间显示一条提示，空文字不显示
     */
    public static void showToast(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
