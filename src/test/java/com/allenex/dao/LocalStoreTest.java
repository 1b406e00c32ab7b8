/*
 * Exercises the local SQLite-backed stores directly, with no UI. StudyLogDao keeps raw second
 * counts per broadcast and answers sums per lecture, class and year. ModelDao and ReclassDao store
 * downloaded course trees and merge in local study time. ModelDao also keeps one listening history
 * row per courseware. DownloadDao separates finished from unfinished downloads, and UserDao
 * matches offline logins by type. Helpers build the model objects and maps in the shape each DAO
 * takes. Each test uses fresh storage, so counts start from zero.
 */
package com.allenex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.DownloadFile;
import com.allenex.model.ListenHistory;
import com.allenex.model.ReClass;
import com.allenex.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Every value goes in as a string, with listenedPos in seconds. seconds % 9 only varies the
	 * time strings.
	 */
	private void log(StudyLogDao dao, int user, String year, String reclass, String cw, int seconds) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("userid", String.valueOf(user));
		m.put("year", year);
		m.put("reclassid", reclass);
		m.put("cwid", cw);
		m.put("listenedPos", String.valueOf(seconds));
		m.put("createdTime", "2014-05-0" + seconds % 9);
		m.put("lastUpdateTime", "2014-05-0" + seconds % 9);
		dao.insertStudyLog(m);
	}

	@Test
	public void studyLogsAreSecondsOneRowPerBroadcastSummedPerLectureClassAndYear() {
		StudyLogDao dao = new StudyLogDao(ctx);
		// User 1 has 90 + 45 = 135 seconds on 1011 and 30 on 1012, so 165 for class 101 in 2013,
		// plus 120 in 2014. User 2's 600 seconds must not leak into any of user 1's sums.
		log(dao, 1, "2013", "101", "1011", 90);
		log(dao, 1, "2013", "101", "1011", 45);
		log(dao, 1, "2013", "101", "1012", 30);
		log(dao, 1, "2014", "201", "2011", 120);
		log(dao, 2, "2013", "101", "1011", 600);
		// The same sum comes back as an Integer from getStudyLogByCwId but as a String from
		// getStudyLogByReclassId. Both use the lower-case key listenedpos.
		assertEquals(Integer.valueOf(135), dao.getStudyLogByCwId(1, "1011").get("listenedpos"));
		assertEquals("135", dao.getStudyLogByReclassId(1, "101", "1011").get("listenedpos"));
		assertEquals("1011", dao.getStudyLogByReclassId(1, "101", "1011", "2013").get("cwId"));
		assertTrue(dao.getStudyLogByReclassId(1, "101", "1011", "2014").isEmpty());
		// With no rows for 1013, the map simply lacks the key rather than holding 0.
		assertNull(dao.getStudyLogByCwId(1, "1013").get("listenedpos"));
		assertEquals("165", dao.getStudyLogListenedPosByReclassId(1, "101", "2013").get("listenedpos"));
		Map<String, Integer> years = dao.getYearStudyLogMapByUserId(1);
		assertEquals(Integer.valueOf(165), years.get("2013"));
		assertEquals(Integer.valueOf(120), years.get("2014"));
		assertEquals(2, dao.getYearStudyLogByUserId(1).size());
		// Raw rows grouped by year use the keys listenedPos and cwid, unlike the summed results.
		// The first row is the first one inserted, the 90-second one.
		List<Map<String, String>> rows = dao.getStudyLogByUserId(1).get("2013");
		assertEquals(3, rows.size());
		assertEquals("90", rows.get(0).get("listenedPos"));
		assertEquals("1011", rows.get(0).get("cwid"));
		dao.deleteStudyLog(rows.get(0).get("id"));
		// Deleting that single row by id drops the 1011 sum from 135 to 45.
		assertEquals(Integer.valueOf(45), dao.getStudyLogByCwId(1, "1011").get("listenedpos"));
	}

	/**
	 * Builds a course with one reclass whose coursewares are 30 minutes each. listened is split
	 * with integer division, so 12 over two coursewares gives 6 each.
	 */
	private static Course course(int year, int reclassId, int listened, int... cwIds) {
		ReClass r = new ReClass();
		r.setReclassId(reclassId);
		r.setReclassName("class " + reclassId);
		r.setTypeName("必修");
		r.setCwNum(cwIds.length);
		r.setCwTotalMinutes(30 * cwIds.length);
		r.setListenedMinutes(listened);
		List<CourseWare> cws = new ArrayList<CourseWare>();
		for (int id : cwIds) {
			CourseWare cw = new CourseWare();
			cw.setCwId(id);
			cw.setCwName("cw " + id);
			cw.setTotalMinutes(30);
			cw.setListenedMinutes(listened / cwIds.length);
			cws.add(cw);
		}
		r.setCws(cws);
		Course c = new Course();
		c.setYear(year);
		List<ReClass> rs = new ArrayList<ReClass>();
		rs.add(r);
		c.setReclasses(rs);
		return c;
	}

	@Test
	public void storedCoursesProgressAddsLocalMinutesAndMinsInfoIsNumeric() {
		User.getInstance().setUserID_m(3);
		// 150 seconds logged locally on 1021 for user 3, on top of the 12 server minutes stored
		// for reclass 102.
		log(new StudyLogDao(ctx), 3, "2013", "102", "1021", 150);
		ModelDao model = new ModelDao(ctx);
		model.insertReclass(course(2013, 102, 12, 1021, 1022), "1103");
		model.insertReclass(course(2014, 201, 0, 2011), "1103");
		List<Course> stored = model.getCourse("1103", 3);
		assertEquals(2, stored.size());
		assertEquals(2, stored.get(0).getReclasses().get(0).getCws().size());
		assertTrue(model.getCourse("1101", 3).isEmpty());
		ReclassDao dao = new ReclassDao(ctx);
		// 12 stored minutes plus 150 local seconds taken as 2 whole minutes gives 14.
		assertEquals("14", dao.getReclassProgressByYear(3, "1103", "2013").get("102").get("listenedMinutes"));
		dao.updateCwListenedTime(3, "102", "1022", 1);
		// After the update for 1022, the reclass reports 15, one minute above the 14 read before.
		assertEquals("15", dao.getReclassInfo("2013", 102).get("listenedMinutes"));
		// Keyed by courseware id: 2011 belongs to reclass 201, whose type is the one set in
		// course().
		assertEquals("必修", dao.getAllReclassType().get("2011"));
		// 6 is the stored 12 / 2 for this courseware, so the locally logged 150 seconds don't show
		// here. The values are parsed because only their numeric meaning is checked.
		Map<String, String> mins = dao.getCwListMinsInfo(3, "1021", "2013");
		assertEquals(6, Integer.parseInt(mins.get("listenedMinutes")));
		assertEquals(30, Integer.parseInt(mins.get("cwTotalMinutes")));
		mins = dao.getCwListMinsInfo(3, "9999");
		// For an unknown courseware, both values are still present and parse to 0.
		assertEquals(0, Integer.parseInt(mins.get("listenedMinutes")) + Integer.parseInt(mins.get("cwTotalMinutes")));
		model.deleteReclass(3, "1103");
		model.deleteCoureseWare(3, "1103");
		assertTrue(model.getCourse("1103", 3).isEmpty());
	}

	/**
	 * The reclass id is derived from the courseware id: 1011 / 10 gives 101.
	 */
	private static ListenHistory history(String year, int cwId, String time) {
		ListenHistory h = new ListenHistory();
		h.setUserId(1);
		h.setAreaCode("1101");
		h.setYear(year);
		h.setReclassId(cwId / 10);
		h.setCwId(cwId);
		h.setLastListenTime(time);
		return h;
	}

	@Test
	public void listeningHistoryComesNewestFirst() {
		ModelDao dao = new ModelDao(ctx);
		dao.insertListenHistory(history("2013", 1011, "2014-05-01"));
		dao.insertListenHistory(history("2014", 2011, "2014-05-02"));
		dao.insertListenHistory(history("2013", 1012, "2014-05-03"));
		// A second insert for 1011 updates its row instead of adding one, so three rows remain.
		// That row now carries the latest time and comes first.
		dao.insertListenHistory(history("2013", 1011, "2014-05-04"));
		List<ListenHistory> all = dao.getListenHistorys(1);
		assertEquals(3, all.size());
		assertEquals("2014-05-04", all.get(0).getLastListenTime());
		assertEquals(1012, all.get(1).getCwId());
		assertEquals(2, dao.getListenHistorys(1, "2013").size());
		// Returns true only when rows were deleted, so repeating the call for the emptied year
		// returns false.
		assertTrue(dao.deleteAllYearHistory(1, "2013"));
		assertFalse(dao.deleteAllYearHistory(1, "2013"));
		assertEquals(2011, dao.getListenHistorys(1).get(0).getCwId());
	}

	/**
	 * Every row here is user 1, year 2013, reclass 101. After the insert, the given DownloadFile
	 * carries the row id.
	 */
	private DownloadFile download(DownloadDao dao, int cwId, int percentage) {
		DownloadFile f = new DownloadFile(ctx);
		f.setUserid(1);
		f.setYear(2013);
		f.setReclassid(101);
		f.setCwid(cwId);
		f.setPercentage(percentage);
		dao.insert(f);
		return f;
	}

	@Test
	public void downloadRowsSplitIntoDownloadingAndDownloaded() {
		DownloadDao dao = new DownloadDao(ctx);
		DownloadFile loading = download(dao, 1011, 40);
		download(dao, 1012, 100);
		assertEquals(loading.getId(), download(dao, 1011, 0).getId());
		assertEquals(2, dao.getAllDownloads(1, "2013", 101).size());
		// The last argument filters by percentage, so only the 100 % row for 1012 counts as
		// downloaded.
		List<Map<String, String>> done = dao.getAllDownloadMap(1, "2013", 101, 100);
		assertEquals(1, done.size());
		assertEquals("1012", done.get(0).get("cwid"));
		CourseWare cw = new CourseWare();
		cw.setCwId(1012);
		assertTrue(dao.hasDownloadFinish(2013, 101, 1, cw));
		cw.setCwId(1011);
		assertFalse(dao.hasDownloadFinish(2013, 101, 1, cw));
		assertEquals(Integer.valueOf(40), dao.getPercentageAndFileNum(1, 2013, 1011).get("percentage"));
		// A courseware with no download row gives an empty map, not one holding zeros.
		assertTrue(dao.getPercentageAndFileNum(1, 2013, 1013).isEmpty());
		dao.deleteDownloadFile(loading.getId());
		assertEquals(1, dao.getAllDownloads(1).size());
	}

	private static User user(String name, String pw, String idCard, String realName) {
		User u = new User();
		u.setUserName(name);
		u.setPassWord(pw);
		u.setIdCard(idCard);
		u.setRealName(realName);
		return u;
	}

	@Test
	public void vaildUserComparesTheFieldsOfEachLoginType() {
		UserDao dao = new UserDao(ctx);
		// stored as LoginDialogFragment sets them after an online login
		String[][] stored = { { "zhangsan", "123456", "", "" }, { "", "", "110101198001010011", "" },
				{ "", "", "110101198202020022", "李四" }, { "", "310000123", "310101197903030033", "" },
				{ "2014050001", "", "310101198504040044", "" }, { "8800001", "card01", "", "" } };
		// The user id is set equal to the login type, so the returned string shows which stored
		// row matched.
		for (int type = 1; type <= 6; type++) {
			String[] s = stored[type - 1];
			User u = user(s[0], s[1], s[2], s[3]);
			u.setUserID_m(type);
			dao.inserUser(u);
		}
		for (int type = 1; type <= 6; type++) {
			String[] s = stored[type - 1];
			assertEquals(String.valueOf(type), dao.vaildUser(user(s[0], s[1], s[2], s[3]), type));
		}
		assertEquals("", dao.vaildUser(user("zhangsan", "654321", "", ""), 1));
		// Type 3 needs both the id card and the real name to match: a wrong name fails here, and a
		// wrong id card fails on the next line.
		assertEquals("", dao.vaildUser(user("", "", "110101198202020022", "王五"), 3));
		assertEquals("", dao.vaildUser(user("", "", "110101198202020099", "李四"), 3));
		// Type 4 compares the password together with the id card.
		assertEquals("", dao.vaildUser(user("", "310000124", "310101197903030033", ""), 4));
		assertEquals("", dao.vaildUser(user("", "", "nobody", ""), 2));
	}
}
