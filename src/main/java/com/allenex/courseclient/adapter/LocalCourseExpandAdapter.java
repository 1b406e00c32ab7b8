/*
 * Turns a list of single-entry maps into a two-level expandable list. Each map is one group: its
 * first key, read by getYear, becomes the group title, and the list under that key supplies the
 * child rows, titled by "reclassName". Every group and child method looks up its data through
 * getYear in the same way. The highlighted row depends on two fields used together:
 * onGroupExpanded records the group, callers set the child through setSelectChildIndex, and
 * getChildView colours only the row that matches both.
 */
package com.allenex.courseclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.util.LayoutManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalCourseExpandAdapter extends BaseExpandableListAdapter {

	/**
	 * One element per group; only the first entry of each map is ever read, so any further keys in
	 * a group map are ignored.
	 */
	private List<Map<String, List<Map<String, String>>>> mCourses;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Group and child rows share this holder. Child rows fill only tvTitle, group rows fill
	 * tvTitle, jiantou and mLocalcource_Subject_Cwnum, and the remaining fields are never assigned
	 * in this adapter.
	 */
	static class ViewHolder {
		public ImageView jiantou;
		public RelativeLayout mLocalcource_Subject_Cwnum;
		public TextView mLocalcource_Toltal_Num_group;
		public TextView mLocalcource_Downlaoded_Num_Group;
		public TextView mLocalcource_Downlaoding_Num;
		public TextView mLocalcource_Downlaoded_Num;
		TextView tvTitle;
	}

	/**
	 * The row height in dp, converted with LayoutManager.dip2px and applied to both group and
	 * child rows.
	 */
	private final int LIST_GROUP_HEIGHT = 69;

	public LocalCourseExpandAdapter(Context context,
			List<Map<String, List<Map<String, String>>>> courses) {
		// setCource ignores null, so passing a null list leaves mCourses unset.
		setCource(courses);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * -1 means no child is selected; getChildView highlights a row only when this and
	 * selectGourpIndex both match its indices.
	 */
	private int selectChildIndex = -1;

	public int getSelectChildIndex() {
		return selectChildIndex;
	}

	public void setSelectChildIndex(int selectChildIndex) {
		this.selectChildIndex = selectChildIndex;
	}

	private int selectGourpIndex =-1;
	public int getSelectGourpIndex() {
		return selectGourpIndex;
	}

	public void setSelectGourpIndex(int selectGourpIndex) {
		this.selectGourpIndex = selectGourpIndex;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getChild(int groupIndex, int childIndex) {

		Map<String, String> mCourceMap = null;
		// Out-of-range group or child indices, or a group with no list under its key, make this
		// return null rather than throw.
		if (groupIndex < mCourses.size()) {
			Map<String, List<Map<String, String>>> map = mCourses.get(groupIndex);
			String year = getYear(map);
			List<Map<String, String>> list = map.get(year);
			if (list != null && childIndex < list.size()) {
				mCourceMap = list.get(childIndex);
				// This writes "year" into the same map object held in mCourses, so the group key
				// becomes visible to anyone who reads that child map later.
				mCourceMap.put("year", year);
			}

		}
		return mCourceMap;
	}

	@Override
	public long getChildId(int groupIndex, int childIndex) {
		return 0;
	}

	// 绘制二级标题list
	@Override
	public View getChildView(int groupIndex, int childIndex, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.localcourse_list_child,
					null);
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.areaschildren));
			// 设置标题
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_group);
			// 设置标题的文字大小
			holder.tvTitle.setTextSize(17);

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					LayoutManager.dip2px(mContext, LIST_GROUP_HEIGHT));
			convertView.setLayoutParams(lp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Unlike getChild there are no range checks here, so it relies on the list view passing
		// indices below getGroupCount and getChildrenCount.
		Map<String, List<Map<String, String>>> map = mCourses.get(groupIndex);
		String year = getYear(map);
		List<Map<String, String>> list = map.get(year);
		Map<String, String> mCourceMap = list.get(childIndex);
		holder.tvTitle.setText(mCourceMap.get("reclassName"));
		// The background is set on every bind rather than only on inflation, because a recycled
		// view may still carry the highlight colour from another row.
		if (selectChildIndex == childIndex && selectGourpIndex == groupIndex ) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.areaschildrenselected));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.areaslist));
		}

		return convertView;

	}

	// 取第一个键作为年份
	private String getYear(Map<String, List<Map<String, String>>> map) {
		// For an empty map the loop never runs and "" is returned. For {"A": [...]} the result is
		// "A". With several keys the result depends on the map's own iteration order.
		String year = "";
		Set<Map.Entry<String, List<Map<String, String>>>> set = map.entrySet();
		Iterator<Map.Entry<String, List<Map<String, String>>>> it = set.iterator();
		if (it.hasNext()) {  
			Map.Entry<String, List<Map<String, String>>> entry = it.next();  
			year = entry.getKey();//年
		}
		return year;
	}

	@Override
	public int getChildrenCount(int groupIndex) {

		int childNum = 0;
		// 避免传入的groupIndex 错误
		if (mCourses.size() > groupIndex) {
			Map<String, List<Map<String, String>>> map = mCourses.get(groupIndex);
			String year = getYear(map);
			List<Map<String, String>> list = map.get(year);
			if (list != null && !list.isEmpty()) {
				childNum = list.size();
			}
		}
		return childNum;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupIndex) {
		return null;
	}

	// 获取一级标签总数
	@Override
	public int getGroupCount() {

		return mCourses != null && !mCourses.isEmpty() ? mCourses.size() : 0;
	}

	@Override
	public long getGroupId(int groupIndex) {
		return 0;
	}

	// 绘制一级标题list
	@Override
	public View getGroupView(final int groupIndex, final boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.localcourse_list_group,
					null);
			// 设置标题
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_group);
			holder.jiantou = (ImageView) convertView.findViewById(R.id.jiantou);
			holder.mLocalcource_Subject_Cwnum = (RelativeLayout) convertView.findViewById(R.id.localcource_subject_cwnum);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					LayoutManager.dip2px(mContext, LIST_GROUP_HEIGHT));
			convertView.setLayoutParams(lp);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, List<Map<String, String>>> map = mCourses.get(groupIndex);
		String year = getYear(map);
		// The group title is the map key returned by getYear, not a field of the child rows.
		holder.tvTitle.setText(year);

		// Expanded groups get the orange background, white text and the area_item_jian icon.
		// Collapsed groups get the areaslist background, black text and the area_item_jia icon.
		if (isExpanded) {

			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.allenex_orange));
			holder.tvTitle.setTextColor(mContext.getResources().getColor(
					android.R.color.white));
			if(getChildrenCount(groupIndex) > 0){
			holder.jiantou.setImageResource(R.drawable.area_item_jian);
			}else{
				// Resource 0 clears the icon, so a recycled view does not keep an arrow for a
				// group that has no children.
				holder.jiantou.setImageResource(0);
				
			}
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.areaslist));
			holder.tvTitle.setTextColor(mContext.getResources().getColor(
					android.R.color.black));
			if(getChildrenCount(groupIndex) > 0){
				holder.jiantou.setImageResource(R.drawable.area_item_jia);
				}else{
					holder.jiantou.setImageResource(0);
				}

		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupIndex, int childIndex) {
		return true;
	}

	public List<Map<String, List<Map<String, String>>>> getCources() {
		return mCourses;
	}

	public void setCource(List<Map<String, List<Map<String, String>>>> mCourses) {
		// A null argument keeps the previous list. A non-null one replaces the reference and
		// refreshes the views.
		if (mCourses != null) {
			this.mCourses = mCourses;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onGroupCollapsed(int groupIndex) {
		super.onGroupCollapsed(groupIndex);
	}

	@Override
	public void onGroupExpanded(int groupIndex) {
		// Expanding a group makes it the selected group without resetting selectChildIndex, and
		// collapsing does not clear it, so the highlight follows whichever child index was last
		// set.
		selectGourpIndex = groupIndex;
		super.onGroupExpanded(groupIndex);
	}

}
