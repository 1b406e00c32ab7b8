package com.allenex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个年度的课程
 */
public class Course {

	private int year;
	private List<ReClass> reclasses = new ArrayList<ReClass>();

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public List<ReClass> getReclasses() {
		return reclasses;
	}

	public void setReclasses(List<ReClass> reclasses) {
		this.reclasses = reclasses;
	}
}
