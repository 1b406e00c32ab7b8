/*
 * Receives a broadcast and does nothing with it, because onReceive has an empty body and reads no
 * extras.
 */
package com.allenex.boardcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * webview事件
 */
public class WebViewReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
