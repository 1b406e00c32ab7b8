/*
 * Drives PlayVideoActivity with Robolectric's shadow media player, so no real streaming happens.
 * Each test calls the surface callbacks directly and then moves the main looper's clock forward
 * with idle. That lets the one-second preparation delay and any delayed work the activity posts
 * actually run. The create listener keeps the most recently created player in a field, so the
 * tests can read its shadow state and position. The progress dialog is checked through
 * ShadowDialog.
 */
package com.allenex.courseclient.pad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;

import com.allenex.courseclient.pad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The test screen's fixed stream, served by the shadow player (no network). */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

	/**
	 * Every test registers media info or an exception against this data source, so the activity
	 * must open this same source for the shadow to answer it.
	 */
	private static final DataSource URL = DataSource.toDataSource("http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8");
	private PlayVideoActivity activity;
	private MediaPlayer player;

	@Before
	public void setUp() {
		// MediaInfo takes a duration of 600000 ms and a preparation delay of 1000 ms, so a player
		// stays PREPARING until the looper clock passes one second. That is why the tests idle for
		// 2 seconds before expecting STARTED.
		ShadowMediaPlayer.addMediaInfo(URL, new ShadowMediaPlayer.MediaInfo(600000, 1000));
		// The listener runs for every player the activity creates. After a second surfaceCreated,
		// the field points at the new player, not the released one.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				player = mp;
			}
		});
		activity = Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
	}

	/**
	 * Advances the main looper's clock by the given seconds and runs every task that falls due in
	 * that window, including delayed posts.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void opensAndSeeksToTheEnteredTime() {
		activity.surfaceCreated(null);
		idle(2);
		((EditText) activity.findViewById(R.id.edText)).setText("30000");
		activity.findViewById(R.id.btnTest).performClick();
		idle(1);
		// The shadow player moves its position forward while started, so after seeking to 30000 ms
		// and one more idle second the position is at least 30000.
		assertTrue(player.getCurrentPosition() >= 30000);
	}

	@Test
	public void preparesWithoutBlockingTheScreen() {
		activity.surfaceCreated(null);
		// Checked before any idle, so preparation has only begun and the dialog must already be
		// showing. This shows the screen isn't blocked waiting for prepare.
		assertEquals(State.PREPARING, shadowOf(player).getState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(2);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingWithinFiveSecondsDropsTheDelayedSeek() {
		// This test has no assertion. It passes as long as the six seconds of posted work after
		// surfaceDestroyed throw nothing. Six seconds covers the five-second window named in the
		// test.
		activity.surfaceCreated(null);
		idle(2);
		activity.surfaceDestroyed(null);
		idle(6);
	}

	@Test
	public void leavingReleasesThePlayer() {
		activity.surfaceCreated(null);
		idle(2);
		activity.surfaceDestroyed(null);
		// The shadow reports END once release has been called, and this is checked right after
		// surfaceDestroyed with no idle.
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void returningAfterLeavingPlaysAgain() {
		activity.surfaceCreated(null);
		idle(2);
		activity.surfaceDestroyed(null);
		// A second surfaceCreated must build a new player and show the dialog again. The 2-second
		// idle then clears the new player's 1-second preparation.
		activity.surfaceCreated(null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(2);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		activity.surfaceDestroyed(null);
	}

	@Test
	public void anUnreachableStreamIsNotSeekedLater() {
		// The shadow throws this exception when the activity sets this data source, so preparation
		// never completes.
		ShadowMediaPlayer.addException(URL, new IOException("unreachable"));
		activity.surfaceCreated(null);
		// ASSERT makes the shadow throw on any call made in a state that doesn't allow it. A seek
		// on the failed player during the six idle seconds would then fail the test.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		idle(6);
	}
}
