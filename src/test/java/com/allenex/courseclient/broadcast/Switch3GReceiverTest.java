/*
 * These tests check the mobile-data warning dialog shown after a connectivity change, both on the
 * main screen and in the player. switchTo() sets the network, sends CONNECTIVITY_ACTION, idles the
 * looper, and then filters every dialog shown so far by the warning text. Counts are therefore
 * cumulative within a test. The per-user "1_3gnotify" flag in the "3gnotify" preferences is set
 * before each scenario to fix how the warning behaves.
 */
package com.allenex.courseclient.broadcast;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.network;
import static com.allenex.AppTestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.activity.PlayMediaActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Switch3GReceiverTest {

	@Rule
	public final TestRule server = courseServer();

	private static final String WARNING = "您目前为2G/3G连接状态，继续使用可能会产生较大的数据流量费用（由电信运营商收取），建议您在WIFI无线网络下使用";

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = openMain(0);
	}

	/** The connection changes to the given type and the system announces it; returns the warnings shown so far. */
	private static List<AlertDialog> switchTo(int type) {
		network(type);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		List<AlertDialog> warnings = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && WARNING.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				warnings.add((AlertDialog) d);
			}
		}
		return warnings;
	}

	@Test
	public void mainScreenWarnsOnceOnMobileDataAndFollowsUserSetting() throws Exception {
		// Wi-Fi raises no warning, and the first switch to mobile raises exactly one.
		assertEquals(0, switchTo(ConnectivityManager.TYPE_WIFI).size());
		List<AlertDialog> warnings = switchTo(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, warnings.size());
		warnings.get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming closes the dialog but leaves the main screen running.
		assertFalse(warnings.get(0).isShowing());
		assertFalse(main.isFinishing());
		// The count is cumulative, so 1 means the repeated switch to mobile added no second
		// warning.
		assertEquals(1, switchTo(ConnectivityManager.TYPE_MOBILE).size());

		// With user 1's flag off, a newly opened main screen also shows no new warning, and the
		// total stays 1.
		main.getSharedPreferences("3gnotify", Context.MODE_PRIVATE).edit().putBoolean("1_3gnotify", false).commit();
		openMain(0);
		assertEquals(1, switchTo(ConnectivityManager.TYPE_MOBILE).size());
	}

	@Test
	public void playerWarningCanCloseThePlayer() {
		// The flag is set on before the player is built. With it on, the positive button of the
		// warning finishes the player.
		main.getSharedPreferences("3gnotify", Context.MODE_PRIVATE).edit().putBoolean("1_3gnotify", true).commit();
		PlayMediaActivity player = Robolectric.buildActivity(PlayMediaActivity.class,
				new Intent(main, PlayMediaActivity.class)).setup().get();
		List<AlertDialog> warnings = switchTo(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, warnings.size());
		AlertDialog warning = warnings.get(0);
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}
}
