/*
 * Lists classes with their name, total minutes and listened minutes. The listened figure is the
 * row's "listenedMinutes" plus the position logged locally in StudyLogDao, read for the current
 * user, class and year each time a row is drawn. That sum is capped at the row's "totalMinutes",
 * so the shown value never exceeds the total.
 */
package com.allenex.courseclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.User;

import java.util.List;
import java.util.Map;

public class MyCourseListAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater mInflater;

	private List<Map<String, String>> mListItems;

	private StudyLogDao mStudyLogDao;

	public MyCourseListAdapter(Context context,
			List<Map<String, String>> listItems) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mListItems = listItems;
		this.mStudyLogDao = new StudyLogDao(context);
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
	public View getView(int position, View view, ViewGroup parent) {

		// 自定义视图
		ListItemView listItemView = null;
		if (view == null) {
			// 获取list_item布局文件的视图
			view = mInflater.inflate(R.layout.item_mycourse, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.tvReclassName = (TextView) view.findViewById(R.id.tv_reclassname);

			listItemView.tvReclassTotoalMin = (TextView) view.findViewById(R.id.tv_reclasstotalmin);

			listItemView.tvReclassListenMin = (TextView) view.findViewById(R.id.tv_reclasslistenmin);
			view.setTag(listItemView);

		} else {
			listItemView = (ListItemView) view.getTag();
		}
		Map<String, String> cw = mListItems.get(position);
		listItemView.tvReclassName.setText(cw.get("reclassName"));

		listItemView.tvReclassTotoalMin.setText(cw.get("totalMinutes"));

		String reclassId = cw.get("reclassId");
		String year = cw.get("year");
		Map<String, String> logItem = mStudyLogDao
				.getStudyLogListenedPosByReclassId(User.getInstance().getUserID_m(), reclassId, year);
		int i_listenedpos = 0;
		if (logItem.get("listenedpos") != null) {
			// The logged position is treated as seconds and divided by 60 with integer truncation,
			// so "150" adds 2 minutes.
			i_listenedpos = Integer.valueOf(logItem.get("listenedpos"));
			i_listenedpos = i_listenedpos / 60;
		}
		// With listenedMinutes "40" and a position of "150", the result is 42; if totalMinutes is
		// "41", the cap below reduces it to 41.
		Integer i_listenedMinutes = Integer
				.valueOf(cw.get("listenedMinutes"))
				+ i_listenedpos;
		Integer i_totalMinutes = Integer.valueOf(cw.get("totalMinutes"));
        // 防止听课时长超过总时长
		if (i_listenedMinutes > i_totalMinutes) {
			i_listenedMinutes = i_totalMinutes;
		}
		listItemView.tvReclassListenMin.setText(String.valueOf(i_listenedMinutes));
		return view;
	}

	public List<Map<String, String>> getListItems() {
		return mListItems;
	}

	public void setListItems(List<Map<String, String>> mListItems) {
		// Replaces the list reference and redraws; a null list shows zero rows, because getCount
		// returns 0.
		this.mListItems = mListItems;
		notifyDataSetChanged();
	}

	/**
	 * 视图容器
	 */

	public final class ListItemView { // 自定义控件集合

		public TextView tvReclassName;
		public TextView tvReclassTotoalMin;
		public TextView tvReclassListenMin;
	}
}
