/*
 * Subclasses Toast, adding only a constructor that passes the context through.
 */
package com.bravirel.publish.views;

import android.content.Context;
import android.widget.Toast;

public class ShowToast extends Toast {

	public ShowToast(Context context) {
		super(context);
 
	}

	

}
