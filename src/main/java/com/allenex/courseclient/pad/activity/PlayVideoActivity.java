/*
 * Plays a fixed test stream with the platform MediaPlayer on a SurfaceView. Nothing plays until
 * the surface exists: surfaceCreated builds the player, registers this activity for all its
 * callbacks and calls play, and surfaceDestroyed releases the player, cancels the timer and drops
 * the dialog. Once prepared, playback starts, and a message five seconds later makes
 * handleProgress seek to 100000 ms. The button seeks to the millisecond value typed in the text
 * field, and the remaining callbacks only log.
 */
package com.allenex.courseclient.pad.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.allenex.courseclient.pad.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayVideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
		 View.OnClickListener {

	private SurfaceView mSurfaceView;
	private VideoView mVideoView;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlayer;
	private ProgressDialog mProgressDialog;

	/**
	 * Runs mTimerTask every TIMER_PERIOD (1000 ms) from initView until surfaceDestroyed cancels
	 * it.
	 */
	private Timer mTimer = new Timer();

	private static long TIMER_PERIOD = 1 * 1000;
	private EditText edText;
	private Button btnTest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playvideo);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The dialog is created only if absent; onPrepared hides it and surfaceDestroyed cancels
		// and nulls it.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, "正在打开视频,请稍候", true);
		}
		mProgressDialog.show();
		// A delay of 0 starts the task at once.
		mTimer.schedule(mTimerTask, 0, TIMER_PERIOD);
		btnTest = (Button) findViewById(R.id.btnTest);
		edText = (EditText) findViewById(R.id.edText);
		btnTest.setOnClickListener(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A fresh player is made for each new surface because surfaceDestroyed releases the
		// previous one and nulls the field.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDisplay(mSurfaceHolder);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		// Recreates the dialog when an earlier surfaceDestroyed has set it to null.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, "正在打开视频,请稍候", true);
		}
		play(videoTestUrl);
	}

	/**
	 * reset() allows the player to be reused. prepareAsync() returns at once; onPrepared starts
	 * playback and posts the delayed message 5 s later. Failures are only logged, and no message is
	 * posted for them.
	 */
	private void play(String videoUrl) {
		mMediaPlayer.reset();

		try {
			mMediaPlayer.setDataSource(videoUrl);
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Drops the pending seek message before the player is released and nulled, so
		// handleProgress does not run against a null player.
		handleProgress.removeMessages(0);
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mProgressDialog.cancel();
		mProgressDialog = null;
		Log.i("test", "surfaceDestroyed");
	}

	private TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			Log.i("test", "TimerTask execut");
			// The task only logs.
			if (mMediaPlayer == null) {

			}

		}
	};

	private Handler handleProgress = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 1 * 100000 ms is a jump to the 100-second mark.
			mMediaPlayer.seekTo(1 * 100000);
		}
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("test", "onPrepared");
		mProgressDialog.hide();
		mp.start();
		handleProgress.sendEmptyMessageDelayed(0, 5000);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.i("onBufferingUpdate", "percent=percent");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i("test", "onError");
		// Returning false tells the platform player the error was not handled, so it then calls
		// onCompletion.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("test", "onCompletion");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("test", "onInfo");

		// Returning true marks each info event as handled.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.i("test", "onSeekComplete");
		Log.i("test", "currtime=" + mp.getCurrentPosition());
	}
	private String videoTestUrl = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8";

	@Override
	public void onClick(View v) {

		if (v == btnTest) {
			// The text must be a whole number of milliseconds; otherwise parseInt throws
			// NumberFormatException.
			mMediaPlayer.seekTo(Integer.parseInt(edText.getText().toString()));

		}

	}

}
