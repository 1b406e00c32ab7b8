/*
 * Shows listen-log rows, each giving a courseware name and a listen-state string that is rendered
 * from HTML markup. Every row is a fixed 60 dp tall, and setListItems swaps in a new list and
 * redraws.
 */
package com.allenex.courseclient.pad.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.dao.StudyLogDao;
import com.allenex.util.LayoutManager;

import java.util.List;
import java.util.Map;

public class ListentLogDetailListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<Map<String, String>> mListItems;
	private StudyLogDao mStudyLogDao;

	public ListentLogDetailListAdapter(Context context,
			List<Map<String, String>> listItems) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListItems = listItems;
		mStudyLogDao = new StudyLogDao(context);
	}

	@Override
	public int getCount() {
		// A null or empty list gives zero rows.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView itemView;
		if (convertView == null) {
			itemView = new ListItemView();
			// Inflating with a null parent drops the root layout parameters, so the row height is
			// set explicitly below.
			convertView = mInflater.inflate(R.layout.item_listentlog_detail, null);
			itemView.tvCwName=(TextView) convertView.findViewById(R.id.tvCwName);
			itemView.iv=(ImageView) convertView.findViewById(R.id.iv1);
			itemView.tvState=(TextView) convertView.findViewById(R.id.tvListenState);
			
			// The row fills the list width and is 60 dp tall, converted to pixels for the current
			// display density.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, LayoutManager.dip2px(mContext, 60));
			convertView.setLayoutParams(params);
			convertView.setTag(itemView);
		} else {
			itemView = (ListItemView) convertView.getTag();
		}

		Map<String, String> item = mListItems.get(position);
		itemView.tvCwName.setText(item.get("cwName"));
		// Html.fromHtml renders the markup in listenState as styled text rather than showing the
		// raw tags.
		itemView.tvState.setText(Html.fromHtml(item.get("listenState")));
		return convertView;
	}

	public List<Map<String, String>> getListItems() {
		return mListItems;
	}

	/**
	 * Replaces the list reference and triggers a redraw of the visible rows.
	 */
	public void setListItems(List<Map<String, String>> mListItems) {
		this.mListItems = mListItems;
		notifyDataSetChanged();
	}

	public final class ListItemView {
		public TextView tvCwName;
		public TextView tvState;
		public ImageView iv;
	}
}
