/*
 * Exercises the records tab of MainActivity: per-year study time built from local logs and server
 * figures, opening a year's detail, and the sync button that uploads local minutes. Tests seed
 * logs with the played and history helpers, open the tab with showRecords, and read the expandable
 * list through group. Sync runs asynchronously, so each test waits with waitFor on a toast or a
 * dialog message. Only then does it check the DAOs, the labels and the courses GlobalModel holds
 * after its reload.
 */
package com.allenex.courseclient.fragment;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.history;
import static com.allenex.AppTestSupport.network;
import static com.allenex.AppTestSupport.openMain;
import static com.allenex.AppTestSupport.played;
import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allenex.CourseServer;
import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.StudyLogDetailActivity;
import com.allenex.dao.ReclassDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.GlobalModel;
import com.allenex.model.ReClass;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

	@Rule
	public final TestRule server = courseServer();

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = openMain(0);
	}

	private void showRecords() {
		main.findViewById(R.id.left_button3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ExpandableListView list() {
		return (ExpandableListView) main.findViewById(R.id.lvStudyLog);
	}

	/** year, listened, remaining, local minutes and last date of a group, as its rows show them */
	private String group(int i) {
		// Builds the group view and the group's first child view from scratch. The child holds all
		// four figures, so a group can be read without being expanded.
		ExpandableListAdapter a = list().getExpandableListAdapter();
		TextView year = (TextView) a.getGroupView(i, false, null, list()).findViewById(R.id.areaName);
		android.view.View c = a.getChildView(i, 0, true, null, list());
		return year.getText() + " " + ((TextView) c.findViewById(R.id.tvSumMins)).getText() + " "
				+ ((TextView) c.findViewById(R.id.tvUnStudyMins)).getText() + " "
				+ ((TextView) c.findViewById(R.id.tvLocalMins)).getText() + " " + ((TextView) c.findViewById(R.id.tvLastDate)).getText();
	}

	private String clickSync() {
		// Returns the message of whichever dialog is the latest after the click.
		main.findViewById(R.id.btnSync).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Searches the courses GlobalModel holds after its last load and returns -1 when the lecture
	 * is absent. Reading GlobalModel rather than a DAO shows whether the app reloaded after a
	 * sync.
	 */
	private int listened(int cwId) {
		for (Course c : GlobalModel.getInstance().getCourses())
			for (ReClass r : c.getReclasses())
				for (CourseWare w : r.getCws())
					if (w.getCwId() == cwId)
						return w.getListenedMinutes();
		return -1;
	}

	@Test
	public void recordsTabSumsStoredStudyTimePerYearAndOpensTheYearsDetail() {
		// played takes seconds: 150 + 90 s in 2013 sum to 4 minutes, and 7260 s in 2014 sum to
		// 121.
		played("2013", "101", "1012", 150);
		played("2013", "101", "1012", 90);
		played("2014", "201", "2012", 7260);
		history("2013", 101, 1011, "2014-03-01");
		history("2013", 101, 1012, "2014-03-02");
		showRecords();
		// 4 + 121 minutes show as 2 hours
		assertEquals("2", text(R.id.tvUnsyncmins));
		assertEquals("无", text(R.id.tvLastSyncDate));
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());
		// 2013: 150 min in all, 40 synced + 4 local; 2014: 115 min, 5 synced + 121 local, none remaining
		assertEquals("2013 44 106 4 2014-03-02", group(0));
		assertEquals("2014 126 0 121 您没有在此应用学习过", group(1));

		// The group must be expanded before its child has a flat list position to click.
		list().expandGroup(1);
		list().performItemClick(null, list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(StudyLogDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2014", detail.getStringExtra("year"));
	}

	@Test
	public void syncMovesLocalMinutesToTheServerAndClearsThem() throws Exception {
		// The 150 s become 2 whole minutes on the server, so 2013 moves from 40 to 42 listened
		// with 108 remaining. The 600 s add 10 minutes to 2014, which goes from 5 to 15 of its
		// 115, with 100 remaining.
		played("2013", "101", "1012", 150);
		played("2014", "201", "2012", 600);
		showRecords();
		assertEquals("是否同步学习记录？", clickSync());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "同步成功!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After a successful sync the local logs are deleted, nothing is left pending and the last
		// sync date becomes today.
		assertTrue(new StudyLogDao(main).getYearStudyLogMapByUserId(1).isEmpty());
		assertEquals("0", text(R.id.tvUnsyncmins));
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), text(R.id.tvLastSyncDate));
		// the reloaded courses carry the server's new figures: 10 + 2 and 0 + 10 minutes
		assertEquals(12, listened(1012));
		assertEquals(10, listened(2012));
		assertEquals("12", new ReclassDao(main).getCwListMinsInfo(1, "1012", "2013").get("listenedMinutes"));
		assertEquals("2013 42 108 0 您没有在此应用学习过", group(0));
		assertEquals("2014 15 100 0 您没有在此应用学习过", group(1));
		// my courses after the reload: class 101's second lecture shows 12 of 25 minutes
		main.findViewById(R.id.left_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView cws = (android.widget.ListView) main.findViewById(R.id.cwsList);
		android.view.View row = cws.getAdapter().getView(1, null, cws);
		assertEquals("12", ((TextView) row.findViewById(R.id.list_listentime)).getText().toString());
		assertEquals("25分钟", ((TextView) row.findViewById(R.id.list_coursetime_cw)).getText().toString());
	}

	@Test
	public void syncButtonExplainsWhyThereIsNothingToDo() {
		showRecords();
		assertEquals("当前没有可同步的记录", clickSync());
		// The checks apply in a fixed order, because each later call keeps the earlier conditions
		// in place. A missing network wins over an offline login, and an offline login wins over
		// an empty log.
		GlobalModel.getInstance().setLoginType(1);
		assertEquals("目前为离线登录状态，请在线登录后再进行操作", clickSync());
		network(null);
		assertEquals("请您连接网络", clickSync());
	}

	@Test
	public void refusedOrFailedSyncKeepsTheRows() throws Exception {
		// The server rejects this upload with the failure dialog. The log row, the pending count
		// and the empty last-sync date must all stay as they were.
		played("2013", "101", "9999", 120);
		showRecords();
		clickSync();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return "同步失败,请重试!".equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		assertEquals(Integer.valueOf(120), new StudyLogDao(main).getYearStudyLogMapByUserId(1).get("2013"));
		assertEquals("1", text(R.id.tvUnsyncmins));
		assertEquals("无", text(R.id.tvLastSyncDate));
		assertTrue(main.findViewById(R.id.btnSync).isEnabled());

		// With the server stopped, the request itself fails. Toasts are reset first, so waitFor
		// waits for a new toast instead of an older one.
		CourseServer.stop();
		ShadowToast.reset();
		clickSync();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("网络错误,请检查网络连接！", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(120), new StudyLogDao(main).getYearStudyLogMapByUserId(1).get("2013"));
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
