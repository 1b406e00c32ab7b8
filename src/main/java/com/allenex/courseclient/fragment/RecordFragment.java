/*
 * Shows the user's study record by course year. It reads local study logs and listen histories,
 * totals the time not yet synced, and fills an expandable list with one group per course. When the
 * user confirms a sync, the local logs are turned into JSON and uploaded. Each network callback
 * posts a Message to a Handler, which does the UI work. On success the uploaded log rows are
 * deleted, the course list is fetched again and rewritten into the database, and today's date is
 * stored as the last sync date. refreshStudyData reruns on resume, when the fragment is shown
 * again, and after sync steps.
 */
package com.allenex.courseclient.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.CallbackCode;
import com.allenex.courseclient.pad.activity.StudyLogDetailActivity;
import com.allenex.courseclient.pad.adapter.StudyLogAdapter;
import com.allenex.dao.ModelDao;
import com.allenex.dao.ReclassDao;
import com.allenex.dao.StudyLogDao;
import com.allenex.model.Course;
import com.allenex.model.GlobalModel;
import com.allenex.model.ListenHistory;
import com.allenex.model.ReClass;
import com.allenex.model.User;
import com.allenex.network.CallBackListener;
import com.allenex.network.NetWork;
import com.allenex.network.NetWorkParameters;
import com.allenex.util.NetWorkUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 学习日志
 */
public class RecordFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    private RelativeLayout mTopView;
    private ImageView mIvNotify;
    private TextView mTvNotify;
    /**
     * Shows whole hours: mLocalUnSynMins divided by 60 with integer division.
     */
    private TextView mTvUnSyncMins;      //未同步时长(小时)
    private TextView mTvLastSyncDate;    //最后同步时间
    private Button mBtnSync;             //同步按钮
    private ExpandableListView mStudyListView; //列表
    private StudyLogAdapter mAdapter;
    /**
     * One map per course, with the keys year, totalMins, unStudyMins, localMins and lastDate; list
     * group positions index into it, and refreshStudyData rebuilds it.
     */
    private List<Map<String,String>> mItems ;
    
    /**
     * The sum of every "listenedpos" value in the year logs, raised to 60 when it lies between 1
     * and 59 so the hour label shows at least 1.
     */
    private int mLocalUnSynMins; //本地未同步时长(单位：分钟)
    private StudyLogDao mStudyLogDao;
    private List<Map<String,String>> mYearStudyLogs; //所有学习日志
    private ModelDao mModelDao;    //本地数据
    private ReclassDao mReclassDao;//本地数据
    
    private ArrayList<Course> mCourses;
    private List<ListenHistory> mHistorys;
    /**
     * Set on each group expand and handed back to the adapter in onResume.
     */
    private int curgroup;  // 当前展开的组下标
    /**
     * Serves as both the shared-preferences file name and the key of the stored date string.
     */
    private static final String DATEFILE = "lastsyncdate";  //上次同步日期
    /**
     * Created in syncLog and dismissed by handleMessage, or by getAllCouses when there is no
     * network.
     */
    private ProgressDialog mProgressDialog;    //同步进度显示对话框 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.studylog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are wired before the DAOs are built; both exist before onResume calls
        // refreshStudyData.
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        mStudyLogDao = new StudyLogDao(getActivity());
        mModelDao = new ModelDao(getActivity());
        mReclassDao = new ReclassDao(getActivity());
    }
    
    private void initView(View view){
        //下边提示框
        mTopView = (RelativeLayout) view.findViewById(R.id.topview);
        mTvNotify = (TextView) view.findViewById(R.id.tv_notify1);
        mIvNotify = (ImageView) view.findViewById(R.id.iv_notify1);
        //学习信息
        mTvUnSyncMins = (TextView) view.findViewById(R.id.tvUnsyncmins);
        mTvLastSyncDate = (TextView) view.findViewById(R.id.tvLastSyncDate);
        mBtnSync = (Button) view.findViewById(R.id.btnSync);
        mBtnSync.setOnClickListener(this);
        //学习记录
        mStudyListView = (ExpandableListView) view.findViewById(R.id.lvStudyLog);
        // Drops the default expand arrow and the divider; the transparent cache hint stops a solid
        // background flashing while scrolling.
        mStudyListView.setGroupIndicator(null);
        mStudyListView.setDivider(null);
        mStudyListView.setCacheColorHint(Color.TRANSPARENT);
        mAdapter = new StudyLogAdapter(this.getActivity());
        // The adapter starts empty until refreshStudyData supplies mItems.
        mAdapter.setItems(null);
        mStudyListView.setAdapter(mAdapter);
        mStudyListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // 只保留当前展开的组，其余组折叠
                curgroup = groupPosition;
                for (int i = 0; i < mItems.size(); i++) {
                    if(groupPosition != i){
                        mStudyListView.collapseGroup(i);
                    }
                }
            }
        });
        mStudyListView.setOnChildClickListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        refreshStudyData();
        // Rebuilding the data does not reopen a group by itself, so the adapter is told which
        // group was expanded before.
        mAdapter.onGroupExpanded(curgroup);
    }
    
    /**
     * 刷新数据，每次切换到学习记录则刷新数据，从数据库中拿最新的数据到展示
     */
    private void refreshStudyData(){
        // Both queries are keyed by the current user's id; mHistorys must be set before
        // getListViewItems runs, because that method reads the field for each lastDate.
        mYearStudyLogs = mStudyLogDao.getYearStudyLogByUserId(User.getInstance().getUserID_m());
        mHistorys = mModelDao.getListenHistorys(User.getInstance().getUserID_m());
        mTopView.setVisibility(View.VISIBLE);
        mTvNotify.setVisibility(View.INVISIBLE);
        mIvNotify.setVisibility(View.INVISIBLE);
        int totalMins = 0;
        for(int i = 0; i < mYearStudyLogs.size(); i ++ ){
            // Each row must hold a numeric "listenedpos" string for Integer.valueOf to parse.
            int min = Integer.valueOf(mYearStudyLogs.get(i).get("listenedpos"));
            totalMins += min;
        }
        mLocalUnSynMins = totalMins; 
        // Example: a sum of 30 becomes 60, so the label shows 1; a sum of 150 shows 2; a sum of 0
        // stays 0 and shows "0", which onClick treats as nothing to sync.
        if(mLocalUnSynMins < 60 && mLocalUnSynMins > 0){
            mLocalUnSynMins = 60;
        }
        mTvUnSyncMins.setText(String.valueOf(mLocalUnSynMins / 60));
        SharedPreferences sp=this.getActivity().getSharedPreferences(DATEFILE, Context.MODE_PRIVATE);
        // "无" is shown when no sync date has ever been stored.
        String lastDate=sp.getString(DATEFILE, "无");
        mTvLastSyncDate.setText(lastDate);
        mItems = getListViewItems(mHistorys);
        mAdapter.setItems(mItems); 
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 获取ListView展开项的数据
     */
    private List<Map<String,String>> getListViewItems(List<ListenHistory> historys){
        List<Map<String,String>> items = new ArrayList<Map<String,String>>();
        // Local time per year, keyed by the year as a string and used to add unsynced time to each
        // course row.
        Map<String,Integer> localStudyMins = mStudyLogDao.getYearStudyLogMapByUserId(
                User.getInstance().getUserID_m());
        List<Course> courses = GlobalModel.getInstance().getCourses();
        // When no course list is cached, it is loaded from the database and cached, so
        // getYearStudyMinsInfo, which reads the cache directly, sees the same list.
        if(courses == null ){
            courses = mModelDao.getCourse(GlobalModel.getInstance().getAreaCode(), 
                    User.getInstance().getUserID_m());
            GlobalModel.getInstance().setCourses((ArrayList<Course>) courses);
        }
        if(courses != null ){
            for(int i = 0; i < courses.size(); i++){
                Course course = courses.get(i);
                String year = String.valueOf(course.getYear()); 
                Map<String, Integer> infoMap = getYearStudyMinsInfo(course.getYear());
                Integer totalMins = infoMap.get("totalMins"); //总的听课时间
                Integer lisMins = infoMap.get("lisMins"); //同步听课时间
                Integer localMins = 0; //本地听课时间
                Integer mins = localStudyMins.get(year);
                if(mins != null ){
                 // Converts the stored value to whole units with a floor of 1: 30 gives 1, 125
                 // gives 2, and 0 gives 0.
                 localMins = mins > 0 && mins < 60 ? 1 : mins / 60;
                }
                Map<String,String> item = new HashMap<String, String>();
                item.put("year", String.valueOf(course.getYear()));
                // Example: a course total of 40, 30 synced and 15 local gives totalMins "45";
                // unstudy would be -5, so it is clamped to 0.
                item.put("totalMins", String.valueOf(lisMins + localMins));
                int unstudy = totalMins - lisMins - localMins;
                if(unstudy <= 0){
                    unstudy = 0;
                }
                item.put("unStudyMins", String.valueOf(unstudy));
                item.put("localMins", String.valueOf(localMins));
                // Takes the date of the first history whose year matches, or an empty string when
                // none match.
                item.put("lastDate", getLastListenIime(mHistorys,year));
                items.add(item);
            }
        }
        return items;
    } 
    
    /**
     * 获取听课最后时间
     * @param historys
     * @param year
     * @return
     */
    private String getLastListenIime(List<ListenHistory> historys, String year){
        // Stays empty when no history has this year; after the first match, later entries for the
        // same year are ignored.
        String time = "";
        for(int i = 0; i < historys.size(); i++ ){
            ListenHistory history  = historys.get(i);
            if(year.equals(history.getYear())){
                time = history.getLastListenTime();
                break;
            }
        }
        return time;
    }
    
    /**
     * 每次切换界面自动刷新
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again the data is reloaded and every group is closed, so no
        // group stays open on stale rows.
        if(!hidden){
            refreshStudyData();
            collapseAll();
        }
    }

    private void collapseAll(){
        // Bounded by mItems, so refreshStudyData must have run first.
        for (int i = 0; i < mItems.size(); i++) {                  
            mStudyListView.collapseGroup(i);
        }
    }
    
    /**
     * 获取本地学习年份信息
     * @param year
     * @return
     */
    private Map<String,Integer> getYearStudyMinsInfo(int year){
        // Sums minutes over the reclasses of the first course of the given year that has a
        // non-null reclass list. A matching course with a null list is skipped and the search goes
        // on; when nothing matches, both totals are 0.
        int totalMins = 0;  //总课时
        int lisMins = 0;    //听课时间
        Map<String,Integer> map = new HashMap<String, Integer>();
        List<Course> courses = GlobalModel.getInstance().getCourses();
        // Uses the cached course list, which getListViewItems fills before it calls this method.
        for(int i = 0; i < courses.size(); i++){
            Course course = courses.get(i);
            if(year == course.getYear()){
                List<ReClass> reclasses = course.getReclasses();
                if (reclasses != null) {
                    for (int j = 0; j < reclasses.size(); j++) {
                        ReClass reclass = reclasses.get(j);
                        // lisMins is the time already synced to the server; totalMins is the full
                        // course length.
                        lisMins += reclass.getListenedMinutes();
                        totalMins += reclass.getCwTotalMinutes();
                    }
                    break;
                }
            }
        }
        map.put("totalMins", totalMins);
        map.put("lisMins", lisMins);
        return map;
    }

    @Override
    public void onClick(View v) {
        // Three cases: no network gives a prompt; login type 0 offers a sync; any other login type
        // gets a message whose OK button does nothing.
        if(v == mBtnSync){
            if (!NetWorkUtil.isNetworkConnected(RecordFragment.this.getActivity())) {    
               new AlertDialog.Builder(this.getActivity()).setTitle("提示")
               .setMessage("请您连接网络").setPositiveButton("确定", null).show();
            }else if(GlobalModel.getInstance().getLoginType() == 0){
                // Compares the hour label set by refreshStudyData, so a total under 60 that was
                // rounded up to 60 still counts as something to sync.
                if (mTvUnSyncMins.getText().equals("0")) {    
                    new AlertDialog.Builder(this.getActivity()).setTitle("提示")
                    .setMessage("当前没有可同步的记录").setPositiveButton("确定", null).show();
                }else{
                    new AlertDialog.Builder(this.getActivity()).setTitle("提示")
                    .setMessage("是否同步学习记录？").setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            syncLog();
                        }
                    }).show();
                }
            }else{
                new AlertDialog.Builder(this.getActivity()).setTitle("提示")
                .setMessage("目前为离线登录状态，请在线登录后再进行操作").setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        }
    }
    
    private void remeberLastSyncDate(){
       // The date is formatted as year, month and day and stored under DATEFILE; refreshStudyData
       // then shows it at once.
       SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日");
       Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
       String s_date = formatter.format(curDate);
       SharedPreferences sp=this.getActivity().getSharedPreferences(DATEFILE, Context.MODE_PRIVATE);
       SharedPreferences.Editor edit = sp.edit();
       edit.putString(DATEFILE, s_date);
       // commit writes synchronously, so the refresh below reads the new date.
       edit.commit();
       refreshStudyData();
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Any child opens the detail screen for its group's year; childPosition is not used.
        Intent intent = new Intent(this.getActivity(), StudyLogDetailActivity.class);
        intent.putExtra("year", mItems.get(groupPosition).get("year"));
        this.startActivity(intent);
        this.getActivity().overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
        return false;
    }
    
    /**
     * 同步学习记录
     */
    private void syncLog(){
        // The list is about to be rebuilt, so every group is closed first.
        collapseAll();
        // Re-enabled by messages 2, 6 and 7, or right away when there is no network.
        mBtnSync.setEnabled(false);
        if (NetWorkUtil.isNetworkConnected(this.getActivity())) {     
            // ProgressDialog.show already displays an indeterminate dialog; it stays open until
            // the handler dismisses it.
            mProgressDialog = ProgressDialog.show(this.getActivity(), null,"请稍候，正在同步数据.",true);
            mProgressDialog.show();
            NetWork netWork  = new NetWork(); 
            NetWorkParameters paras = new NetWorkParameters();
            JSONObject studyLogs = null;
            // Log rows grouped by year, plus a map from courseware id to its type, used for each
            // entry's "type".
            Map<String,List<Map<String, String>>> studylog = mStudyLogDao.getStudyLogByUserId(User.getInstance().getUserID_m());
            Map<String,String> typeMap = mReclassDao.getAllReclassType();
            // Final so the callback can capture it; it holds the row ids of exactly the logs
            // serialized here, and only those are deleted after a successful upload.
            final List<String> ids = new ArrayList<String>();
            try {
                studyLogs = new JSONObject();
                JSONArray logs = new JSONArray();
                JSONObject log = null;
                JSONArray cws = null;
                JSONObject cw = null;
                Map<String,String> map = null;
                List<Map<String, String>> maps = null;
                studyLogs.put("userId", User.getInstance().getUserID_m());
                // Builds {"userId", "logs":[{"year", "cws":[{id, createdTime, lastUpdateTime,
                // listenedMinutes, type}]}]}, with one log entry per year key.
                for (String key : studylog.keySet()){
                    maps =  studylog.get(key);
                    log = new JSONObject();
                    cws = new JSONArray();
                    for(int i = 0; i < maps.size(); i++ ){
                        map = maps.get(i);
                        cw = new JSONObject();
                        int listenedPos = Integer.valueOf(map.get("listenedPos")); 
                        // Same rounding as the label: 45 becomes 60 and sends "1", and 130 sends
                        // "2".
                        if (listenedPos < 60 && listenedPos > 0 ) {
                            listenedPos = 60;
                        }
                        String listenedMinutes = String.valueOf(listenedPos / 60);

                        cw.put("id", map.get("cwid"));
                        cw.put("createdTime", map.get("createdTime"));
                        cw.put("lastUpdateTime", map.get("lastUpdateTime"));
                        cw.put("listenedMinutes", listenedMinutes);   
                        cw.put("type", typeMap.get(map.get("cwid")));
                        ids.add(map.get("id"));
                        cws.put(cw);
                    }
                    log.put("cws", cws);
                    log.put("year", key);
                    logs.put(log);
                }
                studyLogs.put("logs", logs);
                // This is the last step of the try block, so a JSONException leaves studyLogs out
                // of the parameters, and the request below is still sent.
                paras.add("studyLogs",studyLogs.toString() );
            } catch (JSONException e1) {
            }
            // Every outcome is turned into a Message for handler, so the dialog, button and DAO
            // work happen in handleMessage.
            netWork.syncStudyLog(paras, new CallBackListener() {   
                @Override
                public void onIOException(IOException e) {
                    // I/O failures and other errors both map to NETWORKERROR, which closes the
                    // dialog and enables the button again.
                    Message msg = new Message();
                    msg.what = CallbackCode.NETWORKERROR;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    Message msg = new Message();
                    msg.what = CallbackCode.NETWORKERROR;
                    handler.sendMessage(msg);
                }

                @Override
                public void onComplete(Object object,String methodName) {
                    Message msg = new Message();
                    // The response is turned into text and parsed as one JSON value, which must be
                    // an object with a resultCode.
                    JSONTokener jsonParser = new JSONTokener(String.valueOf(object));
                    if (object != null) {
                        try {
                            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();//获取解析的结果 
                            // Only a resultCode whose text is "1" counts as success. Any other
                            // code, a parse failure or a null response becomes SYNCLOGFAIL.
                            if(String.valueOf(jsonObj.get("resultCode")).equals("1")){
                                msg.what = CallbackCode.SYNCLOGSUCCESS;
                                Bundle bundle = new Bundle();   
                                // The row ids go in the message bundle so the handler can delete
                                // the uploaded rows.
                                bundle.putStringArrayList("ids", (ArrayList<String>) ids);
                                msg.setData(bundle);
                            }else{
                                msg.what = CallbackCode.SYNCLOGFAIL;
                            }
                        } catch (JSONException e) {
                            msg.what = CallbackCode.SYNCLOGFAIL;
                        }
                    }else{
                        msg.what = CallbackCode.SYNCLOGFAIL;
                    }
                    handler.sendMessage(msg);
                }
            });
        } else {
            Toast.makeText(this.getActivity(), "当前网络不可用,请联网后同步!",
                    Toast.LENGTH_LONG).show();
            mBtnSync.setEnabled(true);
        }
    }
    
    private void getAllCouses() {
        // Fetches the user's courses again; without a network it only shows a toast and closes the
        // progress dialog.
        if (NetWorkUtil.isNetworkConnected(RecordFragment.this.getActivity())) {     
            NetWork netWork = new NetWork();
            int id =  User.getInstance().getUserID_m();
            netWork.getRetrainCourseDatas(id, new CallBackListener() {
                @Override
                public void onIOException(IOException e) {
                    Message msg = new Message();
                    msg.what = CallbackCode.NETWORKERROR;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    Message msg = new Message();
                    msg.what = CallbackCode.NETWORKERROR;
                    handler.sendMessage(msg);
                }

                @Override
                public void onComplete(Object object, String methodName) {
                    // The response object is cast to a list of courses and cached globally before
                    // the local tables are rewritten.
                    mCourses = (ArrayList<Course>) object;
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    msg.setData(b);
                    msg.what = CallbackCode.GETCOURSES;
                    GlobalModel.getInstance().setCourses(mCourses);  
                    //同步完成后，更新本地关于reclass和courseware的数据
                    String areaCode = GlobalModel.getInstance().getAreaCode();
                    ModelDao dao = new ModelDao(RecordFragment.this.getActivity());
                    // The user's reclass and courseware rows for the current area code are
                    // deleted, then each fetched course is inserted again, so the tables match the
                    // server's list.
                    dao.deleteReclass(User.getInstance().getUserID_m(),
                            GlobalModel.getInstance().getAreaCode());
                    dao.deleteCoureseWare(User.getInstance().getUserID_m(),
                            GlobalModel.getInstance().getAreaCode());
                    Course course = null;
                    for(int i = 0; i < mCourses.size(); i++){
                        course = mCourses.get(i);
                        dao.insertReclass(course,areaCode);
                    }
                    // Posted only after the database rewrite, so GETCOURSES refreshes from the new
                    // data.
                    handler.sendMessage(msg);
                }
            });
        } else {
            Toast.makeText(this.getActivity(), "当前网络不可用",Toast.LENGTH_LONG).show();
            mProgressDialog.dismiss();
        }
    }
    
    /**
     * Built with the default constructor, so it is bound to the Looper of the thread that creates
     * the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 错误情况
                case CallbackCode.NETWORKERROR:
                    if (mBtnSync != null)
                        mBtnSync.setEnabled(true);
                    // Used for failures of both the log upload and the course fetch.
                    mProgressDialog.dismiss();
                    Toast.makeText(
                            RecordFragment.this.getActivity(),
                            "网络错误,请检查网络连接！", Toast.LENGTH_LONG).show();
                    break;
                case CallbackCode.GETCOURSES: //成功        
                    // 刷新一下本地数据，将听课记录汇总到列表
                    refreshStudyData();
                    mProgressDialog.dismiss();
                    GlobalModel.getInstance().setSync(true);
                    Toast.makeText(RecordFragment.this.getActivity(),
                            "同步成功!", Toast.LENGTH_LONG).show();
                    break;
                case CallbackCode.SYNCLOGSUCCESS:
                    // Success path: delete the uploaded local logs, reload courses from the server
                    // (GETCOURSES then closes the progress dialog), and store today's date as the
                    // last sync.
                    ArrayList<String> ids = msg.getData().getStringArrayList("ids");
                    // Each uploaded row is deleted by id, so logs written after the upload began
                    // stay for the next sync.
                    if(ids != null && ids.size() != 0){
                        for(int i = 0; i < ids.size(); i++ ){   //遍历删除本地已同步记录
                            mStudyLogDao.deleteStudyLog(ids.get(i)); 
                        }
                    }
                    // The progress dialog stays open until GETCOURSES or NETWORKERROR arrives.
                    getAllCouses();
                    mBtnSync.setEnabled(true);
                    // Runs right after the fetch starts, so the date is stored and the view
                    // refreshed without the deleted logs, even if the fetch later fails.
                    remeberLastSyncDate(); //上次同步时间
                    break;
                case CallbackCode.SYNCLOGFAIL: //失败
                    // On failure no local rows are deleted, so a retry sends the same logs again.
                    new AlertDialog.Builder(RecordFragment.this.getActivity()).setTitle("提示")
                    .setMessage("同步失败,请重试!").setPositiveButton("确定", null).show();
                    mProgressDialog.dismiss();
                    mBtnSync.setEnabled(true);
                    break;
            }
        }
     };
}
