/*
 * Shows one year's listening history for the current user and lets them clear it or replay a
 * courseware item. onCreate wires the views first, then reads the year from the "year" intent
 * extra. onResume calls refreshListView, which uses that year to load ListenHistory records and
 * turns each into a display row by combining several DAOs. A row tap looks up the same record by
 * position in mListenHistorys. It then checks download state, network and completion before
 * opening PlayMediaActivity with indices into the global course tree.
 */
package com.allenex.courseclient.pad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.adapter.ListentLogDetailListAdapter;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.ModelDao;
import com.allenex.dao.ReclassDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.GlobalModel;
import com.allenex.model.ListenHistory;
import com.allenex.model.ReClass;
import com.allenex.model.User;
import com.allenex.util.NetWorkUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: StudyLogDetailActivity
 * @Description: 学习记录详细界面
 * 
 */
public class StudyLogDetailActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private Button mBtnBack;//返回按钮
    private Button mBtnClear;//删除按钮
    private ListView mStudyLogListView;//听课记录列表
    private TextView mLog;//听课记录标题
    private View top;
    private View line;
    private ListentLogDetailListAdapter mAdapter;//听课记录适配器
    private List<ListenHistory> mListenHistorys;
    private ModelDao mModelDao;
    private ReclassDao mReclassDao;
    private StudyLogDao mStudyLogDao;
    private String mYear;
    private DownloadDao mDownloadDao;
    private TextView mTvNotify;
    private ImageView mIvNotify;
    private  List<Map<String, String>> mItems;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_studylog_detail, container, false);
        return rootView;
    }
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studylog_detail);
		initView();
		initData();
	}

	private void initData() {
		mModelDao = new ModelDao(this);
		mReclassDao = new ReclassDao(this);
		mStudyLogDao = new StudyLogDao(this);
		mDownloadDao = new DownloadDao(this);
		mYear = getIntent().getStringExtra("year");
	}
	
	private void initView() {
		top = findViewById(R.id.topview1);
		line = findViewById(R.id.slview);
		mBtnBack = (Button) findViewById(R.id.btnNavBack);
		mBtnBack.setOnClickListener(this);
		mLog = (TextView) findViewById(R.id.tv5);
		mTvNotify = (TextView) findViewById(R.id.tv_notify1);
		mIvNotify = (ImageView) findViewById(R.id.iv_notify1);
		mStudyLogListView = (ListView) findViewById(R.id.lvStudyLog);
		mBtnClear = (Button) findViewById(R.id.btnClear);
		mBtnClear.setOnClickListener(this);
		// The adapter starts with no items; refreshListView fills it on each onResume.
		mAdapter = new ListentLogDetailListAdapter(this, null);
		mStudyLogListView.setAdapter(mAdapter);
		mStudyLogListView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate means the list and progress are reloaded every
		// time the screen returns to the foreground, for example after playback.
		refreshListView();
		top.setBackgroundColor(getResources().getColor(R.color.navbarbackground));
		line.setBackgroundColor(getResources().getColor(R.color.navbarbackground));
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/*
	 * 刷新列表内容
	 */
	private void refreshListView() {
		mLog.setText(mYear+"年度课程听课记录");
		// mListenHistorys is kept because onItemClick reads it by row position, so it must stay in
		// the same order as the items handed to the adapter.
		mListenHistorys = mModelDao.getListenHistorys(User.getInstance().getUserID_m(),mYear);
		// An empty year hides the clear button and shows the notice text and image instead of
		// leaving a blank list.
		if (mListenHistorys==null||mListenHistorys.size()==0) {
			mBtnClear.setVisibility(View.INVISIBLE);
			mTvNotify.setVisibility(View.VISIBLE);
			mIvNotify.setVisibility(View.VISIBLE);
		}else {
			mBtnClear.setVisibility(View.VISIBLE);
			mTvNotify.setVisibility(View.INVISIBLE);
			mIvNotify.setVisibility(View.INVISIBLE);
		}
		mItems = getItems(mListenHistorys);
		mAdapter.setListItems(mItems);
	}

	/*
	 * 将听课历史记录转为List
	 */
	private List<Map<String, String>> getItems(List<ListenHistory> histroys) {
		// Names are keyed by courseware id as a string; an id with no entry keeps the empty-string
		// name.
		Map<String,String> nameMap = mReclassDao.getAllCwName();
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (int i = 0; i < histroys.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			ListenHistory history = histroys.get(i);
			//获取课件名称
			String cwName = "";
			if(nameMap.get(String.valueOf(history.getCwId()))!=null){
				cwName = nameMap.get(String.valueOf(history.getCwId()));
			}
			//该课件当前播放多少分钟
			Map<String,Integer> localStudyInfo = mStudyLogDao.getStudyLogByCwId(User.getInstance().getUserID_m(), String.valueOf(history.getCwId()));
			Integer mins = localStudyInfo.get("listenedpos");
			int localStudyMins = 0;
			if (mins!=null) {
				// Any position from 1 to 59 seconds counts as one minute; otherwise integer
				// division rounds down, e.g. 150 s gives 2 minutes and 0 gives 0.
				if (mins>0&&mins<60) {
					localStudyMins = 1;
				}else{
					localStudyMins = mins/60;
				}
			}
			//过往听课时长
			Map<String, String> studyMins = mReclassDao.getCwListMinsInfo(User.getInstance().getUserID_m(), String.valueOf(history.getCwId()), history.getYear());
			// Both minute values come back as strings, so each key must hold a numeric string or
			// Integer.valueOf throws NumberFormatException.
			int listenedMinutes = Integer.valueOf(studyMins.get("listenedMinutes"));
			//该课件总时长
			int cwTotalMinutes = Integer.valueOf(studyMins.get("cwTotalMinutes"));
			
			String state;
			// Local and stored minutes are summed, e.g. 2 local plus 28 stored against a total of
			// 30 marks the item finished. A sum of 25 instead shows 25 inside a coloured font tag.
			if (localStudyMins + listenedMinutes >= cwTotalMinutes) {//听课记录时长  大于等于 该课件总时长，则状态为 ：已学完
				state = "已学完";
			}else {
				state = "学习至：<font color='#eb9127'>"+(localStudyMins + listenedMinutes)+"</font>分钟";//显示已听时长
			}
			
			map.put("cwName", cwName);
			map.put("listenState", state);
			items.add(map);
		}
		return items;
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			return;			
		}
		
		if (v == mBtnClear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.clearallstudylog));
		    builder.setTitle(getString(R.string.notify));
		    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteAllHistroy();
					MobclickAgent.onEvent(StudyLogDetailActivity.this, "record_delAll");
				}
			});
		    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	/*
	 * 删除该年度所有的听课记录
	 */
	private void deleteAllHistroy() {
		// The deletion covers every record for this user and year. The list is reloaded only when
		// the DAO reports success, so on failure the old rows stay visible.
		boolean deleted = mModelDao.deleteAllYearHistory(User.getInstance().getUserID_m(),mYear);
		if (deleted) {
			Toast.makeText(this, "删除成功", Toast.LENGTH_LONG).show();
			refreshListView();
		}else{
			Toast.makeText(this, "删除失败,请重试", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 获得播放课件的跳转
	 * @param cwid 课件ID
	 * @param year 课程年度
	 * @return 返回新的跳转
	 */
	private Intent getPlayVideoIntent(int cwid,String year){
		// The extras are positions in GlobalModel's course list, its reclasses and their
		// coursewares, not ids. PlayMediaActivity must see the same list for them to point at the
		// right item.
		Intent intent = new Intent(this, PlayMediaActivity.class);
		ArrayList<Course> clist = GlobalModel.getInstance().getCourses();
		int currGroupIndex = 0;
		int currReclassIndex = 0;
		int courseWareIndex = 0;
		List<ReClass> rclist;

		for (currGroupIndex = 0; currGroupIndex < clist.size(); currGroupIndex++) {
			Course c = clist.get(currGroupIndex);
			rclist = c.getReclasses();
			// A course is skipped when it has no reclasses or its year differs from the requested
			// one.
			if (rclist == null ||!year.equals(String.valueOf(c.getYear()))) {
				continue;
			}
			boolean got = false;
			for (currReclassIndex = 0; currReclassIndex < rclist.size(); currReclassIndex++) {
				List<CourseWare> cwlist = rclist.get(currReclassIndex).getCws();
				// The labelled-free breaks leave all three counters on the match. If nothing
				// matches, they end where their loops stopped, e.g. courseIndex equals the course
				// count.
				for (courseWareIndex = 0; courseWareIndex < cwlist.size(); courseWareIndex++) {
					if (cwlist.get(courseWareIndex).getCwId() == cwid) {
						got = true;
						break;
					}
				}
				if (got)
					break;
			}
			if (got)
				break;
		}
		intent.putExtra("courseIndex", currGroupIndex);
		intent.putExtra("reclassIndex", currReclassIndex);
		intent.putExtra("courseWareIndex", courseWareIndex);
		intent.putExtra("hideLastAndNext", true);
		return intent;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int pos,
			long arg3) {
		final ListenHistory listenHistory = mListenHistorys.get(pos);
		// The download record for this courseware decides whether it can play offline; its
		// "percentage" value is compared as the text "100".
		Map<String, Integer> infoMap = mDownloadDao.getPercentageAndFileNum(User.getInstance().getUserID_m(), Integer.valueOf(mYear),listenHistory.getCwId());
		
		final CourseWare cw = mReclassDao.getCwById(User.getInstance().getUserID_m(), listenHistory.getCwId());
		Map<String,String> localStudyInfo = mStudyLogDao.getStudyLogByReclassId(User.getInstance().getUserID_m(), String.valueOf(listenHistory.getReclassId()), String.valueOf(listenHistory.getCwId()));
		int localMins = 0;
		if (localStudyInfo.get("listenedpos")!=null) {
			// Unlike getItems, this is plain integer division with no rounding up, so 45 seconds
			// counts as 0 minutes here.
			localMins = Integer.valueOf(localStudyInfo.get("listenedpos"))/60;
		}
		// The intent is built once and reused by every branch and dialog below, which is why it is
		// final.
		final Intent intent = getPlayVideoIntent(cw.getCwId(),listenHistory.getYear());
		
		// Playback is allowed when the file is fully downloaded or any network is connected;
		// otherwise only the not-downloaded notice is shown.
		if ((infoMap.size()!=0&&infoMap.get("percentage").toString().equals("100")) || NetWorkUtil.isNetworkConnected(this)) {
			boolean isFinish = false;
			// The finished test adds the server-side listened minutes to the local minutes and
			// compares the sum with the courseware total.
			if (cw.getListenedMinutes()+localMins >= cw.getTotalMinutes()) {
				isFinish = true;
			}
			if (isFinish) {
				new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("本课程您已修满学时,重新听课不累计学时")
				.setNegativeButton("取消",null)				
				.setPositiveButton("听课",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On a 3G connection a second confirmation is needed before playback
						// starts; on other connections it starts at once.
						if (NetWorkUtil.is3G(StudyLogDetailActivity.this)) {
							new AlertDialog.Builder(StudyLogDetailActivity.this)
							.setTitle("提示").setMessage("您目前使用3G网络,是否进行播放？")
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										startActivityForResult(intent,1);
									}
								}).show();
						} else {
							startActivityForResult(intent,1);
						}
						MobclickAgent.onEvent(StudyLogDetailActivity.this, "record_play");
					}
				}).show();
			} else{
				if (infoMap.size() == 0&&infoMap.get("percentage")!=null&&!infoMap.get("percentage").toString().equals("100")) {
					if (NetWorkUtil.is3G(this)) {
						new AlertDialog.Builder(this)
						.setTitle("提示").setMessage("您目前使用3G网络,是否进行播放？")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									startActivity(intent);
									MobclickAgent.onEvent(StudyLogDetailActivity.this, "record_play");
								}
						}).show();
					} else {
						startActivityForResult(intent,1);
					}
				}else {
					if (NetWorkUtil.is3G(this)) {
						new AlertDialog.Builder(this)
						.setTitle("提示").setMessage("您目前使用3G网络,是否进行播放？")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									startActivity(intent);
									MobclickAgent.onEvent(StudyLogDetailActivity.this, "record_play");
								}
						}).show();
					} else {
						startActivityForResult(intent,1);
					}
				}
				// On 3G the play event is logged inside the confirmation callbacks, so it is
				// logged here only for the direct-start case.
				if (!NetWorkUtil.is3G(this)) {
					MobclickAgent.onEvent(this, "record_play");
				}
			}
		} else {
			new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("本课件未下载,请联网后观看!")
			.setPositiveButton("确定",null).show();
		}	
	}
}
