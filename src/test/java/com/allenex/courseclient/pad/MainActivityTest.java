/*
 * Checks MainActivity's tab bar, which shows one of three support fragments at a time, along with
 * its settings button, the double back press that exits, and the start tab after an offline login.
 * shown reports which fragments are visible in the fixed order my courses, local courses, records.
 * click idles the main looper so each fragment transaction finishes before the next read.
 */
package com.allenex.courseclient.pad;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.allenex.courseclient.fragment.LoginDialogFragment;
import com.allenex.courseclient.fragment.SettingDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public final TestRule server = courseServer();

	private static boolean[] shown(MainActivity main) {
		boolean[] s = new boolean[3];
		int[] ids = { R.id.mycourcefragment, R.id.localcourcefragment, R.id.recordfragment };
		for (int i = 0; i < 3; i++) {
			// All three fragments must exist; a missing one throws here instead of counting as
			// hidden.
			Fragment f = main.getSupportFragmentManager().findFragmentById(ids[i]);
			s[i] = !f.isHidden();
		}
		return s;
	}

	private static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsSwitchFragmentsSettingsOpenAndBackTwiceLeaves() throws Exception {
		MainActivity main = openMain(0);
		assertEquals("北京会计继续教育", ((TextView) main.findViewById(R.id.menu)).getText().toString());
		assertEquals("[true, false, false]", java.util.Arrays.toString(shown(main)));
		click(main, R.id.left_button2);
		assertEquals("[false, true, false]", java.util.Arrays.toString(shown(main)));
		click(main, R.id.left_button3);
		assertEquals("[false, false, true]", java.util.Arrays.toString(shown(main)));
		click(main, R.id.left_button1);
		assertEquals("[true, false, false]", java.util.Arrays.toString(shown(main)));

		click(main, R.id.btn_free);
		// Settings go through the framework fragment manager while tabs use the support one, so
		// that manager is flushed on its own.
		main.getFragmentManager().executePendingTransactions();
		assertTrue(main.getFragmentManager().findFragmentByTag("settingFragment") instanceof SettingDialogFragment);

		// The first back press is consumed with a hint toast; only a second press finishes the
		// activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void offlineLoginStartsOnLocalCoursesAndFirstTabAsksToLogInOnline() throws Exception {
		// With login type 1 the app starts on local courses.
		MainActivity main = openMain(1);
		assertEquals("[false, true, false]", java.util.Arrays.toString(shown(main)));
		// The first tab needs an online login, so the click only asks, and the visible fragment
		// stays the same. The positive button then adds the login dialog to the support fragment
		// manager once its pending transactions are executed.
		click(main, R.id.left_button1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("目前为离线登录状态，是否在线登录？", shadowOf(ask).getMessage().toString());
		assertEquals("[false, true, false]", java.util.Arrays.toString(shown(main)));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.getSupportFragmentManager().executePendingTransactions();
		LoginDialogFragment login = (LoginDialogFragment) main.getSupportFragmentManager().findFragmentByTag("loginFragment");
		assertNotNull(login);
		assertEquals(1, login.getLoginType());
	}
}
