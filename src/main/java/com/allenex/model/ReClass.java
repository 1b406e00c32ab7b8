package com.allenex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级
 */
public class ReClass {

	private int reclassId;
	private String reclassName;
	private String picUrl;
	private int cwTotalMinutes;
	private String teacherName;
	private String typeName;
	private int cwNum;
	private int listenedMinutes;
	private List<CourseWare> cws = new ArrayList<CourseWare>();

	public int getReclassId() {
		return reclassId;
	}

	public void setReclassId(int reclassId) {
		this.reclassId = reclassId;
	}

	public String getReclassName() {
		return reclassName;
	}

	public void setReclassName(String reclassName) {
		this.reclassName = reclassName;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public int getCwTotalMinutes() {
		return cwTotalMinutes;
	}

	public void setCwTotalMinutes(int cwTotalMinutes) {
		this.cwTotalMinutes = cwTotalMinutes;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getCwNum() {
		return cwNum;
	}

	public void setCwNum(int cwNum) {
		this.cwNum = cwNum;
	}

	public int getListenedMinutes() {
		return listenedMinutes;
	}

	public void setListenedMinutes(int listenedMinutes) {
		this.listenedMinutes = listenedMinutes;
	}

	public List<CourseWare> getCws() {
		return cws;
	}

	public void setCws(List<CourseWare> cws) {
		this.cws = cws;
	}
}
