/*
 * Does the update work on two worker threads and sends every result back through one main-looper
 * Handler. checkUpdate fetches the version JSON and posts it as CHECKED, which decides whether to
 * offer the update. The download thread streams the package and posts DOWNLOAD progress, then
 * DOWNLOAD_FINISH or DOWNLOAD_FAILED. The workers change the UI only by messages; cancelUpdate is
 * the one field the download thread reads directly. mVersion must be set by CHECKED before
 * showDownloadDialog runs.
 */
package com.allenex.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.allenex.commom.R;
import com.allenex.network.NetWork;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Compares the installed versionCode with the server's (GET NetWork.BASE_URL + "version"), offers
 * a newer package, downloads it with a progress bar and asks the system to install it.
 */
public class UpdateManager {

	private static final int CHECKED = 1;
	private static final int DOWNLOAD = 3;
	private static final int DOWNLOAD_FINISH = 4;
	private static final int DOWNLOAD_FAILED = 5;

	private Context mContext;
	/** true: asked from settings, so "no newer version" is shown too */
	private boolean mFromSetting;
	private JSONObject mVersion;
	private File mApkFile;
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;
	/**
	 * Set on the main thread by the cancel button and read by the download thread between reads,
	 * hence volatile.
	 */
	private volatile boolean cancelUpdate;

	/**
	 * Built on the main looper so that dialogs, toasts and progress updates run on the UI thread
	 * even though the messages come from worker threads.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECKED:
				mVersion = (JSONObject) msg.obj;
				// optInt gives 0 when versionCode is missing, so such a reply never counts as
				// newer; e.g. server 12 against installed 11 shows the notice, while 11 against 11
				// only shows a toast when asked from settings.
				if (mVersion.optInt("versionCode") > getVersionCode()) {
					showNoticeDialog();
				} else if (mFromSetting) {
					Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_LONG).show();
				}
				break;
			case DOWNLOAD:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败,请稍后重试", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate(boolean fromSetting) {
		mFromSetting = fromSetting;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure, including a reply that is not JSON, is only printed, so neither
					// a dialog nor a toast appears.
					mHandler.obtainMessage(CHECKED, new JSONObject(NetWork.request("version", null))).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "UpdateManager-check").start();
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle("软件更新")
				.setMessage("发现新版本 " + mVersion.optString("versionName") + ",是否更新?")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle("正在更新").setView(v)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.show();
		final String url = mVersion.optString("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception from here on, such as a failed connection or file write, ends in
				// DOWNLOAD_FAILED.
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						int length = conn.getContentLength();
						InputStream in = conn.getInputStream();
						File dir = mContext.getExternalFilesDir(null);
						dir.mkdirs();
						mApkFile = new File(dir, url.substring(url.lastIndexOf('/') + 1));
						OutputStream out = new FileOutputStream(mApkFile);
						try {
							byte[] buf = new byte[8192];
							int count = 0;
							// cancelUpdate is checked before each read, so a cancel stops the loop
							// after at most one more 8192-byte buffer.
							for (int n; !cancelUpdate && (n = in.read(buf)) != -1;) {
								out.write(buf, 0, n);
								count += n;
								// getContentLength is -1 when the server sends no length, so
								// progress is posted only when the length is known; count * 100L
								// keeps the product a long, e.g. 4,000,000 of 8,000,000 bytes
								// posts 50.
								if (length > 0) {
									mHandler.obtainMessage(DOWNLOAD, (int) (count * 100L / length), 0).sendToTarget();
								}
							}
						} finally {
							out.close();
							in.close();
						}
					} finally {
						conn.disconnect();
					}
					// A cancelled download posts nothing: its negative button has already closed
					// the dialog, no install starts, and the partial file stays on disk.
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}
			}
		}, "UpdateManager-download").start();
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The install screen opens through an ACTION_VIEW with the package-archive MIME type on
		// the downloaded file; FLAG_ACTIVITY_NEW_TASK lets mContext start it even when mContext is
		// not an activity.
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
