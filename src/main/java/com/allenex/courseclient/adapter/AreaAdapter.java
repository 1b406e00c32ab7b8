/*
 * Supplies a two-level expandable list of areas: each group row is an Area, and its child rows
 * come from that area's getChlidrens list. UpdateTreeNode swaps in the data. getGroupView draws
 * each group with an expand or collapse arrow that depends on its state and on whether it has
 * children. getChildView highlights a child only when both its group and child indices match the
 * stored selection. Group row height comes from the static ItemHeight, which every instance shares
 * and which is converted at most once.
 */
package com.allenex.courseclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.model.Area;
import com.allenex.util.LayoutManager;

import java.util.List;

public class AreaAdapter extends BaseExpandableListAdapter {

	/**
	 * Child row height in dp, converted to pixels with dip2px each time a child view is inflated.
	 */
	private final int LIST_GROUP_HEIGHT = 69;
	private List<Area> areas;
	private Context parentContext;
	private LayoutInflater inflater;
	public static int PaddingLeft = 36;
	/**
	 * Group row height in pixels; it is static and public, so a conversion done by one instance
	 * affects every adapter.
	 */
	public static int ItemHeight = 70;
	private int myPaddingLeft = 0;
	/**
	 * Static, so on a 2048-wide screen only the first constructor rescales ItemHeight; without it,
	 * each new adapter would scale the already converted value again.
	 */
	private static boolean hasInit=false;
	public AreaAdapter(Context context, int paddingLeft) {
		selectGourpIndex = -1;
		selectChildIndex= -1;
		this.parentContext = context;
		this.myPaddingLeft = paddingLeft;
		this.inflater = LayoutInflater.from(context);
		// The context must be an Activity or this cast throws; the call fills
		// ScreenConstant.displayWidth, which is read next.
		LayoutManager.getScreenConstant((Activity) parentContext);
		// 2048宽屏幕下只换算一次行高
		if (LayoutManager.ScreenConstant.displayWidth == 2048) {
			if(!hasInit){
				ItemHeight = LayoutManager.dip2px(parentContext, ItemHeight)-1;
				hasInit = true;
			}
		}
	}

	/**
	 * Only replaces the list reference; the caller has to notify the list for the new areas to be
	 * drawn.
	 */
	public void UpdateTreeNode(List<Area> area) {
		this.areas = area;
	}
	
	@Override
	public int getGroupCount() {
		// A null list yields zero groups, so the list is empty until UpdateTreeNode is called; the
		// other accessors assume a non-null list.
		return areas == null ? 0 : areas.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes the area's children list is non-null.
		return areas.get(groupPosition).getChlidrens().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return areas.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return areas.get(groupPosition).getChlidrens().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are always 0, consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	//二级菜单
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its holder tagged only once; recycled rows take their holder
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.localcourse_list_child, null);
			convertView.setBackgroundColor(parentContext.getResources().getColor(R.color.areaschildren));
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_group);
			holder.tvTitle.setTextSize(17);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT ,  LayoutManager.dip2px(parentContext, LIST_GROUP_HEIGHT));
			convertView.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Area childArea = areas.get(groupPosition).getChlidrens().get(childPosition);
		holder.tvTitle.setText(childArea.getAreaName());
		
		// The background is set on every bind so a recycled row does not keep a previous row's
		// highlight.
		if(selectChildIndex == childPosition && selectGourpIndex == groupPosition){
			convertView.setBackgroundColor(parentContext.getResources().getColor(R.color.areaschildrenselected));
		}else{
			convertView.setBackgroundColor(parentContext.getResources().getColor(R.color.backgroundwhite));
		}
		
		return convertView;
	}
	
	private int selectGourpIndex = -1;
	private int selectChildIndex = -1;
	//一级菜单
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Group rows use ItemHeight directly, already in pixels, unlike child rows, which
			// convert at bind time.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, ItemHeight);
			convertView = inflater.inflate(R.layout.item_area, null);
			convertView.setLayoutParams(lp);
			holder.areaName = (TextView) convertView.findViewById(R.id.areaName);
			holder.expandView = (ImageView) convertView.findViewById(R.id.expandview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Expanded groups get an orange background and the collapse arrow; collapsed groups get
		// white with the expand arrow. Resource 0 clears the icon for areas without children.
		if (isExpanded) {
			// 背景
			convertView.setBackgroundResource(R.color.allenex_orange);
			// 是否展开
			if (areas.get(groupPosition).getChlidrens().size() > 0) {
				// 收拉状态箭头
				holder.expandView.setImageResource(R.drawable.area_item_jian);
			} else {
				holder.expandView.setImageResource(0);
			}
			holder.expandView.setVisibility(View.VISIBLE);
			
		} else {
			convertView.setBackgroundResource(R.color.backgroundwhite);
			// 收拉状态箭头
			if(areas.get(groupPosition)!=null&&areas.get(groupPosition).getChlidrens()!=null&&areas.get(groupPosition).getChlidrens().size()>0){
				holder.expandView.setImageResource(R.drawable.area_item_jia);
			}else{
				holder.expandView.setImageResource(0);
			}
			
		}
		
		Area group = areas.get(groupPosition);
		String groupName = group.getAreaName();
		holder.areaName.setText(groupName);
		return convertView;
	}
	
	/**
	 * One holder type serves both levels: group rows fill areaName and expandView, child rows fill
	 * only tvTitle.
	 */
	private class ViewHolder {
		public TextView areaName;
		public TextView tvTitle;
		public ImageView expandView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children cannot be selected through the list.
		return false;
	}

}
