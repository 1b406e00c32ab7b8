/*
 * Wraps an io.vov.vitamio MediaPlayer that is created anew for each path: openVideo releases the
 * old one, wires the internal listeners and prepares asynchronously, and mPreparedListener then
 * applies the pending seek and start. mPrepared guards every call into the player, so position,
 * duration and seek fall back to stored values before preparation. The tick runnable on the
 * main-thread handler counts played seconds, and stopCounting or release end the count together
 * with keep-screen-on. The id setters must be called before playback so that study-log broadcasts
 * carry those ids.
 */
package io.vov.vitamio.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.allenex.commom.R;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

/**
 * Plays a lecture as soon as it is prepared. The player is opened on setVideoPath and gets the
 * surface whenever it exists. Played seconds are counted while playing (kept over a pause); each
 * full minute played is broadcast once to the study-log receivers (listenedPos 60), so a log row
 * and the +1 minute of class progress stand for the same minute. Less than a minute left when the
 * lecture is stopped or changed is not logged.
 */
public class VideoView extends SurfaceView {
	private static final String ACTION_STUDYLOG = "com.allenex.action.studylog";
	private static final int LOG_SECONDS = 60;

	private String mPath;
	private MediaPlayer mMediaPlayer;
	private boolean mPrepared;
	private boolean mStartWhenPrepared;
	/**
	 * Position in ms to seek to once prepared; 0 means none, so a seek to 0 requested before
	 * preparation is not replayed.
	 */
	private long mSeekWhenPrepared;
	private SurfaceHolder mSurfaceHolder;
	private MediaController mMediaController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

	private String userid, year, cwid, reclassid;
	private int listenedMinutes;
	/**
	 * Runs from 0 to 60; sendStudyLog and release set it back to 0.
	 */
	private int playedSeconds;
	private Handler handler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				// The pre-increment fires at exactly 60 and sendStudyLog resets the count, so 150
				// seconds of playing send two logs and carry 30 seconds over.
				if (++playedSeconds == LOG_SECONDS) {
					sendStudyLog();
				}
				// Stops rescheduling once playback is no longer playing, e.g. at completion; start
				// posts the tick again.
				handler.postDelayed(this, 1000);
			}
		}
	};

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The holder is kept for players opened later and is handed at once to a player
				// that already exists.
				mSurfaceHolder = holder;
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The player is told the surface is gone, so it stops drawing to it.
				mSurfaceHolder = null;
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(null);
				}
			}
		});
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setCwid(String cwid) {
		this.cwid = cwid;
	}

	public void setReclassid(String reclassid) {
		this.reclassid = reclassid;
	}

	public void setListenedMinutes(int listenedMinutes) {
		this.listenedMinutes = listenedMinutes;
	}

	public void setVideoPath(String path) {
		mPath = path;
		// A new path drops any seek pending for the previous one; callers seek after this call, as
		// switchVideo does.
		mSeekWhenPrepared = 0;
		openVideo();
		// release() inside openVideo clears this flag, so it has to be set afterwards for
		// onPrepared to start playback.
		mStartWhenPrepared = true;
	}

	private void openVideo() {
		// Releasing first stops the tick, zeroes the played seconds and resets the prepared flags.
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		if (mOnBufferingUpdateListener != null) {
			mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		}
		try {
			mMediaPlayer.setDataSource(mPath);
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A bad path or data source goes through the same error dialog as a playback error.
			mErrorListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void setMediaController(MediaController controller) {
		// The controller is added to this view's parent and fills it, so it lies over the video;
		// this view must already have a parent.
		mMediaController = controller;
		((ViewGroup) getParent()).addView(controller, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void start() {
		// Before preparation this only records the request; onPrepared calls start again.
		mStartWhenPrepared = true;
		if (mPrepared && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			setKeepScreenOn(true);
			// Removing before posting keeps a single tick chain when start is called repeatedly.
			handler.removeCallbacks(tick);
			handler.postDelayed(tick, 1000);
		}
	}

	public void pause() {
		mStartWhenPrepared = false;
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
		stopCounting();
	}

	public void resume() {
		start();
	}

	public void stopPlayback() {
		release();
	}

	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public long getCurrentPosition() {
		// Before preparation the pending seek is reported as the position, so the controller shows
		// where playback will begin.
		return mPrepared ? mMediaPlayer.getCurrentPosition() : mSeekWhenPrepared;
	}

	long getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	public void seekTo(long msec) {
		if (mPrepared) {
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Not consumed, so the activity's gesture detector still sees the swipe.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mMediaController != null) {
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			} else {
				mMediaController.show();
			}
		}
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	private void release() {
		stopCounting();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		playedSeconds = 0;
		mPrepared = false;
		mStartWhenPrepared = false;
	}

	private void stopCounting() {
		handler.removeCallbacks(tick);
		setKeepScreenOn(false);
	}

	private void sendStudyLog() {
		Intent intent = new Intent(ACTION_STUDYLOG);
		intent.setPackage(getContext().getPackageName());
		intent.putExtra("userid", userid);
		intent.putExtra("year", year);
		intent.putExtra("reclassid", reclassid);
		intent.putExtra("cwid", cwid);
		// Each broadcast carries exactly LOG_SECONDS, never the playback position.
		intent.putExtra("listenedPos", LOG_SECONDS);
		playedSeconds = 0;
		getContext().sendBroadcast(intent);
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPrepared = true;
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
			}
			if (mStartWhenPrepared) {
				start();
			}
			// The outside listener runs after the pending seek and start have been applied.
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Cleared so that a later prepare does not start on its own; the partial minute stays
			// in playedSeconds until release.
			mStartWhenPrepared = false;
			stopCounting();
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mp, int what, int extra) {
			stopCounting();
			// Marks the player as unusable, so isPlaying and the other guarded calls stop touching
			// it.
			mPrepared = false;
			mStartWhenPrepared = false;
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.vitamio_videoview_error_title)
					.setMessage(what == android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
							? R.string.vitamio_videoview_error_text_invalid_progressive_playback
							: R.string.vitamio_videoview_error_text_unknown)
					.setPositiveButton(R.string.vitamio_videoview_error_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing the dialog reports completion to the outside listener, so
							// the screen handles an error like the end of the lecture.
							if (mOnCompletionListener != null) {
								mOnCompletionListener.onCompletion(mp);
							}
						}
					}).setCancelable(false).show();
			return true;
		}
	};
}
