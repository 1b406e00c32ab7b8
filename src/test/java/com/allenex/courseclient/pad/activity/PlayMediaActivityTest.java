/*
 * Plays lectures in PlayMediaActivity the way a user reaches it from my courses, with
 * ShadowMediaPlayer given a length for each video source. Each test registers media and opens the
 * player through play, which clicks a class and a lecture and builds the started intent into an
 * activity. It then advances the main looper so that playback, study logging and switching between
 * lectures take place. Results are checked in the video view, the media controller from
 * GlobalModel, toasts, and the study log, listen history and download DAOs. The activity
 * controller is kept in player so tests can pause, resume and destroy it.
 */
package com.allenex.courseclient.pad.activity;

import static com.allenex.AppTestSupport.courseServer;
import static com.allenex.AppTestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.ModelDao;
import com.allenex.dao.ReclassDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.model.ListenHistory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PlayMediaActivityTest {

	@Rule
	public final TestRule server = courseServer();

	private MainActivity main;
	private ActivityController<PlayMediaActivity> player;

	@Before
	public void setUp() throws Exception {
		main = openMain(0);
	}

	/**
	 * Registers a source with the shadow player: the length in milliseconds and a 200 ms
	 * preparation delay.
	 */
	private static void media(String url, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 200));
	}

	/**
	 * The server URL of a lecture's remote playlist.
	 */
	private static String video(int cwId) {
		return com.allenex.network.NetWork.BASE_URL + "files/video/" + cwId + "/" + cwId + ".m3u8";
	}

	/** Taps class (group, child) in the tree and then its lecture, as the user does, and opens the player the app starts. */
	private PlayMediaActivity play(int group, int child, int lecture) {
		// Expanding the group first gives the child a flat list position; the class click then
		// fills the lecture list that the next click uses.
		ExpandableListView tree = (ExpandableListView) main.findViewById(R.id.courseList);
		tree.expandGroup(group);
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		ListView cws = (ListView) main.findViewById(R.id.cwsList);
		// A position click with no view. The started intent is fed to a new PlayMediaActivity,
		// which setup creates, starts and resumes.
		cws.performItemClick(null, lecture, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		player = Robolectric.buildActivity(PlayMediaActivity.class, intent).setup();
		return player.get();
	}

	/**
	 * Advances the looper clock by the given seconds, running every timer and posted task that
	 * falls due in that span.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String title(PlayMediaActivity a) {
		return ((TextView) a.findViewById(R.id.mc_title)).getText().toString();
	}

	private static VideoView videoView(PlayMediaActivity a) {
		return (VideoView) a.findViewById(R.id.videoView);
	}

	private Map<String, Integer> logged(String cwId) {
		return new StudyLogDao(main).getStudyLogByCwId(1, cwId);
	}

	@Test
	public void aLectureFromMyCoursesLogsItsMinutesOnceAndTheNextFollowsUntilTheLastCloses() {
		// class 102 of 2013: lectures 1021 (0 of 40 min) and 1022 (0 of 35 min)
		media(video(1021), 150);
		media(video(1022), 30);
		PlayMediaActivity a = play(0, 1, 0);
		assertEquals("第一讲 应纳税所得额", title(a));
		// 130 s is past two full minutes but 20 s short of the end, so the video must still be
		// playing.
		idle(130);
		assertTrue(videoView(a).isPlaying());
		// two full minutes: two study log rows of 60 s, and the class progress grows by 2
		assertEquals(2, new StudyLogDao(main).getStudyLogByUserId(1).get("2013").size());
		assertEquals(Integer.valueOf(120), logged("1021").get("listenedpos"));
		assertEquals("2", new ReclassDao(main).getReclassProgressByYear(1, "1101", "2013").get("102").get("listenedMinutes"));

		// Pausing stores the listen history for 1021, with a position in the 120 to 130 second
		// span already played.
		player.pause();
		ListenHistory h = new ModelDao(main).getListenHistorys(1).get(0);
		assertEquals(1021, h.getCwId());
		assertEquals(102, h.getReclassId());
		assertTrue(h.getListenedMillisecond() >= 120000 && h.getListenedMillisecond() <= 130000);
		player.resume();
		// The 25 s more pass the 150 s end of 1021.
		idle(25);
		// the end of 1021 opens 1022; the end of the last lecture closes the player with its toast
		assertEquals("第二讲 税收优惠", title(a));
		// The 35 s cover the 30 s of 1022 and its preparation delay.
		idle(35);
		assertEquals("没有下一讲视频可以切换", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		player.pause().stop().destroy();
		// After the player is destroyed, 1022 is the latest listen history.
		assertEquals(1022, new ModelDao(main).getListenHistorys(1).get(0).getCwId());
		// 30 s of 1022 make no full minute
		assertTrue(logged("1022").isEmpty());

		// my courses counts the 2 minutes once: in the lecture row and in the class progress (2 of 75)
		shadowOf(Looper.getMainLooper()).idle();
		// Switching to local courses and back reloads my courses. 2 of the class's 75 minutes (40
		// + 35) is 2.67%, shown as 2%, so the percentage is truncated, not rounded.
		main.findViewById(R.id.left_button2).performClick();
		main.findViewById(R.id.left_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView cws = (ListView) main.findViewById(R.id.cwsList);
		View row = cws.getAdapter().getView(0, null, cws);
		assertEquals("2", ((TextView) row.findViewById(R.id.list_listentime)).getText().toString());
		assertEquals("2%", ((TextView) main.findViewById(R.id.tv_perc)).getText().toString());
	}

	@Test
	public void aDownloadedLecturePlaysItsLocalCopyFromTheLastListenedMinute() {
		// lecture 2011 of class 201 (2014): 5 of 30 min listened, downloaded
		DownloadFile df = new DownloadFile(main);
		// A download row at 100% makes the player use the local folder named year_user_lecture
		// under the SD path.
		df.setUserid(1);
		df.setYear(2014);
		df.setReclassid(201);
		df.setCwid(2011);
		df.setCwurl(com.allenex.network.NetWork.BASE_URL + "files/page/2011.html");
		df.setVideourl(video(2011));
		df.setPercentage(100);
		new DownloadDao(main).insert(df);
		String folder = GlobalModel.getSdPath() + "2014_1_2011/";
		// Only the local playlist gets media info, 600 s long.
		media(folder + "2011.m3u8", 600);
		PlayMediaActivity a = play(1, 0, 0);
		idle(70);
		VideoView v = videoView(a);
		assertTrue(v.isPlaying());
		// Playback resumes at the 5 minutes already listened, which is 300 s. After 70 s of looper
		// time the position lies between 360 and 375 s.
		assertTrue(v.getCurrentPosition() >= 360000 && v.getCurrentPosition() < 375000);
		// Only one full minute was played in this session, so 60 is logged, not the position
		// playback resumed from.
		assertEquals(Integer.valueOf(60), logged("2011").get("listenedpos"));
		MediaController mc = (MediaController) GlobalModel.getInstance().getMediaController();
		// The lecture page is loaded from the local copy next to the playlist.
		assertEquals("file://" + folder + "2011.html", shadowOf(mc.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void swipeShowsTheLecturePageScreenOffPausesAndAnUnplayableNextLectureCloses() {
		// class 101 of 2013: lecture 1012 (10 of 25 min); the next, 1013, has no mobile video
		media(video(1012), 640);
		// Lecture 1012 resumes at its 10 listened minutes: 600 s of the 640 s video, leaving 40 s.
		PlayMediaActivity a = play(0, 0, 1);
		idle(5);
		VideoView v = videoView(a);
		MediaController mc = (MediaController) GlobalModel.getInstance().getMediaController();
		View page = mc.getWebView();
		assertEquals(View.INVISIBLE, page.getVisibility());
		// A right-to-left swipe across the video shows the lecture page.
		fling(a, 1000, 400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.getVisibility());
		// the narrowed video keeps to the left, the page sits on the right; the page button closes it
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
		assertEquals(0, ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
		mc.findViewById(R.id.mediacontroller_switch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, page.getVisibility());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().width);

		// Screen off pauses playback and unlocking resumes it; each broadcast gets a second of
		// looper time before the check.
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(1);
		assertFalse(v.isPlaying());
		a.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(1);
		assertTrue(v.isPlaying());

		// The 40 s more reach the end of 1012. 1013 has no mobile video, so the player shows a
		// toast and closes instead of switching.
		idle(40);
		assertEquals("下一讲视频不可以播放", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	/**
	 * Sends a 40 ms horizontal drag at y = 400 from x = from through the midpoint to x = to; with
	 * 1000 and 400 it moves 600 pixels to the left.
	 */
	private static void fling(PlayMediaActivity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 400, 0));
	}
}
