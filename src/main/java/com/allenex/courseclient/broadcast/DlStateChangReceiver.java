/*
 * Refreshes download-related UI when a download broadcast arrives. It redraws the shared download
 * adapter held in GlobalModel, and refreshes both lists of the local course fragment only for a
 * finished download. When the intent flags that storage is full, it shows a long toast on the
 * current fragment's activity. Each step looks its target up in GlobalModel and skips it when that
 * lookup returns null.
 */
package com.allenex.courseclient.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.allenex.courseclient.fragment.LocalCourceFragment;
import com.allenex.model.GlobalModel;
import com.allenex.newdownload.DownloadRunable;

public class DlStateChangReceiver extends BroadcastReceiver {

	public final static int UPDATE_PERCENT = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("DlStateChangReceiver", "file download finish");
		BaseAdapter mDlAdapter = GlobalModel.getInstance().getmDlAdapter();
		if (mDlAdapter != null) {
			mDlAdapter.notifyDataSetChanged();
		}
		// Only a finished download refreshes the local course lists. A missing extra reads as -1
		// and is skipped.
		if (intent.getIntExtra("finishState", -1) == DownloadRunable.STATE_FINISH) {
			LocalCourceFragment localFragment = (LocalCourceFragment) GlobalModel
					.getInstance().getLocalFragment();
			if (localFragment != null) {
				localFragment.refreshListView();
				localFragment.refreshFinishListView();
			}
		}
		// A missing extra reads as false, so no toast is shown.
		boolean nostoragespace = intent.getBooleanExtra("nostoragespace", false);
		if (nostoragespace) {
			Fragment fragment = GlobalModel.getInstance()
					.getCurrentFragment();
			if (fragment != null) {
				Toast.makeText(fragment.getActivity(), "您的储存空间不足，无法继续下载课程", Toast.LENGTH_LONG).show();
			}
		}
	}
}
