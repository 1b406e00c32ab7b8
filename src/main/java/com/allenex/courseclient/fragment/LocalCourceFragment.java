/*
 * Shows the current user's downloaded courseware as a year-grouped expandable tree of classes,
 * with a detail pane and a two-page pager for the selected class: page 0 lists items still
 * downloading and page 1 lists finished ones. initData reads every download from DownloadDao and
 * groups it by year. refreshLocalListView then builds the tree, and showDefaltCource picks a
 * child. refreshCource fills the detail pane and posts REFRESH_LIST, which rebuilds both page
 * lists from mYear and mReclassId. Most UI changes go through the handler's message codes.
 * Deletion runs on DeleteThread and reports back through deleteHandler.
 */
package com.allenex.courseclient.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.courseclient.adapter.DLfinishListAdapter;
import com.allenex.courseclient.adapter.LocalCourseExpandAdapter;
import com.allenex.courseclient.adapter.LocalcwdlListAdapter;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.PlayMediaActivity;
import com.allenex.courseclient.utils.CollectionUtils;
import com.allenex.courseclient.utils.CommonUtils;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.DownloaderDao;
import com.allenex.dao.ReclassDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.model.ReClass;
import com.allenex.model.User;
import com.allenex.network.CacheCourceListener;
import com.allenex.service.ExamService;
import com.allenex.service.NewDongloadService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.allenex.util.FileUtil;
import com.allenex.util.NetWorkUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the tree, both lists, the pager, the buttons and the cache load
 * callback.
 */
public class LocalCourceFragment extends Fragment implements CacheCourceListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
		AdapterView.OnItemClickListener, View.OnClickListener, ViewPager.OnPageChangeListener, ExpandableListView.OnGroupExpandListener {
	/**
	 * Handler message code that checks every row on the visible page only.
	 */
	private static final int ALL_SELECT = 5;

	/**
	 * Handler message code that redraws the adapter of the visible page.
	 */
	private static final int NOTIFY = 4;

	/**
	 * Filter selector for getListItems; it is never sent to the handler, so its overlap with
	 * INIT's value has no effect.
	 */
	private static final int DOWNLOADED = 1;

	/**
	 * Filter selector for getListItems; it keeps rows below 100 percent.
	 */
	private static final int DOWNLOADING = 0;

	/** 取消选择 */
	protected static final int ALL_CANCEL_SELECT = 6;
	/** view动画 */
	protected static final int VIEW_ANIMATION = 9;
	/** 删除检查 */
	protected static final int CHECK = 10;

	/**
	 * Courses parsed in onLoadCacheComplete and consumed when the ISERT message is handled.
	 */
	private List<Course> mLocalCource;

	/**
	 * Finished rows of the selected class, in the same order as the finished page. Positions from
	 * clicks and checked arrays index into it.
	 */
	private List<Map<String, String>> mDlfinishItems;

	/**
	 * Tree data built by refreshLocalListView, with one single-entry map per year. onGroupExpand
	 * walks it, so it must be built before a group expands.
	 */
	private List<Map<String,List<Map<String,String>>>> list;

	/**
	 * Not assigned in this class; the tree gets its data later through setCource.
	 */
	private List<Map<String,List<Map<String,String>>>> courses;

	private LocalCourseExpandAdapter adapter;

	private static final int REFRESH_LIST = 7;

	private static final int TAG_CHANGE = 8;

	private static final int CANCEL = 11;

	private int currReclassIndex;

	/**
	 * Edit mode flag. Handling EDIT copies it onto the visible page's adapter.
	 */
	private boolean isEdit;

	private Button mLocalcource_Edit;

	private List<Map<String,String>> listItems = new ArrayList<Map<String,String>>();

	private Button mLocalCource_Select_All;

	private Button mLocalCource_Delete;

	private Button mLocalCource_Cancel;

	/**
	 * vPager and mPager are both looked up from R.id.vPager, so they refer to the same pager.
	 */
	private ViewPager vPager;

	/**
	 * Page order sets the page indexes: 0 is the downloading view and 1 is the finished view.
	 * Every getCurrentItem check depends on this order.
	 */
	private List<View> views;

	private ViewPager mPager;

	private View cwView;

	private View cwDownloadView;

	private DLfinishListAdapter mDLfinishAdapter;

	private LocalcwdlListAdapter mDLAdapter;

	private ListView mListCw;

	private ListView mListCwDownload;

	private ExpandableListView expande_online;

	/**
	 * The full progress track. Its width is the 100 percent reference for progressview2.
	 */
	private View progressview1;

	/**
	 * The filled part of the progress bar. Its width is set directly in pixels.
	 */
	private View progressview2;

	private ProgressDialog mProgressDialog;

	private Map<String, String> reclassInfo;

	private DownloaderDao downloaderDao;

	private NewDongloadService dongloadService;

	private ReclassDao mReclassDao;

	/**
	 * Downloading rows of the selected class, in the same order as the downloading page.
	 */
	private List<Map<String, String>> mDlingItems;
	
	/**
	 * Created without a Looper argument, so it runs on the Looper of the thread that builds the
	 * fragment.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Rebuilds the tree from the database.
			case INIT:
				initData();
				break;
				
			case NOTIFY:
				switch (mPager.getCurrentItem()) {
				case 0:
					mDLAdapter.notifyDataSetChanged();
					break;
				case 1:
					mDLfinishAdapter.notifyDataSetChanged();
					break;
				}
				break;
				
			// msg.obj must be an Integer pixel width for the bar.
			case VIEW_ANIMATION:
				android.view.ViewGroup.LayoutParams paras = progressview2.getLayoutParams();
				paras.width = (Integer) msg.obj;
				progressview2.setLayoutParams(paras);
				break;
			case CHECK:
				deleteCount();
				break;
				
			// For every cached course, inserts one download row per courseware and records the
			// course with area code "000".
			case ISERT:
				
				DownloadDao downloadDao = new DownloadDao(getActivity());
				for (int i = 0; i < mLocalCource.size(); i++) {
					downLoadCw(mLocalCource.get(i),mLocalCource.get(i).getReclasses());
					downloadDao.insertReclass(mLocalCource.get(i),"000");
				}
				
				break;
				
			case EDIT:
				switch (mPager.getCurrentItem()) {
				case 0:
					if(isEdit){
						mDLAdapter.setEdit(true);
					}else{
						mDLAdapter.setEdit(false);
					}
					break;
				case 1:
					if(isEdit){
						mDLfinishAdapter.setEdit(true);
					}else{
						mDLfinishAdapter.setEdit(false);
					}
					break;
				}
				break;
				
			// Reloads both page lists for the selected class, then resets the edit state.
			case REFRESH_LIST:
				
				refreshListView();
				refreshFinishListView();
				
				switch (mPager.getCurrentItem()) {
				case 0:
					if(CollectionUtils.isEmpty(mDlfinishItems)){
						refreshEditState();
					}else{
						refreshEditState();
					}
					break;
				case 1:
					if(CollectionUtils.isEmpty(mDlingItems)){
						refreshEditState();
					}else{
						refreshEditState();
					}
					break;
				}
				// tabDefalt starts true, so only the first REFRESH_LIST moves the pager to the
				// finished page. Later refreshes keep the page the user chose.
				if(tabDefalt){
					tabDefalt = false;
					mPager.setCurrentItem(1);
				}
				break;
				
			// Posted with a 500 ms delay from onPageSelected. It reads the page when handled and
			// highlights the matching tab.
			case TAG_CHANGE:
				switch (mPager.getCurrentItem()) {
				case 0:
					setTabStateEnable(mLocalcource_Loading_bt);
					break;
				case 1:
					setTabStateEnable(mLocalcource_Loaded_bt);
					break;
				}
				break;
				
			// Clears checks on both adapters. ALL_SELECT, by contrast, touches only the visible
			// page.
			case ALL_CANCEL_SELECT:
				mDLfinishAdapter.allCheck(false);
				mDLAdapter.allCheck(false);
				deleteCount();
				break;
				
			case ALL_SELECT:
				switch (mPager.getCurrentItem()) {
				case 0:
					mDLAdapter.allCheck(true);
					mDLAdapter.notifyDataSetChanged();
					
					break;
				case 1:
					mDLfinishAdapter.allCheck(true);
					mDLfinishAdapter.notifyDataSetChanged();
					break;
				}
				deleteCount();
				break;
			}
		}
	};
	
	/**
	 * Serves the two fixed views in views; items are added and removed by position.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is the match.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// Reports no pages until initView fills views.
			if (views == null) {
				return 0;
			}
			return views.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));

		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so the two fixed pages are rebuilt from views.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	};

	private GlobalModel gm;

	private DownloadDao mDownloadDao;

	private RelativeLayout courcedetail_online;

	private RelativeLayout nodownload;

	/**
	 * All downloads of the current user, across every year.
	 */
	private List<DownloadFile> mAllDownloadFiles;

	private StudyLogDao logDao;

	protected static final int INIT = 0;

	protected static final int ISERT = 2;

	protected static final int EDIT = 3;

	private String tag = "LocalCourceFragment";

	private AlertDialog m3GNotifyDialog;

	/**
	 * Id of the class shown in the detail pane, kept as a string. It stays null until
	 * refreshCource runs, and refreshListView and refreshFinishListView check that.
	 */
	private String mReclassId;

	/**
	 * Courseware id to display name, reloaded before each list build.
	 */
	private Map<String, String> mCwNameMap;

	private String mYear;

	private StudyLogDao mStudyLogDao;

	private ImageView mCourceIV;

	private TextView mTv_Localcource_Title;

	private TextView mCourceTimeValue;

	private TextView mTeacherName;

	private TextView mYearValue;

	private TextView mCourceTypeValue;

	private TextView mCourceCount;

	private AlertDialog mListenFinishDialog;
	
	/**
	 * Class info for one year, keyed by class id, and replaced on every getLocalReclassItem call.
	 */
	private Map<String, Map<String, String>> mReclssInfos;

	/**
	 * Year string to that year's download files, rebuilt from scratch by initData.
	 */
	private HashMap<String, List<DownloadFile>> mAllDownloadFilesMaps;

	private ArrayList<String> mYears;

	private boolean AFTER_DELETE_REFRESH = false;

	private boolean tabDefalt = true;

	private ImageLoader imageLoader;

	private RelativeLayout mLocalcource_Loading_bt;
	
	private RelativeLayout mLocalcource_Loaded_bt;
	
	/**
	 * Loaded once and kept, so names added to the database later are not picked up.
	 */
	private Map<String, String> mReclassNameMap;

	/**
	 * Remembered tree selection that showDefaltCource restores. Both indexes start at 0.
	 */
	private int currGroupIndex;

	private int currChildIndex;

	private ImageView mLocalcource_Downloading_iv;

	private TextView mLocalcource_Downloading_tv;

	private ImageView mLocalcource_Downloaded_iv;

	private TextView mLocalcource_Downloaded_tv;

	private TextView mLocalcource_Loading_bt2;

	private TextView mLocalcource_Loaded_bt2;

	private TextView txtYear;

	private TextView txtType;

	private TextView txtCwNum;

	private TextView txtCwTotalMinutes;

	private TextView txtTeacher;

	private TextView txtCourseName;

	private TextView mCourceName;

	private TextView mXxjindu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The DAOs are created before INIT is queued, so they exist when initData runs.
		initDao();
		imageLoader = ImageLoader.getInstance();
		// Registers this fragment with GlobalModel; initData runs when the message is handled.
		gm = GlobalModel.getInstance();
		gm.setLocalFragment(this);
		// INIT is queued rather than run now. initData uses views from initView, so this relies on
		// onViewCreated finishing before the message is handled.
		handler.sendEmptyMessage(INIT);
	}

	private void initDao() {
		mReclassDao = new ReclassDao(getActivity());
		mDownloadDao = new DownloadDao(getActivity());
		logDao = new StudyLogDao(getActivity());
		downloaderDao = new DownloaderDao(getActivity());
		dongloadService = new NewDongloadService(getActivity());
		mStudyLogDao = new StudyLogDao(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; initView looks up its children.
		return inflater.inflate(R.layout.layout_localcource, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.sendEmptyMessage(INIT);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView must come first, because initContrl attaches listeners to the views it finds.
		initView(view);
		initContrl();
	}

	/**
	 * Runs on the main thread with the indexes DeleteThread deleted, and finishes the UI side of a
	 * delete.
	 */
	private Handler deleteHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// The "deleteIds" key must match the one DeleteThread puts.
			ArrayList<Integer> deleteIds = bundle.getIntegerArrayList("deleteIds");
			
			if(deleteIds.size() == 1){
				MobclickAgent.onEvent(getActivity(),"local_edit_select_one");
			}
			
			// Indexes refer to the item list as it stood before deletion. The pause calls
			// therefore look up items before the refresh below replaces the list.
			for (int i = 0; i < deleteIds.size(); i++) {
				Map<String, String> item = null;
				Integer index = deleteIds.get(i);
				if(mPager.getCurrentItem() == 0){
					item = mDlingItems.get(index);
				}else{
					item = mDlfinishItems.get(index);
				}
				dongloadService.pauseDownload(item);
			}
			
			// Only the visible page is reloaded, matching the page DeleteThread deleted from.
			if(mPager.getCurrentItem() == 0){
				refreshListView();
			}else{
				refreshFinishListView();
			}
			
			setEditState(false);
			refreshEditState();
			
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			
			Toast.makeText(getActivity(), "删除成功!", Toast.LENGTH_LONG).show();
			// Rebuilds the tree too, since a class may have lost its last item.
			initData();
		};
	};

	/**
	 * Counts true flags in the visible adapter's checked array and updates the delete and
	 * select-all labels.
	 */
	private void deleteCount() {
		int currentItem = mPager.getCurrentItem();
		boolean[] hasCheckeds = null;
		
		int count = 0;
		if(currentItem == 0){
			hasCheckeds = mDLAdapter.getHasChecked();
			for(boolean hasChecked : hasCheckeds){
				if(hasChecked){
					count++;
				}
			}
		}else{
			hasCheckeds = mDLfinishAdapter.getHasChecked();
			for(boolean hasChecked : hasCheckeds){
				if(hasChecked){
					count++;
				}
			}
		}
			mLocalCource_Delete.setText("删除 ("+String.valueOf(count)+")");
			// With 3 rows all checked, count 3 equals length 3 and the label offers to cancel.
			// With 0 rows, 0 equals 0, which gives the same label.
			if(count == hasCheckeds.length){
				mLocalCource_Select_All.setText("取消全选");
			}else{
				mLocalCource_Select_All.setText("全选");
			}
	}

	/**
	 * Loads all downloads for the current user and groups them by year string. mYears keeps the
	 * years in first-seen order, since HashMap keeps none. Example: files with years A, B, A give
	 * {A:[1st,3rd], B:[2nd]} and mYears [A, B].
	 */
	private void initData() {
		
		if(mDownloadDao==null){
			mDownloadDao = new DownloadDao(getActivity());
		}
		
		mAllDownloadFiles = mDownloadDao.getAllDownloads(User.getInstance().getUserID_m());
		if(CommonUtils.logEnabled()){
			CommonUtils.log_i(tag,String.valueOf(User.getInstance().getUserID_m()));
		}
		// With no downloads, the placeholder shows. The adapter gets list, which holds the last
		// tree built or null, while the year map and year list keep their old values.
		if(mAllDownloadFiles!=null&&mAllDownloadFiles.size()!=0){
			mAllDownloadFilesMaps = new HashMap<String,List<DownloadFile>>();
			
			for (int i = 0; i < mAllDownloadFiles.size(); i++) {
				DownloadFile file = 	mAllDownloadFiles.get(i);
				String year = String.valueOf(file.getYear());
				if(mAllDownloadFilesMaps.get(year)==null){
					List<DownloadFile> mYearList = new ArrayList<DownloadFile>();
					mYearList.add(file);
					mAllDownloadFilesMaps.put(year, mYearList);
				}else{
					List<DownloadFile> list = mAllDownloadFilesMaps.get(year);
					list.add(file);
				}
			}
			
			mYears = new ArrayList<String>();
			for (int i = 0; i < mAllDownloadFiles.size(); i++) {
				DownloadFile file = 	mAllDownloadFiles.get(i);
				if(!mYears.contains(String.valueOf(file.getYear()))){
					mYears.add(String.valueOf(file.getYear()));
				}
			}
			
			refreshLocalListView();
			
		}else{
			notifyNoDownload(true);
			adapter.setCource(list);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void notifyNoDownload(boolean b) {
		// INVISIBLE rather than GONE keeps each view's layout space.
		if(b){
			expande_online.setVisibility(View.INVISIBLE);
			courcedetail_online.setVisibility(View.INVISIBLE);
			nodownload.setVisibility(View.VISIBLE);
		}else{
			expande_online.setVisibility(View.VISIBLE);
			courcedetail_online.setVisibility(View.VISIBLE);
			nodownload.setVisibility(View.INVISIBLE);
		}
	}

	private void initContrl() {
		expande_online.setOnChildClickListener(this);
		expande_online.setOnGroupClickListener(this);
		mLocalcource_Loaded_bt.setOnClickListener(this);
		mLocalcource_Loading_bt.setOnClickListener(this);
		mListCw.setOnItemClickListener(this);
		mListCwDownload.setOnItemClickListener(this);
		// vPager is the same view as mPager, so this sets the same adapter again.
		vPager.setAdapter(mPagerAdapter);
		vPager.setOnPageChangeListener(this);
		mLocalCource_Cancel.setOnClickListener(this);
		mLocalCource_Delete.setOnClickListener(this);
		mLocalcource_Edit.setOnClickListener(this);
		mLocalCource_Select_All.setOnClickListener(this);
		expande_online.setOnGroupExpandListener(this);
	}

	private void initView(View view) {
		
		LayoutInflater inflater=LayoutInflater.from(getActivity());
		expande_online = (ExpandableListView) view.findViewById(R.id.expande_online);
		mCourceIV = (ImageView) view.findViewById(R.id.ivJc0);
		progressview1 = view.findViewById(R.id.progressview1_local);
		progressview2 = view.findViewById(R.id.progressview_local);
		mTv_Localcource_Title = (TextView) view.findViewById(R.id.txtCourseName_local);
		mCourceTimeValue = (TextView) view.findViewById(R.id.txtCwTotalMinutes_local);
		mTeacherName = (TextView) view.findViewById(R.id.txtTeacher_local);
		mYearValue = (TextView) view.findViewById(R.id.txtYear_local);
		mCourceTypeValue = (TextView) view.findViewById(R.id.txtType_local);
		mCourceCount = (TextView) view.findViewById(R.id.txtCwNum_local);
		
		mLocalcource_Loaded_bt2 = (TextView) view.findViewById(R.id.localcource_loaded_bt2);
		mLocalcource_Loading_bt2 = (TextView) view.findViewById(R.id.localcource_loading_bt2);
		
		mLocalcource_Loaded_bt = (RelativeLayout) view.findViewById(R.id.localcource_loaded_bt);
		mLocalcource_Loading_bt = (RelativeLayout) view.findViewById(R.id.localcource_loading_bt);
		
		courcedetail_online = (RelativeLayout) view.findViewById(R.id.courcedetail_online);
		nodownload = (RelativeLayout) view.findViewById(R.id.nodownload);
		
		mPager = (ViewPager) view.findViewById(R.id.vPager);
		mLocalCource_Delete = (Button) view.findViewById(R.id.localcource_delete);
		mLocalCource_Cancel = (Button) view.findViewById(R.id.localcource_cancel);
		mLocalCource_Select_All = (Button) view.findViewById(R.id.localcource_select_all);
		mLocalcource_Edit = (Button) view.findViewById(R.id.localcource_edit);
		
		mXxjindu = (TextView) view.findViewById(R.id.tv_perc_local);
		
		vPager = (ViewPager) view.findViewById(R.id.vPager);
		
		// Page views are inflated without a parent; the pager adds them in instantiateItem.
		cwView = inflater.inflate(R.layout.view_localplaycontent,null);
		cwDownloadView = inflater.inflate(R.layout.view_localdownloadcontent,null);
		
		mLocalcource_Downloading_iv = (ImageView) cwDownloadView.findViewById(R.id.localcource_downloading_iv);
		mLocalcource_Downloading_tv = (TextView) cwDownloadView.findViewById(R.id.localcource_downloading_tv);
		mLocalcource_Downloaded_iv = (ImageView) cwView.findViewById(R.id.localcource_downloaded_iv);
		mLocalcource_Downloaded_tv = (TextView) cwView.findViewById(R.id.localcource_downloaded_tv);
		
		mListCw = (ListView) cwView.findViewById(R.id.cwsList);
		mListCw.setDividerHeight(0);
		mListCw.setDivider(null);
		
		mListCwDownload = (ListView) cwDownloadView.findViewById(R.id.cwsList);
		mListCwDownload.setDividerHeight(0);
		mListCwDownload.setDivider(null);
		
		// Both list adapters start with a null list and get the message handler.
		mDLfinishAdapter = new DLfinishListAdapter(getActivity(), null, handler);
		mListCw.setAdapter(mDLfinishAdapter);
		
		mListCw.setOnItemClickListener(this);
		
		mDLAdapter = new LocalcwdlListAdapter(getActivity(), null,handler);
		mListCwDownload.setAdapter(mDLAdapter);
		mListCwDownload.setOnItemClickListener(this);
		
		adapter = new LocalCourseExpandAdapter(getActivity(), courses);
		expande_online.setGroupIndicator(null);
		expande_online.setDividerHeight(0);
		expande_online.setAdapter(adapter);
		
		// Highlights the downloading tab, matching page 0 shown first.
		setTabStateEnable(mLocalcource_Loading_bt);
		views = new ArrayList<View>();
		views.add(cwDownloadView);
		views.add(cwView);
		mPager.setAdapter(mPagerAdapter);
		
		// Publishes the downloading adapter through GlobalModel.
		GlobalModel.getInstance().setmDlAdapter(mDLAdapter);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Rebuilds the tree each time the fragment is shown again.
		if (!hidden) {
			handler.sendEmptyMessage(INIT);
		}
	}
	
	/**
	 * Builds both page lists on a new thread, waits one second, then posts REFRESH_LIST to the
	 * main handler.
	 */
	private void getlocalData(){
		Thread t = new Thread(new Runnable() {
			public void run() {
				
				// prepare gives the thread a Looper, and loop at the end keeps the thread running
				// after the post.
				Looper.prepare();
				List<DownloadFile> allDownloads = mDownloadDao.getAllDownloads(User
						.getInstance().getUserID_m(), mYear, Integer
						.valueOf(mReclassId));
				
				mCwNameMap = mReclassDao.getAllCwName();
				mDlingItems = getListItems(allDownloads,DOWNLOADING);
				
				List<DownloadFile> fnishedFiles = mDownloadDao.getAllDownloads(User
						.getInstance().getUserID_m(), mYear, Integer
						.valueOf(mReclassId));
				
				mCwNameMap = mReclassDao.getAllCwName();
				
				mDlfinishItems = getListItems(fnishedFiles,DOWNLOADED);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(REFRESH_LIST);
				Looper.loop();
			}
		});
		t.start();
		
	}

	@Override
	public void onLoadCacheComplete(Object object) {
		try {
			mLocalCource = ExamService.getCourses((JSONObject) object);
			handler.sendEmptyMessage(ISERT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadCacheError(Object object) {
	}
	
	/**
	 *
	 *	1、 获得所有分类课程名称
	 *	2、 遍历集合	把分类课程名称 赋值到reclassname
	 *	3、 从该年课程信息中取出总分钟数和已听分钟数
	 *	4、 返回结果
	 */
	private List<Map<String,String>> getLocalReclassItem(String year) {
		// Returns null when the year has no files or no class names are known. Otherwise it
		// returns one row per distinct class id, and the first file of each class supplies the
		// picture.
		List<Map<String,String>> listItems = null ;
		if((mAllDownloadFilesMaps==null)||(mAllDownloadFilesMaps.size()==0)){
			return null;
		}
		List<DownloadFile> list = mAllDownloadFilesMaps.get(year);
		if((list==null)||(list!=null&&list.size()==0)){
			return null;
		}
		
		if(mReclassNameMap ==null){
			mReclassNameMap = mReclassDao.getAllReclassName();
		}
		
		mReclssInfos = mReclassDao.getAllReclassInfo(year);
		
		if((mReclassNameMap==null)||(mReclassNameMap!=null&&mReclassNameMap.size()==0)){
			return null;
		}
		
		listItems = new ArrayList<Map<String,String>>();
		List<DownloadFile> yearReclass = mAllDownloadFilesMaps.get(year);
		
		for (int i = 0; i < yearReclass.size(); i++) {
			
			DownloadFile downloadFile = yearReclass.get(i);
			
			String reclassId = String.valueOf(downloadFile.getReclassid());
			
			Map<String,String> map = new HashMap<String,String>();
			// A class id with no known name gets an empty name rather than null.
			map.put("reclassName", mReclassNameMap.get(String.valueOf(downloadFile.getReclassid()))==null?"":mReclassNameMap.get(String.valueOf(downloadFile.getReclassid())));
			map.put("reclassId", reclassId);
			Map<String, String> mCourseListen = mReclssInfos.get(reclassId);
			// With no info row for the class, the minutes keys are left out of the map.
			if(mCourseListen!=null){
				map.put("totalMinutes", mCourseListen.get("cwTotalMinutes"));
				map.put("listenedMinutes", mCourseListen.get("listenedMinutes"));
			}
			
			map.put("picurl", downloadFile.getPicurl());
			// Example: files of classes 7, 7 and 9 give two rows, 7 and 9. The linear check makes
			// this quadratic in the year's file count.
			if(!isContainReclass(String.valueOf(downloadFile.getReclassid()),listItems)){
				listItems.add(map);
			}
		}
		
		return listItems;
	}
	

	/**
	 * Scans the "reclassId" value of each row. An empty list gives false.
	 */
	private boolean isContainReclass(String reclassid,List<Map<String,String>> listItems) {
		boolean flag = false;
		for (int i = 0; i < listItems.size(); i++) {
			String reclassId = listItems.get(i).get("reclassId");
			if(reclassid.equals(reclassId)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
			
		// Returns false so the list still expands or collapses the group itself.
		currGroupIndex = groupPosition;
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// Highlights the tapped child and switches to the finished page before loading the class
		// details.
		currChildIndex = childPosition;
		adapter.setSelectChildIndex(childPosition);
		adapter.notifyDataSetChanged();
		Map<String, String> child = (Map<String, String>) adapter.getChild(groupPosition, childPosition);
		mPager.setCurrentItem(1);
		setTabStateEnable(mLocalcource_Loaded_bt);
		refreshCource(child);
		
		return false;
	}

	public void refreshCource(Map<String, String> child) {
		
		if(child!=null){
			
			if(imageLoader.isInited()){
				imageLoader.displayImage(child.get("picurl"), mCourceIV);
			}
			
			// These two fields select what refreshListView and refreshFinishListView load. The id
			// must be a decimal integer string, since parseInt throws otherwise.
			mReclassId = child.get("reclassId");
			mYear = child.get("year");
			reclassInfo = mReclassDao.getReclassInfo(mYear, Integer.parseInt(mReclassId));
			
			mTv_Localcource_Title.setText(reclassInfo.get("reclassName"));
			mCourceCount.setText("共"+reclassInfo.get("cwNum")+"讲");
			
			mCourceTimeValue.setText(reclassInfo.get("cwTotalMinutes")+"分钟");
			mCourceTypeValue.setText(reclassInfo.get("typeName"));
			
			mTeacherName.setText(reclassInfo.get("teacherName"));
			mYearValue.setText(mYear);
			
			String cwTotalMinutes = reclassInfo.get("cwTotalMinutes");
			String listenedMinutes = reclassInfo.get("listenedMinutes");
			
			// When either value is missing, the bar and percent text keep their previous values.
			if(cwTotalMinutes==null||listenedMinutes==null){
				// 课程信息读取错误
			}else{
				Double dCwTotalMinutes = Double.valueOf(cwTotalMinutes);
				Double dListenedMinutes = Double.valueOf(listenedMinutes);
				
				// Example: 30 listened of 120 total gives 0.25; a 400 px track gives a 100 px bar
				// and "25%". Values over 1 clamp to full width and 100. A zero total gives
				// Infinity, which clamps, or NaN for 0/0, which casts to 0.
				double percent = dListenedMinutes / dCwTotalMinutes;
				// getWidth is 0 before layout, which gives an empty bar.
				int totalWidh = progressview1.getWidth();
				
				ViewGroup.LayoutParams layoutParams = progressview2.getLayoutParams();
				
				double jindu = percent > 1 ? totalWidh : (totalWidh*percent);	
				layoutParams.width = (int) jindu;
				progressview2.setLayoutParams(layoutParams);
				mXxjindu.setText(String.valueOf((int) (percent > 1 ? 100 : percent*100))+"%");
			}
			
			
			// Reloads the page lists for the newly set class.
			handler.sendEmptyMessage(REFRESH_LIST);
		}
	}

	@SuppressWarnings("unchecked")
	private void refreshLocalListView() {
		if(adapter!=null){
			
			if(mAllDownloadFiles==null||mAllDownloadFiles.size()==0){
				adapter.setCource(null);
				adapter.notifyDataSetChanged();
			}else{
				// One group per year in mYears order, each a single-entry map from year to reclass
				// rows, which may be null.
				list = new ArrayList<Map<String,List<Map<String,String>>>>();
				for (int i = 0; i < mYears.size(); i++) {
					List<Map<String,String>> mListItems = getLocalReclassItem(mYears.get(i));
					Map<String,List<Map<String,String>>> map = new HashMap<String, List<Map<String,String>>>();
					map.put(mYears.get(i), mListItems);
					list.add(map);
				}
				
				// The list is empty only when mYears is empty.
				if(!CollectionUtils.isEmpty(list)){
					notifyNoDownload(false);
					adapter.setCource(list);
					adapter.notifyDataSetChanged();
				}else{
					notifyNoDownload(true);
					return;
				}
				
				// Restores the remembered selection in the new tree.
				showDefaltCource(list);
			
			}
		}
		
	}

	/**
	 * Shows the remembered group and child. If a deletion left an index past the current count, it
	 * lowers that index by one and recurses. Example: group 2 with two groups becomes 1, and child
	 * 3 with three children becomes 2.
	 */
	@SuppressWarnings("unused")
	private void showDefaltCource(List<Map<String,List<Map<String,String>>>> list) {
		
		// The list is non-empty here, so group 0 exists and child 0 is read directly.
		if(currGroupIndex == 0 && currChildIndex == 0){
			Map<String, String> child = (Map<String, String>) adapter.getChild(0, 0);
			adapter.setSelectGourpIndex(currGroupIndex);
			adapter.setSelectChildIndex(currChildIndex);
			adapter.notifyDataSetChanged();
			expande_online.expandGroup(currGroupIndex);
			refreshCource(child);
		
		}else{
			if(currGroupIndex >= adapter.getGroupCount()){
				currGroupIndex--;
				showDefaltCource(list);
			}else{
				if(currChildIndex >= adapter.getChildrenCount(currGroupIndex)){
					currChildIndex--;
					showDefaltCource(list);
				}else{
					Map<String, String> child = (Map<String, String>) adapter.getChild(currGroupIndex, currChildIndex);
					adapter.setSelectGourpIndex(currGroupIndex);
					adapter.setSelectChildIndex(currChildIndex);
					adapter.notifyDataSetChanged();
					expande_online.expandGroup(currGroupIndex);
					refreshCource(child);
				}
				
			}
		}
	}

	/**
	 * Inserts one DownloadFile row per courseware of every class, at 0 percent with area code
	 * "000" for the current user.
	 */
	private void downLoadCw(Course course,List<ReClass> mReclass) {
		for (ReClass re : mReclass) {
			List<CourseWare> cwsw = re.getCws();
			for (CourseWare cw : cwsw) {
				if(mDownloadDao == null){
					mDownloadDao = new DownloadDao(getActivity());
				}
				DownloadFile downloadFile = new DownloadFile(getActivity());
				downloadFile.setReclassid(re.getReclassId());
				downloadFile.setYear(course.getYear());
				downloadFile.setCwid(cw.getCwId());
				downloadFile.setCwurl(cw.getCwUrl());
				downloadFile.setVideourl(cw.getCwVideoUrl());
				downloadFile.setPicurl(re.getPicUrl());
				downloadFile.setUserid(User.getInstance().getUserID_m());
				downloadFile.setAreacode("000");
				downloadFile.setPercentage(0);
				mDownloadDao.insert(downloadFile);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if(parent == mListCwDownload){
			// A hidden Edit button is taken to mean edit mode: rows toggle their checks. Otherwise
			// a tap acts on the row.
			if(mLocalcource_Edit.getVisibility() == View.INVISIBLE){
				
				boolean checked = mDLAdapter.getChecked(position);
				if(checked){
					mDLAdapter.setChecked(position,false);
					mDLAdapter.notifyDataSetChanged();
				}else{
					mDLAdapter.setChecked(position,true);
					mDLAdapter.notifyDataSetChanged();
				}
				
				// NOTIFY redraws only the visible page's adapter.
				handler.sendEmptyMessage(NOTIFY);
			}else{
				
				// The position indexes mDlingItems, the same list the adapter received in
				// refreshListView.
				Map<String, String> item = mDlingItems.get(position);
				downloadCW(view, item);
				MobclickAgent.onEvent(getActivity(),"local_downloading_click");
			}
		}
		
		if(parent == mListCw){
			if(mLocalcource_Edit.getVisibility() == View.INVISIBLE){
				
				boolean checked = mDLfinishAdapter.getChecked(position);
				if(checked){
					mDLfinishAdapter.setChecked(position,false);
				}else{
					mDLfinishAdapter.setChecked(position,true);
				}
				
				handler.sendEmptyMessage(NOTIFY);
			}else{
				Map<String, String> item = mDlfinishItems.get(position);
				playVideo(item);
				MobclickAgent.onEvent(getActivity(),"local_play");
			}
		}
	}

	/**
	 * Acts on the row's state label. Downloading or waiting becomes paused. Paused or retry
	 * becomes waiting and restarts the download. Any other label does nothing.
	 */
	private void downloadCW(View view, final Map<String, String> item) {
		final TextView tv_downloadstate = (TextView) view.findViewById(R.id.tvState);
		TextView tvPerc = (TextView) view.findViewById(R.id.tvPerc);
		String state = tv_downloadstate.getText().toString();
		
		if(state.equals(getString(R.string.dling))||state.equals(getString(R.string.dlwait))){
			tv_downloadstate.setText(getString(R.string.dlpause));
			tvPerc.setVisibility(View.INVISIBLE);
			// The "pause" flag is written into the shared row map before the service call.
			item.put("pause","true");
			dongloadService.pauseDownload(item);
		}else if(state.equals(getString(R.string.dlpause))||state.equals(getString(R.string.dlretry))){
			tvPerc.setVisibility(View.INVISIBLE);
			item.put("pause", "false");
			// Asks first only when the 3G prompt setting is on and the network is 3G. Cancel
			// leaves the row's label as it was.
			if(NetWorkUtil.is3GNotifyOpend(getActivity())&&NetWorkUtil.is3G(getActivity())){
				m3GNotifyDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("您目前使用3G网络,是否进行下载？")
					.setNegativeButton(getString(R.string.cancel), null).setPositiveButton("下载", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tv_downloadstate.setText(getString(R.string.dlwait));
							dongloadService.downLoad(item);
						}
					}).show();
			}else{
				tv_downloadstate.setText(getString(R.string.dlwait));
				dongloadService.downLoad(item);
			}
		}
	}

	/**
	 * Reloads the lists of the class set by refreshCource; before any class was shown (a first
	 * download finished) it builds the tree instead. It also updates the tab count and the empty
	 * placeholder.
	 */
	public void refreshListView() {
		if (mReclassId == null) {
			initData();
			return;
		}
		// One query returns the class's downloads of every percentage; getListItems keeps those
		// below 100.
		List<DownloadFile> allDownloads = mDownloadDao.getAllDownloads(User
				.getInstance().getUserID_m(), mYear, Integer
				.valueOf(mReclassId));
		
		mCwNameMap = mReclassDao.getAllCwName();
		mDlingItems = getListItems(allDownloads,DOWNLOADING);
		// The tab label shows the downloading count, for example "下载中(3)".
		mLocalcource_Loading_bt2.setText("下载中("+mDlingItems.size()+")");
		mDLAdapter.setListItems(mDlingItems);
		if(CollectionUtils.isEmpty(mDlingItems)){
			noCourseNotify(mLocalcource_Downloading_iv,mLocalcource_Downloading_tv, true);
		}else{
			noCourseNotify(mLocalcource_Downloading_iv,mLocalcource_Downloading_tv, false);
		}
	}
	
	public void refreshFinishListView() {
		// Unlike refreshListView, this does nothing until a class has been selected.
		if (mReclassId == null) {
			return;
		}
		List<DownloadFile> allDownloads = mDownloadDao.getAllDownloads(User
				.getInstance().getUserID_m(), mYear, Integer
				.valueOf(mReclassId));
		
		mCwNameMap = mReclassDao.getAllCwName();
		
		mDlfinishItems = getListItems(allDownloads,DOWNLOADED);
		mLocalcource_Loaded_bt2.setText("已下载("+mDlfinishItems.size()+")");
		mDLfinishAdapter.setListItems(mDlfinishItems);
		if(CollectionUtils.isEmpty(mDlfinishItems)){
			noCourseNotify(mLocalcource_Downloaded_iv,mLocalcource_Downloaded_tv, true);
		}else{
			noCourseNotify(mLocalcource_Downloaded_iv,mLocalcource_Downloaded_tv, false);
		}
	}
	
	/**
	 * Splits files by percentage. With DOWNLOADING it keeps rows under 100, otherwise rows at
	 * 100 or more; for example 99 goes to downloading and 100 to downloaded. Null or empty input gives an
	 * empty list, never null. A cw id missing from mCwNameMap leaves "cwName" null.
	 */
	private List<Map<String, String>> getListItems(List<DownloadFile> files,int state){
		List<Map<String, String>> listItems  = new ArrayList<Map<String, String>>();
		if(files==null||files.size()==0){
			return listItems;
		}
		
		for (int i = 0; i < files.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			DownloadFile downloadFile = files.get(i);
			
			map.put("cwName", mCwNameMap.get(String.valueOf(downloadFile.getCwid())));
			map.put("reclassId", String.valueOf(downloadFile.getReclassid()));
			map.put("cwId", String.valueOf(downloadFile.getCwid()));
			map.put("perc", String.valueOf(downloadFile.getPercentage()));
			map.put("year", String.valueOf(downloadFile.getYear()));
			map.put("cwurl", downloadFile.getCwurl());
			map.put("videourl", downloadFile.getVideourl());
			map.put("picurl", downloadFile.getPicurl());
			// The database row id, which DeleteThread passes to deleteDownloadFile.
			map.put("id", String.valueOf(downloadFile.getId()));
			
			if(state == DOWNLOADING){
				if(downloadFile.getPercentage()<100){
					listItems.add(map);
				}
			}else{
				if(downloadFile.getPercentage()>=100){
			
					listItems.add(map);
				}
			}
			
		}
		return listItems;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.localcource_loaded_bt:
			setTabStateEnable(v);
			mPager.setCurrentItem(1);
			break;

		case R.id.localcource_loading_bt:
			setTabStateEnable(v);
			mPager.setCurrentItem(0);
			break;
			
		case R.id.localcource_cancel:
			setEditState(false);
			// Leaves edit mode, then clears checks on both pages.
			handler.sendEmptyMessage(ALL_CANCEL_SELECT);
			break;
			
		case R.id.localcource_select_all:
			CharSequence text = mLocalCource_Select_All.getText();
			// The label text decides the action: "全选" selects everything on the visible page, and
			// any other text clears it.
			if("全选".equals(text)){
				mLocalCource_Select_All.setText("取消全选");
				handler.sendEmptyMessage(ALL_SELECT);
				MobclickAgent.onEvent(getActivity(),"local_selectAll");
			}else{
				mLocalCource_Select_All.setText("全选");
				handler.sendEmptyMessage(ALL_CANCEL_SELECT);
			}
			break;
			
		case R.id.localcource_delete:
			deleteCources();
			break;
			
		case R.id.localcource_edit:
			MobclickAgent.onEvent(getActivity(),"local_edit");
			setEditState(true);
			break;
		}
	}

	/**
	 * Asks for confirmation only when at least one row is checked, which DeleteThread relies on.
	 */
	private void deleteCources() {
		boolean[] checks = null;
		if(mPager.getCurrentItem() == 0){
			checks = mDLAdapter.getHasChecked();
		}else{
			checks = mDLfinishAdapter.getHasChecked();
		}
		boolean hasNoCheck = true;
		for (int i = 0; i < checks.length; i++) {
			if(checks[i]){
				hasNoCheck = false;
				break;
			}
		}
		if(hasNoCheck){
			Toast.makeText(getActivity(), getString(R.string.noselectdeletecws), Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.confirmdelete));
			builder.setTitle(getString(R.string.notify));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Created once and reused for later deletes.
					if(mProgressDialog == null){
						mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.deleting),true);
					}
					mProgressDialog.show();
					// Deletion runs off the main thread; deleteHandler does the UI work
					// afterwards.
					new DeleteThread().start();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		
		}
	}
	/**
	 * For each checked row of the visible page, deletes the download row, the downloader record
	 * and the file on storage. It then sends the checked indexes to deleteHandler.
	 */
	private class DeleteThread extends Thread{
		@Override
		public void run() {
			super.run();

			
			boolean[] hasChecked = null;
			// The checked array here and the item lists it deletes from are both chosen by the
			// current page, so the page must not change while this thread runs.
			if(mPager.getCurrentItem() == 0){
				hasChecked = mDLAdapter.getHasChecked();
			}else{
				hasChecked = mDLfinishAdapter.getHasChecked();
			}
			Message msg = null;
			Bundle bundle = new Bundle();
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for (int i = 0; i < hasChecked.length; i++) {
				if(hasChecked[i]){
					Map<String, String> item = null;
					
					if(mPager.getCurrentItem() == 0){
						item = mDlingItems.get(i);
					}else{
						item = mDlfinishItems.get(i);
					}
					// Example: year Y, user U and courseware C give the SD path followed by
					// "Y_U_C".
					String path = GlobalModel.getSdPath()+item.get("year")+"_"+User.getInstance().getUserID_m()+"_"+item.get("cwId");
					mDownloadDao.deleteDownloadFile(Integer.valueOf(item.get("id")));
					downloaderDao.delete(User.getInstance().getUserID_m(), Integer.valueOf(item.get("year")), Integer.valueOf(item.get("reclassId")), Integer.valueOf(item.get("cwId")));
					FileUtil.delteFile(new File(path));
					// A new message is made for each checked row, and the shared bundle keeps the
					// last row's values.
					msg = new Message();
					bundle.putString("year", item.get("year"));
					bundle.putString("reclassid", item.get("reclassid"));
					indexes.add(i);
				}
				
			}
			// Indexes are added in ascending order.
			bundle.putIntegerArrayList("deleteIds", indexes);
			msg.setData(bundle);
			deleteHandler.sendMessage(msg);
		}
	};

	/**
	 * The EDIT code applies isEdit to the visible page's adapter only. This also resets the
	 * select-all label.
	 */
	private void setEditState(boolean isEdit) {
		mLocalCource_Select_All.setText("全选");
		this.isEdit = isEdit;
		if(isEdit){
			mLocalcource_Edit.setVisibility(View.INVISIBLE);
			mLocalCource_Cancel.setVisibility(View.VISIBLE);
			mLocalCource_Delete.setVisibility(View.VISIBLE);
			mLocalCource_Select_All.setVisibility(View.VISIBLE);
		}else{
			// Resets the delete count label on leaving edit mode.
			mLocalCource_Delete.setText("删除(0)");
			mLocalcource_Edit.setVisibility(View.VISIBLE);
			mLocalCource_Cancel.setVisibility(View.INVISIBLE);
			mLocalCource_Delete.setVisibility(View.INVISIBLE);
			mLocalCource_Select_All.setVisibility(View.INVISIBLE);
		}
		
		// The adapter update happens when EDIT is handled, not in this call.
		handler.sendEmptyMessage(EDIT);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		
		if(arg0 == 0){
			// The 500 ms delay lets TAG_CHANGE read the settled page.
			handler.sendEmptyMessageDelayed(TAG_CHANGE, 500);
		}else{
			handler.sendEmptyMessageDelayed(TAG_CHANGE, 500);
		}
		// Leaves edit mode on any page change, since checks belong to one page.
		refreshEditState();
	}

	/**
	 * 编辑条目状态刷新
	 */
	private void refreshEditState() {
		// Always leaves edit mode, and shows Edit only when the visible page has rows. Both item
		// lists must already be built.
		if(mPager.getCurrentItem() == 0){
			if(mDlingItems.size() > 0){
				setEditState(false);
				mLocalcource_Edit.setVisibility(View.VISIBLE);
			}else{
				setEditState(false);
				mLocalcource_Edit.setVisibility(View.INVISIBLE);
			}
		}else{
			if(mDlfinishItems.size() > 0){
				setEditState(false);
				mLocalcource_Edit.setVisibility(View.VISIBLE);
			}else{
				setEditState(false);
				mLocalcource_Edit.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	@Override
	public void onGroupExpand(int groupPosition) {
		// Keeps one group open at a time by collapsing every other group.
		currGroupIndex = groupPosition;
		currReclassIndex = 0;
		for(int i = 0 ; i < list.size();i++){
			if(groupPosition!=i){
				expande_online.collapseGroup(i);
			}
		}
	}

	/**
	 * Marks one tab selected and the other not. Other views change nothing.
	 */
	private void setTabStateEnable(View view) {
		if(view == mLocalcource_Loading_bt){
			mLocalcource_Loading_bt.setSelected(true);
			mLocalcource_Loaded_bt.setSelected(false);
		}else if(view == mLocalcource_Loaded_bt){
			mLocalcource_Loading_bt.setSelected(false);
			mLocalcource_Loaded_bt.setSelected(true);
		}
	}
	
	/**
	 * Grows the bar from 0 to end pixels with one message per pixel. The delay starts at 19 ms and
	 * drops by 1 each step down to 1 ms; for example, end 30 sends 31 messages.
	 */
	private void viewAnimation(final int end){
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					int time = 20;
					for(int i = 0; i <= end ; i++){
						animationHandler.sendEmptyMessage(i);
						if(time>1){
							time--;
						}
						Thread.sleep(time);
					}
					
				} catch (InterruptedException e) {
				}
			}
		};
		t.start();
	}
	
	
	private Handler animationHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			android.view.ViewGroup.LayoutParams paras = progressview2.getLayoutParams();
			// msg.what carries the bar width in pixels.
			paras.width = msg.what;
			progressview2.setLayoutParams(paras);
		};
	};
	
	private void playVideo(Map<String, String> item) {

		Intent intent;
		int courseIndex = 0;
		int reclassIndex = 0;
		int courseWareIndex = 0;

		int listenedMinutes;
		int cwTotalMinutes;

		String cwId = item.get("cwId");
		String reclassid = item.get("reclassId");

		int userId = User.getInstance().getUserID_m();

		// Both lookups must return maps whose minute values are integer strings, because
		// Integer.valueOf throws otherwise.
		Map<String, String> mCwListListen = mReclassDao.getCwListMinsInfo(userId, cwId);
		Map<String, String> studyLog = null;

		studyLog = mStudyLogDao.getStudyLogByReclassId(userId, reclassid, cwId);

		listenedMinutes = Integer.valueOf(mCwListListen.get("listenedMinutes"));
		int listenedPosMinutes = 0;
		if (studyLog.get("listenedpos") != null) {
			// The stored position is divided by 60 with integer division, so 150 becomes 2, and
			// added to listenedMinutes.
			listenedPosMinutes = Integer.valueOf(studyLog.get("listenedpos")) / 60;
		}
		listenedMinutes += listenedPosMinutes;
		cwTotalMinutes = Integer.valueOf(mCwListListen.get("cwTotalMinutes"));

		ArrayList<Course> gCourses = gm.getCourses();
		// With no course list in GlobalModel, nothing is launched and no dialog is shown.
		if (gCourses != null) {
			for (Course course : gCourses) {
				// Finds the course by the selected year, then the class and courseware by id. Any
				// level without a match leaves its index at 0.
				if(mYear.equals(String.valueOf(course.getYear()))){
					courseIndex = gCourses.indexOf(course);
					List<ReClass> gReClasses = course.getReclasses();
					for (ReClass gReClass : gReClasses) {
						if(reclassid.equals(String.valueOf(gReClass.getReclassId()))){
							reclassIndex = gReClasses.indexOf(gReClass);
							List<CourseWare> gWares = gReClass.getCws();
							for (CourseWare gWare : gWares) {
								if(cwId.equals(String.valueOf(gWare.getCwId()))){
									courseWareIndex = gWares.indexOf(gWare);
								}
							}
						}
					}
				}
			}

			intent = new Intent(getActivity(), PlayMediaActivity.class);
			// The indexes go both to GlobalModel and into the intent.
			gm.setCourseIndex(courseIndex);
			gm.setReclassIndex(reclassIndex);
			gm.setCoursewareIndex(courseWareIndex);
			intent.putExtra("courseIndex", courseIndex);
			intent.putExtra("reclassIndex", reclassIndex);
			intent.putExtra("courseWareIndex", courseWareIndex);
			intent.putExtra("title", item.get("cwName"));
			intent.putExtra("cwUrl", item.get("cwurl"));
			intent.putExtra("cwId", Integer.valueOf(item.get("cwId")));
			intent.putExtra("cwVideoUrl", item.get("videourl"));
			intent.putExtra("year",item.get("year"));
			intent.putExtra("reclassid", reclassid);
			intent.putExtra("islocal", true);
			intent.putExtra("totalMinutes", cwTotalMinutes);
			intent.putExtra("listenedMinutes", listenedMinutes);
			intent.putExtra("hideLastAndNext", true);
			
			// A missing or "null"-ending video URL, or an empty courseware URL, shows a notice
			// instead of playing.
			if(item.get("videourl")==null||"".equals(item.get("cwurl"))||item.get("videourl").endsWith("null")){
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("本讲课程暂不提供移动设备观看，请返回PC端学习。")
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				return ;
			}
			
			// If the required minutes are already met, it asks before playing; otherwise it plays
			// at once.
			if (listenedMinutes >= cwTotalMinutes) {
				mListenFinishDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify))
					.setMessage("本课程您已修满学时,重新听课不累计学时")
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton("听课", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							mListenFinishDialog.dismiss();
							startActivity(intent);
						}
					}).show();
			} else {
				startActivity(intent);
			}

		}
	
	}
	
	/**
	 * Shows the empty-list image and text when noCourse is true, and hides them otherwise, keeping
	 * their space.
	 */
	public void noCourseNotify(View imageview,View textview,boolean noCourse) {
		
		if(noCourse){
			imageview.setVisibility(View.VISIBLE);
			textview.setVisibility(View.VISIBLE);
		}else{
			imageview.setVisibility(View.INVISIBLE);
			textview.setVisibility(View.INVISIBLE);
		}
	}
	
}
