/*
 * These tests cover the local-courses screen: finished and in-progress lecture lists, local
 * playback, pause, resume and retry, and edit-mode deletion. Downloads start either through the My
 * Courses tree and its download list, or straight through NewDongloadService against a local
 * HttpServer. That server can hold one segment until the release latch opens. Helpers end by
 * idling the main looper or waiting on DOWNLOADS_IDLE. tearDown opens the latch before stopping
 * the server, so no handler thread stays blocked.
 */
package com.allenex.courseclient.fragment;

import static com.allenex.AppTestSupport.DOWNLOADS_IDLE;
import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.openMain;
import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.courseclient.adapter.DLfinishListAdapter;
import com.allenex.courseclient.adapter.LocalcwdlListAdapter;
import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.adapter.CourseWareDownloadListAdapter;
import com.allenex.dao.DownloadDao;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.service.NewDongloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LocalCourceFragmentTest {

	@Rule
	public final TestRule server = courseServer();

	private MainActivity main;
	private HttpServer gate;
	/**
	 * Until this latch is counted down, by the test or by tearDown, the handler blocks on the
	 * request for 1011_1.ts.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		main = openMain(0);
	}

	@After
	public void tearDown() {
		release.countDown();
		if (gate != null) {
			gate.stop(0);
		}
	}

	/**
	 * Several pager pages share the cwsList id, so the page is chosen by its adapter's type. If
	 * none matches, an AssertionError names the adapter class.
	 */
	private static ListView list(View root, Class<?> adapter) {
		ViewPager pager = (ViewPager) root.findViewById(R.id.vPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.cwsList);
			if (adapter.isInstance(l.getAdapter())) {
				return l;
			}
		}
		throw new AssertionError(adapter);
	}

	private static View click(ListView l, int pos) {
		// getView with no recycled view builds a fresh row from the adapter's current data, so the
		// result does not depend on what is laid out on screen.
		View row = l.getAdapter().getView(pos, null, l);
		l.performItemClick(row, pos, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	private static String state(ListView l, int pos) {
		return text(l.getAdapter().getView(pos, null, l), R.id.tvState);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void downloadFromMyCourses(int child, int... rows) throws Exception {
		ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.courseList);
		// This picks child 'child' of course group 0. Each listed row is then clicked in that
		// class's download list, and the method returns only once every queued download has
		// finished.
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		for (int row : rows) {
			click(list(main.findViewById(R.id.mycourcefragment).getRootView(), CourseWareDownloadListAdapter.class), row);
		}
		waitFor(DOWNLOADS_IDLE);
	}

	private View local() {
		// The second left button switches to the local-courses fragment, and that fragment's root
		// view is returned.
		main.findViewById(R.id.left_button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.localcourcefragment).getView();
	}

	@Test
	public void downloadsOfTwoClassesAreFoundAndPlayedLocally() throws Exception {
		// One lecture from each of two classes in the first course.
		downloadFromMyCourses(0, 1);
		downloadFromMyCourses(1, 0);
		View local = local();
		ExpandableListView tree = (ExpandableListView) local.findViewById(R.id.expande_online);
		// The local tree has the course as one group with both classes as children. The first
		// class is shown with one finished download.
		assertEquals(1, tree.getExpandableListAdapter().getGroupCount());
		assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("会计基础工作规范", text(local, R.id.txtCourseName_local));
		assertEquals("已下载(1)", text(local, R.id.localcource_loaded_bt2));
		ListView done = list(local, DLfinishListAdapter.class);
		assertEquals("第二讲 会计账簿", text(click(done, 0), R.id.tvCwName));
		Intent play = shadowOf(main).getNextStartedActivity();
		// Tapping a finished row starts playback marked local, carrying that lecture's id.
		assertTrue(play.getBooleanExtra("islocal", false));
		assertEquals(1012, play.getIntExtra("cwId", 0));

		// Choosing the second class reloads the same finished list with that class's lecture.
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("企业所得税实务", text(local, R.id.txtCourseName_local));
		assertEquals("第一讲 应纳税所得额", text(click(done, 0), R.id.tvCwName));
		assertEquals(1021, shadowOf(main).getNextStartedActivity().getIntExtra("cwId", 0));
	}

	@Test
	public void downloadingListShowsStatesAndTapPausesResumesAndRetries() throws Exception {
		gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gate.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String name = ex.getRequestURI().getPath().substring(1);
					// A request for X.m3u8 returns a playlist of X_0.ts and X_1.ts. A segment
					// request has no ".m3u8", so its body is just its own name; for example,
					// 1011_0.ts returns "1011_0.ts".
					byte[] body = name.replace(".m3u8", "_0.ts\n" + name.replace(".m3u8", "_1.ts")).getBytes();
					// Holding the second segment keeps 1011 running at 50%, one of two segments
					// done, while the tasks behind it wait.
					if (name.equals("1011_1.ts")) {
						release.await();
					}
					// Every 1013 request gets 404, so that download ends in the retry state.
					ex.sendResponseHeaders(name.startsWith("1013") ? 404 : 200, body.length);
					ex.getResponseBody().write(body);
				} catch (Exception e) {
				} finally {
					ex.close();
				}
			}
		});
		// A pooled executor keeps other requests served while one handler waits on the latch.
		gate.setExecutor(Executors.newCachedThreadPool());
		gate.start();
		String base = "http://127.0.0.1:" + gate.getAddress().getPort() + "/";
		NewDongloadService service = new NewDongloadService(main);
		// Queued in the order 1013, 1011, 1012: 1013 fails, 1011 stalls at its second segment, and
		// 1012 waits.
		for (int cw : new int[] { 1013, 1011, 1012 }) {
			DownloadFile f = new DownloadFile(main);
			f.setUserid(1);
			f.setYear(2013);
			f.setReclassid(101);
			f.setCwid(cw);
			f.setVideourl(base + cw + ".m3u8");
			f.setCwurl("");
			new DownloadDao(main).insert(f);
			service.downLoad(f);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DownloadFile running = GlobalModel.getInstance().getmDownloadRunable().getTask();
				return running != null && running.getPercentage() == 50;
			}
		});
		View local = local();
		local.findViewById(R.id.localcource_loading_bt).performClick();
		ListView dling = list(local, LocalcwdlListAdapter.class);
		assertEquals(3, dling.getAdapter().getCount());
		assertEquals("重试", state(dling, 0));
		assertEquals("下载中", state(dling, 1));
		assertEquals("(50%)", text(dling.getAdapter().getView(1, null, dling), R.id.tvPerc));
		assertEquals("等待中", state(dling, 2));
		// Tapping the waiting row pauses it and empties the queue, and tapping it again requeues
		// it. Tapping the failed row queues it as well, giving two queued tasks.
		click(dling, 2);
		assertEquals("暂停", state(dling, 2));
		assertTrue(GlobalModel.getInstance().getmDownloadRunable().getTasks().isEmpty());
		click(dling, 2);
		assertEquals("等待中", state(dling, 2));
		click(dling, 0);
		assertEquals(2, GlobalModel.getInstance().getmDownloadRunable().getTasks().size());

		// Releasing the held segment lets 1011 and 1012 finish. 1013 fails again, leaving one
		// in-progress row that still shows retry, and two finished downloads.
		release.countDown();
		waitFor(DOWNLOADS_IDLE);
		assertEquals("下载中(1)", text(local, R.id.localcource_loading_bt2));
		assertEquals("已下载(2)", text(local, R.id.localcource_loaded_bt2));
		assertEquals("重试", state(dling, 0));
	}

	@Test
	public void editModeSelectsAllAndDeletesRecordsAndFiles() throws Exception {
		downloadFromMyCourses(0, 0, 1);
		View local = local();
		assertEquals("已下载(2)", text(local, R.id.localcource_loaded_bt2));
		local.findViewById(R.id.localcource_delete).performClick();
		// Entering edit mode and selecting all checks both rows. The delete button then shows the
		// count 2, and the select button switches to deselect.
		local.findViewById(R.id.localcource_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		local.findViewById(R.id.localcource_select_all).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除 (2)", text(local, R.id.localcource_delete));
		assertEquals("取消全选", text(local, R.id.localcource_select_all));
		local.findViewById(R.id.localcource_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog runs the deletion. The wait ends on the success toast.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "删除成功!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(new DownloadDao(main).getAllDownloads(1).isEmpty());
		// Each lecture's folder, named year_user_cwid under the SD path (for example 2013_1_1011),
		// is removed along with its record.
		assertFalse(new File(GlobalModel.getSdPath() + "2013_1_1011").exists());
		assertFalse(new File(GlobalModel.getSdPath() + "2013_1_1012").exists());
		assertEquals(View.VISIBLE, local.findViewById(R.id.nodownload).getVisibility());
	}

	@Test
	public void leavingEditModeClearsChecksOfRowsNotDrawn() {
		// The adapters get three empty rows and no row is ever drawn. Row 2's check must therefore
		// be cleared by setEdit(false) itself, not only through visible views.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 3; i++) {
			rows.add(new HashMap<String, String>());
		}
		DLfinishListAdapter done = new DLfinishListAdapter(main, rows, new Handler());
		LocalcwdlListAdapter dling = new LocalcwdlListAdapter(main, rows, new Handler());
		done.setEdit(true);
		dling.setEdit(true);
		done.setChecked(2, true);
		dling.setChecked(2, true);
		done.setEdit(false);
		dling.setEdit(false);
		done.setEdit(true);
		dling.setEdit(true);
		assertFalse(done.getChecked(2));
		assertFalse(dling.getChecked(2));
	}
}
