/*
 * Reports each connectivity change as a gaokao_NetStatus analytics event through MobclickAgent,
 * with a single netStatusWillChange value. The value is none when NetUtil finds no network, wifi
 * for Wi-Fi, and G for any other type.
 */
package com.ixleria.gaokao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixleria.downloader.utils.Constants;
import com.ixleria.downloader.utils.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class NetStateBroadcastReceiver extends BroadcastReceiver {
	public static final String NETACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	@Override
	public void onReceive(Context context, Intent intent) {
		// 如果相等的话就说明网络状态发生了变化
		if (intent.getAction().equals(NETACTION)) {
            // The network type is read when the broadcast arrives, not taken from the intent's
            // extras.
            int netWorkState = NetUtil.getNetWorkType(context);
            if(netWorkState==Constants.NetType.INVALID){//无网络
            	HashMap<String, String> map = new HashMap<String, String>();
    			map.put("netStatusWillChange", "none");
    			MobclickAgent.onEvent(context, "gaokao_NetStatus", map);
            }else if(Constants.NetType.WIFI == netWorkState){//wifi
            	HashMap<String, String> map = new HashMap<String, String>();
    			map.put("netStatusWillChange", "wifi");
    			MobclickAgent.onEvent(context, "gaokao_NetStatus", map);
            }else{
            	HashMap<String, String> map = new HashMap<String, String>();
    			map.put("netStatusWillChange", "G");
    			MobclickAgent.onEvent(context, "gaokao_NetStatus", map);
            }
		}
	}
}
