/*
 * Test helpers put the app into a known state, then wait for asynchronous work by idling the
 * Robolectric main looper. courseServer() runs a new server process around each test and points
 * NetWork at it. network() sets the active connection, and openMain() fills the User and
 * GlobalModel singletons before it builds MainActivity. Every other wait goes through the single
 * polling loop in waitFor(), including DOWNLOADS_IDLE. played() and history() feed listening data
 * in, one through a broadcast and the other straight through ModelDao.
 */
package com.allenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.dao.ModelDao;
import com.allenex.model.GlobalModel;
import com.allenex.model.ListenHistory;
import com.allenex.model.User;
import com.allenex.newdownload.DownloadRunable;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Set-up and waiting shared by the tests that drive the app's screens. */
public final class AppTestSupport {

	/** True once the shared download engine has nothing running or queued. */
	public static final Callable<Boolean> DOWNLOADS_IDLE = new Callable<Boolean>() {
		public Boolean call() {
			DownloadRunable engine = GlobalModel.getInstance().getmDownloadRunable();
			// Both checks are needed. A running task with an empty list still counts as busy, and
			// so does a listed task with nothing running.
			return engine.getTask() == null && engine.getTasks().isEmpty();
		}
	};

	/** A fresh course server stand-in around each test: {@code @Rule public final TestRule server = courseServer();} */
	public static TestRule courseServer() {
		return new ExternalResource() {
			protected void before() throws Exception {
				// start() stops any process left from before, so each test gets a new process and
				// a new BASE_URL.
				CourseServer.start();
			}

			protected void after() {
				CourseServer.stop();
			}
		};
	}

	/** Makes the given connection type (ConnectivityManager.TYPE_*) the active one; null means no network. */
	public static void network(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// A null type clears the active network. Any other type installs a connected, available
		// NetworkInfo of that type with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Idles the main looper until done holds (then once more), failing after 10 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock time. The loop also sleeps 20 ms between polls, so work on
		// other threads gets real time to post its results to the main looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				// One more idle runs callbacks posted around the moment the condition became true,
				// before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			// This is checked only after the condition. A condition that holds on the first poll
			// therefore never times out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Logs user 1 of area 1101 (北京) in as LoginDialogFragment does, on Wi-Fi, and opens the main screen;
	 * online (loginType 0) it returns once the courses are loaded, stored and shown.
	 */
	public static MainActivity openMain(int loginType) throws Exception {
		return openMain(loginType, 1, "1101");
	}

	/** As openMain(loginType), for another user and area; online it also returns once the list fails. */
	public static MainActivity openMain(int loginType, int userId, String areaCode) throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		User.getInstance().setUserID_m(userId);
		User.getInstance().setUserName("zhangsan");
		GlobalModel gm = GlobalModel.getInstance();
		gm.setAreaCode(areaCode);
		gm.setAreaname("北京");
		gm.setLoginType(loginType);
		// GlobalModel is a singleton shared by every test in the process. Clearing the courses and
		// the sync flag keeps a previous test's state from carrying over.
		gm.setCourses(null);
		gm.setSync(false);
		GlobalModel.AREA_LOGINTYPE = 1;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("areaName", "北京")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A non-zero login type returns at once. Online, the wait ends either when the
				// course list has an adapter or when the network-error toast appears, so an area
				// whose list fails does not run into the 10 s timeout.
				return GlobalModel.getInstance().getLoginType() != 0
						|| ((ExpandableListView) main.findViewById(R.id.courseList)).getExpandableListAdapter() != null
						|| "网络错误,请检查网络连接！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		return main;
	}

	/** What VideoView broadcasts while a lecture plays. */
	public static void played(String year, String reclassId, String cwId, int seconds) {
		// The userid extra is always "1", whatever user openMain set. listenedPos carries the
		// seconds value.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.allenex.action.studylog").putExtra("userid", "1")
				.putExtra("year", year).putExtra("reclassid", reclassId).putExtra("cwid", cwId).putExtra("listenedPos", seconds));
		// Idling delivers the broadcast to registered receivers before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores that user 1 of area 1101 last listened to the lecture on the given date. */
	public static void history(String year, int reclassId, int cwId, String time) {
		ListenHistory h = new ListenHistory();
		h.setUserId(1);
		h.setAreaCode("1101");
		h.setYear(year);
		h.setReclassId(reclassId);
		h.setCwId(cwId);
		h.setLastListenTime(time);
		// The row goes straight into the store through ModelDao, so a test can seed history before
		// it opens any screen.
		new ModelDao(RuntimeEnvironment.getApplication()).insertListenHistory(h);
	}
}
