/*
 * Plays one courseware video in a landscape Vitamio VideoView, using the local file when its
 * download is finished and the URL otherwise. onCreate builds the screen only when the Vitamio
 * check passes. initView then creates the controller and both progress dialogs before calling
 * loadData, which finds the courseware in GlobalModel's course list from intent indexes, sets the
 * path and seeks to the resume point. The pause flag and currPos are shared by onPause, onResume,
 * the screen receiver and onConfigurationChanged so playback picks up where it stopped. Each
 * onPause stores a listen history row, and on completion the controller's switchVideo(1) result
 * decides whether the activity finishes.
 */
package com.allenex.courseclient.pad.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allenex.courseclient.pad.R;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.ModelDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.GlobalModel;
import com.allenex.model.ListenHistory;
import com.allenex.model.ReClass;
import com.allenex.model.User;
import com.allenex.util.DateUtil;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.List;
import java.util.Map;

/**
 * 使用VideoView播放在线视频
 * 
 */
public class PlayMediaActivity extends Activity implements GestureDetector.OnGestureListener,MediaPlayer.OnCompletionListener ,MediaPlayer.OnPreparedListener{

	private VideoView videoView;
	private String videoPath = "http://192.168.1.155/retrain/vedio/2/zzf_zjcj_03.m3u8";
	private String cwPath = "http://192.168.1.155/retrain/vedio/2/zzf_zjcj_03.m3u8";
	private MediaController myMediaController; // 视频播放控制器

	private boolean islocal = false;
	private GestureDetector gd = null;
	/**
	 * Horizontal distance in pixels a fling must exceed in onFling; with minVelocity at 0, any
	 * nonzero horizontal speed passes the velocity test.
	 */
	private int verticalMinDistance = 80;
	private int minVelocity = 0;
	// 显示侧边栏的广播动作
	private String SHOWACTION = "com.allenex.action.courseview";
	private RelativeLayout rootLayout;
	private String title;
	private List<Course> courses;
	/**
	 * Indexes into courses, then reclasses, then cws, read from the intent in loadData and
	 * defaulting to 0; they must be in range or the chained get calls throw.
	 */
	private int courseIndex, reclassIndex, courseWareIndex;
	private Course mCourse;
	private ReClass mReClass;
	private CourseWare mCourseWare;
	private StudyLogDao mStudyLogDao;
	/**
	 * Read from the hideLastAndNext extra; besides hiding the controller's buttons, it makes
	 * onCompletion finish instead of switching to the next video.
	 */
	private boolean hide;
	private DownloadDao mDownloadDao;
	private int cwId;
	private   String year ;
	/**
	 * listenedMinutes is the server value plus minutes from the local study log; a value of -1
	 * skips the resume seek.
	 */
	private int reclassid, totalMinutes, listenedMinutes;
	private String mCwPath;
	private int listenedMillisecond;
	private ProgressDialog dialog;
	private ProgressDialog bufferDialog ;
	/**
	 * Set true by onPause and on screen off and false in onResume; onConfigurationChanged restarts
	 * playback only while it is false.
	 */
	private boolean pause; // 是否暂停

	private screenReceiver receiver; // 锁屏广播接收器

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the check fails, nothing below runs, so receiver stays null and onDestroy skips
		// unregistering it.
		if (LibsChecker.checkVitamioLibs(this)) {
			initView();
			GlobalModel.getInstance().setCurrentActivity(this);
			GlobalModel.getInstance().setNotify(false);
			// 注册监听屏幕开关广播
			receiver = new screenReceiver();
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        registerReceiver(receiver, filter);
	        // Runs after initView, so the controller shared through GlobalModel is the one
	        // attached to this videoView.
	        GlobalModel.getInstance().setMediaController(myMediaController);
		}
		 
	}

	private void initView() {
		setContentView(R.layout.activity_playvideo);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		rootLayout = (RelativeLayout) findViewById(R.id.playRootLayout);
		videoView = (VideoView) findViewById(R.id.videoView);
		// The controller must exist before loadData, which sets its title, indexes and URLs.
		myMediaController = new MediaController(this);
		videoView.setMediaController(myMediaController);
		myMediaController.show();
		myMediaController.setVideoView(videoView);
		// This assigns a static field of MediaController, so it belongs to the class rather than
		// to this instance.
		MediaController.CLASS_TYPE = MediaController.CLASS_TYPE_MYCOURCE;
		videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The buffering dialog goes away only once the player reports that it is playing.
				if(mp.isPlaying())
				dialog.dismiss();
			}
		});
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		
		// This buffering spinner is shown by screenReceiver on screen on; cancelling it ends the
		// activity.
		dialog = new ProgressDialog(this); 
		dialog.setMessage("正在缓冲,请稍后"); 
		dialog.setCancelable(true); 
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				PlayMediaActivity.this.finish();
				videoView.stopPlayback();
			}  
			});
		gd = new GestureDetector(this, this);
		
		
		// The opening dialog is shown before loadData sets the path and is dismissed in
		// onPrepared; cancelling it also ends the activity.
		bufferDialog = new ProgressDialog(this); 
		bufferDialog.setMessage("正在打开视频,请稍后"); 
		bufferDialog.setCancelable(true); 
		bufferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				PlayMediaActivity.this.finish();
				videoView.stopPlayback();
			}  
			});
		bufferDialog.show();
		// Called last because it uses videoView, the controller and both dialogs created above.
		loadData();

	}

	private void loadData() {
		mDownloadDao = new DownloadDao(this);
		mStudyLogDao = new StudyLogDao(this);
		courses = GlobalModel.getInstance().getCourses();
		hide = getIntent().getBooleanExtra("hideLastAndNext", false);
		courseIndex = getIntent().getIntExtra("courseIndex", 0);
		reclassIndex = getIntent().getIntExtra("reclassIndex", 0);
		courseWareIndex = getIntent().getIntExtra("courseWareIndex", 0);
		mCourse = courses.get(courseIndex);
		mReClass = mCourse.getReclasses().get(reclassIndex);
		mCourseWare = mReClass.getCws().get(courseWareIndex);
		title = mCourseWare.getCwName();
		cwId = mCourseWare.getCwId();
		year = String.valueOf(mCourse.getYear());
		videoPath = mCourseWare.getCwVideoUrl();
		cwPath = mCourseWare.getCwUrl();
		reclassid = mReClass.getReclassId();
		totalMinutes = mCourseWare.getTotalMinutes();
		listenedMinutes = mCourseWare.getListenedMinutes();
		// Looks up this user's locally logged position for the courseware; the map value
		// listenedpos is in seconds.
		Map<String, Integer> localStudyInfo = mStudyLogDao.getStudyLogByCwId(
				User.getInstance().getUserID_m(),
				String.valueOf(mCourseWare.getCwId()));
		int localStudyMins = 0;
		// Any local record counts as at least one minute, and integer division drops the
		// remainder: 45 s is raised to 60 and gives 1 minute, while 150 s gives 2 minutes.
		if (localStudyInfo.get("listenedpos") != null) {
			int second = localStudyInfo.get("listenedpos");
			if (second < 60) {
				second = 60;
			}
			localStudyMins = second / 60;// 分钟
		}
		// For example, 10 server minutes plus 2 local minutes gives 12.
		listenedMinutes += localStudyMins;
		videoView.setUserid(String.valueOf(User.getInstance().getUserID_m()));
		videoView.setYear(year);
		videoView.setCwid(String.valueOf(cwId));
		videoView.setReclassid(String.valueOf(reclassid));
		videoView.setListenedMinutes(listenedMinutes);

		myMediaController.setTitle(title);
		// 所在的课程索引
		myMediaController.setCourseIndex(courseIndex);
		myMediaController.setReclassIndex(reclassIndex);
		myMediaController.setCourseWareIndex(courseWareIndex);
		// 设置videoView的播放地址

		boolean hasDownload = mDownloadDao.hasDownloadFinish(
				mCourse.getYear(), mReClass.getReclassId(),
				User.getInstance().getUserID_m(), mCourseWare);

		// Without a finished download, both the video and the courseware page are loaded from
		// their URLs.
		if (!hasDownload) {
			videoView.setVideoPath(videoPath);
			myMediaController.setVideoUrl(videoPath);
			myMediaController.setUrl(cwPath);
		} else {
			// 是本地文件
			String localpath = getCoursePath(year, User.getInstance()
					.getUserID_m(), cwId);
			String fileName = videoPath.substring(videoPath
					.lastIndexOf("/") + 1);
			videoView.setVideoPath(localpath + fileName);
			myMediaController.setVideoUrl(localpath + fileName);

			String localCwpath = getCoursePath(year, User.getInstance()
					.getUserID_m(), cwId);
			String cwFileName = cwPath
					.substring(cwPath.lastIndexOf("/") + 1);
			myMediaController.setUrl("file://" + localCwpath + cwFileName);
		}
		if (listenedMinutes != -1) {

			// The seek is in milliseconds, so 12 minutes gives 720000. If listenedMinutes reaches
			// totalMinutes, playback starts from the beginning.
			if (listenedMinutes < totalMinutes) {
				// 跳转到上次听课的位置(毫秒)
				videoView.seekTo(listenedMinutes * 60 * 1000);
			}
		}
		myMediaController.hideLastAndNext(hide);
	}
	
	@Override
	protected void onDestroy() {
		GlobalModel.getInstance().setPlayMediaActivity(null);
		 if (receiver!=null) unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A right-to-left swipe longer than 80 px changes the controller's video view state and
		// broadcasts SHOWACTION; the left-to-right branch does nothing.
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			myMediaController.setVideoView(false);
			// 显示侧边栏
			Intent intent = new Intent();
			intent.setAction(SHOWACTION);
			sendBroadcast(intent);
		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {

		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		
	}

	/**
	 * 监听触屏移动事件，当检测出用户手动滑动屏幕时，显示侧边栏
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the detector, and returning true marks the event as
		// consumed.
		this.gd.onTouchEvent(event);
		return true;
	}

	public GestureDetector getGd() {
		return gd;
	}

	public void setGd(GestureDetector gd) {
		this.gd = gd;
	}
	
	@Override
	protected void onResume() {
			// The pause flag is cleared before resuming; currPos, saved by onPause, is reapplied
			// only when it is not -1.
			pause = false;
			super.onResume();
			if (videoView !=null ) videoView.resume();
			if (currPos!=-1) {				
				videoView.seekTo(currPos);
			}
			MobclickAgent.onResume(this);
	}
	
	

	@Override
	protected void onPause() {
		pause = true;
		videoView.pause();
		// The position is captured after pausing so onResume and screen unlock can seek back to
		// it.
		currPos = videoView.getCurrentPosition();
		insertHistory();
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
		@SuppressWarnings("deprecation")
		public void notifySwitch3G() {
				// 获取连通性管理器
				ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// 获取网络状态信息
				NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo upNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (mobNetInfo!=null&&mobNetInfo.isConnected()) {
					SharedPreferences sp = getSharedPreferences("3gnotify",MODE_PRIVATE);
					boolean isCheck = sp.getBoolean(User.getInstance().getUserID_m() + "_3gnotify", false);
					if (isCheck) {
						videoView.pause();
						new AlertDialog.Builder(this)
								.setTitle("提示")
								.setMessage("您目前使用3G网络,是否继续听课?")
								.setNegativeButton("否",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												finish();
											}
										})
								.setPositiveButton("听课",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												videoView.start();
											}
										}).show();
					}
				}
	}
	
	/**
	 * -1 means no position has been saved yet, so onResume and screen unlock skip the seek.
	 */
	private   long currPos =-1;
	
	/**
	 * 当横竖屏切换时
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
        // Only while not paused does the video restart from currPos.
        if (!pause ){
        	  videoView.seekTo(currPos);
        	  videoView.start();
        }
      
    }
	
	private void insertHistory(){
		  // One row per call, keyed by area code, year, reclass, courseware and user, with the
		  // current position in milliseconds.
		  ListenHistory lh = new ListenHistory();
		  lh.setAreaCode(GlobalModel.getInstance().getAreaCode());
		  lh.setYear(String.valueOf(mCourse.getYear()));
		  lh.setReclassId(mReClass.getReclassId());
		  lh.setCwId(mCourseWare.getCwId());
		  lh.setUserId(User.getInstance().getUserID_m());
		  lh.setLastListenTime(DateUtil.getCurrDate());
		  lh.setListenedMillisecond((int) videoView.getCurrentPosition());
		  lh.setLastListenTime(DateUtil.getCurrDate());
		  ModelDao dao = new ModelDao(this);
		  dao.insertListenHistory(lh);
		   
		  Log.i("test", "log id="+mCourseWare.getCwId()+"name="+mCourseWare.getCwName());
	  }

	 private String getCoursePath(String year, int userid,int cwid) {
			// The folder is the SD path plus year_userid_cwid/; for example, year "15", user 7 and
			// courseware 3 give sdPath + "15_7_3/".
			String path = GlobalModel.getSdPath()+year+"_"+userid+"_"+cwid+"/";
			return path;
		}

	 @Override
	public void onCompletion(MediaPlayer mp) {
		 // In hide mode only this single video is played, so the activity finishes.
		 if (hide) {
			 finish();
			 return;
		 }
		 // A code of 0 means there is no next lecture and 1 means it cannot be played; both finish
		 // the activity with a toast, and any other code leaves it open.
		 int resultCode = myMediaController.switchVideo(1);
		  if (resultCode == 0) {
			  finish();
				Toast.makeText(this, "没有下一讲视频可以切换",
						Toast.LENGTH_LONG).show();
		  } else if (resultCode == 1) {
			  Toast.makeText(this, "下一讲视频不可以播放",
						Toast.LENGTH_LONG).show();
			  finish();
		  }
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back finishes the activity and is still passed on to super.
		  if (keyCode == KeyEvent.KEYCODE_BACK){
			  finish();
		  }
		return super.onKeyDown(keyCode, event);
	}
	 /**
	  * On screen off it pauses and saves the position as onPause does, but writes no history. On
	  * screen on it shows the buffering spinner. On user present it seeks back, restarts playback
	  * and dismisses the spinner if the video is already playing.
	  */
	 private class screenReceiver extends BroadcastReceiver {

	        private String tag = "screenReceiver";

	        @Override
	        public void onReceive(Context context, Intent intent) {
	           if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
	        	   pause = true;
	        	     videoView.pause();
	        		currPos = videoView.getCurrentPosition();
	            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
	            	if (currPos!=-1) {				
	            		videoView.seekTo(currPos);
	            	}
	            	videoView.start();
	            	
	            	if (videoView!=null &&videoView.isPlaying() && dialog.isShowing()){
	            		dialog.dismiss();
	            	}
	            	
	            }else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
	            	//弹出转圈对话框
	            	dialog.show();
	            }
	        	
	        }

	     }

	 @Override
	public void onPrepared(MediaPlayer mp) {
		 // Preparation finished, so the opening dialog is dismissed.
		 if (bufferDialog !=null) {
			 bufferDialog.dismiss();
		}
	}
	 /**
	  * Only mCourseWare is replaced, so insertHistory records this courseware's id while mCourse,
	  * mReClass and cwId keep their loaded values.
	  */
	 public void setCurrCourseWare(CourseWare cw){
		 mCourseWare = cw;
	 }
	 
}
