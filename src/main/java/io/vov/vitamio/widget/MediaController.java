/*
 * Inflates the overlay controls and wires every button and both seek bars to two shared listeners.
 * mHandler drives visibility: show posts mShowProgress, which refreshes times, seek bar and play
 * icon once a second while the controls are showing, and mFadeOut, which hides them after the
 * timeout. The playing lecture is tracked as three indexes into GlobalModel's courses, which
 * switchVideo moves and uses to load the next video and page into the VideoView. A VideoView must
 * be attached before playback, seeking or switching is used.
 */
package io.vov.vitamio.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.commom.R;
import com.allenex.courseclient.pad.activity.PlayMediaActivity;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.GlobalModel;
import com.allenex.model.ReClass;
import com.allenex.model.User;
import com.allenex.util.NetWorkUtil;

import java.util.List;
import java.util.Locale;

/**
 * Controls laid over the video (added beside it by VideoView.setMediaController): title, back,
 * play/pause, seek bar with times, volume, previous/next lecture of the class, and the lecture
 * page (courseView) that opens beside the video.
 */
public class MediaController extends FrameLayout {
	public static int CLASS_TYPE;
	public static final int CLASS_TYPE_MYCOURCE = 1;
	private static final int DEFAULT_TIMEOUT = 3000;
	/**
	 * Broadcast action sent by the switch button; the "show" extra carries the new page state as
	 * the string "true" or "false".
	 */
	private static final String SHOWACTION = "com.allenex.action.courseview";

	private VideoView mPlayer;
	private TextView mTitle, mCurrentTime, mEndTime;
	private SeekBar mProgress, mAudioBar;
	private ImageView mPauseButton;
	private View mLastButton, mNextButton;
	private WebView mWebView;
	private AudioManager mAM;
	private boolean mShowing, mDragging, mPageShown, mHideLastAndNext;
	/**
	 * Index into GlobalModel's courses, that course's reclasses and that reclass's courseware
	 * list; they must match the lecture that is playing, because switchVideo steps from
	 * mCourseWareIndex.
	 */
	private int mCourseIndex, mReclassIndex, mCourseWareIndex;
	private String mVideoUrl;
	private Handler mHandler = new Handler();

	public MediaController(Context context) {
		this(context, R.layout.mediacontroller);
	}

	MediaController(Context context, int layout) {
		super(context);
		LayoutInflater.from(context).inflate(layout, this);
		mTitle = (TextView) findViewById(R.id.mc_title);
		mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
		mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
		mAudioBar = (SeekBar) findViewById(R.id.audio_seekbar);
		mPauseButton = (ImageView) findViewById(R.id.mediacontroller_play_pause);
		mLastButton = findViewById(R.id.mediacontroller_back);
		mNextButton = findViewById(R.id.mediacontroller_forward);
		mWebView = (WebView) findViewById(R.id.courseView);
		// JavaScript is turned on for the lecture page, and a plain WebViewClient keeps followed
		// links inside this WebView.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The seek bar works in thousandths of the duration, which setProgress and
		// onProgressChanged both assume.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		mAudioBar.setMax(mAM.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mAudioBar.setOnSeekBarChangeListener(mSeekListener);
		mPauseButton.setOnClickListener(mClickListener);
		mLastButton.setOnClickListener(mClickListener);
		mNextButton.setOnClickListener(mClickListener);
		findViewById(R.id.btn_back).setOnClickListener(mClickListener);
		findViewById(R.id.btn_audio).setOnClickListener(mClickListener);
		findViewById(R.id.mediacontroller_switch).setOnClickListener(mClickListener);
		setVisibility(INVISIBLE);
	}

	public void setVideoView(VideoView player) {
		mPlayer = player;
		// Refreshes the times and the play icon at once; before preparation the duration is -1, so
		// the bar stays where it is and the end time reads 00:00.
		setProgress();
	}

	/**
	 * true: the video fills the screen; false: it leaves the right part to the lecture page.
	 */
	public void setVideoView(boolean full) {
		ViewGroup.LayoutParams lp = mPlayer.getLayoutParams();
		// With the page shown, the video gets this controller's width minus the WebView's width,
		// both as currently laid out, e.g. 1280 − 480 = 800 px.
		lp.width = full ? ViewGroup.LayoutParams.MATCH_PARENT : getWidth() - mWebView.getWidth();
		mPlayer.setLayoutParams(lp);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setCourseIndex(int courseIndex) {
		mCourseIndex = courseIndex;
	}

	public void setReclassIndex(int reclassIndex) {
		mReclassIndex = reclassIndex;
	}

	public void setCourseWareIndex(int courseWareIndex) {
		mCourseWareIndex = courseWareIndex;
	}

	public void setVideoUrl(String videoUrl) {
		mVideoUrl = videoUrl;
	}

	public void setUrl(String url) {
		mWebView.loadUrl(url);
	}

	public WebView getWebView() {
		return mWebView;
	}

	/** Marks the lecture page as open, so the switch button closes it next. */
	public void setShow(boolean show) {
		mPageShown = show;
	}

	public void hideLastAndNext(boolean hide) {
		mHideLastAndNext = hide;
		mLastButton.setVisibility(hide ? GONE : VISIBLE);
		mNextButton.setVisibility(hide ? GONE : VISIBLE);
	}

	/**
	 * Plays the lecture step places after the current one in the same class (-1 previous, 1 next).
	 * 
	 * @return 0 no such lecture (or previous/next are hidden), 1 it can't be played here (no
	 *         mobile video, or neither downloaded nor online), 2 switched
	 */
	public int switchVideo(int step) {
		if (mHideLastAndNext) {
			return 0;
		}
		// The course and reclass indexes must be valid for GlobalModel's current lists; only the
		// stepped courseware index is range-checked below.
		Course course = GlobalModel.getInstance().getCourses().get(mCourseIndex);
		ReClass reclass = course.getReclasses().get(mReclassIndex);
		List<CourseWare> cws = reclass.getCws();
		int index = mCourseWareIndex + step;
		if (index < 0 || index >= cws.size()) {
			return 0;
		}
		CourseWare cw = cws.get(index);
		String videoUrl = cw.getCwVideoUrl();
		if (videoUrl == null || "".equals(videoUrl) || videoUrl.endsWith("null")) {
			return 1;
		}
		int userId = User.getInstance().getUserID_m();
		String videoPath = videoUrl;
		String pageUrl = cw.getCwUrl();
		// A finished download plays from the folder year_userid_cwid under GlobalModel's SD path,
		// taking the last path segment of both the video URL and the page URL, e.g. year 2013,
		// user 7, cw 31 and .../a.mp4 give sdPath + 2013_7_31/a.mp4. Otherwise the online URLs are
		// used, which needs a connection.
		if (new DownloadDao(getContext()).hasDownloadFinish(course.getYear(), reclass.getReclassId(), userId, cw)) {
			String folder = GlobalModel.getSdPath() + course.getYear() + "_" + userId + "_" + cw.getCwId() + "/";
			videoPath = folder + videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
			pageUrl = "file://" + folder + pageUrl.substring(pageUrl.lastIndexOf("/") + 1);
		} else if (!NetWorkUtil.isNetworkConnected(getContext())) {
			return 1;
		}
		// The seconds already logged here count as listened minutes, as when the player opens.
		int listened = cw.getListenedMinutes();
		Integer logged = new StudyLogDao(getContext()).getStudyLogByCwId(userId, String.valueOf(cw.getCwId())).get("listenedpos");
		if (logged != null) {
			// Each logged row counts for at least one minute: logged seconds below 60 are raised
			// to 60, then whole minutes are added, e.g. 150 logged seconds add 2.
			listened += Math.max(logged, 60) / 60;
		}
		// State changes only after every check has passed, so a refused switch leaves the current
		// lecture playing.
		mCourseWareIndex = index;
		mPlayer.stopPlayback();
		mPlayer.setCwid(String.valueOf(cw.getCwId()));
		mPlayer.setListenedMinutes(listened);
		setTitle(cw.getCwName());
		setVideoUrl(videoPath);
		setUrl(pageUrl);
		mPlayer.setVideoPath(videoPath);
		// Resumes at the listened minute only when the lecture is partly heard, e.g. 12 of 45
		// minutes seeks to 720000 ms, while 0, or 45 and above, start from the beginning; the seek
		// waits until the player is prepared.
		if (listened > 0 && listened < cw.getTotalMinutes()) {
			mPlayer.seekTo(listened * 60 * 1000L);
		}
		((PlayMediaActivity) getContext()).setCurrCourseWare(cw);
		return 2;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** Shows the controls, and hides them after timeout ms (0: stay). */
	public void show(int timeout) {
		setVisibility(VISIBLE);
		mShowing = true;
		// Removing before posting keeps a single progress loop and restarts the fade timer, so
		// repeated show calls extend the timeout instead of stacking hides.
		mHandler.removeCallbacks(mShowProgress);
		mHandler.post(mShowProgress);
		mHandler.removeCallbacks(mFadeOut);
		if (timeout != 0) {
			mHandler.postDelayed(mFadeOut, timeout);
		}
	}

	void hide() {
		setVisibility(INVISIBLE);
		mShowing = false;
		mHandler.removeCallbacks(mShowProgress);
	}

	boolean isShowing() {
		return mShowing;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacksAndMessages(null);
	}

	private void setProgress() {
		// Skipped while the user drags, so the timer does not pull the thumb back under the
		// finger.
		if (mPlayer == null || mDragging) {
			return;
		}
		long position = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		if (duration > 0) {
			// 1000L keeps the product a long, e.g. 90,000 ms of 600,000 ms sets 150 of 1000.
			mProgress.setProgress((int) (1000L * position / duration));
		}
		mCurrentTime.setText(format(position));
		mEndTime.setText(format(Math.max(duration, 0)));
		mPauseButton.setImageResource(mPlayer.isPlaying() ? R.drawable.mc_zt : R.drawable.mc_bf);
	}

	/**
	 * Whole seconds only; an hour or more adds an hour field, e.g. 3725000 ms is 1:02:05 and
	 * 125000 ms is 02:05.
	 */
	private static String format(long ms) {
		long s = ms / 1000;
		if (s >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	private void switchTo(int step) {
		String which = step < 0 ? "上一讲" : "下一讲";
		int result = switchVideo(step);
		if (result == 0) {
			Toast.makeText(getContext(), "没有" + which + "视频可以切换", Toast.LENGTH_LONG).show();
		} else if (result == 1) {
			Toast.makeText(getContext(), which + "视频不可以播放", Toast.LENGTH_LONG).show();
		}
	}

	private Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (mShowing) {
				// Reschedules itself every second only while showing; hide clears mShowing, which
				// ends the chain.
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mediacontroller_play_pause:
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				break;
			case R.id.mediacontroller_back:
				switchTo(-1);
				break;
			case R.id.mediacontroller_forward:
				switchTo(1);
				break;
			case R.id.btn_back:
				((Activity) getContext()).finish();
				// Returns without calling show, so a finishing activity does not bring the
				// controls back.
				return;
			case R.id.btn_audio:
				// The bar is synced to the current stream volume before it is toggled, so a volume
				// change made with the hardware keys shows up.
				mAudioBar.setProgress(mAM.getStreamVolume(AudioManager.STREAM_MUSIC));
				mAudioBar.setVisibility(mAudioBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
				break;
			case R.id.mediacontroller_switch:
				// Opens or closes the lecture page beside the video (WebViewReceiver shows it).
				setVideoView(mPageShown);
				// setVideoView got the state before this flip: an open page gives the video full
				// width back, and a closed one narrows the video.
				mPageShown = !mPageShown;
				getContext().sendBroadcast(new Intent(SHOWACTION).setPackage(getContext().getPackageName())
						.putExtra("show", String.valueOf(mPageShown)));
				return;
			}
			show(DEFAULT_TIMEOUT);
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
			show(0);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Programmatic updates from setProgress and from the volume sync are ignored, so only
			// real drags seek or change the volume.
			if (!fromUser) {
				return;
			}
			if (bar == mAudioBar) {
				mAM.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				return;
			}
			long duration = mPlayer.getDuration();
			if (duration > 0) {
				// Maps thousandths back to milliseconds, e.g. progress 250 of a 600000 ms video
				// seeks to 150000 ms; seeking happens all through the drag.
				long position = duration * progress / 1000;
				mPlayer.seekTo(position);
				mCurrentTime.setText(format(position));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			show(DEFAULT_TIMEOUT);
		}
	};
}
