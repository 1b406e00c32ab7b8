package com.allenex.courseclient.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.allenex.CourseServer;
import com.allenex.courseclient.fragment.LoginDialogFragment;
import com.allenex.courseclient.fragment.SettingDialogFragment;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Logs user 1 of area 1101 in as LoginDialogFragment does, on Wi-Fi, and opens the main screen. */
	public static MainActivity openMain(int loginType) throws InterruptedException {
		User.getInstance().setUserID_m(1);
		User.getInstance().setUserName("zhangsan");
		GlobalModel.getInstance().setAreaCode("1101");
		GlobalModel.getInstance().setAreaname("北京");
		GlobalModel.getInstance().setLoginType(loginType);
		GlobalModel.AREA_LOGINTYPE = 1;
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("areaName", "北京");
		GlobalModel.getInstance().setCourses(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		long deadline = System.currentTimeMillis() + 10000;
		while (loginType == 0 && GlobalModel.getInstance().getCourses() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static boolean[] shown(MainActivity main) {
		boolean[] s = new boolean[3];
		int[] ids = { R.id.mycourcefragment, R.id.localcourcefragment, R.id.recordfragment };
		for (int i = 0; i < 3; i++) {
			Fragment f = main.getSupportFragmentManager().findFragmentById(ids[i]);
			s[i] = !f.isHidden();
		}
		return s;
	}

	private static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		CourseServer.start();
	}

	@After
	public void tearDown() {
		CourseServer.stop();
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
		main.getFragmentManager().executePendingTransactions();
		assertTrue(main.getFragmentManager().findFragmentByTag("settingFragment") instanceof SettingDialogFragment);

		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void offlineLoginStartsOnLocalCoursesAndFirstTabAsksToLogInOnline() throws Exception {
		MainActivity main = openMain(1);
		assertEquals("[false, true, false]", java.util.Arrays.toString(shown(main)));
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
