/*
 * Shows courseware download rows and works out each row's status by matching a key built from the
 * row's map against the tasks of the shared DownloadRunable. The queued tasks are checked first,
 * then the current task, then the failed tasks, so a later match overrides an earlier one. In edit
 * mode each row shows a checkbox; its state is kept in hasChecked by position, and every toggle
 * posts CHECK to the supplied handler. hasChecked is sized only in the constructor and in
 * setListItems, so the rows must be replaced through setListItems to keep the array matched to
 * them.
 */
package com.allenex.courseclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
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
import com.allenex.dao.StudyLogDao;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.newdownload.DownloadRunable;
import com.allenex.util.CommonUtils;
import com.allenex.util.LayoutManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LocalcwdlListAdapter extends BaseAdapter {
    private boolean isEdit = false;// 是否是可编辑（删除操作时）的List
    /**
     * The message "what" code sent to the handler each time a checkbox changes.
     */
    protected static final int CHECK = 10;// 点击了选择框以后
    private String tag = "LocalcwdlListAdapter";
    /**
     * Names longer than this are cut and get "..." added: a 30-character name shows its first 25
     * characters plus "...", 28 in all.
     */
    private int courseNameLength = 25;// 课程名显示长度
    private Context mContext;

    private LayoutInflater mInflater;

    private List<Map<String, String>> mListItems;

    private StudyLogDao mStudyLogDao;

    /**
     * Indexed by list position. Its length equals getCount at the time of the constructor or the
     * last setListItems call.
     */
    private boolean hasChecked[];
    private Handler handler;
    private boolean isChecked;

    public LocalcwdlListAdapter(Context context,
            List<Map<String, String>> listItems, Handler handler) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mListItems = listItems;
        this.mStudyLogDao = new StudyLogDao(context);
        this.hasChecked = new boolean[getCount()];
        this.handler = handler;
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

        ListItemView listItemView = null;
        if (view == null) {
            // 获取list_item布局文件的视图
            view = mInflater.inflate(R.layout.item_localcwdling, null);

            listItemView = new ListItemView();
            // 获取控件对象
            listItemView.tvCwName = (TextView) view.findViewById(R.id.tvCwName);
            listItemView.iv = (ImageView) view.findViewById(R.id.iv1);
            listItemView.tvState = (TextView) view.findViewById(R.id.tvState);
            listItemView.tvPerc = (TextView) view.findViewById(R.id.tvPerc);
            listItemView.cb_select = (CheckBox) view.findViewById(R.id.cb_select);
            view.setTag(listItemView);

        } else {
            listItemView = (ListItemView) view.getTag();
        }
        // 显示是否编辑状态
        if (isEdit) {
            listItemView.cb_select.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) listItemView.tvCwName.getLayoutParams();
            // Moving the name to the right of the checkbox in edit mode, or of the icon otherwise,
            // keeps the name from overlapping the checkbox when it is shown.
            paras.addRule(RelativeLayout.RIGHT_OF, R.id.cb_select);
        } else {
            listItemView.cb_select.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) listItemView.tvCwName.getLayoutParams();
            paras.addRule(RelativeLayout.RIGHT_OF, R.id.iv1);

            // setEdit(false) has already cleared every row's check, drawn or not.
            hasChecked[position] = false;
        }
        final int selectId = position;
        // The listener must be replaced before setChecked below. setChecked fires the current
        // listener, and a recycled view's old listener would write this row's state into the
        // previous row's slot.
        listItemView.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // 监听checkbox点击后的选择事件
            @Override
            public void onCheckedChanged(CompoundButton button,boolean checked) {
                // Guards against a stale position after the list has shrunk, which would index
                // past the end of hasChecked.
                if (selectId < getCount()) {
                    checkedChange(selectId, checked);
                }
            }
        });
        listItemView.cb_select.setChecked(hasChecked[position]);
        Map<String, String> cw = mListItems.get(position);
        LayoutManager.getScreenConstant((Activity) mContext);
        int displayWidth = LayoutManager.ScreenConstant.displayWidth;
        if (displayWidth == 2048
                || displayWidth == 1024) {
            String cwName = cw.get("cwName");
            // The name is truncated to courseNameLength characters at every screen width.
            listItemView.tvCwName.setText(cwName.length() > courseNameLength ? cwName
                    .substring(0, courseNameLength) + "..."
                    : cwName);
        } else {
            String cwName = cw.get("cwName");
            listItemView.tvCwName.setText(cwName
                    .length() > courseNameLength ? cwName.substring(0,
                    courseNameLength) + "..."
                    : cwName);
        }
        // The paused text is the default. It stays only if no queued, current or failed task
        // matches this row.
        listItemView.tvState.setText(mContext.getString(R.string.dlpause));
        int perc = Integer.valueOf(cw.get("perc"));
        // A stored "-1" is shown as "(0%)", and "37" as "(37%)".
        perc = perc == -1 ? 0 : perc;
        listItemView.tvPerc.setText("(" + perc + "%)");

        String year = cw.get("year");
        // 任务标识：年份_用户_班级_课件
        String id = year + "_" + User.getInstance().getUserID_m() + "_"
                + cw.get("reclassId") + "_" + cw.get("cwId");
        // The key is joined with underscores, for example year y, user u, reclassId r and cwId c
        // give "y_u_r_c". Each task key is built the same way, so the two compare equal only when
        // all four parts match.
        GlobalModel g = GlobalModel.getInstance();
        DownloadRunable dr = g.getmDownloadRunable();

        for (DownloadFile d : dr.getTasks()) {
            String cid = d.getYear() + "_" + User.getInstance().getUserID_m()
                    + "_" + d.getReclassid() + "_" + d.getCwid();

            if (id.equals(cid)) {
                String pause = cw.get("pause");
                // A row flagged pause "true" keeps the default paused text whatever the task state
                // is. Waiting shows the wait text with the percentage hidden, downloading shows
                // the live percentage, and any other state falls back to the wait text.
                if (pause != null && pause.equals("true")) {
                    CommonUtils.log(tag, "tvState");
                } else if (d.getDownloadState() == DownloadRunable.STATE_WAIT) {
                    listItemView.tvState.setText(mContext.getText(R.string.dlwait));
                    listItemView.tvPerc.setVisibility(View.INVISIBLE);
                } else if (d.getDownloadState() == DownloadRunable.STATE_DOWNLOADING) {
                    listItemView.tvState.setText(mContext.getText(R.string.dling));
                    listItemView.tvPerc.setVisibility(View.VISIBLE);
                    listItemView.tvPerc.setText("(" + d.getPercentage() + "%)");
                } else {
                    listItemView.tvState.setText(mContext.getText(R.string.dlwait));
                    listItemView.tvPerc.setVisibility(View.INVISIBLE);
                }
            }
        }
        // 显示当前正在下载的任务
        DownloadFile current = dr.getTask();
        // When a current task exists, every row that is not that task has its percentage hidden,
        // including the "(perc%)" set above. When no current task exists, the percentage stays
        // visible.
        if (current != null) {
            String cid = current.getYear() + "_" + User.getInstance().getUserID_m()
                    + "_" + current.getReclassid() + "_" + current.getCwid();
            if (id.equals(cid)) {
                CommonUtils.log(tag, id);
                String pause = cw.get("pause");
                if (pause != null && pause.equals("true")) {

                } else if (current.getDownloadState() == DownloadRunable.STATE_WAIT) {
                    listItemView.tvState.setText(mContext.getText(R.string.dlwait));
                    listItemView.tvPerc.setVisibility(View.INVISIBLE);
                } else if (current.getDownloadState() == DownloadRunable.STATE_DOWNLOADING) {
                    listItemView.tvState.setText(mContext.getText(R.string.dling));

                    listItemView.tvPerc.setVisibility(View.VISIBLE);
                    listItemView.tvPerc.setText("(" + current.getPercentage() + "%)");
                } else if(pause != null && pause.equals("false")) {
                	listItemView.tvState.setText(mContext.getText(R.string.dlpause));
                	listItemView.tvPerc.setVisibility(View.INVISIBLE);
                }else{
                    listItemView.tvPerc.setVisibility(View.INVISIBLE);
                }
            } else {
                listItemView.tvPerc.setVisibility(View.INVISIBLE);
            }
        }

        // 显示错误任务的列表
        for (DownloadFile f : dr.getFailTasks()) {
            String cid = f.getYear() + "_" + User.getInstance().getUserID_m()
                    + "_" + f.getReclassid() + "_" + f.getCwid();
            if (id.equals(cid)) {
                listItemView.tvState.setText(mContext.getText(R.string.dlretry));
                listItemView.tvPerc.setVisibility(View.INVISIBLE);
            }
        }
        // The row height is fixed at 55dp and reapplied on every bind.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT, LayoutManager.dip2px(mContext, 55));
        view.setLayoutParams(layoutParams);
        return view;
    }

    public List<Map<String, String>> getListItems() {
        return mListItems;
    }

    public void setListItems(List<Map<String, String>> mListItems) {
        this.mListItems = mListItems;
        // A new array clears all checks, so selections never carry over to a replaced list.
        hasChecked = new boolean[getCount()];
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        if (!isEdit) {
            // Leaving edit mode clears every check, including rows that are not currently drawn.
            Arrays.fill(hasChecked, false);
        }
        notifyDataSetChanged();
    }

    public boolean[] getHasChecked() {
        return hasChecked;
    }

    public void setHasChecked(boolean[] hasChecked) {
        // The array is indexed by position in getView, so it must be at least getCount long.
        this.hasChecked = hasChecked;
    }

    public void setChecked(int pos, boolean ischecked) {
        this.hasChecked[pos] = ischecked;
    }

    public boolean getChecked(int pos) {

        return this.hasChecked[pos];
    }

    private void checkedChange(int checkedID, boolean isChecked) {
        // The state is stored before the message is sent, so the handler sees the updated array
        // through getHasChecked.
        hasChecked[checkedID] = isChecked;
        handler.sendEmptyMessage(CHECK);
        Log.i("check change id=" + checkedID + " ,state=" + isChecked, "");
    }

    // 全选或全不选
    public void allCheck(boolean b) {
        // After the refresh, each visible row's setChecked call also fires its listener, which
        // posts one CHECK message per drawn row.
        for (int i = 0; i < hasChecked.length; i++) {
            hasChecked[i] = b;

        }
        notifyDataSetChanged();
    }

    /**
     * 视图容器
     */

    public final class ListItemView { // 自定义控件集合
        public TextView tvCwName;

        /**
         * Not filled here. Its id, R.id.iv1, is the anchor the name sits beside outside edit mode.
         */
        public ImageView iv;

        public TextView tvPerc;

        public TextView tvState;

        public CheckBox cb_select;

    }
}
