package com.bravirel.assembly.views;

import android.app.Dialog;
import android.content.Context;

import com.bravirel.assemblyl.R;

/**
 * 加载中对话框: a spinner with "提交中", not cancelable by a touch outside.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.loadingDialogStyle);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
