/*
 * Lists downloaded coursewares by their "cwName" value and offers an edit mode that shows a
 * checkbox per row. The boolean array hasChecked runs parallel to the items: it is resized
 * whenever setListItems is called, written by checkbox toggles, allCheck and setChecked, and
 * cleared when edit mode ends. Each toggle is also reported to the supplied Handler as an empty
 * message with code CHECK, so its owner hears about every change.
 */
package com.allenex.courseclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.dao.DownloadDao;
import com.allenex.util.LayoutManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DLfinishListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, String>> mListItems;
	private boolean isEdit = false;
	/**
	 * Indexed by list position; its length must match getCount, which is why setListItems
	 * allocates a fresh array.
	 */
	private boolean[] hasChecked;
	private DownloadDao mDownloadDao;
	/**
	 * Names longer than 25 characters are cut; a 30-character name shows its first 25 characters
	 * plus "...", 28 in total.
	 */
	private int courseNameLength = 25;
	private Handler handler;

	public DLfinishListAdapter(Context context, List<Map<String, String>> mListItems, Handler handler) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mListItems = mListItems;
		// Sized through getCount, so a null or empty list gives a zero-length array.
		hasChecked = new boolean[this.getCount()];
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return (mListItems != null && mListItems.size() != 0) ? mListItems.size() : 0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			listItemView = new ListItemView();

			convertView = mInflater.inflate(R.layout.item_downloadcourseware, null);
			listItemView.tvCwName = (TextView) convertView.findViewById(R.id.tvCwName);
			listItemView.iv = (ImageView) convertView.findViewById(R.id.iv1);
			listItemView.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 编辑状态
		if (isEdit) {
			listItemView.cb_select.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) listItemView.tvCwName.getLayoutParams();
			paras.addRule(RelativeLayout.RIGHT_OF, R.id.cb_select);
			paras.setMargins(LayoutManager.dip2px(mContext, 7), 0, 0, 0);
		} else {
			listItemView.cb_select.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) listItemView.tvCwName.getLayoutParams();
			paras.addRule(RelativeLayout.RIGHT_OF, R.id.iv1);
			paras.setMargins(LayoutManager.dip2px(mContext, 5), 0, 0, 0);
			// setEdit(false) has already cleared every flag, drawn or not.
			hasChecked[position] = false;
		}
		final int selectId = position;
		// The new listener must be installed before setChecked: otherwise a recycled row's old
		// listener would fire for its previous position and overwrite that flag. With this order,
		// a state change only rewrites the same value and posts a CHECK message.
		listItemView.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedChange(selectId, isChecked);
			}
		});

		listItemView.cb_select.setChecked(hasChecked[position]);

		String cwName = mListItems.get(position).get("cwName");
		// The context must be an Activity for this cast to succeed.
		LayoutManager.getScreenConstant((Activity) mContext);
		// 查看屏幕尺寸
		int displayWidth = LayoutManager.ScreenConstant.displayWidth;
		if (displayWidth == 2048 || displayWidth == 1024) {
			listItemView.tvCwName.setText(cwName.length() > courseNameLength ? cwName.substring(0, courseNameLength) + "..." : cwName);
		} else {
			listItemView.tvCwName.setText(cwName.length() > courseNameLength ? cwName.substring(0, courseNameLength) + "..." : cwName);
		}
		listItemView.tvCwName.setTextColor(Color.BLACK);
		
		// Every row is forced to 55dp in height.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, LayoutManager.dip2px(mContext, 55));
		convertView.setLayoutParams(layoutParams);
		return convertView;
	}

	public final class ListItemView {
		public TextView tvCwName;
		public ImageView iv;
		public CheckBox cb_select;
	}

	public List<Map<String, String>> getListItems() {
		return mListItems;
	}

	public void setListItems(List<Map<String, String>> mListItems) {
		this.mListItems = mListItems;
		hasChecked = new boolean[this.getCount()];
		this.notifyDataSetChanged();
	}

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Leaving edit mode clears every flag; entering it keeps the existing ones.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		if (!isEdit) {
			Arrays.fill(hasChecked, false);
		}
		this.notifyDataSetChanged();
	}

	public boolean[] getHasChecked() {
		return hasChecked;
	}

	/**
	 * The array replaces the current one without any length check, so it must have one entry per
	 * item.
	 */
	public void setHasChecked(boolean[] hasChecked) {
		this.hasChecked = hasChecked;
	}

	/**
	 * There is no bounds check, so a position outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setChecked(int position, boolean hasChecked) {
		this.hasChecked[position] = hasChecked;
	}

	public boolean getChecked(int position) {
		return hasChecked[position];
	}

	/**
	 * The message code that checkedChange sends to the handler.
	 */
	protected static final int CHECK = 10;

	/**
	 * Stores the new state and then posts CHECK, so the handler sees the flags already updated.
	 */
	private void checkedChange(int checkedID, boolean isChecked) {
		hasChecked[checkedID] = isChecked;
		handler.sendEmptyMessage(CHECK);
	}

	/**
	 * Sets every flag and redraws; outside edit mode, getView sets the flag of each row it draws
	 * back to false.
	 */
	public void allCheck(boolean flag) {
		for (int i = 0; i < hasChecked.length; i++) {
			hasChecked[i] = flag;
		}
		notifyDataSetChanged();
	}

}
