/*
 * Lists the user's retraining courses as an expandable tree of years and their classes, shows the
 * selected class's details and listening progress, and lets each courseware be played or
 * downloaded. getAllCouses fetches the list and stores it in GlobalModel and the local database,
 * then posts GETCOURSES to the handler, which builds the tree with updateTree and fills the detail
 * area with setCourseDetail. currGroupIndex and currReclassIndex hold the selection; the tree
 * listeners set them, and the details, check marks and play intent read them. A two-page ViewPager
 * shows a play list and a download list built from the same rows. initTree and initCourseView must
 * run before any handler message, because the handler uses the views they look up.
 */
package com.allenex.courseclient.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.CallbackCode;
import com.allenex.courseclient.pad.activity.PlayMediaActivity;
import com.allenex.courseclient.pad.adapter.CourseListAdapter;
import com.allenex.courseclient.pad.adapter.CourseWareDownloadListAdapter;
import com.allenex.courseclient.pad.adapter.TreeViewAdapter;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.ModelDao;
import com.allenex.dao.ReclassDao;
import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.model.ReClass;
import com.allenex.model.User;
import com.allenex.network.CallBackListener;
import com.allenex.network.NetWork;
import com.allenex.service.NewDongloadService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.allenex.util.LayoutManager;
import com.allenex.util.NetWorkUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own pager-page listener, as the click listener for the play and download buttons,
 * and as the item-click listener for both courseware lists.
 */
public class MyCourceFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * cwView and cwDownloadView are the two pager pages. buttonView has its background colour
	 * reset on resume, when shown again and after GETCOURSES.
	 */
	private View cwView, cwDownloadView, buttonView;
	private ImageView ivjc;
	private TextView txtCourseName, txtCwTotalMinutes, txtTeacher, txtYear, txtType, txtCwNum, txtv1, txtv2, txtv3, txtv4, txtv5, txtv6, tv_perc;
	/**
	 * progressview is the filled part of the progress bar, and its width is scaled against
	 * progressview1's width. tvNotify4 and ivNotify4 form the empty-course notice.
	 */
	private View tvNotify4, ivNotify4, mBottomBar, progressview, progressview1;
	private TreeViewAdapter adapter;
	private CourseListAdapter courseListAdapter;

	/**
	 * Refreshed after a download starts so the row can show the new state.
	 */
	private CourseWareDownloadListAdapter courseListDLAdapter;
	private ExpandableListView expandableList;
	private ListView coursewareListView, mCwDownloadList;
	private LayoutInflater inflater;
	// 定义课程名称所显示的字符串长度,如果改长度可以在这里进行修改。
	private int courseNameLength = 13;
	/**
	 * Course list indexed by currGroupIndex. It is replaced by each successful fetch and by
	 * GlobalModel when the fragment is shown after a sync.
	 */
	private ArrayList<Course> courses;
	/**
	 * Rebuilt on each setCourseDetail call. It is still null when initCourseView builds the first
	 * CourseListAdapter.
	 */
	private List<Map<String, String>> listItems;
	private ProgressDialog progressDialog;
	/**
	 * Message code that only redraws the detail area for the current selection.
	 */
	protected static final int REFRESH = 0;
	private Intent playIntent;
	/**
	 * Index of the selected year group in courses, starting at 0.
	 */
	private int currGroupIndex = 0;
	/**
	 * Index of the selected class within that year. It is reset to 0 when another year's group is
	 * clicked.
	 */
	private int currReclassIndex = 0;
	/**
	 * Read only by the handler; while it is true, GETCOURSES rebuilds the tree.
	 */
	private boolean isshow = true;
	private AlertDialog m3GNotifyDialog, mListenFinishDialog;
	/**
	 * Cached singleton; playVideo writes the selected indices into it.
	 */
	private GlobalModel gm;
	/**
	 * mReclass and mYear are set by setCourseDetail and read later by the click, play and download
	 * code, so details must be shown before any courseware is used.
	 */
	private ReClass mReclass;
	private String mYear;
	/**
	 * Created the first time a download is requested.
	 */
	private DownloadDao mDownloadDao;
	private NewDongloadService dongloadService;
	private ReclassDao reclassDao;
	/**
	 * Progress rows keyed by class id as a string, each with "listenedMinutes" and
	 * "cwTotalMinutes" values.
	 */
	private Map<String, Map<String, String>> reclassProgressMap;

	private ViewPager mViewPager;
	private RelativeLayout mBtnPlay;
	private RelativeLayout mBtnDownload;
	private TextView mTvPlay, mTvDownload;

	/**
	 * Holds exactly two pages: index 0 is the play list and index 1 is the download list. onClick
	 * and onPageSelected rely on this order.
	 */
	private List<View> mPagerViews;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// DAOs, the download service and the image loader are created here, before the view
		// exists. The loader may not be initialised yet, so setCourseDetail checks isInited.
		super.onCreate(savedInstanceState);
		reclassDao = new ReclassDao(getActivity());
		dongloadService = new NewDongloadService(getActivity());
		imageLoader = ImageLoader.getInstance();
		gm = GlobalModel.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.layout_mycource, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only login type 0 builds the tree and the detail views and starts loading; for other
		// types the inflated layout is left as it is.
		if (GlobalModel.getInstance().getLoginType() == 0) {
			initTree(view);
			initCourseView(view);
			// Not after a sync, and the progress dialog is shown.
			getAllCouses(false, true);
			// The length is changed after the request has started, but the tree is built only when
			// GETCOURSES is handled on the main thread. That happens after this method returns, so
			// the shorter length still applies to the first build.
			int size = LayoutManager.getScreenSize(getActivity());
			// Screen sizes 6 to 7, as reported by LayoutManager, truncate class names at 11
			// characters: a 14-character name shows its first 11 characters plus "...".
			if (size >= 6 && size <= 7) {
				courseNameLength = 11;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (courseListAdapter != null) {
			// Redraws the rows so listened minutes changed elsewhere appear without rebuilding the
			// list.
			courseListAdapter.notifyDataSetChanged();
		}
		if (buttonView != null) {
			buttonView.setBackgroundColor(getResources().getColor(R.color.areaschildren));
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// After a sync the fresher list from GlobalModel is used and drawn at once, then the
			// flag is cleared so later shows only post REFRESH.
			if (GlobalModel.getInstance().isSync()) {
				if (GlobalModel.getInstance().getCourses() != null) {
					courses = GlobalModel.getInstance().getCourses();
				}

				setCourseDetail(currGroupIndex, currReclassIndex);
				GlobalModel.getInstance().setSync(false);
			} else {
				handler.sendEmptyMessage(REFRESH);
			}

			buttonView.setBackgroundColor(getResources().getColor(R.color.areaschildren));
		}
	}

	/**
	 * Bound to the thread that creates the fragment, so network callbacks reach the views only
	 * through the messages posted here.
	 */
	private Handler handler = new Handler() {

		// A sync result carries "ids". NETWORKERROR, SYNCLOGSUCCESS, SYNCLOGFAIL and COURSESNULL
		// dismiss progressDialog, so it must have been created first.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH:
				setCourseDetail(currGroupIndex, currReclassIndex);
				break;
			case CallbackCode.NETWORKERROR:
				// 显示错误信息
				progressDialog.dismiss();
				Toast.makeText(getActivity(), "网络错误,请检查网络连接！", Toast.LENGTH_LONG).show();
				break;
			case CallbackCode.GETCOURSES:
				if (isshow) {
					// The tree is rebuilt before the details so the check marks and the expanded
					// group match the current indices.
					updateTree();
				}
				setCourseDetail(currGroupIndex, currReclassIndex);
				// The dialog is null or already hidden when the fetch ran with isShow false, hence
				// the check.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				buttonView.setBackgroundColor(getResources().getColor(R.color.areaschildren));

				break;
			case CallbackCode.SYNCLOGSUCCESS:
				ArrayList<String> ids = msg.getData().getStringArrayList("ids");
				// With a non-empty id list, the dialog stays open and no message is shown.
				if (ids == null || ids.size() == 0) {
					progressDialog.dismiss();
					new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("同步成功!").setPositiveButton("确定", null).show();
				}
				break;
			case CallbackCode.SYNCLOGFAIL:
				progressDialog.dismiss();
				new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("同步失败,请重试!").setPositiveButton("确定", null).show();
				break;
			case CallbackCode.COURSESNULL:
				progressDialog.dismiss();
				showCourseEmptyView(true);
				break;
			default:
				break;
			}
		}
	};

	/** 初始化该页面的树形列表的事件 */
	private void initTree(View view) {
		// 初始化一个自定义的Adapter
		adapter = new TreeViewAdapter(getActivity(), (TreeViewAdapter.PaddingLeft >> 1));
		expandableList = (ExpandableListView) view.findViewById(R.id.courseList);
		// 去掉ExpandableListView自带的小图标
		expandableList.setGroupIndicator(null);
		expandableList.setDividerHeight(0);
		// Preselects year 0, class 0 to match the starting values of currGroupIndex and
		// currReclassIndex.
		adapter.setSelectChildIndex(0);
		adapter.setSelectGourpIndex(0);
		// Keeps a single group open: expanding group 2 of 4 collapses groups 0, 1 and 3. courses
		// is non-null here because updateTree sets the adapter only when a list exists.
		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				currGroupIndex = groupPosition;
				for (int i = 0; i < courses.size(); i++) {
					if (groupPosition != i) {
						expandableList.collapseGroup(i);
					}
				}
			}
		});
		// Returning false lets the list still expand or collapse the clicked group.
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				// Another year has its own classes, so the class index starts again at its first.
				if (currGroupIndex != groupPosition) {
					currReclassIndex = 0;
				}
				currGroupIndex = groupPosition;
				Course course = courses.get(groupPosition);
				// A year with no classes shows the empty notice in place of the details.
				if (course.getReclasses() != null && course.getReclasses().size() != 0) {
					showCourseEmptyView(false);
				} else {
					showCourseEmptyView(true);
				}
				return false;
			}

		});
		// Updates the indices and the adapter's selection, redraws the details and check marks,
		// then returns false so default handling still runs.
		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				currGroupIndex = groupPosition;
				currReclassIndex = childPosition;
				adapter.setSelectChildIndex(childPosition);
				adapter.setSelectGourpIndex(groupPosition);
				setCourseDetail(groupPosition, childPosition);
				chooseChild();
				setListPlayState();
				return false;
			}

		});
	}

	/**
	 * 更新树中的内容
	 */
	private void updateTree() {
		if (courses == null) {
			return;
		}
		// One node per course: the parent label is the year, and the children are the class names
		// cut to courseNameLength. With length 13, a 16-character name becomes its first 13
		// characters plus "...", while a 13-character name stays whole. A year with no classes
		// still becomes a group with no children.
		List<TreeViewAdapter.TreeNode> treeNode = new ArrayList<TreeViewAdapter.TreeNode>();
		for (int i = 0; i < courses.size(); i++) // 拼凑父目录的Name
		{
			TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
			node.parent = courses.get(i).getYear();
			if (courses.get(i).getReclasses() != null && courses.get(i).getReclasses().size() > 0) {
				for (int j = 0; j < courses.get(i).getReclasses().size(); j++) // 拼凑子目录的Name
				{
					String courseName = courses.get(i).getReclasses().get(j).getReclassName();
					node.childs.add(courseName.length() > courseNameLength ? courseName.substring(0, courseNameLength) + "..." : courseName);
				}
			}
			treeNode.add(node);
		}
		// Setting the adapter again makes the list redraw from the new nodes. expandGroup then
		// fires onGroupExpand, which collapses the other groups, and chooseChild marks the
		// selected class.
		adapter.UpdateTreeNode(treeNode);
		expandableList.setAdapter(adapter);
		expandableList.expandGroup(currGroupIndex);
		chooseChild();
	}

	/**
	 * 获取所有的课程信息
	 * 
	 * @param isAfterSync
	 *            是否为同步之后获取的
	 * @param isShow
	 *            是否显示进度条
	 */
	private void getAllCouses(final boolean isAfterSync, boolean isShow) {
		// When offline only a toast is shown: no dialog is opened and no message is posted.
		if (NetWorkUtil.isNetworkConnected(getActivity())) {
			if (isShow) {
				// The indeterminate dialog stays up until the handler dismisses it on success,
				// failure or an empty list.
				progressDialog = ProgressDialog.show(getActivity(), null, "正在读取课程列表,请稍候...", true);
				progressDialog.show();
			}
			// The result comes back through the listener; every outcome becomes a handler message,
			// so no view is touched inside the callbacks.
			new NetWork().getRetrainCourseDatas(User.getInstance().getUserID_m(), new CallBackListener() {

				@Override
				public void onIOException(IOException e) {
					Message msg = new Message();
					msg.what = CallbackCode.NETWORKERROR;
					handler.sendMessage(msg);
				}

				@Override
				public void onError(Exception e) {
					Message msg = new Message();
					msg.what = CallbackCode.NETWORKERROR;
					handler.sendMessage(msg);
				}

				@Override
				public void onComplete(Object object, String methodName) {

					// The result is cast to a course list; a null result is handled just below.
					courses = (ArrayList<Course>) object;
					Message msg = new Message();
					// A null or empty list sends COURSESNULL, which shows the empty view.
					// GlobalModel and the local rows are left as they were.
					if (courses == null || courses.size() == 0) {
						msg.what = CallbackCode.COURSESNULL;
						handler.sendMessage(msg);
						return;
					}

					Bundle b = new Bundle();
					b.putBoolean("isAfterSync", isAfterSync);
					msg.setData(b);
					msg.what = CallbackCode.GETCOURSES;
					// The local reclass and courseware rows for this user and area are deleted and
					// rebuilt from the fresh list before GETCOURSES is sent. Handlers therefore see
					// the database and GlobalModel already updated.
					GlobalModel.getInstance().setCourses(courses);

					// Rows are deleted first so classes dropped on the server do not stay in the
					// database. Each course's classes are then inserted under the current area
					// code.
					String areaId = GlobalModel.getInstance().getAreaCode();
					ModelDao modelDao = new ModelDao(getActivity());
					modelDao.deleteReclass(User.getInstance().getUserID_m(), GlobalModel.getInstance().getAreaCode());
					modelDao.deleteCoureseWare(User.getInstance().getUserID_m(), GlobalModel.getInstance().getAreaCode());
					for (int i = 0; i < courses.size(); i++) {
						modelDao.insertReclass(courses.get(i), areaId);
					}

					handler.sendMessage(msg);

					// Only a fetch that follows a sync posts this second message, after
					// GETCOURSES.
					if (isAfterSync) {
						Message msg2 = new Message();
						// UPDATESTUDYLOG has no case in the handler and falls to default.
						msg2.what = CallbackCode.UPDATESTUDYLOG;
						handler.sendMessage(msg2);
					}
				}
			});
		} else {
			Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 初始化课程详情页面
	 * 
	 * @param view
	 */
	private void initCourseView(View view) {
		// Used only to inflate the two pager pages.
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mViewPager = (ViewPager) view.findViewById(R.id.vPager);
		mPagerViews = new ArrayList<View>();

		// The adapter starts with an empty list; once both pages are added, notifyDataSetChanged
		// lets the pager see a count of 2.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mPagerAdapter);

		mBtnPlay = (RelativeLayout) view.findViewById(R.id.btnPlay);
		mBtnDownload = (RelativeLayout) view.findViewById(R.id.btnDownload);

		mTvPlay = (TextView) view.findViewById(R.id.tvPlay);
		mTvDownload = (TextView) view.findViewById(R.id.tvDownload);

		mBottomBar = view.findViewById(R.id.btnPlayBottom);

		mBtnPlay.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);

		// Inflated without a parent because the pager adapter adds each page itself in
		// instantiateItem.
		cwView = inflater.inflate(R.layout.view_playcontent, null);
		cwDownloadView = inflater.inflate(R.layout.view_downloadcontent, null);
		mPagerViews.add(cwView);
		mPagerViews.add(cwDownloadView);
		mPagerAdapter.notifyDataSetChanged();

		courseListAdapter = new CourseListAdapter(getActivity(), listItems);
		coursewareListView = (ListView) cwView.findViewById(R.id.cwsList);
		coursewareListView.setDividerHeight(1);
		// Both pages use the id cwsList in their own layouts, so each list is looked up inside its
		// own page view.
		mCwDownloadList = (ListView) cwDownloadView.findViewById(R.id.cwsList);
		mCwDownloadList.setDividerHeight(1);

		txtCourseName = (TextView) view.findViewById(R.id.txtCourseName);
		txtCwTotalMinutes = (TextView) view.findViewById(R.id.txtCwTotalMinutes);
		txtTeacher = (TextView) view.findViewById(R.id.txtTeacher);
		txtYear = (TextView) view.findViewById(R.id.txtYear);
		txtType = (TextView) view.findViewById(R.id.txtType);
		txtCwNum = (TextView) view.findViewById(R.id.txtCwNum);
		tvNotify4 = view.findViewById(R.id.tv_notify4);
		ivNotify4 = view.findViewById(R.id.iv_notify4);
		// The empty notice starts hidden; showCourseEmptyView toggles it.
		tvNotify4.setVisibility(View.INVISIBLE);
		ivNotify4.setVisibility(View.INVISIBLE);

		buttonView = view.findViewById(R.id.mycoursebuttonview);
		txtv1 = (TextView) view.findViewById(R.id.tv1);
		txtv2 = (TextView) view.findViewById(R.id.tv2);
		txtv3 = (TextView) view.findViewById(R.id.tv3);
		txtv4 = (TextView) view.findViewById(R.id.tv4);
		txtv5 = (TextView) view.findViewById(R.id.mycoursetv5);
		txtv6 = (TextView) view.findViewById(R.id.tv6);
		ivjc = (ImageView) view.findViewById(R.id.ivJc0);

		progressview = view.findViewById(R.id.progressview);
		progressview1 = view.findViewById(R.id.progressview1);
		tv_perc = (TextView) view.findViewById(R.id.tv_perc);

	}

	/**
	 * Serves the fixed views in mPagerViews. instantiateItem adds the page to the pager and
	 * returns the view as its key, and isViewFromObject compares keys by identity. saveState
	 * returns null, so no pager state is restored.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mPagerViews.get(arg1));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return mPagerViews == null ? 0 : mPagerViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mPagerViews.get(position));
			return mPagerViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	};

	private void chooseChild() {
		// Clears the checked matrix and sets only the current cell. With group 1 and class 2, only
		// check[1][2] is true. If the indices fall outside the matrix, no cell is set.
		boolean[][] check = adapter.getHasChecked();
		for (int i = 0; i < check.length; i++) {
			for (int j = 0; j < check[i].length; j++) {
				if (i == currGroupIndex && j == currReclassIndex) {
					check[i][j] = true;
				} else {
					check[i][j] = false;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void setListPlayState() {
	}

	private void showCourseEmptyView(boolean visibility) {
		// INVISIBLE keeps the hidden views' space in the layout, so the layout does not move when
		// the notice toggles.
		if (visibility) {// 0 可见 4 隐藏
			ivNotify4.setVisibility(View.VISIBLE);
			tvNotify4.setVisibility(View.VISIBLE);
			setCourseDetailViewVisibility(false);
			mViewPager.setVisibility(View.INVISIBLE);
			buttonView.setVisibility(View.INVISIBLE);
			txtCourseName.setVisibility(View.INVISIBLE);
		} else {
			ivNotify4.setVisibility(View.INVISIBLE);
			tvNotify4.setVisibility(View.INVISIBLE);
			setCourseDetailViewVisibility(true);
			mViewPager.setVisibility(View.VISIBLE);
			buttonView.setVisibility(View.VISIBLE);
			txtCourseName.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies one visibility to every detail field and to both progress views.
	 */
	private void setCourseDetailViewVisibility(boolean visibility) {

		int temp = View.INVISIBLE; // 如果visibility为false则为View.INVISIBLE，否则为View.VISIBLE
		if (!visibility) {
			temp = View.INVISIBLE;
		} else {
			temp = View.VISIBLE;
		}
		ivjc.setVisibility(temp);
		txtCwTotalMinutes.setVisibility(temp);
		txtTeacher.setVisibility(temp);
		txtYear.setVisibility(temp);
		txtType.setVisibility(temp);
		txtCwNum.setVisibility(temp);
		txtv1.setVisibility(temp);
		txtv2.setVisibility(temp);
		txtv3.setVisibility(temp);
		txtv4.setVisibility(temp);
		txtv5.setVisibility(temp);
		txtv6.setVisibility(temp);
		progressview.setVisibility(temp);
		progressview1.setVisibility(temp);
		tv_perc.setVisibility(temp);

	}

	/**
	 * 设置课程的详细信息
	 * 
	 * @param groupIndex
	 *            某一年的标识
	 * @param childIndex
	 *            某一课程的标识
	 */
	private void setCourseDetail(int groupIndex, int childIndex) {
		// A failed or empty course list has nothing to show.
		if (courses == null || courses.size() == 0) {
			return;
		}
		// groupIndex must be a valid index into courses, and childIndex a valid index into that
		// year's classes.
		Course course = courses.get(groupIndex);

		if (course.getReclasses() == null || course.getReclasses().size() == 0) {
			showCourseEmptyView(true);
			return;
		}
		// Fixes the class that later item clicks, play and download will use.
		mReclass = course.getReclasses().get(childIndex);
		mYear = String.valueOf(course.getYear());
		if (imageLoader.isInited()) {
			imageLoader.displayImage(mReclass.getPicUrl(), ivjc);
		}
		txtCourseName.setText(mReclass.getReclassName());
		// With 90 minutes and 12 lectures the fields read "90分钟" and "共12讲".
		txtCwTotalMinutes.setText(String.valueOf(mReclass.getCwTotalMinutes()) + "分钟");
		txtTeacher.setText(mReclass.getTeacherName());
		txtType.setText(mReclass.getTypeName());
		txtCwNum.setText("共" + mReclass.getCwNum() + "讲");
		txtYear.setText(mYear);
		List<CourseWare> mCourseWares = mReclass.getCws();
		// When a class has no coursewares, both lists are cleared and the method returns before
		// the progress bar is updated, so the bar keeps its last value.
		listItems = new ArrayList<Map<String, String>>();
		if (mCourseWares == null || mCourseWares.size() == 0) {
			coursewareListView.setAdapter(null);
			mCwDownloadList.setAdapter(null);
			return;
		}
		// Each row stores its values as strings under fixed keys, and both adapters share this
		// same list.
		for (int i = 0; i < mCourseWares.size(); i++) {
			Map<String, String> listItem = new HashMap<String, String>();
			listItem.put("courseName", mCourseWares.get(i).getCwName());
			listItem.put("courseTime", String.valueOf(mCourseWares.get(i).getTotalMinutes()));
			listItem.put("listenTime", String.valueOf(mCourseWares.get(i).getListenedMinutes()));
			listItem.put("reclassId", String.valueOf(mReclass.getReclassId()));
			listItem.put("cwId", String.valueOf(mCourseWares.get(i).getCwId()));
			listItem.put("year", String.valueOf(course.getYear()));
			listItems.add(listItem);
		}
		courseListAdapter = new CourseListAdapter(getActivity(), listItems);
		coursewareListView.setAdapter(courseListAdapter);
		coursewareListView.setOnItemClickListener(this);

		courseListDLAdapter = new CourseWareDownloadListAdapter(getActivity(), listItems);
		mCwDownloadList.setAdapter(courseListDLAdapter);
		mCwDownloadList.setOnItemClickListener(this);

		// Progress is read from the local database for the selected year, then looked up by the
		// class id.
		reclassProgressMap = reclassDao.getReclassProgressByYear(User.getInstance().getUserID_m(), GlobalModel.getInstance().getAreaCode(), String.valueOf(course.getYear()));

		Map<String, String> reclassProgress = reclassProgressMap.get(String.valueOf(mReclass.getReclassId()));
		// The full bar width is taken from progressview1. Before layout this is 0, which makes the
		// filled width 0 too.
		int totalWidth = progressview1.getWidth();
		if (null != reclassProgress) {

			double listenMinutes = 0.0;
			double totalMinutes = 0.0;
			if (reclassProgress.get("listenedMinutes") != null) {
				listenMinutes = Double.valueOf(reclassProgress.get("listenedMinutes"));
			}
			if (reclassProgress.get("cwTotalMinutes") != null) {
				totalMinutes = Double.valueOf(reclassProgress.get("cwTotalMinutes"));
			}
			// Example: 45 of 90 minutes gives 0.5; with a 400 px bar the fill is 200 px and the
			// label reads "50%". Ratios above 1 are capped at the full width and 100%. A missing
			// total leaves 0: 30/0 is infinite and fills the bar, while 0/0 is NaN, which casts to
			// 0 px and "0%".
			double progress = (listenMinutes / totalMinutes);
			int progressPix = progress > 1 ? totalWidth : (int) (progress * totalWidth);

			ViewGroup.LayoutParams paras = progressview.getLayoutParams();
			paras.width = progressPix;
			progressview.setLayoutParams(paras);

			tv_perc.setText(String.valueOf((int) (progress > 1 ? 100 : progress * 100)) + "%");
			// The pager returns to the play page only when progress for the class was found.
			mViewPager.setCurrentItem(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		// position indexes mReclass's courseware list, the same list the rows were built from, so
		// rows and coursewares line up.
		final CourseWare cw = mReclass.getCws().get(position);
		if (cw == null) {
			return;
		}
		// The clicked list decides the action: the play page plays and the download page
		// downloads.
		if (parent == coursewareListView) {
			// A video URL that is null, empty or ends in "null" shows a notice and nothing is
			// played.
			if (cw.getCwVideoUrl() == null || "".equals(cw.getCwVideoUrl()) || cw.getCwVideoUrl().endsWith("null")) {
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("本讲课程暂不提供移动设备观看，请返回PC端学习。").setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				return;
			}
			// The 3G prompt appears only when that setting is on and the device is on 3G; choosing
			// to listen plays the courseware.
			if (NetWorkUtil.is3GNotifyOpend(getActivity()) && NetWorkUtil.is3G(getActivity())) {
				m3GNotifyDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("您目前使用3G网络,是否进行播放？").setNegativeButton(getString(R.string.cancel), null).setPositiveButton("听课", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						playVideo(position);
					}
				}).show();
			} else {
				playVideo(position);
			}
		} else if (parent == mCwDownloadList) {
			// The download path asks first on 3G, downloads when connected, and otherwise shows a
			// connection error.
			if (NetWorkUtil.is3GNotifyOpend(getActivity()) && NetWorkUtil.is3G(getActivity())) {
				m3GNotifyDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("您目前使用3G网络,是否进行下载？").setNegativeButton(getString(R.string.cancel), null).setPositiveButton("下载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						downLoadCw(cw);
						courseListDLAdapter.notifyDataSetChanged();
					}
				}).show();
			} else if (NetWorkUtil.isNetworkConnected(getActivity())) {
				downLoadCw(cw);
				courseListDLAdapter.notifyDataSetChanged();
			} else {
				m3GNotifyDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("网络连接失败，请检查网络").setNegativeButton(getString(R.string.ok), null).show();
			}
		}
	}

	private void playVideo(int courseWareIndex) {
		// The same indices are stored in GlobalModel as well as in the intent extras.
		final Intent playIntent = getPlayVideoIntent(courseWareIndex);
		gm.setCourseIndex(currGroupIndex);
		gm.setReclassIndex(currReclassIndex);
		gm.setCoursewareIndex(courseWareIndex);
		CourseWare cw = mReclass.getCws().get(courseWareIndex);
		// A courseware whose listened minutes reach its total, for example 45 of 45, asks for
		// confirmation. The analytics event is logged only when playback actually starts.
		if (cw.getListenedMinutes() >= cw.getTotalMinutes()) {
			mListenFinishDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notify)).setMessage("本课程您已修满学时,重新听课不累计学时").setNegativeButton(getString(R.string.cancel), null).setPositiveButton("听课", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					startActivity(playIntent);
					MobclickAgent.onEvent(getActivity(), "myCourse_play");
				}
			}).show();
		} else {
			startActivity(playIntent);
			MobclickAgent.onEvent(getActivity(), "myCourse_play");
		}

	}

	private Intent getPlayVideoIntent(int courseWareIndex) {
		// The extras carry the year, class and courseware indices, with hideLastAndNext set to
		// false.
		Intent intent = new Intent(getActivity(), PlayMediaActivity.class);
		intent.putExtra("courseIndex", currGroupIndex);
		intent.putExtra("reclassIndex", currReclassIndex);
		intent.putExtra("courseWareIndex", courseWareIndex);
		intent.putExtra("hideLastAndNext", false);
		return intent;
	}

	/**
	 * 下载某一个讲次
	 * 
	 * @param cw
	 */
	private void downLoadCw(CourseWare cw) {
		if (mDownloadDao == null) {
			mDownloadDao = new DownloadDao(getActivity());
		}
		// The record is filled from the current class and year. Integer.valueOf needs mYear, so
		// setCourseDetail must have run first. It starts at 0 percent.
		DownloadFile df = new DownloadFile(getActivity());
		df.setReclassid(mReclass.getReclassId());
		df.setYear(Integer.valueOf(mYear));
		df.setCwid(cw.getCwId());
		df.setCwurl(cw.getCwUrl());
		df.setVideourl(cw.getCwVideoUrl());
		df.setPicurl(mReclass.getPicUrl());
		df.setUserid(User.getInstance().getUserID_m());
		df.setAreacode(GlobalModel.getInstance().getAreaCode());
		df.setPercentage(0);
		// A download starts only for a non-empty video URL that differs from one fixed string;
		// otherwise the user is told no download is available. The row is inserted before the
		// service starts downloading.
		if (cw.getCwVideoUrl() != null && !"".equals(cw.getCwVideoUrl()) && !"http://videodl.courses.examplenull".equals(cw.getCwVideoUrl())) {
			Toast.makeText(getActivity(), "开始下载选中课程，请到本地课程查看下载详情。", Toast.LENGTH_SHORT).show();
			mDownloadDao.insert(df);
			dongloadService.downLoad(df);
			MobclickAgent.onEvent(getActivity(), "myCourse_one_download");
		} else {
			new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("本讲移动版课程正在录制，暂时无下载，请返回PC端学习。").setPositiveButton("确定", null).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Page 0 is the play list and page 1 is the download list, matching the order in
		// mPagerViews.
		if (v == mBtnPlay) {
			mViewPager.setCurrentItem(0);
		} else if (v == mBtnDownload) {
			mViewPager.setCurrentItem(1);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {
		// The bar slides by its own width: from lineWidth to 0 for page 0, and from 0 to lineWidth
		// for page 1. setFillAfter keeps it at the end position, because the animation does not
		// move the view's layout. The 300 ms slide runs while the two labels swap colours.
		int lineWidth = mBottomBar.getWidth();
		Animation changeAnim;
		if (index == 0) {
			changeAnim = new TranslateAnimation(lineWidth, 0, 0, 0);
			mTvPlay.setTextColor(getActivity().getResources().getColor(R.color.allenex_orange));
			mTvDownload.setTextColor(getActivity().getResources().getColor(android.R.color.black));
		} else {
			changeAnim = new TranslateAnimation(0, lineWidth, 0, 0);
			mTvDownload.setTextColor(getActivity().getResources().getColor(R.color.allenex_orange));
			mTvPlay.setTextColor(getActivity().getResources().getColor(android.R.color.black));
		}
		changeAnim.setFillAfter(true);
		changeAnim.setDuration(300);
		mBottomBar.startAnimation(changeAnim);
	}
}
