/*
 * Tests the app's update check and download against the test course server. The checks and
 * downloads run on background threads whose names start with "UpdateManager-", and settle() polls
 * until none of them is alive before any assertion reads a dialog, toast or started intent. Each
 * test starts from a MainActivity opened by openMain(0). Within a test, server state and the faked
 * installed version are set up before the screen that starts the check is built.
 */
package com.allenex.update;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.openMain;
import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.allenex.CourseServer;
import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.AreaActivity;
import com.allenex.courseclient.fragment.SettingDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * The rule from courseServer() wraps every test. The second test still stops the server
	 * part-way through with CourseServer.stop().
	 */
	@Rule
	public final TestRule server = courseServer();

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = openMain(0);
	}

	/** Waits until the checks and downloads started so far have ended, then runs their results. */
	private static void settle() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Update threads are found only by this name prefix. If a thread were renamed,
				// settle would return at once and the assertions would run before any result
				// arrived.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getName().startsWith("UpdateManager-") && t.isAlive()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	private void checkFromSettings() throws Exception {
		main.findViewById(R.id.btn_free).performClick();
		// The button click only queues the dialog fragment's transaction. Without this flush,
		// findFragmentByTag returns null and the next line throws.
		main.getFragmentManager().executePendingTransactions();
		((SettingDialogFragment) main.getFragmentManager().findFragmentByTag("settingFragment")).getDialog()
				.findViewById(R.id.btnUpdateApp).performClick();
		settle();
	}

	@Test
	public void areaScreenOffersNewerVersionDownloadsWithProgressAndHandsItToInstaller() throws Exception {
		// setup() drives the activity to resumed, and the update check then starts on its own,
		// with no user action.
		AreaActivity area = Robolectric.buildActivity(AreaActivity.class).setup().get();
		settle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1,是否更新?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive click posted, so the progress dialog exists before it is
		// fetched as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The bar is held before settle() so its final value can be read once the download thread
		// has ended.
		ProgressBar bar = (ProgressBar) progress.findViewById(com.allenex.commom.R.id.update_progress);
		settle();
		assertEquals(100, bar.getProgress());
		Intent install = shadowOf(area).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded APK must match, byte for byte, the file the test server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/CourseClient-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionSaysLatestOnlyWhenAskedFromSettingsAndFailedCheckIsSilent() throws Exception {
		// Must be set before AreaActivity is built, since the automatic check reads the installed
		// versionCode when it runs.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		Robolectric.buildActivity(AreaActivity.class).setup();
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		checkFromSettings();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		CourseServer.stop();
		// Clears the previous "latest" toast, so the null check below can only pass if the failed
		// check showed nothing.
		ShadowToast.reset();
		checkFromSettings();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
