/*
 * Builds the settings dialog and handles its buttons and rows, which are sign-out, update check,
 * about box, feedback form and help screen, plus a switch that stores a per-user flag.
 * onCreateDialog inflates and sizes the layout, stores the clickable views in fields and hooks
 * them all to one shared listener, which tells them apart by identity. The feedback form posts
 * JSON through NetWork.sendMsg and shows a progress dialog. Its callbacks turn the outcome into a
 * Message code: 0 success, 1 failed reply, 2 exception. The handler reacts to that code and
 * dismisses the progress dialog for every code.
 */
package com.allenex.courseclient.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.AreaActivity;
import com.allenex.courseclient.pad.activity.QAActivity;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.network.CallBackListener;
import com.allenex.network.NetWork;
import com.allenex.network.NetWorkParameters;
import com.allenex.update.UpdateManager;
import com.allenex.util.LayoutManager;
import com.allenex.util.NetWorkUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class SettingDialogFragment extends DialogFragment {
	/**
	 * The dialog built and returned by onCreateDialog.
	 */
	private AlertDialog dialog;

	private Button btnExit;
	private Button btnUpdateApp;
	private View viewAbout;
	private View viewQA;
	private View viewSendMsg;
	private Switch sw_3g;
	/**
	 * Created on the first feedback click and reused afterwards; each click gives it a newly
	 * inflated view, so edMsg always points at the latest form.
	 */
	private AlertDialog sendMsgDialog;
	private EditText edMsg;
	private ProgressDialog progressDialog;

	/**
	 * 按钮单击事件
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Identity checks against the views stored by onCreateDialog, so clicks only match
			// once that method has run.
			if (v == btnExit) {
				MobclickAgent.onEvent(getActivity(), "setting_logout");
				new AlertDialog.Builder(getActivity()).setTitle("提示")
						.setMessage("是否要退出？").setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Clears every queued task in the shared download runnable, then
								// opens AreaActivity and finishes the current activity.
								GlobalModel.getInstance().getmDownloadRunable()
										.removeAllTask();
								Intent intent = new Intent(getActivity(),
										AreaActivity.class);
								getActivity().startActivity(intent);
								getActivity().finish();
							}
						}).show();
			} else if (v == btnUpdateApp) {
				// The update check only runs with a network connection; otherwise a prompt is
				// shown and nothing else happens.
				if (!NetWorkUtil.isNetworkConnected(getActivity())) {
					new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请您连接网络")
							.setPositiveButton("确定", null).show();
					return;
				}
				MobclickAgent.onEvent(getActivity(), "setting_check_update");
				UpdateManager update = new UpdateManager(getActivity());
				update.checkUpdate(true);
			} else if (v == viewAbout) {

				LayoutInflater mInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = mInflater.inflate(R.layout.layout_about, null);
				AlertDialog aboutDialog = new AlertDialog.Builder(getActivity()).create();
				try {
					// Looks up the version name of package "com.allenex.activity"; if that package
					// is not found, the exception is only printed and the version text keeps its
					// layout default.
					String versionName = getActivity().getPackageManager()
							.getPackageInfo("com.allenex.activity", 0).versionName;
					TextView tv_version = (TextView) view.findViewById(R.id.tv5);
					tv_version.setText("版本"+"  v" + versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				aboutDialog.setView(view, 0, 0, 0, 0);
				// The window attributes are read and changed after show() and applied through
				// setAttributes below.
				aboutDialog.show();
				aboutDialog.setCanceledOnTouchOutside(true);
				Window dialogWindow = aboutDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.y = -20; // 新位置Y坐标
				LayoutManager.getScreenConstant(getActivity());
				int width = LayoutManager.ScreenConstant.displayWidth;
				// A 2048-pixel-wide screen gets an 840-pixel dialog; every other width gets 420.
				if(width ==2048){
					lp.width = 840;
				}else{
					lp.width = 420;
				}
				dialogWindow.setAttributes(lp);
			} else if (v == viewSendMsg) {
				MobclickAgent.onEvent(getActivity(), "setting_suggestions");
				LayoutInflater mInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = mInflater.inflate(R.layout.layout_sendmsg, null);
				if (sendMsgDialog == null)
					sendMsgDialog = new AlertDialog.Builder(getActivity()).create();
				edMsg = (EditText) view.findViewById(R.id.ed_msg);

				Button btnSendMsg = (Button) view.findViewById(R.id.btn_submit);
				btnSendMsg.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (!NetWorkUtil.isNetworkConnected(getActivity())) {
							Toast.makeText(getActivity(), "当前网络不可用,请重试!",
									Toast.LENGTH_LONG).show();
							return;
						}
						NetWork netWork = new NetWork();
						NetWorkParameters paras = new NetWorkParameters();

						JSONObject js = new JSONObject();
						try {
							// Blank or whitespace-only input gets a prompt and returns before any
							// request is made; the untrimmed text is what gets sent.
							if (edMsg.getText().toString().trim().equals("")) {
							new AlertDialog.Builder(getActivity())
									.setTitle("提示").setMessage("请填写留言信息...")
									.setPositiveButton("确定", null).show();
								return;
							}
							js.put("userId", User.getInstance().getUserID_m());
							js.put("suggestion", edMsg.getText().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The JSON payload, for example {"userId":…, "suggestion":…}, travels as
						// the single "message" parameter.
						paras.add("message", js.toString());
						netWork.sendMsg(paras, new CallBackListener() {

							// An IOException and any other error both map to code 2, which only
							// dismisses the progress dialog.
							public void onIOException(IOException exception) {
								Message msg = new Message();
								msg.what = 2;
								handler.sendMessage(msg);
							}

							public void onError(Exception exception) {
								Message msg = new Message();
								msg.what = 2;
								handler.sendMessage(msg);
							}

							public void onComplete(Object object,
									String webServiceUrlName) {
								// On any completed reply the form closes before the result is
								// checked, so a failed send also discards the open form.
								sendMsgDialog.dismiss();
								Message msg = new Message();
								JSONTokener jsonParser = new JSONTokener(
										String.valueOf(object));

								if (object != null) {
									try {
										JSONObject jsonObj = (JSONObject) jsonParser
												.nextValue();
										// String.valueOf lets a numeric 1 or the string "1" both
										// count as success (code 0); any other value, a parse
										// failure or a null reply gives code 1.
										if (String.valueOf(
												jsonObj.get("resultCode"))
												.equals("1")) {
											msg.what = 0;
										} else {
											msg.what = 1;
										}
									} catch (JSONException e) {
										msg.what = 1;
										e.printStackTrace();
									}
								} else {
									msg.what = 1;
								}

								handler.sendMessage(msg);
							}
						});
						// ProgressDialog.show already displays the dialog; the handler dismisses
						// it when the request callback reports back.
						progressDialog = ProgressDialog.show(getActivity(), null, "正在发送,请稍候...",
								true);
						progressDialog.show();
					}
				});
				Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Closes the form without sending anything.
						sendMsgDialog.cancel();
					}
				});
				sendMsgDialog.setView(view, 0, 0, 0, 0);
				sendMsgDialog.show();
				sendMsgDialog.setCanceledOnTouchOutside(true);
				Window dialogWindow = sendMsgDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.y = -5; // 新位置Y坐标
				LayoutManager.getScreenConstant(getActivity());
				int width = LayoutManager.ScreenConstant.displayWidth;
				LayoutManager.getScreenConstant(getActivity());
				int height = LayoutManager.ScreenConstant.displayHeight;
				// Sizes by screen: 2048 wide gives 780x970; 1280x736 gives 510x650 with y reset to
				// 0; any other 1280 width gives 400x550 with y 0; 1024 sets width 410 only;
				// anything else sets width 420. The 1280x736 test must come before the plain 1280
				// test or it would never match.
				if(width ==2048){
					lp.width = 780;
					lp.height = 970;
				}else if (width == 1280 && height == 736) {
					lp.width = 510;
					lp.height = 650;
					lp.y = 0;
				}else if(width == 1280){
					lp.width = 400;
					lp.height = 550;
					lp.y = 0;
				}else if (width == 1024) {
					lp.width = 410;
				}else{
					lp.width = 420;
				}
				dialogWindow.setAttributes(lp);

			} else if (v == viewQA) {
				MobclickAgent.onEvent(getActivity(), "setting_help");
				Intent intent = new Intent(getActivity(), QAActivity.class);
				getActivity().startActivity(intent);
			}
		}
	};

	/**
	 * 更新UI
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 0 clears the text box and shows thanks; codes 1 and 2 close the spinner
			// with no message.
			if (msg.what == 0) {
				if (edMsg != null) {
					edMsg.setText("");
				}
				Toast.makeText(getActivity(), "提交成功,感谢您对示例学堂的支持!", Toast.LENGTH_SHORT)
						.show();
			}
			progressDialog.dismiss();
			super.handleMessage(msg);
		}
	};

	/**
	 * Stores the title under "title" in the fragment arguments; the shown code never reads it
	 * back.
	 */
	public static SettingDialogFragment newInstance(int title) {
		SettingDialogFragment frag = new SettingDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialog = new AlertDialog.Builder(getActivity()).create();

		View view = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_setting, null);
		// Minimum height follows the screen: 1280x736 gives 600, other 1280 or 1024 widths give
		// 470, 2048 gives 750, and anything else gives 550.
		view.setMinimumWidth(375);
		LayoutManager.getScreenConstant(getActivity());
		int width = LayoutManager.ScreenConstant.displayWidth;
		LayoutManager.getScreenConstant(getActivity());
		int height = LayoutManager.ScreenConstant.displayHeight;
		if(width == 1280 && height == 736){
			view.setMinimumHeight(600);
		}else if(width == 1280){
			view.setMinimumHeight(470);
		}else if(width == 1024){
			view.setMinimumHeight(470);
		}else if(width== 2048){
			view.setMinimumHeight(750);
		}else{
			view.setMinimumHeight(550);
		}
		dialog.setView(view, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);

		// These assignments must happen here because btnClickListener matches clicks against these
		// exact fields.
		btnExit = (Button) view.findViewById(R.id.btnExitSetting);
		btnExit.setOnClickListener(btnClickListener);

		btnUpdateApp = (Button) view.findViewById(R.id.btnUpdateApp);
		btnUpdateApp.setOnClickListener(btnClickListener);
		viewAbout = view.findViewById(R.id.layout1);
		viewAbout.setOnClickListener(btnClickListener);
		viewSendMsg = view.findViewById(R.id.layout3);
		viewSendMsg.setOnClickListener(btnClickListener);
		viewQA = view.findViewById(R.id.layout4);
		viewQA.setOnClickListener(btnClickListener);
		sw_3g = (Switch) view.findViewById(R.id.switch3g);
		// The key combines the current user id with "_3gnotify", so each user has a separate flag,
		// which defaults to false.
		SharedPreferences sp = getActivity().getSharedPreferences("3gnotify", Context.MODE_PRIVATE);
		boolean isCheck = sp.getBoolean(User.getInstance().getUserID_m() + "_3gnotify", false);
		// The saved state is applied before the listener is attached, so this initial setChecked
		// neither writes the preference nor shows a toast.
		sw_3g.setChecked(isCheck);
		
		sw_3g.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
				SharedPreferences sp = getActivity().getSharedPreferences("3gnotify",Context.MODE_PRIVATE);	
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(User.getInstance().getUserID_m() + "_3gnotify", isCheck);
				// commit writes the preference synchronously before the confirmation toast
				// appears.
				editor.commit();
				if(isCheck){
					Toast.makeText(getActivity(), "3G提醒已打开!", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "3G提醒已关闭!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return dialog;
	}
}
