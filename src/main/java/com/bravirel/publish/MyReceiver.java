/*
 * Shows a long toast whenever it receives a broadcast while the connectivity service reports no
 * active network.
 */
package com.bravirel.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 获取wifi网络的连接情况
        manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 获取当前连接的网络(可能是mobile,也可能是wifi)
        NetworkInfo currentNetwork = manager.getActiveNetworkInfo();
        // A null active network means no mobile or Wi-Fi link is connected; any connected network
        // produces no toast.
        if (currentNetwork == null) {
            Toast.makeText(context, "当前没有网络连接", Toast.LENGTH_LONG).show();
        }
    }
}
