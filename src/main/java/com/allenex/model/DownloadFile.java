package com.allenex.model;

import android.content.Context;

import com.allenex.newdownload.DownloadRunable;

/**
 * 一讲的下载记录. downloadState: 0 下载中, 1 暂停, 2 完成, 3 等待, 4 失败
 */
public class DownloadFile {

	private int id;
	private int userid;
	private int year;
	private int reclassid;
	private int cwid;
	private String cwurl;
	private String videourl;
	private String picurl;
	private String areacode;
	private int percentage;
	private int downloadState = DownloadRunable.STATE_WAIT;

	public DownloadFile(Context context) {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getReclassid() {
		return reclassid;
	}

	public void setReclassid(int reclassid) {
		this.reclassid = reclassid;
	}

	public int getCwid() {
		return cwid;
	}

	public void setCwid(int cwid) {
		this.cwid = cwid;
	}

	public String getCwurl() {
		return cwurl;
	}

	public void setCwurl(String cwurl) {
		this.cwurl = cwurl;
	}

	public String getVideourl() {
		return videourl;
	}

	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getAreacode() {
		return areacode;
	}

	public void setAreacode(String areacode) {
		this.areacode = areacode;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}
}
