/*
 * Hosts the main screen. Three side buttons switch between three fragments, showing one at a time
 * by hiding the other two, and a settings button opens a dialog. onCreate sets up views, then
 * listeners, then the image loader, binds the download service and registers the study-log
 * receiver, and onDestroy releases all of these. The activity and its main fragment are published
 * to the GlobalModel singleton. The stored login type decides which fragment starts visible and
 * whether the first button needs an online login first.
 */
package com.allenex.courseclient.pad;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allenex.boardcast.ReclassLogReceiver;
import com.allenex.courseclient.fragment.LoginDialogFragment;
import com.allenex.courseclient.fragment.SettingDialogFragment;
import com.allenex.courseclient.view.CustomButton;
import com.allenex.courseclient.view.NavigationBar;
import com.allenex.model.GlobalModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.allenex.util.DoubleBack;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private CustomButton left_button1;
	private CustomButton left_button2;
	private CustomButton left_button3;
	private FragmentManager fm;
	private ArrayList<Fragment> fragments;
	/**
	 * These fragments are looked up by id rather than created here; each side-button click shows
	 * one of them and hides the other two.
	 */
	private Fragment mMycourceFragment;
	private Fragment mLocalcourceFragment;
	private Fragment mRecordFragment;
	private TextView mTvMenu;
	private ImageButton mSeting;
	private String areaName;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	private ReclassLogReceiver reclassLogReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// BuildConfig.DEBUG is the constant true in this package, so these policies are always
		// installed. Disk and network access on the main thread is logged, and a leaked SQLite
		// object is logged and then ends the process.
		if(BuildConfig.DEBUG){
			
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()   
					.detectDiskReads().detectDiskWrites().detectNetwork()   
					.penaltyLog().build());   
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()   
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build()); 
		}
		
		setContentView(R.layout.activity_main);

		
		// initView must run before initContrl, because it assigns the buttons and mSeting that
		// initContrl attaches listeners to; in the other order initContrl would throw a
		// NullPointerException.
		initView();
		initContrl();
		inImageLoader();
		//绑定下载服务
		bindService(new Intent("com.allenex.newdownload.DownloadService").setPackage(getPackageName()), downloadServiceConn, BIND_AUTO_CREATE);
		// Repeated in onResume so the global model points at this activity again whenever it
		// returns to the foreground.
		GlobalModel.getInstance().setCurrentActivity(this);
		GlobalModel.getInstance().setNotify(false);
		// Registered once the main fragment is set, which the receiver reads when it is created.
		reclassLogReceiver = new ReclassLogReceiver();
		registerReceiver(reclassLogReceiver, new IntentFilter("com.allenex.action.studylog"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalModel.getInstance().setCurrentActivity(this);
		GlobalModel.getInstance().setNotify(false);
		// Paired with MobclickAgent.onPause in onPause, so the analytics agent sees each period in
		// which the activity is visible.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * The callbacks are empty. The binding made with BIND_AUTO_CREATE in onCreate keeps the
	 * download service created while this activity stays bound, and onDestroy releases it.
	 */
	private ServiceConnection downloadServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}
	};
	
	private void inImageLoader() {
		// ImageLoader is a process-wide singleton. init gives it the default configuration for
		// this context, destroy in onDestroy clears it, and each new onCreate runs this init
		// again.
		mImageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
	    // Initialize ImageLoader with configuration.
	    mImageLoader.init(configuration);
	    options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.jc_default)          // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.jc_default)  // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.jc_default)       // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
		.build();
	}

	
	private void initContrl() {
		left_button1.setOnClickListener(this);
		left_button2.setOnClickListener(this);
		left_button3.setOnClickListener(this);
		mSeting.setOnClickListener(this);
	}

	private void initView() {
		mTvMenu = (TextView)findViewById(R.id.menu);
		Intent intent =getIntent();
		// If the extra is missing, areaName is null and the title set below reads "null会计继续教育",
		// because string concatenation turns a null reference into the text null.
		areaName = intent.getStringExtra("areaName");
		
		left_button1 = (CustomButton) findViewById(R.id.left_button1);
		left_button2 = (CustomButton) findViewById(R.id.left_button2);
		left_button3 = (CustomButton) findViewById(R.id.left_button3);
		
		// Superseded by the setButtonState call below, which first resets all three buttons.
		left_button1.setViewState(1);
		
		fragments = new ArrayList<Fragment>();
		
		fm = getSupportFragmentManager();
		mMycourceFragment = fm.findFragmentById(R.id.mycourcefragment);
		mLocalcourceFragment = fm.findFragmentById(R.id.localcourcefragment);
		mRecordFragment = fm.findFragmentById(R.id.recordfragment);
		// The online-course fragment is registered as both the main and the current fragment
		// before the login type is checked, even when it is then hidden.
		GlobalModel.getInstance().setMainFragment(mMycourceFragment);
		GlobalModel.getInstance().setCurrentFragment(mMycourceFragment);
		mTvMenu.setText(areaName+"会计继续教育");
		// Login type 0 starts on the online-course fragment. Any other value, such as 1 for
		// offline login (see onClick), starts on the local-course fragment. Each hide is committed
		// as its own transaction.
		if(GlobalModel.getInstance().getLoginType() == 0){
			//显示在线课程
			setButtonState(left_button1);
			//隐藏本地和浏览历史
			fm.beginTransaction().hide(mLocalcourceFragment).commit();
			fm.beginTransaction().hide(mRecordFragment).commit();
		}else{
			setButtonState(left_button2);
			//隐藏在线和浏览历史
			fm.beginTransaction().hide(mMycourceFragment).commit();
			fm.beginTransaction().hide(mRecordFragment).commit();
		}
		navBar = (NavigationBar) findViewById(R.id.navBar);
		mSeting  =(ImageButton)findViewById(R.id.btn_free);
	}

	private NavigationBar navBar;



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases, in turn, the service binding, the receiver and the image loader set up in
		// onCreate.
		unbindService(downloadServiceConn);
		unregisterReceiver(reclassLogReceiver);
		mImageLoader.destroy();
	}

	private void setButtonState(View button) {

		// Resets every button to state 0 and then marks the given one 1, so exactly one button is
		// highlighted. The argument must be a CustomButton or the cast throws ClassCastException.
		left_button1.setViewState(0);
		left_button2.setViewState(0);
		left_button3.setViewState(0);
		((CustomButton) button).setViewState(1);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button1:
			// Login type 1 (offline login) blocks the switch to the online list. A dialog asks
			// whether to log in online, and the method returns with the current button and
			// fragment unchanged; Cancel only closes the dialog.
			if (GlobalModel.getInstance().getLoginType() == 1) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("提示")
						.setMessage("目前为离线登录状态，是否在线登录？")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Area code, type and name are read from GlobalModel at
										// the moment the user confirms.
										showLoginDialog(
												GlobalModel.getInstance().getAreaCode(),
												GlobalModel.getInstance().getAreaType(),
												GlobalModel.getInstance().getAreaname());
									}
								}).show();
				return;
			}
			setButtonState(v);
			FragmentTransaction transaction1 = fm.beginTransaction();
			// setCustomAnimations comes before the show and hide calls so the fade applies to
			// them; animations set afterwards would not affect operations already added. The other
			// two cases follow the same order.
			transaction1.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
			transaction1.show(mMycourceFragment);
			transaction1.hide(mLocalcourceFragment);
			transaction1.hide(mRecordFragment);
			transaction1.commit();
			break;
		case R.id.left_button2:
			// No login check here: the local-course fragment can be reached with either login
			// type.
			setButtonState(v);
			FragmentTransaction transaction2 = fm.beginTransaction();
			transaction2.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
			transaction2.hide(mMycourceFragment);
			transaction2.hide(mRecordFragment);
			transaction2.show(mLocalcourceFragment);
			transaction2.commit();
			break;
		case R.id.left_button3:
			setButtonState(v);
			FragmentTransaction transaction3 = fm.beginTransaction();
			transaction3.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
			transaction3.hide(mMycourceFragment);
			transaction3.hide(mLocalcourceFragment);
			transaction3.show(mRecordFragment);
			transaction3.commit();
			break;
		case R.id.btn_free :
			showSettingDialog();
			break;
		}
	}

	public void showLoginDialog(String areaCode, int loginType,String areaname) {
		LoginDialogFragment loginFragment = LoginDialogFragment.newInstance(R.string.app_name);
		loginFragment.setLoginType(GlobalModel.AREA_LOGINTYPE);
		loginFragment.setAreaCode(areaCode);
		loginFragment.setAreaName(areaname);
		loginFragment.show(fm, "loginFragment");

	}
	
	public void showSettingDialog() {
		SettingDialogFragment settingFragment = SettingDialogFragment.newInstance(R.string.app_name);
		// Shown through the platform manager from getFragmentManager, not the support manager fm
		// used for the login dialog and the side fragments.
		settingFragment.show(getFragmentManager(), "settingFragment");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is handed to DoubleBack, and its return value decides whether the event
		// counts as consumed; this activity adds no key handling of its own.
		return DoubleBack.doubleBackHanlder(this, keyCode);
	}
	
	
}
