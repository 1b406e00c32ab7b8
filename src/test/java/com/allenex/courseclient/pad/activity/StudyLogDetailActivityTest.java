/*
 * Opens the study log detail screen for year 2013 against the test course server, with listening
 * history already recorded for two lectures of that year and one of 2014. The helpers read a row's
 * text through the list adapter, confirm the latest alert dialog, and tap a row and return
 * whatever activity it started. The first test checks the listed progress and clearing the year's
 * history. The second checks what tapping leads to: direct play, a confirmation for a finished
 * lecture, or a notice when there is no network and the lecture isn't downloaded.
 */
package com.allenex.courseclient.pad.activity;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.history;
import static com.allenex.AppTestSupport.network;
import static com.allenex.AppTestSupport.openMain;
import static com.allenex.AppTestSupport.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.dao.ModelDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyLogDetailActivityTest {

	@Rule
	public final TestRule server = courseServer();

	private StudyLogDetailActivity detail;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		openMain(0);
		// lecture 1011: 30 of 30 minutes on the server; 1012: 10 of 25 plus 150 s played here
		played("2013", "101", "1012", 150);
		// Two of these histories belong to 2013, the year passed in the intent, so only those two
		// are listed. The 2014 one must survive the clear.
		history("2013", 101, 1011, "2014-03-01");
		history("2013", 101, 1012, "2014-03-01");
		history("2014", 202, 2021, "2014-03-01");
		detail = Robolectric.buildActivity(StudyLogDetailActivity.class, new Intent().putExtra("year", "2013")).setup().get();
		list = (ListView) detail.findViewById(R.id.lvStudyLog);
	}

	/**
	 * Builds the row's view straight from the adapter and joins the courseware name and listening
	 * state with one space, matching the expected strings.
	 */
	private String row(int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.tvCwName)).getText() + " "
				+ ((TextView) v.findViewById(R.id.tvListenState)).getText();
	}

	/**
	 * Idling after the click lets any work the dialog's handler posts to the main looper finish
	 * before the assertions run.
	 */
	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when the tap only opened a dialog instead of starting an activity.
	 */
	private Intent tap(int i) {
		list.performItemClick(null, i, 0);
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void listsTheYearsHistoryAndClearsItAfterConfirming() {
		assertEquals("2013年度课程听课记录", ((TextView) detail.findViewById(R.id.tv5)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		// Lecture 1012 shows 12 minutes: 10 server minutes plus 150 seconds played locally. 150 /
		// 60 in whole minutes is 2, giving 12.
		assertEquals("第二讲 会计账簿 学习至：12分钟", row(0));
		assertEquals("第一讲 会计凭证 已学完", row(1));

		detail.findViewById(R.id.btnClear).performClick();
		assertEquals(detail.getString(R.string.clearallstudylog),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_notify1).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btnClear).getVisibility());
		// Clearing removes only the shown year. The 2014 history for user 1 is still stored.
		assertEquals(1, new ModelDao(detail).getListenHistorys(1, "2014").size());
	}

	@Test
	public void tappingPlaysConfirmsFinishedAndNeedsNetworkWhenNotDownloaded() {
		// Row 0 is lecture 1012, which leads straight to PlayMediaActivity. Its courseWareIndex is
		// 1, the second courseware of reclass 101 in the first course.
		Intent play = tap(0);
		assertEquals(PlayMediaActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("courseIndex", -1));
		assertEquals(0, play.getIntExtra("reclassIndex", -1));
		assertEquals(1, play.getIntExtra("courseWareIndex", -1));
		assertTrue(play.getBooleanExtra("hideLastAndNext", false));

		// Row 1 is the finished lecture 1011. It starts nothing until the dialog is confirmed, and
		// then opens with courseWareIndex 0.
		assertNull(tap(1));
		assertEquals("本课程您已修满学时,重新听课不累计学时",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertEquals(0, shadowOf(detail).getNextStartedActivity().getIntExtra("courseWareIndex", -1));

		// With no network, tapping the undownloaded lecture shows a notice dialog instead of
		// starting playback.
		network(null);
		assertNull(tap(0));
		assertEquals("本课件未下载,请联网后观看!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
