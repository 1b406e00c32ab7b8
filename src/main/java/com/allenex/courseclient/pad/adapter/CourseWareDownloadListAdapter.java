/*
 * Binds courseware rows to the same course list layout and computes studied minutes the same way,
 * adding locally logged seconds and capping the total at the planned minutes. Completion does not
 * change the style here. Instead, a row is grayed when DownloadDao lists a download whose cwid
 * equals the row's cwId for the current user, year and reclassId. getView records that match in
 * isDownload by position, and isEnabled reads it back, so a row is disabled only after it has been
 * drawn. setListItems allocates a new flag array and refreshes the list.
 */
package com.allenex.courseclient.pad.adapter;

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
 * 课程下拉列表的适配器
 *
 */
public class CourseWareDownloadListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<Map<String, String>> mListItems;
	private StudyLogDao studyLogDao;
	/**
	 * Downloaded flags per row position; once set to true, a flag stays true until setListItems
	 * allocates a new array.
	 */
	private boolean[] isDownload;
	private DownloadDao mDownloadDao;
	/**
	 * This is the most characters of a course name shown before it is cut; it becomes 22 on
	 * screens larger than 7.
	 */
	private int courseNameLength=19;
	
	/**
	 * 不同尺寸平板（课程列表折叠列表）
	 */
	public CourseWareDownloadListAdapter(Context context,
			List<Map<String, String>> listItems) {
		mContext = context;
		studyLogDao=new StudyLogDao(context);
		mInflater = LayoutInflater.from(context);
		mListItems = listItems;
		if(mListItems!=null){
			// With a null list the array stays null, and getCount returns 0.
			isDownload=new boolean[mListItems.size()];
		}
		mDownloadDao=new DownloadDao(context);
		if(LayoutManager.getScreenSize((Activity) mContext)>7){
			courseNameLength=22;
		}
	}

	@Override
	public int getCount() {
		return mListItems == null || mListItems.size() == 0 ? 0 : mListItems
				.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		ListItemView listItemView;

		// This uses the view-holder pattern: the layout is inflated and its views are looked up
		// only when no recycled view is offered.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = mInflater.inflate(R.layout.courselist_item,
					null);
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
			
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Map<String, String>item=mListItems.get(position);
		String courseNameText=item.get("courseName");
		//屏幕尺寸判断截断
		LayoutManager.getScreenConstant((Activity)mContext);
		int screenSize=LayoutManager.ScreenConstant.displayWidth;
		if((screenSize==2048)||(screenSize==1024)){
			listItemView.courseName.setText(courseNameText.length()>courseNameLength?courseNameText.substring(0,courseNameLength)+"..."
					:courseNameText);
		}else{
			listItemView.courseName.setText(courseNameText.length()>courseNameLength?courseNameText.substring(0,courseNameLength)+"..."
					:courseNameText);
		}
		Integer sumMins=Integer.valueOf(item.get("courseTime"));
		Integer studiedMins=Integer.valueOf(item.get("listenTime"));
		Map<String, String> map=studyLogDao.getStudyLogByReclassId(User.getInstance().getUserID_m(), item.get("reclassId"), item.get("cwId"), item.get("year"));
		if(map.get("cwId")!=null){
			int listenedSeconds=Integer.valueOf(map.get("listenedpos"));
			// A partial minute counts as a full minute: 30 seconds becomes 60 and adds 1.
			if((listenedSeconds>0)&&(listenedSeconds<60)){
				listenedSeconds=60;
			}
			studiedMins=studiedMins+listenedSeconds/60;
		}
		
			// Only caps the value, so 35 of 30 displays as 30; unlike the course list, completion
			// leaves the colours unchanged.
			if(studiedMins>sumMins){
				studiedMins=sumMins;
			}
		
		// The default style is applied on every bind, so a recycled row that was grayed for a
		// downloaded item starts black again.
		listItemView.courseName.setTextColor(Color.BLACK);
		listItemView.courseTime.setTextColor(Color.BLACK);
		listItemView.listenTime.setTextColor(0xffeb9127);
		listItemView.listtv1.setTextColor(Color.BLACK);
		listItemView.listtv2.setTextColor(Color.BLACK);
		listItemView.min.setTextColor(Color.BLACK);
		listItemView.iv_finish.setImageResource(R.drawable.mycourse_arraw );
		// reclassId must parse as an int; the download list is requested per user, year and
		// reclass.
		List<Map<String, String>> downloadList=mDownloadDao.getAllDownloadMap(User.getInstance().getUserID_m(), item.get("year"), Integer.valueOf(item.get("reclassId")), 0);	
		// The lowercase "cwid" key of each download row is compared with the row's "cwId". The
		// first match flags and grays the row and then stops the scan.
		for(int i=0;i<downloadList.size();i++){
			//判断课程是否已经下载过（cwId）是否相同
			if(downloadList.get(i).get("cwid").equals(item.get("cwId"))){
				
				//已下载的课件不可点击
				isDownload[position]=true;
				listItemView.courseName.setTextColor(Color.GRAY);
				listItemView.courseTime.setTextColor(Color.GRAY);
				listItemView.listenTime.setTextColor(Color.GRAY);
				listItemView.listtv1.setTextColor(Color.GRAY);
				listItemView.listtv2.setTextColor(Color.GRAY);
				listItemView.min.setTextColor(Color.GRAY);
				listItemView.iv_finish.setImageResource(R.drawable.mycourse_arraw_gray);
				break;
			}
		}
		listItemView.courseTime.setText(sumMins+"分钟");
		listItemView.listenTime.setText(""+studiedMins);
		return convertView;
	}

	public List<Map<String, String>> getListItems() {
		return mListItems;
	}

	public void setListItems(List<Map<String, String>> mListItems) {
		this.mListItems = mListItems;
		if(mListItems!=null){
			// A new array sized to the new list resets every row to not downloaded until getView
			// runs for it again.
			isDownload=new boolean[mListItems.size()];
		}
		notifyDataSetChanged();
	}
	@Override
	public boolean isEnabled(int position) {
		// Rows marked as downloaded return false here, so the list does not treat them as
		// clickable.
		return !isDownload[position];
	}
	public final class ListItemView{ // 课程列表布局
		public TextView courseName;
		public TextView courseTime;
		public TextView listenTime;
		public CheckBox cb_selected;
		public ImageView iv_finish;
		public TextView tv_finish;
		public TextView listtv1;
		public TextView listtv2;
		public TextView min;
	}
}
