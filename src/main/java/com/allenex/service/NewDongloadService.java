/*
 * Passes lectures to the shared DownloadRunable from GlobalModel. The constructor hands it the
 * caller's context; downLoad queues a file given directly or looked up by row id in DownloadDao;
 * pauseDownload rebuilds a DownloadFile from a list row's ids and passes it to pause.
 */
package com.allenex.service;

import android.content.Context;

import com.allenex.dao.DownloadDao;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.newdownload.DownloadRunable;

import java.util.Map;

/**
 * Hands lectures to the one download queue (GlobalModel's DownloadRunable), which works them on
 * its own thread.
 */
public class NewDongloadService {

	private Context mContext;
	private DownloadRunable mDownloadRunable;

	public NewDongloadService(Context context) {
		mContext = context;
		mDownloadRunable = GlobalModel.getInstance().getmDownloadRunable();
		// Every new instance sets the context again, so the queue holds the context passed most
		// recently.
		mDownloadRunable.setContext(context);
	}

	public void downLoad(DownloadFile downloadFile) {
		mDownloadRunable.addTask(downloadFile);
	}

	/** A row of the local lists ("id" is the download row). */
	public void downLoad(Map<String, String> item) {
		// Integer.valueOf throws NumberFormatException when "id" is absent or not numeric; a row
		// the DAO cannot find is skipped without notice.
		DownloadFile downloadFile = new DownloadDao(mContext).getDownloadFile(Integer.valueOf(item.get("id")));
		if (downloadFile != null) {
			mDownloadRunable.addTask(downloadFile);
		}
	}

	public void pauseDownload(Map<String, String> item) {
		DownloadFile downloadFile = new DownloadFile(mContext);
		downloadFile.setId(Integer.valueOf(item.get("id")));
		downloadFile.setUserid(User.getInstance().getUserID_m());
		downloadFile.setYear(Integer.valueOf(item.get("year")));
		downloadFile.setReclassid(Integer.valueOf(item.get("reclassId")));
		downloadFile.setCwid(Integer.valueOf(item.get("cwId")));
		mDownloadRunable.pause(downloadFile);
	}
}
