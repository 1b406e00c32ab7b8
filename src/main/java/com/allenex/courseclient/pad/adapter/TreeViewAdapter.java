/*
 * Feeds a two-level expandable list in which each TreeNode gives a group label through its parent
 * object and child labels through its childs list. UpdateTreeNode replaces the nodes and sizes a
 * per-child hasChecked grid to match, and getChildView reads that grid, so one of them must run
 * first. Child rows are built fresh as coloured TextViews and highlighted when checked, when they
 * match the selected group and child indexes, or on the first draw of child 0 in group 0. Group
 * rows reuse an inflated layout through a ViewHolder and switch background and expand icon with
 * their expanded state.
 */
package com.allenex.courseclient.pad.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.util.CommonUtils;
import com.allenex.util.LayoutManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class TreeViewAdapter extends BaseExpandableListAdapter

{

	private LayoutInflater inflater;
	
	/**
	 * Row height shared by every instance and the static view builders; it starts at 70 and is
	 * rescaled once by a constructor on a 2048-wide screen.
	 */
	public static int ItemHeight = 70; 
	private Context parentContext;
	public static int PaddingLeft = 36;
	/**
	 * One row per group and one flag per child; it stays null until UpdateTreeNode or
	 * setHasChecked sets it.
	 */
	private boolean[][] hasChecked;
	private int myPaddingLeft = 0;
	/**
	 * Static, so the height rescale happens at most once per process, even across several
	 * adapters.
	 */
	private static boolean hasInit = false;
	/**
	 * The context must be an Activity because it is cast below. Each adapter keeps its own.
	 */
	public TreeViewAdapter(Context context, int paddingLeft)
	{
        parentContext = context;
        myPaddingLeft = paddingLeft;   
        inflater = LayoutInflater.from(context);
        
		
		// Run before ScreenConstant.displayWidth is read below.
		LayoutManager.getScreenConstant((Activity)parentContext);
		// Scale the item height once for 2048-wide screens
		if(LayoutManager.ScreenConstant.displayWidth == 2048&&!hasInit)
		{
			ItemHeight =  LayoutManager.dip2px(parentContext, ItemHeight)-1;
			hasInit = true;
		}
	}

	public List GetTreeNode()
	{
		return treeNodes;
	}
	
	public void UpdateTreeNode(List nodes)

	{
        treeNodes = nodes;
        
        // A new grid drops all earlier checks; a node with no children gets a zero-length row.
        hasChecked = new boolean[treeNodes.size()][];
        for(int i=0; i<hasChecked.length; i++)
        {
        	hasChecked[i] = new boolean[treeNodes.get(i).childs.size()];
        }
	}
	
	public void RemoveAll()
	{
		// Only the node list is emptied; hasChecked keeps its old size.
		treeNodes.clear();
	}

	public static class TreeNode
	{
		public Object parent;
		public List childs = new ArrayList();
	}

	List<TreeNode> treeNodes = new ArrayList<TreeNode>();

	@Override
	public Object getChild(int groupPosition, int childPosition)

	{
		return treeNodes.get(groupPosition).childs.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)

	{
		// Child ids are plain positions within their group.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition)

	{
		return treeNodes.get(groupPosition).childs.size();
	}

	public static TextView getTextView(Context context)

	{

		// The height is read from the static ItemHeight at call time, so it reflects any rescale
		// already done by a constructor.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(

		ViewGroup.LayoutParams.FILL_PARENT, ItemHeight);

		TextView textView = new TextView(context);

		textView.setLayoutParams(lp);

		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		textView.setTextColor(Color.BLACK);
		
		textView.setTextSize(18);
		textView.setBackgroundColor(context.getResources().getColor(R.color.areaslist));

		return textView;

	}
	
	public static TextView getChildrenTextView(Context context)

	{

		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(

		ViewGroup.LayoutParams.FILL_PARENT, ItemHeight);

		TextView textView = new TextView(context);

		textView.setLayoutParams(lp);

		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		textView.setTextColor(Color.BLACK);
		
		textView.setTextSize(16);
		textView.setBackgroundColor(context.getResources().getColor(R.color.areaschildren));
		return textView;

	}
	private boolean isFirst = true;
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)

	{
		
		// convertView is not reused; each call builds a new view.
		TextView textView = getChildrenTextView(parentContext);
		LayoutManager.getScreenConstant((Activity)parentContext);
		// On 1024- or 2048-wide screens, size 15 replaces the 16 set by getChildrenTextView.
		if(LayoutManager.ScreenConstant.displayWidth ==1024||LayoutManager.ScreenConstant.displayWidth ==2048)
		{
			textView.setTextSize(15);
			
		}
		textView.setText(getChild(groupPosition, childPosition).toString());
		

		textView.setPadding( PaddingLeft, 0, 0, 0);
		// Example: after setSelectGourpIndex(1) and setSelectChildIndex(2), that child is
		// highlighted even if its hasChecked flag is false.
		if(hasChecked[groupPosition][childPosition]||(groupPosition==selectGourpIndex&&childPosition==selectChildIndex))
		{
			textView.setBackgroundResource(R.color.areaschildrenselected);
		}else
		{
			textView.setBackgroundResource(R.color.areaschildren);
		}
		// The very first child is shown as selected on first display
		if(isFirst&&groupPosition==0&&childPosition==0)
		{
			textView.setBackgroundResource(R.color.areaschildrenselected);
			// Cleared on first use, so this forced highlight happens once per adapter.
			isFirst = false;
		}
		return textView;

	}
	
	private String tag = "TreeViewAdapter";
	@SuppressLint("ResourceAsColor")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)

	{  
		ViewHolder holder;
		
		// A recycled row already carries its holder in its tag, so only new rows are inflated and
		// looked up.
		if (convertView == null) {
			holder = new ViewHolder();
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ItemHeight);
			convertView = inflater.inflate(R.layout.item_area, null);
			convertView.setLayoutParams(lp);
			holder.areaName = (TextView)convertView.findViewById(R.id.areaName);
			holder.expandView = (ImageView)convertView.findViewById(R.id.expandview);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		if (isExpanded)
		{
			convertView.setBackgroundResource(R.color.allenex_orange);
			if (treeNodes.get(groupPosition).childs.size()>0) {
				
				holder.expandView.setImageResource(R.drawable.area_item_jian);
			}else
			{
				
				// Resource 0 clears the icon for a group with no children.
				holder.expandView.setImageResource(0);
			}
			// Only the expanded branch sets the icon visible.
			holder.expandView.setVisibility(View.VISIBLE);
			CommonUtils.log(tag, "holder");
		}else
		{
			convertView.setBackgroundResource(R.color.backgroundwhite);
		    
			if (treeNodes.get(groupPosition).childs.size()>0) {
				
				holder.expandView.setImageResource(R.drawable.area_item_jia);
			}else
			{
				
				holder.expandView.setImageResource(0);
			}
			
		}

		
		CommonUtils.log(tag, treeNodes.get(groupPosition).parent.toString());
		
		// The label is the parent object's toString, so each node's parent must be non-null.
		String arename = treeNodes.get(groupPosition).parent.toString();
		
		
		holder.areaName.setText(arename);
		
		CommonUtils.log(tag, "holder");
		// Every draw appends the row here, so a recycled row is added again each time it is drawn.
		views.add(convertView);
		return convertView;
		
	}

	@Override
	public long getGroupId(int groupPosition)

	{
		return groupPosition;
	}

	@Override
	public int getGroupCount()

	{
		return treeNodes.size();
	}

	@Override
	public Object getGroup(int groupPosition)

	{
		return treeNodes.get(groupPosition).parent;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)

	{
		return true;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}
	
	public boolean[][] getHasChecked() {
		return hasChecked;
	}

	public void setHasChecked(boolean[][] hasChecked) {
		this.hasChecked = hasChecked;
	}

	/**
	 * -1 means no child is selected. A child is highlighted when both this index and
	 * selectGourpIndex match.
	 */
	private int selectChildIndex = -1;
	private int selectGourpIndex = -1;

	public void setSelectChildIndex(int selectChildIndex) {
		this.selectChildIndex = selectChildIndex;
	}

	public void setSelectGourpIndex(int selectGourpIndex) {
		this.selectGourpIndex = selectGourpIndex;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
	private ArrayList<View> views = new ArrayList<View>();
	
	
	/**
	 * Holds the label and expand icon found in item_area, so a recycled group row skips
	 * findViewById.
	 */
	private class ViewHolder{
		
		public TextView areaName;
		public ImageView expandView;
		
	}

}
