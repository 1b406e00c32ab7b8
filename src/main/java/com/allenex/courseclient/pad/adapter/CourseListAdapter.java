/*
 * Binds course rows, each a map of strings, to a reused list-item layout that shows a shortened
 * course name, the planned minutes and the studied minutes. Studied minutes add the row's own
 * "listenTime" to the playback position that StudyLogDao has stored locally for the current user.
 * A row whose studied time reaches the plan is clamped to the plan and drawn gray with a gray
 * arrow; other rows are drawn in the normal colours. A boolean array, indexed by row position and
 * sized when the adapter is built, holds each row's checkbox state.
 */
package com.allenex.courseclient.pad.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.dao.DownloadDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.User;
import com.allenex.util.LayoutManager;

import java.util.List;
import java.util.Map;

/**
 * 课程列表的类
 * 
 */
@SuppressLint({"NewApi", "ResourceAsColor"})
public class CourseListAdapter extends BaseAdapter {
	// The constructor and getView both cast this to Activity, so a context that is not an Activity
	// throws ClassCastException.
	private Context context; // 上下文对象
	private LayoutInflater inflater;
	// Each map supplies courseName, courseTime, listenTime, reclassId, cwId and year as strings;
	// courseTime and listenTime are parsed with Integer.valueOf, so a non-numeric value throws
	// NumberFormatException in getView.
	private List<Map<String, String>> listItems; // 数据源
	// The array is indexed by row position, and its length is fixed by the list size at
	// construction.
	private boolean[] hasChecked; // CheckBox状态数组
	private StudyLogDao studyLogDao;
	private DownloadDao downloadDao;
	// This is the most characters of a course name shown before it is cut and "..." is added; the
	// constructor raises it to 22 when the screen size is greater than 7.
	private int courseNameLength=19;

	/**
	 * 课程列表适配器构造器
	 * @param context 上下文
	 * @param listItems 展示项
	 */
	public CourseListAdapter(Context context, List<Map<String, String>> listItems) {
		super();
		this.context = context;
		studyLogDao=new StudyLogDao(context);
		downloadDao =new DownloadDao(context);
		inflater = LayoutInflater.from(context);
		this.listItems = listItems;
		// getCount already sees the list assigned on the line above, so a null list gives a
		// zero-length array.
		hasChecked = new boolean[getCount()];
		if(LayoutManager.getScreenSize((Activity) this.context)>7){
			courseNameLength=22;
		}
	}

	/**
	 * 将CheckBox反选
	 * @param checkedID 选中项
	 */
	private void checkedChange(int checkedID) {
		// Flips the stored state of that row, so calling it twice restores the original value.
		hasChecked[checkedID] = !hasChecked[checkedID];
	}

	/**
	 * 将CheckBox改变选中的项
	 * @param checkedID 选中项
	 * @param check 是否选中
	 */
	private void checkedChange(int checkedID, boolean check) {
		hasChecked[checkedID] = check;
	}

	/**
	 * 获取CheckBox选中状态
	 * @param checkedID 选中项
	 * @return boolean
	 */
	public boolean hasChecked(int checkedID) {
		// A position at or past the array length throws ArrayIndexOutOfBoundsException.
		return hasChecked[checkedID];
	}

	/**
	 * 获取集合大小
	 */
	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows.
		return listItems == null ? 0 : listItems.size();
	}

	/**
	 * 获取指定位置的值，始终返回null
	 */
	public Object getItem(int position) {
		// Callers cannot get row data here; they read it from getListItems by position.
		return null;
	}

	/**
	 * 获取指定Item的ID值
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 获取指定位置展示项
	 */
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		// A new view is inflated only when no recycled view is offered; otherwise the holder
		// stored in its tag is reused.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = inflater.inflate(R.layout.courselist_item, null);
			listItemView.courseName = (TextView) convertView
					.findViewById(R.id.list_coursename);
			listItemView.courseTime = (TextView) convertView
					.findViewById(R.id.list_coursetime_cw);
			listItemView.listenTime = (TextView) convertView
					.findViewById(R.id.list_listentime);
			listItemView.cb_selected = (CheckBox) convertView
					.findViewById(R.id.cb_select);
			listItemView.iv_finish=(ImageView) convertView.findViewById(R.id.iv1);
			listItemView.tv_finish=(TextView) convertView.findViewById(R.id.tv_finish);
			listItemView.listtv1=(TextView) convertView.findViewById(R.id.list_tv1);
			listItemView.listtv2=(TextView) convertView.findViewById(R.id.list_tv2);
			listItemView.min=(TextView) convertView.findViewById(R.id.min);
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		//初始化课程Item数据
		Map<String, String>item=listItems.get(position);
		//课程名称超长时截断
		String courseNameText=item.get("courseName");
		// Refreshes LayoutManager.ScreenConstant, whose displayWidth is read on the next line.
		LayoutManager.getScreenConstant((Activity)context);
		int screenSize=LayoutManager.ScreenConstant.displayWidth;
		//判断是否为大屏平板或者是10寸平板
		if((screenSize==2048)||(screenSize==1024)){
			// For example, a 25-character name with a limit of 19 shows its first 19 characters
			// followed by "...", while a name of 19 characters or fewer is shown in full.
			listItemView.courseName.setText(courseNameText.length()>courseNameLength?courseNameText.substring(0,courseNameLength)+"..."
					:courseNameText);
		}else{
			listItemView.courseName.setText(courseNameText.length()>courseNameLength?courseNameText.substring(0,courseNameLength)+"..."
					:courseNameText);
		}
		//获取计划学习时长
		Integer sumMins=Integer.valueOf(item.get("courseTime"));
		// These are whole minutes; the local log below adds to studiedMins only.
		Integer studiedMins=Integer.valueOf(item.get("listenTime"));
		//判断该课件是否在本地存在播放记录
		Map<String, String> map=studyLogDao.getStudyLogByReclassId(User.getInstance().getUserID_m(), item.get("reclassId"), item.get("cwId"), item.get("year"));
		// A local record counts only when the returned map holds cwId; the map itself must not be
		// null.
		if(map.get("cwId")!=null){
			int listenedSeconds=Integer.valueOf(map.get("listenedpos"));
			// Any partial minute rounds up to one full minute: 45 seconds becomes 60 and counts as
			// 1 minute, while 0 seconds adds nothing.
			if((listenedSeconds>0)&&(listenedSeconds<60)){
				listenedSeconds=60;
			}
			// Integer division drops the leftover seconds; for example, listenTime 30 plus 150
			// seconds gives 30 + 2 = 32.
			studiedMins=studiedMins+listenedSeconds/60;
		}
		//判断课程是否已经学习完成（已学习时长>=计划学习时长）如果完成则显示灰色
		if(studiedMins>=sumMins){
			//若已经完成
			studiedMins=sumMins;
			// By this point studiedMins has been clamped to the plan, so 32 of 30 displays as 30,
			// and every text view and the arrow switch to the gray style.
			listItemView.courseName.setTextColor(Color.GRAY);
			listItemView.courseTime.setTextColor(Color.GRAY);
			listItemView.listenTime.setTextColor(Color.GRAY);
			listItemView.listtv1.setTextColor(Color.GRAY);
			listItemView.listtv2.setTextColor(Color.GRAY);
			listItemView.min.setTextColor(Color.GRAY);
			listItemView.iv_finish.setImageResource(R.drawable.mycourse_arraw_gray);
		}else{
			// Both branches set every colour and the arrow, because a recycled row would otherwise
			// keep the style of the last row it showed.
			listItemView.courseName.setTextColor(Color.BLACK);
			listItemView.courseTime.setTextColor(Color.BLACK);
			listItemView.listenTime.setTextColor(0xffeb9127);
			listItemView.listtv1.setTextColor(Color.BLACK);
			listItemView.listtv2.setTextColor(Color.BLACK);
			listItemView.min.setTextColor(Color.BLACK);
			listItemView.iv_finish.setImageResource(R.drawable.mycourse_arraw );
		}
		//计划学习周期时长
		listItemView.courseTime.setText(sumMins+"分钟");
		//已学习时长
		listItemView.listenTime.setText(""+studiedMins);
		return convertView;
	}

	/**
	 * 获取课程条目
	 * 
	 * @return 课程条目
	 */
	public List<Map<String, String>> getListItems() {
		return listItems;
	}

	/**
	 * 设置课程条目
	 * 
	 * @param listItems
	 *            新的课程条目
	 */
	public void setListItems(List<Map<String, String>> listItems) {
		this.listItems = listItems;
	}

	/**
	 * 获取CheckBox状态数组
	 * 
	 * @return CheckBox状态数组
	 */
	public boolean[] getHasChecked() {
		// Returns the same array the adapter reads and writes, not a copy.
		return hasChecked;
	}

	/**
	 * 设置CheckBox状态数组
	 * 
	 * @param hasChecked
	 *            新的CheckBox状态数组
	 */
	public void setHasChecked(boolean[] hasChecked) {
		this.hasChecked = hasChecked;
	}

	// Holds the row's child views so they are looked up only once per inflated row.
	public final class ListItemView { // 课程列表布局
		public TextView courseName;
		public TextView courseTime;
		public TextView listenTime;
		public CheckBox cb_selected; // 选择框
		public ImageView iv_finish;
		public TextView tv_finish;
		public TextView listtv1;
		public TextView listtv2;
		public TextView min;
	}

}
