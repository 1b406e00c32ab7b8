package com.allenex.model;

/**
 * 课件(一讲)
 */
public class CourseWare {

	private int cwId;
	private String cwName;
	private String cwUrl;
	private String cwVideoUrl;
	private int totalMinutes;
	private int listenedMinutes;

	public int getCwId() {
		return cwId;
	}

	public void setCwId(int cwId) {
		this.cwId = cwId;
	}

	public String getCwName() {
		return cwName;
	}

	public void setCwName(String cwName) {
		this.cwName = cwName;
	}

	public String getCwUrl() {
		return cwUrl;
	}

	public void setCwUrl(String cwUrl) {
		this.cwUrl = cwUrl;
	}

	public String getCwVideoUrl() {
		return cwVideoUrl;
	}

	public void setCwVideoUrl(String cwVideoUrl) {
		this.cwVideoUrl = cwVideoUrl;
	}

	public int getTotalMinutes() {
		return totalMinutes;
	}

	public void setTotalMinutes(int totalMinutes) {
		this.totalMinutes = totalMinutes;
	}

	public int getListenedMinutes() {
		return listenedMinutes;
	}

	public void setListenedMinutes(int listenedMinutes) {
		this.listenedMinutes = listenedMinutes;
	}
}
