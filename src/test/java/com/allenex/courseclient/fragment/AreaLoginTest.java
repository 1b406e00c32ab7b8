/*
 * These tests drive the area picker and login dialog against the course server on a landscape
 * 1024x768 screen. areas() builds AreaActivity and waits for its tree. open() clicks rows until
 * the fragment tagged "loginFragment" exists, login() fills the two fields and presses a button,
 * and started() waits for the MainActivity intent. Dialog messages come from ShadowDialog's
 * process-wide shown list, read from an index recorded before each action, so an earlier dialog
 * cannot satisfy a later wait.
 */
package com.allenex.courseclient.fragment;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.network;
import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allenex.CourseServer;
import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.AreaActivity;
import com.allenex.dao.ModelDao;
import com.allenex.dao.UserDao;
import com.allenex.model.Course;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.network.NetWork;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class AreaLoginTest {

	@Rule
	public final TestRule server = courseServer();

	@Before
	public void setUp() throws Exception {
		network(TYPE_WIFI);
	}

	/** Messages of the alert dialogs shown from index 'from' on. */
	private static List<String> messages(int from) {
		List<String> out = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs that are not AlertDialogs are skipped, but the index still counts them, so
		// 'from' stays a plain position in the shown list.
		for (int i = from; i < shown.size(); i++) {
			if (shown.get(i) instanceof android.app.AlertDialog) {
				out.add(String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(shown.get(i)))
						.getMessage()));
			}
		}
		return out;
	}

	private static void awaitMessage(final int from, final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messages(from).contains(message);
			}
		});
	}

	private static ExpandableListView list(AreaActivity a) {
		return (ExpandableListView) a.findViewById(R.id.ExpandableListView01);
	}

	private static AreaActivity areas(final int groups) throws Exception {
		final AreaActivity a = Robolectric.buildActivity(AreaActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A groups value of 0 means the caller expects a message rather than a list, so
				// the wait ends on the first poll and the caller waits for the message separately.
				return groups == 0 || list(a).getExpandableListAdapter() != null;
			}
		});
		if (groups > 0) {
			// Example: areas(3) fails unless the loaded tree has exactly three top-level areas.
			assertEquals(groups, list(a).getExpandableListAdapter().getGroupCount());
		}
		return a;
	}

	/** Clicks a group, then (child >= 0) one of its children, as a finger would; returns the login dialog. */
	private static LoginDialogFragment open(AreaActivity a, int group, int child) {
		ExpandableListView l = list(a);
		// A group click toggles expansion. It is skipped when a child is wanted and the group is
		// already open, because a second click would collapse the group and hide the child.
		if (child < 0 || !l.isGroupExpanded(group)) {
			click(l, l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
		}
		if (child >= 0) {
			click(l, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
		}
		LoginDialogFragment f = (LoginDialogFragment) a.getSupportFragmentManager().findFragmentByTag("loginFragment");
		assertNotNull(f);
		return f;
	}

	private static void click(ExpandableListView l, int flat) {
		shadowOf(Looper.getMainLooper()).idle();
		// Laying out a 4000 px tall list makes every row a real child. The row to click is then
		// getChildAt(flat - first visible position).
		l.measure(1024, 4000);
		l.layout(0, 0, 1024, 4000);
		l.performItemClick(l.getChildAt(flat - l.getFirstVisiblePosition()), flat, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText field(LoginDialogFragment f, int id) {
		return (EditText) f.getDialog().findViewById(id);
	}

	private static void login(LoginDialogFragment f, String first, String second, boolean remember, int button) {
		field(f, R.id.txtIdcard).setText(first);
		field(f, R.id.txtRealName).setText(second);
		((CheckBox) f.getDialog().findViewById(R.id.cb_remeberUserName)).setChecked(remember);
		f.getDialog().findViewById(button).performClick();
	}

	private static Intent started(final AreaActivity a) throws Exception {
		// The one-element array lets the anonymous Callable hand the intent back out, since it can
		// only capture final locals.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the queue, so the intent is stored
				// as soon as it is seen rather than looked up again.
				return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
			}
		});
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// The area screen must finish once it hands over to the main screen.
		assertTrue(a.isFinishing());
		return next[0];
	}

	@Test
	public void areaTreeIsReadOnlineCachedAndShownOffline() throws Exception {
		network(null);
		int from = ShadowDialog.getShownDialogs().size();
		areas(0);
		// Offline with nothing loaded yet, the screen shows the first-use message instead of a
		// tree.
		awaitMessage(from, "第一次使用请连接网络...");
		network(TYPE_WIFI);
		// After one online load, the tree opens offline with the same groups and child counts,
		// which shows it was stored.
		ExpandableListView online = list(areas(3));
		network(null);
		ExpandableListView offline = list(areas(3));
		for (int g = 0; g < 3; g++) {
			assertEquals(online.getExpandableListAdapter().getGroup(g), offline.getExpandableListAdapter().getGroup(g));
			assertEquals(online.getExpandableListAdapter().getChildrenCount(g), offline.getExpandableListAdapter()
					.getChildrenCount(g));
		}
		assertEquals("北京", offline.getExpandableListAdapter().getGroup(0));
		assertEquals("海淀区", offline.getExpandableListAdapter().getChild(0, 2));
		// Group 2 has no children; the next test opens the login dialog from such a leaf with a
		// single click.
		assertEquals(0, offline.getExpandableListAdapter().getChildrenCount(2));
	}

	@Test
	public void areaTreeNetworkFailuresShowNetworkError() throws Exception {
		String base = NetWork.BASE_URL;
		// With the server stopped, the request fails outright and shows the network error.
		CourseServer.stop();
		int from = ShadowDialog.getShownDialogs().size();
		areas(0);
		awaitMessage(from, "网络错误,请检查网络连接...");
		CourseServer.start();
		// Appending "version?" sends every request to that path and turns the old path into a
		// query string. The server still answers, just not with the area tree, and this must also
		// show the network error.
		NetWork.BASE_URL = NetWork.BASE_URL + "version?";
		from = ShadowDialog.getShownDialogs().size();
		areas(0);
		awaitMessage(from, "网络错误,请检查网络连接...");
		NetWork.BASE_URL = base;

		// Left before the failure arrives: the error has no screen and nothing breaks.
		CourseServer.stop();
		// The controller is only created and started, so the loading dialog is up. The screen is
		// then stopped and destroyed before the failing request returns.
		ActivityController<AreaActivity> left = Robolectric.buildActivity(AreaActivity.class).create().start();
		final Dialog loading = ShadowDialog.getLatestDialog();
		from = ShadowDialog.getShownDialogs().size();
		left.stop().destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loading.isShowing();
			}
		});
		// The late failure must close the loading dialog without showing a new dialog for a screen
		// that no longer exists.
		assertEquals(from, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void leafAndChildAreasOpenLoginDialogWithTheirTypeAndDescription() throws Exception {
		AreaActivity a = areas(3);
		LoginDialogFragment leaf = open(a, 2, -1);
		// A leaf area opens the dialog with its own type 6 and code "44". The prompt and hint
		// match that type.
		assertEquals(6, leaf.getLoginType());
		assertEquals("44", leaf.getAreaCode());
		assertEquals("请输入学习卡号和密码登录", ((TextView) leaf.getDialog().findViewById(R.id.tv_notify)).getText().toString());
		assertEquals("卡号:", field(leaf, R.id.txtIdcard).getHint().toString());
		assertEquals("广东", GlobalModel.getInstance().getAreaname());
		leaf.dismiss();
		// A child area instead writes its code, type and name into GlobalModel. Type 3 selects the
		// other prompt and hint.
		LoginDialogFragment child = open(a, 0, 2);
		assertEquals(3, child.getLoginType());
		assertEquals("1103", GlobalModel.getInstance().getAreaCode());
		assertEquals(3, GlobalModel.getInstance().getAreaType());
		assertEquals("海淀区", GlobalModel.getInstance().getAreaname());
		assertEquals("请输入身份证号和姓名登录", ((TextView) child.getDialog().findViewById(R.id.tv_notify)).getText()
				.toString());
		assertEquals("身份证号:", field(child, R.id.txtIdcard).getHint().toString());
	}

	@Test
	public void onlineLoginStoresUserOpensMainTitledWithAreaAndRemembers() throws Exception {
		AreaActivity a = areas(3);
		// Child 0 of group 0, with remember checked and the online button pressed.
		login(open(a, 0, 0), "zhangsan", "123456", true, R.id.btnLoginOnline);
		Intent main = started(a);
		assertEquals(0, GlobalModel.getInstance().getLoginType());
		User typed = new User();
		typed.setUserName("zhangsan");
		typed.setPassWord("123456");
		// The user is stored, so UserDao validates the same name and password as user id "1".
		assertEquals("1", new UserDao(a).vaildUser(typed, 1));
		MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// A MainActivity built from the started intent shows a title made from the area.
		assertEquals("东城区会计继续教育", ((TextView) m.findViewById(R.id.menu)).getText().toString());
		// Reopening the same area prefills the remembered fields and the check box.
		LoginDialogFragment again = open(areas(3), 0, 0);
		assertEquals("zhangsan", field(again, R.id.txtIdcard).getText().toString());
		assertEquals("123456", field(again, R.id.txtRealName).getText().toString());
		assertTrue(((CheckBox) again.getDialog().findViewById(R.id.cb_remeberUserName)).isChecked());
	}

	@Test
	public void onlineLoginFailuresEachShowTheirMessage() throws Exception {
		AreaActivity a = areas(3);
		LoginDialogFragment f = open(a, 0, 2);
		int from = ShadowDialog.getShownDialogs().size();
		// An empty second field and then a wrong one both give the credentials error. Each wait
		// starts after the previous dialog, so the first message cannot pass the second check.
		login(f, "110101198202020022", "", false, R.id.btnLoginOnline);
		awaitMessage(from, "身份证号或姓名错误,请检查...");
		from = ShadowDialog.getShownDialogs().size();
		login(f, "110101198202020022", "王五", false, R.id.btnLoginOnline);
		awaitMessage(from, "身份证号或姓名错误,请检查...");
		f.dismiss();
		f = open(a, 0, 1);
		from = ShadowDialog.getShownDialogs().size();
		login(f, "110101198505050055", "", false, R.id.btnLoginOnline);
		// Another child area's account gets the device-limit message.
		awaitMessage(from, "账号绑定设备超过限定,请联系客服...");
		network(null);
		from = ShadowDialog.getShownDialogs().size();
		login(f, "110101198001010011", "", false, R.id.btnLoginOnline);
		// Without a network, the online button shows the use-offline message and no activity
		// starts.
		awaitMessage(from, "当前网络不可用,请使用离线登录...");
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void offlineLoginOfStoredUserOpensMainOfflineWithStoredCourses() throws Exception {
		AreaActivity a = areas(3);
		// The online login first stores this user. The wait for two stored courses of area 1103,
		// type 3, makes sure the offline login has data to read.
		login(open(a, 0, 2), "110101198202020022", "李四", false, R.id.btnLoginOnline);
		final MainActivity online = Robolectric.buildActivity(MainActivity.class, started(a)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new ModelDao(online).getCourse("1103", 3).size() == 2;
			}
		});
		online.finish();
		// Clearing the in-memory courses makes the assertions below prove that the courses were
		// read back from storage.
		GlobalModel.getInstance().setCourses(null);
		network(null);
		a = areas(3);
		LoginDialogFragment f = open(a, 0, 2);
		int from = ShadowDialog.getShownDialogs().size();
		login(f, "110101198202020022", "张三", false, R.id.btnLoginOffline);
		// A wrong second field on offline login gives the first-use-online message.
		awaitMessage(from, "第一次请使用在线登录...");
		login(f, "110101198202020022", "李四", false, R.id.btnLoginOffline);
		assertEquals("海淀区", started(a).getStringExtra("areaName"));
		// The correct pair starts the main screen offline, login type 1, as stored user 3.
		assertEquals(1, GlobalModel.getInstance().getLoginType());
		assertEquals(3, User.getInstance().getUserID_m());
		List<Course> courses = GlobalModel.getInstance().getCourses();
		// The tree is rebuilt from storage: 2013 first, with class 102 holding two lectures and 12
		// listened minutes on the first lecture, then class 201.
		assertEquals(2, courses.size());
		assertEquals(2013, courses.get(0).getYear());
		assertEquals(102, courses.get(0).getReclasses().get(0).getReclassId());
		assertEquals(2, courses.get(0).getReclasses().get(0).getCws().size());
		assertEquals(12, courses.get(0).getReclasses().get(0).getCws().get(0).getListenedMinutes());
		assertEquals(201, courses.get(1).getReclasses().get(0).getReclassId());
	}
}
