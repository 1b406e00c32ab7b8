/*
 * Records a listened courseware item when a broadcast arrives: the user, reclass and courseware
 * ids come from intent extras, the user id is parsed as an int, and all of them go to ReclassDao.
 */
package com.allenex.boardcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allenex.dao.ReclassDao;
import com.allenex.model.GlobalModel;

/**
 * 更新Reclass信息
 */
@SuppressLint("NewApi")
public class ReclassLogReceiver extends BroadcastReceiver {
	/**
	 * The DAO is built when the receiver object is created, so GlobalModel must already hold a
	 * main fragment with an activity at that point.
	 */
	@SuppressLint("NewApi")
	private ReclassDao dao = new ReclassDao(GlobalModel.getInstance().getMainFragment().getActivity());
	@Override
	public void onReceive(Context context, Intent intent) {

		String userid = intent.getStringExtra("userid");
		String reclassid = intent.getStringExtra("reclassid");
		String cwid = intent.getStringExtra("cwid");
		
		int uid;
		// A missing or non-numeric userid makes valueOf throw, and the broadcast is dropped
		// without any update.
		try {
			uid = Integer.valueOf(userid);
		} catch (NumberFormatException e) {
			return;
		}
		dao.updateCwListenedTime(uid, reclassid, cwid, 1);
	}

}
