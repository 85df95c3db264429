/*
 * Shows a short toast centered on screen, built from the toast_bgs layout, with the message placed
 * in its infos text view; the toast and text view are kept in static fields.
 */
package com.bravirel.publish.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirel.publish.R;

public class Toasts {
 static   Toast mToast;
       static TextView titlel;
       static  View layout_2 = null;
    public static void showToast(String info,Context context){

       if(layout_2 ==null){
           LayoutInflater inflater = LayoutInflater.from(context); 
           View layout = inflater.inflate(R.layout.toast_bgs, null); 
           titlel = (TextView)layout.findViewById(R.id.infos);
             mToast = new Toast(context);  
           // The offsets shift the centered toast 12 pixels horizontally and 40 vertically.
           mToast.setGravity(Gravity.CENTER, 12, 40);  
           mToast.setDuration(Toast.LENGTH_SHORT);  
           mToast.setView(layout);  
       }
            
            // The text is set on every call, just before showing.
            titlel.setText(info);
           mToast.show();  
    }
}
