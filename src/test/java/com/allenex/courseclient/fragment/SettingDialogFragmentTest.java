/*
 * Covers the settings dialog that MainActivity opens from its settings button: logging out, the
 * about and FAQ entries, sending a suggestion, and the per-user mobile data reminder. openSettings
 * finds the SettingDialogFragment by its tag and returns its dialog, whose views the tests click.
 * Results are read from the download queue in GlobalModel, from started intents, toasts and
 * SharedPreferences, and from the server's suggestions list.
 */
package com.allenex.courseclient.fragment;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.openMain;
import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.AreaActivity;
import com.allenex.courseclient.pad.activity.QAActivity;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.network.NetWork;
import com.allenex.newdownload.DownloadRunable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingDialogFragmentTest {

	@Rule
	public final TestRule server = courseServer();

	private MainActivity main;

	/** Opens the settings panel from the main screen's settings button. */
	private AlertDialog openSettings() {
		// The dialog fragment is added through the framework FragmentManager, not the support one,
		// so its pending transaction is executed there before the lookup by tag.
		main.findViewById(R.id.btn_free).performClick();
		main.getFragmentManager().executePendingTransactions();
		idle();
		return (AlertDialog) ((SettingDialogFragment) main.getFragmentManager().findFragmentByTag("settingFragment")).getDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		main = openMain(0);
	}

	@Test
	public void logOutClearsDownloadQueueAndGoesBackToAreas() {
		// Seeds the shared download queue with one waiting task and one failed task, so logout has
		// something to clear.
		DownloadRunable queue = GlobalModel.getInstance().getmDownloadRunable();
		queue.setContext(main);
		DownloadFile waiting = new DownloadFile(main);
		waiting.setDownloadState(DownloadRunable.STATE_WAIT);
		queue.getTasks().add(waiting);
		queue.getFailTasks().add(new DownloadFile(main));
		openSettings().findViewById(R.id.btnExitSetting).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要退出？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(queue.getTasks().isEmpty());
		assertTrue(queue.getFailTasks().isEmpty());
		// The waiting task is switched to paused as well as dropped from the queue.
		assertEquals(DownloadRunable.STATE_PAUSE, waiting.getDownloadState());
		assertEquals(AreaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutShowsManifestVersionAndFaqOpens() {
		AlertDialog settings = openSettings();
		settings.findViewById(R.id.layout1).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本  v1.0", ((TextView) about.findViewById(R.id.tv5)).getText().toString());
		settings.findViewById(R.id.layout4).performClick();
		assertEquals(QAActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void suggestionReachesServerAndEmptyOneIsRefused() throws Exception {
		openSettings().findViewById(R.id.layout3).performClick();
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) send.findViewById(R.id.ed_msg);
		// Text made only of spaces counts as empty and is refused with a dialog; the server's list
		// read below holds only the later text.
		text.setText("   ");
		send.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写留言信息...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		text.setText("希望增加更多课程");
		send.findViewById(R.id.btn_submit).performClick();
		// Submission is asynchronous; on success the field is cleared and the dialog dismissed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "提交成功,感谢您对示例学堂的支持!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("提交成功,感谢您对示例学堂的支持!", ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());
		assertFalse(send.isShowing());
		// Reads back what the server stored: one JSON array holding the single non-blank
		// suggestion from user 1.
		InputStream in = new URL(NetWork.BASE_URL + "suggestions").openStream();
		String stored = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertEquals("[{\"userId\": 1, \"suggestion\": \"希望增加更多课程\"}]", stored);
	}

	@Test
	public void mobileDataReminderSwitchIsStoredPerUser() {
		SharedPreferences sp = main.getSharedPreferences("3gnotify", Context.MODE_PRIVATE);
		// Keys are the user id followed by _3gnotify; user 2's true value must survive user 1's
		// changes.
		sp.edit().putBoolean("1_3gnotify", false).putBoolean("2_3gnotify", true).commit();
		Switch sw = (Switch) openSettings().findViewById(R.id.switch3g);
		assertFalse(sw.isChecked());
		sw.setChecked(true);
		assertEquals("3G提醒已打开!", ShadowToast.getTextOfLatestToast());
		assertTrue(sp.getBoolean("1_3gnotify", false));
		sw.setChecked(false);
		assertEquals("3G提醒已关闭!", ShadowToast.getTextOfLatestToast());
		assertFalse(sp.getBoolean("1_3gnotify", true));
		assertTrue(sp.getBoolean("2_3gnotify", false));

		// Switching the current user and opening a new dialog shows that the switch reads the key
		// of whoever is logged in.
		User.getInstance().setUserID_m(2);
		assertTrue(((Switch) openSettings().findViewById(R.id.switch3g)).isChecked());
	}
}
