/*
 * Shows or hides the web view inside the shared media controller from GlobalModel, driven by the
 * intent's "show" extra. No extra shows it for 720000 ms and marks the controller shown; "true"
 * shows it without that mark; any other value gives the controller a 100 ms timeout and hides the
 * view.
 */
package com.allenex.courseclient.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.allenex.model.GlobalModel;

import io.vov.vitamio.widget.MediaController;

public class WebViewReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MediaController mc = (MediaController) GlobalModel.getInstance().getMediaController();
		WebView webView = mc.getWebView();
		String show = intent.getStringExtra("show");
		if(show == null){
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
