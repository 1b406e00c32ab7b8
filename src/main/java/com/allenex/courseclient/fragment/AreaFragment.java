/*
 * Shows a selectable tree of areas and opens a login dialog for the chosen one. When a network is
 * available, the area list is fetched remotely and also saved through AreaDao; when it is not, the
 * list is read back from AreaDao instead. Either way the list lands in the shared areas field, and
 * updateAreaTree turns it into adapter nodes whose group and child positions match areas, so the
 * click listeners can index areas directly. Network callbacks reach the UI only through handler
 * messages, and a pick stores the area code, login type and name in GlobalModel before the dialog
 * opens.
 */
package com.allenex.courseclient.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.CallbackCode;
import com.allenex.courseclient.pad.adapter.TreeViewAdapter;
import com.allenex.dao.AreaDao;
import com.allenex.model.Area;
import com.allenex.model.GlobalModel;
import com.allenex.network.CallBackListener;
import com.allenex.network.NetWork;
import com.allenex.update.UpdateManager;
import com.allenex.util.NetWorkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 地区选择模块
 * 
 */
public class AreaFragment extends Fragment {


	private TreeViewAdapter adapter;
	private TextView txtArea;
	private ProgressDialog progressDialog;
	private ExpandableListView expandableList;
	/**
	 * Top-level areas in display order; group position i in the list is areas.get(i), and non-leaf
	 * entries supply the children.
	 */
	private List<Area> areas;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The tree must exist first, because either loading path may call updateAreaTree, which
		// uses adapter and expandableList.
		initTree(view);
		// 设置背景透明
		getActivity().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		if (NetWorkUtil.isNetworkConnected(getActivity())) {
			getAllAreas();
		} else {
			getAllAreasOffLine();
		}
		if (NetWorkUtil.isNetworkConnected(getActivity())) {
			// 在代码中调用更新代码
			UpdateManager manager = new UpdateManager(getActivity());
			// 检查软件更新
			manager.checkUpdate(false);

		}
	}

	/**
	 * An empty or missing cache means no online load has ever saved a list, so the user is told to
	 * connect instead of being shown an empty tree.
	 */
	private void getAllAreasOffLine() {
		AreaDao areaDao = new AreaDao(getActivity());
		areas = areaDao.getAreas();
		if (areas == null || areas.size() == 0) {

			new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("第一次使用请连接网络...")
					.setPositiveButton("确定", null)
					.show();
		} else {
			updateAreaTree();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No parent is passed, so the layout is inflated without the container's layout
		// parameters.
		View view = inflater.inflate(R.layout.area_layout, null);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 从网络获取所有地区列表
	 * 
	 */
	private void getAllAreas() {
		// The check is repeated here, so a lost connection shows the "network unavailable" alert
		// rather than starting a request.
		if (NetWorkUtil.isNetworkConnected(getActivity())) {
			NetWork net = new NetWork();
			net.getAllAreas(new CallBackListener() {
				@Override
				public void onIOException(IOException e) {
					// Each callback only posts a message; dialogs and tree updates happen when
					// handler processes it.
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
				public void onComplete(Object object, String method) {
					Message msg = new Message();
					msg.what = CallbackCode.GetAllAreas;
					// areas is replaced before the message is sent, so updateAreaTree sees the new
					// list. The list is then saved so a later offline start can load it.
					areas = (ArrayList<Area>) object;
					//更新onlineTree
					handler.sendMessage(msg);
					AreaDao areaDao = new AreaDao(getActivity());
					areaDao.savaAreas(areas);
				}
			});

			// The dialog is created once and reused on later loads.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getActivity(), null,
						"正在读取地区列表,请稍候...", true);
			}
			progressDialog.show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("当前网络不可用...")
					.setPositiveButton("确定", null)
					.show();
		}
	}

	private void initTree(View view) {
		adapter = new TreeViewAdapter(getActivity(),
				TreeViewAdapter.PaddingLeft >> 1);

		expandableList = (ExpandableListView) view
				.findViewById(R.id.ExpandableListView01);
		expandableList.setGroupIndicator(getResources().getDrawable(
				R.drawable.mycourse));
		expandableList.setCacheColorHint(Color.TRANSPARENT);
		expandableList
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {
						// Only one group stays open: expanding group 2 out of 5 collapses groups
						// 0, 1, 3 and 4.
						for (int i = 0; i < areas.size(); i++) {
							if (groupPosition != i) {
								// 收缩其它的节点
								expandableList.collapseGroup(i);
							}
						}
					}
				});
		expandableList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Only a group with no children is itself a choice; other groups just
						// expand. Returning false keeps the default expand and collapse behaviour.
						if (areas.get(groupPosition).isLeaf()) {

							String areacode = areas.get(groupPosition)
									.getAreaCode();
							int logintype = areas.get(groupPosition)
									.getLoginType();
							String description = areas.get(groupPosition)
									.getDescription();
							String areaName = areas.get(groupPosition)
									.getAreaName();
							GlobalModel.getInstance().setAreaCode(areacode);
							GlobalModel.getInstance().setAreaType(logintype);
							GlobalModel.getInstance().setAreaname(areaName);
							showLoginDialog(areacode, logintype, description,
									areaName);
						}
						return false;
					}
				});

		expandableList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// The tapped row is highlighted. Its position pair selects the same child
						// in areas that updateAreaTree put at that position.
						v.setBackgroundColor(getActivity().getResources()
								.getColor(R.color.areaschildrenselected));
						String areacode = areas.get(groupPosition)
								.getChlidrens().get(childPosition)
								.getAreaCode();
						int logintype = areas.get(groupPosition).getChlidrens()
								.get(childPosition).getLoginType();
						String description = areas.get(groupPosition)
								.getChlidrens().get(childPosition)
								.getDescription();
						String areaName = areas.get(groupPosition).getChlidrens()
								.get(childPosition).getAreaName();
						GlobalModel.getInstance().setAreaCode(areacode);
						GlobalModel.getInstance().setAreaType(logintype);
						GlobalModel.getInstance().setAreaname(areaName);
						showLoginDialog(areacode, logintype, description,
								areaName);
						return false;
					}
				});

	}

	/**
	 * GetAllAreas means the area list arrived, NETWORKERROR means any network or parse failure;
	 * the progress dialog is dismissed in both cases.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CallbackCode.GetAllAreas:
				updateAreaTree();
				break;
			case CallbackCode.NETWORKERROR:
				// A screen already left has nowhere to show the error.
				if (getActivity() == null) {
					break;
				}
				new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setMessage("网络错误,请检查网络连接...")
						.setPositiveButton("确定", null)
						.show();
				break;
			}
			// Runs after every message code, including ones neither case matches.
			progressDialog.dismiss();
		}
	};

	private void updateAreaTree() {
		if (areas != null) {
			// New nodes are appended to the list the adapter already holds, and that list is then
			// passed back to it.
			List<TreeViewAdapter.TreeNode> treeNode = adapter.GetTreeNode();
			for (int i = 0; i < areas.size(); i++) {// 分类
				TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
				node.parent = areas.get(i).getAreaName();
				// A leaf area becomes a group with no children, matching the leaf check in the
				// group click listener.
				if (!areas.get(i).isLeaf()) {
					for (int ii = 0; ii < areas.get(i).getChlidrens().size(); ii++) {// 子目录
						node.childs.add(areas.get(i).getChlidrens().get(ii)
								.getAreaName());
					}
				}
				treeNode.add(node);
			}

			adapter.UpdateTreeNode(treeNode);
			expandableList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 显示登录对话框
	 * 
	 */
	public void showLoginDialog(String areacode, int logintype,
			String description, String areaName) {
		// The dialog gets the chosen area's values and is shown under the tag "loginFragment".
		LoginDialogFragment loginFragment = LoginDialogFragment
				.newInstance(com.allenex.commom.R.string.app_name);
		loginFragment.setLoginType(logintype);
		loginFragment.setAreaCode(areacode);
		loginFragment.setDescription(description);
		loginFragment.setAreaName(areaName);
		loginFragment.show(getFragmentManager(), "loginFragment");
	}
}
