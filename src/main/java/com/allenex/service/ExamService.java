/*
 * Turns the course-list JSON into nested Course, ReClass and CourseWare objects, with one loop per
 * array level, keeping the server's order at every level.
 */
package com.allenex.service;

import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.ReClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ExamService {

	/**
	 * 解析课程JSON: {years:[{year, reclasses:[{..., cws:[...]}]}]}
	 */
	public static List<Course> getCourses(JSONObject json) throws JSONException {
		List<Course> courses = new ArrayList<Course>();
		// getJSONArray, getInt and getString throw JSONException when a key is missing or has the
		// wrong type, so years, reclasses, cws, year, the ids and the names are required, and one
		// bad entry aborts the whole parse.
		JSONArray years = json.getJSONArray("years");
		for (int i = 0; i < years.length(); i++) {
			JSONObject y = years.getJSONObject(i);
			Course course = new Course();
			course.setYear(y.getInt("year"));
			List<ReClass> reclasses = new ArrayList<ReClass>();
			JSONArray rs = y.getJSONArray("reclasses");
			for (int j = 0; j < rs.length(); j++) {
				JSONObject r = rs.getJSONObject(j);
				ReClass reclass = new ReClass();
				reclass.setReclassId(r.getInt("reclassId"));
				reclass.setReclassName(r.getString("reclassName"));
				// The opt calls return a default instead of throwing (optInt gives 0), so these
				// fields may be absent.
				reclass.setPicUrl(r.optString("picUrl"));
				reclass.setTeacherName(r.optString("teacherName"));
				reclass.setTypeName(r.optString("typeName"));
				reclass.setCwNum(r.optInt("cwNum"));
				reclass.setCwTotalMinutes(r.optInt("cwTotalMinutes"));
				reclass.setListenedMinutes(r.optInt("listenedMinutes"));
				// Every reclass gets its own fresh list, even when cws is empty, so a parsed
				// reclass is always given a non-null list.
				List<CourseWare> cws = new ArrayList<CourseWare>();
				JSONArray ws = r.getJSONArray("cws");
				for (int k = 0; k < ws.length(); k++) {
					JSONObject w = ws.getJSONObject(k);
					CourseWare cw = new CourseWare();
					cw.setCwId(w.getInt("cwId"));
					cw.setCwName(w.getString("cwName"));
					cw.setCwUrl(w.optString("cwUrl"));
					cw.setCwVideoUrl(w.optString("cwVideoUrl"));
					cw.setTotalMinutes(w.optInt("totalMinutes"));
					cw.setListenedMinutes(w.optInt("listenedMinutes"));
					cws.add(cw);
				}
				reclass.setCws(cws);
				reclasses.add(reclass);
			}
			course.setReclasses(reclasses);
			courses.add(course);
		}
		return courses;
	}
}
