/*
 * Drives the my-courses screen of MainActivity under Robolectric, with the course server rule
 * running around every test. The screen has a class tree, a details header and a pager holding two
 * lecture lists: one plays lectures, the other downloads them. Each test opens the main screen
 * through openMain and acts by clicking views and idling the main looper. It then reads the views,
 * started intents, dialogs, toasts and DAO rows that the app produced. The helpers look views up
 * in main, so they can only run after a test has set it.
 */
package com.allenex.courseclient.fragment;

import static com.allenex.AppTestSupport.DOWNLOADS_IDLE;
import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.network;
import static com.allenex.AppTestSupport.openMain;
import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.AreaActivity;
import com.allenex.courseclient.pad.activity.PlayMediaActivity;
import com.allenex.courseclient.pad.adapter.CourseWareDownloadListAdapter;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MyCourceFragmentTest {

	@Rule
	public final TestRule server = courseServer();

	private MainActivity main;

	/**
	 * Picks one of the pager's two lecture lists by its adapter type: true returns the list backed
	 * by CourseWareDownloadListAdapter, false returns the other one. If no page matches, for
	 * example when neither list has an adapter yet, it fails the test with an AssertionError.
	 */
	private ListView list(boolean download) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.cwsList);
			if (l.getAdapter() instanceof CourseWareDownloadListAdapter == download) {
				return l;
			}
		}
		throw new AssertionError();
	}

	/**
	 * Builds a fresh row view through the adapter with no view to recycle, so the row reflects the
	 * adapter's current data even when it is off screen.
	 */
	private static View row(ListView l, int pos) {
		return l.getAdapter().getView(pos, null, l);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the row, runs the main looper so posted work and dialogs take place, and returns the
	 * next started activity or null. getNextStartedActivity consumes the intent, so a later call
	 * sees only activities started after this one.
	 */
	private Intent click(ListView l, int pos) {
		l.performItemClick(row(l, pos), pos, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private String txt(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void showsOwnTreeClassDetailsAndLectureMinutesWithLocalLogs() throws Exception {
		// Stores a local study log of 150 seconds for lecture 1012 of class 101 in 2013. The
		// lecture row adds it to the server's 10 minutes as 2 whole minutes, which gives the 12
		// asserted for row 1.
		Map<String, String> log = new HashMap<String, String>();
		log.put("userid", "1");
		log.put("year", "2013");
		log.put("reclassid", "101");
		log.put("cwid", "1012");
		log.put("listenedPos", "150");
		new StudyLogDao(RuntimeEnvironment.getApplication()).insertStudyLog(log);
		main = openMain(0);
		ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.courseList);
		assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
		assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("会计基础工作规范", txt(R.id.txtCourseName));
		assertEquals("75分钟", txt(R.id.txtCwTotalMinutes));
		assertEquals("共3讲", txt(R.id.txtCwNum));
		assertEquals("56%", txt(R.id.tv_perc));
		ListView lectures = list(false);
		assertEquals(3, lectures.getAdapter().getCount());
		View finished = row(lectures, 0);
		assertEquals("第一讲 会计凭证", text(finished, R.id.list_coursename));
		assertEquals("30", text(finished, R.id.list_listentime));
		// Row 0 is a finished lecture, and its name is drawn grey.
		assertEquals(Color.GRAY, ((TextView) finished.findViewById(R.id.list_coursename)).getCurrentTextColor());
		assertEquals("12", text(row(lectures, 1), R.id.list_listentime));

		// Clicks the second class of the first year through its flat list position; the title and
		// percentage must change, so the details follow the selected class.
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("企业所得税实务", txt(R.id.txtCourseName));
		assertEquals("0%", txt(R.id.tv_perc));
	}

	@Test
	public void tapPlaysLectureWithItsConfirmations() throws Exception {
		main = openMain(0);
		ListView lectures = list(false);
		// Lecture 1 needs no confirmation, so the click starts the player at once and passes the
		// list position as courseWareIndex.
		Intent play = click(lectures, 1);
		assertEquals(PlayMediaActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("courseWareIndex", -1));

		// A finished lecture asks for confirmation first, so no activity starts until the positive
		// button is pressed; it then starts with index 0.
		assertNull(click(lectures, 0));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本课程您已修满学时,重新听课不累计学时", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("courseWareIndex", -1));

		// Lecture 2 has no mobile video: the click only shows a message and starts nothing.
		assertNull(click(lectures, 2));
		assertEquals("本讲课程暂不提供移动设备观看，请返回PC端学习。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// On mobile data, with the reminder key for user 1 set, even a playable lecture waits for
		// a confirmation before it starts.
		network(ConnectivityManager.TYPE_MOBILE);
		main.getSharedPreferences("3gnotify", Context.MODE_PRIVATE).edit().putBoolean("1_3gnotify", true).commit();
		assertNull(click(lectures, 1));
		AlertDialog mobile = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您目前使用3G网络,是否进行播放？", shadowOf(mobile).getMessage().toString());
		mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("courseWareIndex", -1));
	}

	@Test
	public void downloadStoresPlaylistPartsAndPageAndGreysRow() throws Exception {
		main = openMain(0);
		ListView downloads = list(true);
		click(downloads, 1);
		assertEquals("开始下载选中课程，请到本地课程查看下载详情。", ShadowToast.getTextOfLatestToast());
		// The download finishes asynchronously, so waitFor polls DOWNLOADS_IDLE before any file or
		// row is checked.
		waitFor(DOWNLOADS_IDLE);
		List<DownloadFile> rows = new DownloadDao(main).getAllDownloads(1);
		assertEquals(100, rows.get(0).getPercentage());
		// Files land in a folder under the SD path named year_user_lecture, here 2013, user 1 and
		// lecture 1012.
		File dir = new File(GlobalModel.getSdPath() + "2013_1_1012/");
		for (String name : new String[] { "1012_0.ts", "1012_1.ts", "1012.html" }) {
			assertTrue(name, new File(dir, name).length() > 0);
		}
		// The \A delimiter returns the whole file as one token. Each segment must appear under its
		// bare local file name on a line of its own.
		String playlist = new Scanner(new File(dir, "1012.m3u8"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(playlist, playlist.contains("\n1012_0.ts\n") && playlist.contains("\n1012_1.ts\n"));
		View row = row(downloads, 1);
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.list_coursename)).getCurrentTextColor());
		// A downloaded row is both greyed and disabled, so the list ignores further clicks on it.
		assertFalse(downloads.getAdapter().isEnabled(1));

		// Lecture 2 has no mobile version to download: a dialog explains this, and the DAO still
		// holds only the one row.
		click(downloads, 2);
		assertEquals("本讲移动版课程正在录制，暂时无下载，请返回PC端学习。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, new DownloadDao(main).getAllDownloads(1).size());
	}

	/**
	 * Shows the local courses tab and then returns to my courses, which makes the my-courses
	 * fragment show its data again. Each click is followed by an idle so its fragment transaction
	 * runs.
	 */
	private void switchTabsBack() {
		main.findViewById(R.id.left_button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.left_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failedCourseListIsSafeToShowAgain() throws Exception {
		// Opens main with arguments for which the course list request fails. A network error toast
		// appears and the tree never gets an adapter; returning to the tab must not throw and must
		// leave the tree empty.
		main = openMain(0, 99, "1101");
		assertEquals("网络错误,请检查网络连接！", ShadowToast.getTextOfLatestToast());
		switchTabsBack();
		assertNull(((ExpandableListView) main.findViewById(R.id.courseList)).getExpandableListAdapter());
	}

	@Test
	public void classWithoutLecturesAndAnotherYearKeepTheListsAndDetailsInStep() throws Exception {
		// The third class of the first year has no lectures: selecting it updates the title but
		// leaves both pager lists without adapters.
		main = openMain(0, 6, "44");
		ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.courseList);
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("会计职业道德", txt(R.id.txtCourseName));
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertNull(((ListView) pager.getChildAt(i).findViewById(R.id.cwsList)).getAdapter());
		}
		// After the second year's group is clicked and the tab is shown again, the details name
		// another class instead of keeping the lecture-less one.
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
		switchTabsBack();
		assertEquals("小企业会计准则", txt(R.id.txtCourseName));
	}

	@Test
	public void treeRowsBelongToTheirOwnScreen() throws Exception {
		main = openMain(0);
		// Building AreaActivity after main checks that tree rows still take main's context, not
		// the context of the activity built later.
		Robolectric.buildActivity(AreaActivity.class).setup();
		ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.courseList);
		assertSame(main, tree.getExpandableListAdapter().getChildView(0, 0, false, null, tree).getContext());
	}
}
