/*
 * Warns about mobile-data use when a broadcast arrives, by opening an alert on the activity
 * GlobalModel reports as current. A playback screen gets a dialog whose cancel button finishes
 * that activity; any other activity gets a plain notice. A dialog is shown only while
 * GlobalModel's notify flag is unset, only on a connection NetWorkUtil reports as 3G, and only if
 * the user's preference in the "3gnotify" store is true or absent.
 */
package com.allenex.courseclient.broadcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.PlayMediaActivity;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.util.NetWorkUtil;

public class Switch3GReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Activity activity = GlobalModel.getInstance().getCurrentActivity();
			if(activity != null){
				if(activity instanceof PlayMediaActivity){
					notifySwitch3G(activity);
				}else{
					notifySwitch3GMain(activity);
				}
			}
		} catch (Exception e) {
		}

	}
	
	private void notifySwitch3G(final Context context){
		if(!GlobalModel.getInstance().isNotify()){
			if(NetWorkUtil.is3G(context)){
				SharedPreferences sp = context.getSharedPreferences("3gnotify", Context.MODE_PRIVATE);
				// The key is the user ID plus "_3gnotify"; a missing key counts as true, so the
				// warning shows until that key is stored as false.
				boolean isCheck =  sp.getBoolean(User.getInstance().getUserID_m()+"_3gnotify", true);
				if(isCheck){
					// Set before showing, so later broadcasts skip the dialog; nothing here clears
					// it again.
					GlobalModel.getInstance().setNotify(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The negative button is labelled ok and only dismisses, while the positive
					// one is labelled cancel and finishes the activity.
					builder.setTitle(R.string.notify).setMessage("您目前为2G/3G连接状态，继续使用可能会产生较大的数据流量费用（由电信运营商收取），建议您在WIFI无线网络下使用").setNegativeButton(R.string.ok, null).setPositiveButton(R.string.cancel, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The cast holds because onReceive passes the current activity
									// in here.
									Activity act = (Activity)context;
									act.finish();
								}
							}).show();
				}
			}
		}
		
		
	}
	private void notifySwitch3GMain(final Context context){
		if(!GlobalModel.getInstance().isNotify()){
			if(NetWorkUtil.is3G(context)){
				SharedPreferences sp = context.getSharedPreferences("3gnotify", Context.MODE_PRIVATE);
				boolean isCheck =  sp.getBoolean(User.getInstance().getUserID_m()+"_3gnotify", true);
				if(isCheck){
					GlobalModel.getInstance().setNotify(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.notify).setMessage("您目前为2G/3G连接状态，继续使用可能会产生较大的数据流量费用（由电信运营商收取），建议您在WIFI无线网络下使用").setPositiveButton(R.string.ok, null).show();
				}
			}
		}
		
		
	}
}
