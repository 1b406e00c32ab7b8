package com.allenex.model;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.allenex.newdownload.DownloadRunable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 全局数据
 */
public class GlobalModel {

	/** 登录类型(1-6), 离线登录时记下 */
	public static int AREA_LOGINTYPE;

	private static GlobalModel instance;

	private String areaCode;
	private int areaType;
	private String areaname;
	/** 0 在线登录, 1 离线登录 */
	private int loginType;
	private ArrayList<Course> courses;
	private boolean notify;
	private boolean sync;
	private Activity currentActivity;
	private Object mediaController;
	private BaseAdapter mDlAdapter;
	private DownloadRunable mDownloadRunable = new DownloadRunable();
	private Fragment localFragment;
	private Fragment currentFragment;
	private Fragment mainFragment;
	private Activity playMediaActivity;
	private String uuid;
	private int courseIndex, reclassIndex, coursewareIndex;

	public static synchronized GlobalModel getInstance() {
		if (instance == null) {
			instance = new GlobalModel();
		}
		return instance;
	}

	/** 课程文件根目录 */
	public static String getSdPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/allenex/";
	}

	/** 设备码: 首次使用时生成, 存在课程目录下 */
	public synchronized String getUuid() {
		if (uuid == null) {
			File file = new File(getSdPath(), ".uuid");
			try {
				if (file.exists()) {
					FileInputStream in = new FileInputStream(file);
					byte[] buf = new byte[(int) file.length()];
					try {
						uuid = new String(buf, 0, Math.max(in.read(buf), 0), "UTF-8").trim();
					} finally {
						in.close();
					}
				}
				if (uuid == null || uuid.length() == 0) {
					uuid = UUID.randomUUID().toString();
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(uuid.getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
			} catch (IOException e) {
			}
		}
		return uuid;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public int getAreaType() {
		return areaType;
	}

	public void setAreaType(int areaType) {
		this.areaType = areaType;
	}

	public String getAreaname() {
		return areaname;
	}

	public void setAreaname(String areaname) {
		this.areaname = areaname;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public ArrayList<Course> getCourses() {
		return courses;
	}

	public void setCourses(ArrayList<Course> courses) {
		this.courses = courses;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public Object getMediaController() {
		return mediaController;
	}

	public void setMediaController(Object mediaController) {
		this.mediaController = mediaController;
	}

	public BaseAdapter getmDlAdapter() {
		return mDlAdapter;
	}

	public void setmDlAdapter(BaseAdapter mDlAdapter) {
		this.mDlAdapter = mDlAdapter;
	}

	public DownloadRunable getmDownloadRunable() {
		return mDownloadRunable;
	}

	public Fragment getLocalFragment() {
		return localFragment;
	}

	public void setLocalFragment(Fragment localFragment) {
		this.localFragment = localFragment;
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(Fragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	public Fragment getMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(Fragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	public void setPlayMediaActivity(Activity playMediaActivity) {
		this.playMediaActivity = playMediaActivity;
	}

	public void setCourseIndex(int courseIndex) {
		this.courseIndex = courseIndex;
	}

	public void setReclassIndex(int reclassIndex) {
		this.reclassIndex = reclassIndex;
	}

	public void setCoursewareIndex(int coursewareIndex) {
		this.coursewareIndex = coursewareIndex;
	}
}
