package com.allenex.model;

/**
 * 听课历史
 */
public class ListenHistory {

	private String areaCode;
	private String year;
	private int reclassId;
	private int cwId;
	private int userId;
	private String lastListenTime;
	private int listenedMillisecond;

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public int getReclassId() {
		return reclassId;
	}

	public void setReclassId(int reclassId) {
		this.reclassId = reclassId;
	}

	public int getCwId() {
		return cwId;
	}

	public void setCwId(int cwId) {
		this.cwId = cwId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getLastListenTime() {
		return lastListenTime;
	}

	public void setLastListenTime(String lastListenTime) {
		this.lastListenTime = lastListenTime;
	}

	public int getListenedMillisecond() {
		return listenedMillisecond;
	}

	public void setListenedMillisecond(int listenedMillisecond) {
		this.listenedMillisecond = listenedMillisecond;
	}
}
