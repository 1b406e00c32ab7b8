/*
 * Drives an expandable list in which each map is one group, labelled by its "year", with exactly
 * one child row showing that map's total, unstudied and local minutes and its last study date.
 * hasExpand holds the expanded state of each group. The list's expand and collapse callbacks
 * update it, and getGroupView reads it to colour the header. setItems must run before the list
 * draws, because it supplies both mItems and hasExpand.
 */
package com.allenex.courseclient.pad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.util.LayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StudyLogAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<Map<String, String>> mItems;
	private LayoutInflater inflater;
	/**
	 * Expanded state per group position, all false after setItems.
	 */
	private boolean[] hasExpand;
	/**
	 * A static group-row height in dp, shared by every adapter instance and converted to pixels in
	 * getGroupView.
	 */
	public static int ItemHeight = 60;
	public static int PaddingLeft = 36;

	public StudyLogAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public int getChildrenCount(int groupPosition) {
		// Each group always has exactly one child, the detail row built from the same map.
		return 1;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, which the adapter reports as stable.
		return childPosition;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public int getGroupCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	@SuppressLint("ResourceAsColor")
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GrounpItemView grounpView;
		if (convertView == null) {
			grounpView = new GrounpItemView();
			convertView = inflater.inflate(R.layout.item_area, null);
			grounpView.areaName = (TextView) convertView
					.findViewById(R.id.areaName);
			grounpView.expandView = (ImageView) convertView
					.findViewById(R.id.expandview);

			// The header is inflated with a null parent, so its height is set here to ItemHeight
			// dp.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, LayoutManager.dip2px(mContext,
							ItemHeight));
			convertView.setLayoutParams(params);
			convertView.setTag(grounpView);
		} else {
			grounpView = (GrounpItemView) convertView.getTag();
		}
		// 标记不同背景颜色
		if (hasExpand[groupPosition]) {
			// Expanded headers get the orange background, white text and the minus icon; collapsed
			// headers get a white background, black text and the plus icon.
			convertView.setBackgroundResource(R.color.allenex_orange);
			grounpView.areaName.setTextColor(Color.WHITE);
			grounpView.expandView.setImageResource(R.drawable.area_item_jian);
			grounpView.expandView.setVisibility(View.VISIBLE);
		} else {
			convertView.setBackgroundResource(R.color.backgroundwhite);
			grounpView.areaName.setTextColor(Color.BLACK);
			grounpView.expandView.setImageResource(R.drawable.area_item_jia);
		}

		Map<String, String> item = mItems.get(groupPosition);
		// The group label is the map's "year" value.
		grounpView.areaName.setText(item.get("year"));
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildrenItemView itemView;
		if (convertView == null) {
			itemView = new ChildrenItemView();
			convertView = inflater.inflate(R.layout.item_studylog_detail, null);
			itemView.tvTotalMins = (TextView) convertView
					.findViewById(R.id.tvSumMins);
			itemView.tvUnStudyMins = (TextView) convertView
					.findViewById(R.id.tvUnStudyMins);
			itemView.tvLocalMins = (TextView) convertView
					.findViewById(R.id.tvLocalMins);
			itemView.tvLastDate = (TextView) convertView
					.findViewById(R.id.tvLastDate);
			convertView.setTag(itemView);
		} else {
			itemView = (ChildrenItemView) convertView.getTag();
		}
		// The child reads from its group's map because each group has only one child.
		Map<String, String> item = mItems.get(groupPosition);
		itemView.tvTotalMins.setText(item.get("totalMins"));
		itemView.tvUnStudyMins.setText(item.get("unStudyMins"));
		itemView.tvLocalMins.setText(item.get("localMins"));
		String date = item.get("lastDate");
		// A null or empty lastDate shows a fixed message saying the user has not studied in this
		// app.
		if (date == null || date.equals("")) {
			itemView.tvLastDate.setText("您没有在此应用学习过");
		} else {
			itemView.tvLastDate.setText(item.get("lastDate"));
		}

		return convertView;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// Clears the flag so the next redraw of the header uses the collapsed style.
		hasExpand[groupPosition] = false;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		// Skips recording when setItems has not run yet or the list is empty, since there is no
		// slot to write.
		if (null != hasExpand && hasExpand.length > 0) {
			hasExpand[groupPosition] = true;
		}
	}

	public void setItems(List<Map<String, String>> items) {
		// A null list gives an empty array and zero groups; otherwise every group starts
		// collapsed.
		hasExpand = new boolean[items == null ? 0 : items.size()];
		this.mItems = items;
		// Redraws so that the headers pick up the reset expanded states.
		this.notifyDataSetChanged();
	}

	public final class ChildrenItemView {
		public TextView tvTotalMins;
		public TextView tvUnStudyMins;
		public TextView tvLocalMins;
		public TextView tvLastDate;
	}

	public final class GrounpItemView {
		public TextView areaName;
		public ImageView expandView;
	}

	/**
	 * Pairs a parent object with an untyped list of child objects.
	 */
	public static class TreeNode {
		public Object parent;
		public List childs = new ArrayList();
	}
}
