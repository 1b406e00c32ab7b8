/*
 * Gives the shared download queue a long-lived context when the service is created, and answers
 * binds with a plain Binder, so bound clients get no methods through it.
 */
package com.allenex.newdownload;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.allenex.model.GlobalModel;

/**
 * Bound by MainActivity to keep the process alive while downloads run; the queue itself is
 * GlobalModel's DownloadRunable with its own worker thread.
 */
public class DownloadService extends Service {

	private final IBinder mBinder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalModel.getInstance().getmDownloadRunable().setContext(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
