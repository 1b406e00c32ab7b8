/*
 * Shows or hides the web view of the phone media controller held by GlobalModel, depending on the
 * optional "show" extra.
 */
package com.allenex.boardcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.allenex.model.GlobalModel;

import io.vov.vitamio.widget.MediaController4phone;

/**
 * webview事件
 */
public class WebViewReceiver4phone extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {


		// The global controller must be a MediaController4phone, or this cast throws
		// ClassCastException.
		MediaController4phone mc = (MediaController4phone) GlobalModel.getInstance().getMediaController();
		WebView webView = mc.getWebView();
		
		String show = intent.getStringExtra("show");
		// With no extra, the view is shown and setShow(true) is called; "true" shows it without
		// setShow; any other value calls show(100) and hides it.
		if(show==null){
			webView.setVisibility(View.VISIBLE);
			
			mc.show(720000);
			mc.setShow(true);
			
		}else if("true".equals(show)){
			webView.setVisibility(View.VISIBLE);
			mc.show(720000);
		
		}else{
			
			mc.show(100);
			webView.setVisibility(View.INVISIBLE);
		}
	}

}
