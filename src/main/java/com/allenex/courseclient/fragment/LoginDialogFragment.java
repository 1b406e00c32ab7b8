/*
 * Collects login credentials in a dialog for one of six login types, checks them, then either logs
 * in online through the network layer or offline against the local user store, and opens
 * MainActivity on success. Callers set the area code, login type, description and area name
 * through the setters before the dialog is created, because onCreateDialog reads them to choose
 * hints, restore saved input and size the window. Online results come back through
 * CallBackListener, which writes the user id into the shared User singleton and posts a message to
 * the handler, where all dialogs, persistence and navigation happen. Saved input lives in the
 * "username" preferences under the area code as "first#second".
 */
package com.allenex.courseclient.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.courseclient.pad.MainActivity;
import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.activity.CallbackCode;
import com.allenex.dao.ModelDao;
import com.allenex.dao.UserDao;
import com.allenex.model.Course;
import com.allenex.model.GlobalModel;
import com.allenex.model.User;
import com.allenex.network.CallBackListener;
import com.allenex.network.NetWork;
import com.allenex.network.NetWorkParameters;
import com.allenex.util.CommonUtils;
import com.allenex.util.EncryptUtil;
import com.allenex.util.LayoutManager;
import com.allenex.util.NetWorkUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint({ "NewApi", "ResourceAsColor" })
public class LoginDialogFragment extends DialogFragment {
	private String tag = "LoginDialogFragment";
	// Shared singleton: the network callback writes the user id here and the handler reads it back
	// to decide success.
	private User user = User.getInstance();
	// Created in onCreateDialog, so loginOffline only works once the dialog has been built.
	private UserDao userDao;

	/** 点击记住账号密码的控件TextView */
	private TextView rememberName;
	/** 勾选功能的CheckBox */
	private CheckBox cb_remeber;

	// Built in onCreateDialog and returned by the getDialog override below.
	private AlertDialog dialog;
	private Button btnOnline,btnOffline;
	private EditText txtIdCard;
	private EditText txtRealName;
	private TextView txtNotify;

	// Used as the preferences key for saved input, sent to the server and used for the offline
	// course lookup.
	private String areaCode;
	/** 根据此变量 更改输入文本的hint */
	private int loginType;
	private RelativeLayout username_pw_rl;

	// Created lazily on the first online attempt and reused afterwards; the handler dismisses it
	// after every message.
	private ProgressDialog progressDialog;
	private String description;
	private String areaName;

	// Only the "title" argument is stored here; login type, area and description still have to be
	// set through the setters before the dialog is shown.
	public static LoginDialogFragment newInstance(int title) {
		LoginDialogFragment frag = new LoginDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	// Shared by both login buttons and the remember label; the branch is chosen by comparing the
	// clicked view's identity.
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before validation, so it is already closed when an error
			// dialog or the mobile-data prompt appears.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (v == btnOnline) {
				imm.hideSoftInputFromWindow(txtIdCard.getWindowToken(), 0);
				if (checkForInpud()) {
					// On mobile data the user must confirm: the positive button only closes the
					// prompt, and the negative "继续" button starts the online login.
					if (NetWorkUtil.is3G(getActivity())) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.notify)
								.setMessage(
										"即将通过2G/3G网络加载数据，为了节约流量推荐您使用WIFI无线网络。")
								.setPositiveButton(R.string.cancel, null)
								.setNegativeButton("继续",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface, int which) {
												loginOnline();
											}
										}).show();
					} else
						loginOnline();
				}
			} else if (v == btnOffline) {
				imm.hideSoftInputFromWindow(txtIdCard.getWindowToken(), 0);
				if (checkForInpud()) {
					loginOffline();
				}
			} else if (v == rememberName) {
				if (!cb_remeber.isChecked()) {
					cb_remeber.setChecked(true);
				} else {
					cb_remeber.setChecked(false);
				}
			}
		}

		// Type 2 needs only the first field because the second one is hidden for it; every other
		// type needs both fields non-empty. A failure posts CHECK_FOR_INPUT_ERROR, so the handler
		// shows the per-type message.
		private boolean checkForInpud() {
			if (loginType == 2) {
				if (txtIdCard.getText().toString() == null
						|| "".equals(txtIdCard.getText().toString())) {
					handler.sendEmptyMessage(CHECK_FOR_INPUT_ERROR);
					return false;
				}
			} else {
				if (txtIdCard.getText().toString() == null
						|| "".equals(txtIdCard.getText().toString())
						|| txtRealName.getText().toString() == null
						|| "".equals(txtRealName.getText().toString())) {
					handler.sendEmptyMessage(CHECK_FOR_INPUT_ERROR);
					return false;
				}
			}
			return true;
		}
	};

	// Shares one switch with the CallbackCode values in the handler, so it must differ from them.
	protected static final int CHECK_FOR_INPUT_ERROR = 0;
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CallbackCode.NETWORKERROR: {
				// The toast appears only when connectivity is really gone; other failures just
				// dismiss the progress dialog at the end.
				if (!NetWorkUtil.isNetworkConnected(getActivity())) {
					Toast.makeText(getActivity(),
							"网络错误,请检查网络连接！",Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case CallbackCode.LOGINONLINE: {
				// onComplete sets -1 when the response is null, and any id of 0 or below is
				// reported as a rejection.
				if (user.getUserID_m() != -1
						&& user.getUserID_m() != 0) {
					// Same singleton as the field; all four credential fields are cleared first so
					// values from a different login type do not linger.
					User user = User.getInstance();
					user.setIdCard("");
					user.setPassWord("");
					user.setRealName("");
					user.setUserName("");
					// This field-to-property mapping must match loginOffline, because vaildUser is
					// checked against what inserUser stores here. For example, with type 4 the
					// first field "A1" becomes the password and the second field becomes the
					// idCard.
					switch (loginType) {
					case 1: {
						user.setUserName(txtIdCard.getText()
								.toString());
						user.setPassWord(txtRealName.getText()
								.toString());
						break;
					}
					case 2: {
						user.setIdCard(txtIdCard.getText().toString());
						break;
					}
					case 3: {
						user.setRealName(txtRealName.getText().toString());
						user.setIdCard(txtIdCard.getText().toString());
						break;
					}
					case 4: {
						user.setIdCard(txtRealName.getText().toString());
						user.setPassWord(txtIdCard.getText().toString());
						break;
					}
					case 5: {
						user.setUserName(txtIdCard.getText().toString());
						user.setIdCard(txtRealName.getText().toString());
						break;
					}
					case 6: {
						user.setUserName(txtIdCard.getText().toString());
						user.setPassWord(txtRealName.getText().toString());
						break;
					}
					default:
						break;
					}

					// Stores the successful credentials locally, which is what a later offline
					// login is validated against.
					UserDao userDao = new UserDao(getActivity());
					userDao.inserUser(user);
					// The key is "<userId>_3gnotify", for example "42_3gnotify"; it is written as
					// true only when absent, so an existing value is never overwritten here.
					SharedPreferences sp=getActivity().getSharedPreferences("3gnotify", Context.MODE_PRIVATE);
					Map<String,?> values=sp.getAll();
					Object notify=values.get(User.getInstance()
							.getUserID_m()+"_3gnotify");
					if(notify==null)
					{
						SharedPreferences.Editor editor=sp.edit();
						editor.putBoolean(User.getInstance()
								.getUserID_m()+"_3gnotify", true);
						editor.commit();
					}
					// 0 marks an online session; loginOffline sets 1.
					GlobalModel.getInstance().setLoginType(0);
					Intent intent = new Intent(getActivity(),
							MainActivity.class);
					intent.putExtra("areaName", areaName);
					startActivity(intent);
					// Finishing the hosting activity removes the login screen from the back stack.
					getActivity().finish();
				} else {

					switch (loginType) {
					case 1: {
						showInputErrorDialog(getActivity(), "提示",
								"用户名或密码错误,请检查...");
						break;
					}
					case 2: {
						showInputErrorDialog(getActivity(), "提示",
								"身份证号码错误,请检查...");
						break;
					}
					case 3: {
						showInputErrorDialog(getActivity(), "提示",
								"身份证号或姓名错误,请检查...");
						break;
					}
					case 4: {
						showInputErrorDialog(getActivity(), "提示",
								"会计证号或身份证号码错误,请检查...");
						break;
					}
					case 5: {
						showInputErrorDialog(getActivity(), "提示",
								"报名序号或身份证号码错误,请检查...");
						break;
					}
					case 6: {
						showInputErrorDialog(getActivity(), "提示",
								"卡号或密码错误,请检查...");
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			// Sent only after a positive id has been parsed and remember() has already run, yet
			// this branch neither stores the user nor opens MainActivity.
			case CallbackCode.LOGINONLINEXCEEDDEVICE:{
				new AlertDialog.Builder(getActivity()).setTitle("提示")
				.setMessage("账号绑定设备超过限定,请联系客服...")
				.setPositiveButton("确定", null).show();
				break;
			}
			// Reuses the rejection wording for each type, so empty input and a server rejection
			// look the same to the user.
			case CHECK_FOR_INPUT_ERROR: {
				switch (loginType) {
				case 1: {
					showInputErrorDialog(getActivity(), "提示", "用户名或密码错误,请检查...");
					break;
				}
				case 2: {
					showInputErrorDialog(getActivity(), "提示", "身份证号码错误,请检查...");
					break;
				}
				case 3: {
					showInputErrorDialog(getActivity(), "提示", "身份证号或姓名错误,请检查...");
					break;
				}
				case 4: {
					showInputErrorDialog(getActivity(), "提示", "会计证号或身份证号码错误,请检查...");
					break;
				}
				case 5: {
					showInputErrorDialog(getActivity(), "提示", "报名序号或身份证号码错误,请检查...");
					break;
				}
				case 6: {
					showInputErrorDialog(getActivity(), "提示", "卡号或密码错误,请检查...");
					break;
				}
				default:
					break;
				}
				break;
			}
			default: {
				break;
			}
			}
			// Runs after every message, including input errors where no progress dialog exists
			// yet, hence the null check.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		private void showInputErrorDialog(Context context, String title,
				String content) {
			new AlertDialog.Builder(getActivity()).setTitle(title)
			.setMessage(content)
			.setPositiveButton("确定", null).show();
		}
	};

	// With the box checked, for example "user1" and "pw", this stores "user1#pw" under the area
	// code. Unchecked stores an empty string, which onCreateDialog treats as no saved entry. The
	// "ischeck" flag is one key shared by all areas.
	private void remember() {
		boolean check = cb_remeber.isChecked();
		SharedPreferences sp = getActivity().getSharedPreferences("username",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (check) {
			editor.putString(areaCode,
					txtIdCard.getText().toString() + "#"
							+ txtRealName.getText().toString());
			editor.putBoolean("ischeck", true);
			MobclickAgent.onEvent(getActivity(), "login_remeber");
		} else {
			editor.putString(areaCode, "");
			editor.putBoolean("ischeck", false);
		}
		editor.commit();
	}

	// Builds a fresh User rather than the singleton, using the same field mapping as the handler,
	// and records the type in the static AREA_LOGINTYPE. An empty id from vaildUser means no
	// stored match, so the user is told to log in online first.
	private void loginOffline() {
		User user = new User();
		if (loginType == 1) {
			user.setUserName(txtIdCard.getText().toString());
			user.setPassWord(txtRealName.getText().toString());

			GlobalModel.AREA_LOGINTYPE = 1;
		} else if (loginType == 2) {
			user.setIdCard(txtIdCard.getText().toString());
			GlobalModel.AREA_LOGINTYPE = 2;
		}else if (loginType == 3) {
			user.setIdCard(txtIdCard.getText().toString());
			user.setRealName(txtRealName.getText().toString());
			GlobalModel.AREA_LOGINTYPE = 3;
		} else if (loginType == 4) {
			user.setIdCard(txtRealName.getText().toString());
			user.setPassWord(txtIdCard.getText().toString());
			GlobalModel.AREA_LOGINTYPE = 4;
		} else if (loginType == 5) {
			user.setUserName(txtIdCard.getText().toString());
			user.setIdCard(txtRealName.getText().toString());
			GlobalModel.AREA_LOGINTYPE = 5;
		} else if (loginType == 6) {
			user.setUserName(txtIdCard.getText().toString());
			user.setPassWord(txtRealName.getText().toString());
			GlobalModel.AREA_LOGINTYPE = 6;
		}
		String userid = userDao.vaildUser(user, loginType);
		if (userid.equals("")) {
			new AlertDialog.Builder(getActivity()).setTitle("提示")
					.setMessage("第一次请使用在线登录...")
					.setPositiveButton("确定", null).show();
		} else {
			remember();
			// The stored id string is parsed and placed in the singleton, the same place the
			// online path puts it.
			User.getInstance().setUserID_m(Integer.valueOf(userid));
			GlobalModel.getInstance().setLoginType(1);
			// Courses for this area and user are read from the local store, since no network call
			// is made offline.
			ModelDao modelDao = new ModelDao(getActivity());
			List<Course> course = modelDao.getCourse(areaCode,
					Integer.valueOf(userid));
			GlobalModel.getInstance().setCourses((ArrayList<Course>) course);
			GlobalModel.getInstance().setAreaname(areaName);
			MobclickAgent.onEvent(getActivity(), "login_gooffline");
			Intent intent = new Intent(getActivity(), MainActivity.class)
					.putExtra("areaName", areaName);
			startActivity(intent);
			getActivity().finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState) {
		userDao = new UserDao(getActivity());
		dialog = new AlertDialog.Builder(getActivity()).create();
		View view = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.login_idcard_username, null);

		username_pw_rl = (RelativeLayout) view
				.findViewById(R.id.username_pw_rl);
		rememberName = (TextView) view.findViewById(R.id.tv3);

		txtIdCard = (EditText) view.findViewById(R.id.txtIdcard);
		txtRealName = (EditText) view.findViewById(R.id.txtRealName);
		// Types 1 and 6 mask the second field as a password; type 2 hides it, which matches
		// checkForInpud requiring only the first field.
		if (loginType == 1) {
			txtIdCard.setHint("用 户 名:");
			txtRealName.setHint("密   码:");
			txtRealName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (loginType == 2) {
			txtIdCard.setHint("身份证号:");
			txtRealName.setVisibility(View.GONE);
		}else if (loginType == 3) {
			txtIdCard.setHint("身份证号:");
			txtRealName.setHint("姓         名:");
			txtRealName.setVisibility(View.VISIBLE);
		} else if (loginType == 4) {
			txtIdCard.setHint("会计证号:");
			txtRealName.setHint("身份证号:");
			txtRealName.setVisibility(View.VISIBLE);
		} else if (loginType == 5) {
			txtIdCard.setHint("报名序号:");
			txtRealName.setHint("身份证号:");
			txtRealName.setVisibility(View.VISIBLE);
		} else if (loginType == 6) {
			txtIdCard.setHint("卡号:");
			txtRealName.setHint("密码:");
			txtRealName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			txtRealName.setVisibility(View.VISIBLE);
		}
		view.setMinimumHeight(500);
		view.setMinimumWidth(375);
		dialog.setView(view, 0, 0, 0, 0);
		btnOnline = (Button) view.findViewById(R.id.btnLoginOnline);
		btnOnline.setOnClickListener(btnClickListener);
		btnOffline = (Button) view.findViewById(R.id.btnLoginOffline);
		btnOffline.setOnClickListener(btnClickListener);
		
		rememberName.setOnClickListener(btnClickListener);
		
		txtNotify = (TextView) view.findViewById(R.id.tv_notify);
		txtNotify.setText(getDescription());
		cb_remeber = (CheckBox) view.findViewById(R.id.cb_remeberUserName);
		SharedPreferences sp = getActivity().getSharedPreferences("username",
				Context.MODE_PRIVATE);
		// An empty or missing entry skips the restore, so the checkbox and fields keep their
		// layout defaults.
		String ac = sp.getString(areaCode, "");
		if (!"".equals(ac)) {
			boolean isCheck = sp.getBoolean("ischeck", false);
			if (isCheck)
				cb_remeber.setChecked(true);
			else
				cb_remeber.setChecked(false);
			// The limit of 2 splits only at the first '#': "user1#pw" gives ["user1","pw"], and an
			// entry without '#' gives one element, which fills only the first field.
			String[] nameAndPw = ac.split("#", 2);
			if (nameAndPw.length > 1) {
				txtIdCard.setText(nameAndPw[0]);
				txtRealName.setText(nameAndPw[1]);
			} else if (nameAndPw.length == 1) {
				txtIdCard.setText(nameAndPw[0]);
			}
		}
		// The dialog is shown before its window attributes are changed below.
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);

		// getScreenConstant is invoked before ScreenConstant.displayWidth is read.
		LayoutManager.getScreenConstant(getActivity());
		int width = LayoutManager.ScreenConstant.displayWidth;
		Window dialogWindow = dialog.getWindow();
		android.view.WindowManager.LayoutParams lp = dialogWindow
				.getAttributes();
		// A 2048-pixel-wide screen gets a 760-pixel dialog moved up by 30; a 1280-pixel screen
		// whose size is 7 or less gets 500; every other screen gets 400.
		if (width == 2048) {
			lp.y = -30;
			lp.width = 760;
		} else if (width == 1280
				&& LayoutManager.getScreenSize(getActivity()) <= 7) {
			lp.width = 500;
		} else {
			lp.width = 400;
		}
		dialogWindow.setAttributes(lp);

		return dialog;
	}

	// Parameter names depend on the type; for types 1 and 6 the password is sent as the MD5 digest
	// of the typed text. Every request also carries mCode, the uuid from GlobalModel, and the area
	// code.
	private void loginOnline() {
		if (NetWorkUtil.isNetworkConnected(this.getActivity())) {
			NetWork netWork = new NetWork();
			NetWorkParameters netWorkParams = new NetWorkParameters();

			if (loginType == 1) {
				netWorkParams.add("username", txtIdCard.getText().toString());
				netWorkParams.add("password",
						EncryptUtil.MD5(txtRealName.getText().toString()));
			} else if (loginType == 2) {
				netWorkParams.add("idCard", txtIdCard.getText().toString());
			}else if (loginType == 3) {
				netWorkParams.add("idCard", txtIdCard.getText().toString());
				netWorkParams.add("realName", txtRealName.getText().toString());
			} else if (loginType == 4) {
				netWorkParams.add("accountantNo", txtIdCard.getText()
						.toString());
				netWorkParams.add("idCard", txtRealName.getText().toString());
			} else if (loginType == 5) {
				netWorkParams.add("username", txtIdCard.getText().toString());
				netWorkParams.add("idCard", txtRealName.getText().toString());
			} else if (loginType == 6) {
				netWorkParams.add("username", txtIdCard.getText().toString());
				netWorkParams.add("password",
						EncryptUtil.MD5(txtRealName.getText().toString()));
			}
			netWorkParams.add("mCode", GlobalModel.getInstance().getUuid());
			netWorkParams.add("areaCode", getAreaCode());
			// Results never touch views directly; each callback only posts a message to the
			// handler.
			netWork.login(netWorkParams, new CallBackListener() {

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
					// The response is read as "id,flag": "42,1" gives id 42 with a normal login,
					// and "42,0" gives id 42 with exceedDevice set.
					boolean exceedDevice=false;
					if (object == null)
						user.setUserID_m(-1);
					else {
						String[] s = ((String) object).split(",");
						user.setUserID_m(Integer.valueOf(s[0]));
						CommonUtils.log(tag, user.getUserID_m() + "");
						if("0".equals(s[1]))
							exceedDevice=true;
					}
					Message msg = new Message();
					// Ids of 0 or below still send LOGINONLINE, so the handler shows the rejection
					// message; input is saved only for a positive id.
					if (user.getUserID_m() <= 0) {
						msg.what = CallbackCode.LOGINONLINE;
						handler.sendMessage(msg);
					} else {
						remember();
						msg.what = CallbackCode.LOGINONLINE;
						if(exceedDevice)
							msg.what=CallbackCode.LOGINONLINEXCEEDDEVICE;
						handler.sendMessage(msg);
						MobclickAgent.onEvent(getActivity(), "login_go");
					}
				}
			});
			// Shown right after the request is sent and dismissed by the handler when the result
			// message arrives.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getActivity(), null,
						"正在登录,请稍候...", true);
			}
			progressDialog.show();
		} else {
			// Without a connection no request is sent, and the user is pointed to offline login.
			new AlertDialog.Builder(getActivity()).setTitle("提示")
					.setMessage("当前网络不可用,请使用离线登录...")
					.setPositiveButton("确定", null).show();
		}
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	// Returns the AlertDialog built in onCreateDialog, or the one passed to setDialog, instead of
	// the framework's stored dialog.
	@Override
	public AlertDialog getDialog() {
		return dialog;
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// Passed to MainActivity as the "areaName" extra and, for offline logins, stored in
	// GlobalModel.
	public void setAreaName(String name) {
		this.areaName = name;
	}
}
