/*
 * Shows a two-button layout and forwards clicks to the listener given at construction: the ok
 * button calls isOk, and any other click routed here, the cancel button, calls onCancel. The
 * dialog never dismisses itself, and the listener must be non-null.
 */
package com.bravirel.assembly.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bravirel.assemblyl.R;

/**
 * 确认对话框: "确定" calls isOk(), "取消" calls onCancel(). The listener decides when to dismiss.
 */
public class IsOkDialog extends Dialog implements View.OnClickListener {

    private OnIsOkListener mListener;

    public IsOkDialog(Context context, OnIsOkListener listener) {
        super(context, R.style.loadingDialogStyle);
        mListener = listener;
        setContentView(R.layout.lib_isokdialog);
        findViewById(R.id.text_btu_ok).setOnClickListener(this);
        findViewById(R.id.text_btu_cance).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_btu_ok) {
            mListener.isOk();
        } else {
            mListener.onCancel();
        }
    }

    public interface OnIsOkListener {
        void onCancel();

        void isOk();
    }
}
