/*
 * Turns each playback broadcast into a stored study-log row: onReceive copies the ids and the
 * listened position from the intent into a string map, stamps it with the current date and passes
 * it to StudyLogDao for insertion.
 */
package com.allenex.boardcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allenex.dao.StudyLogDao;
import com.allenex.util.DateUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收播放记录
 */
@SuppressLint("NewApi")
public class StudyLogReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	private StudyLogDao dao = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The DAO is created lazily from the first receiving context and then reused by the same
		// receiver instance.
		if (dao == null) {
			dao = new StudyLogDao(context);
		}
		String userid = intent.getStringExtra("userid");
		String year = intent.getStringExtra("year");
		String reclassid = intent.getStringExtra("reclassid");
		String cwid = intent.getStringExtra("cwid");
		// Defaults to 0 when the extra is absent; missing string extras are stored as null map
		// values.
		int listenedPos = intent.getIntExtra("listenedPos", 0);
		// 插入到数据库
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		params.put("year", year);
		params.put("reclassid", reclassid);
		params.put("cwid", cwid);
		params.put("listenedPos", String.valueOf(listenedPos));
		params.put("createdTime", DateUtil.getCurrDate());
		params.put("lastUpdateTime", DateUtil.getCurrDate());

		dao.insertStudyLog(params);
	}

}
