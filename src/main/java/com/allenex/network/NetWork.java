package com.allenex.network;

import com.allenex.model.Area;
import com.allenex.service.ExamService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 课程服务器的请求, 每个请求在自己的线程中执行, 结果在该线程上交给回调
 */
public class NetWork {

	/** 课程服务器地址, 以"/"结尾 */
	public static String BASE_URL = System.getProperty("courseserver.url", "http://127.0.0.1:8088/");

	private static final int TIMEOUT = 15000;

	private interface Parser {
		Object parse(String body) throws JSONException;
	}

	/** 结果: "userId,flag", userId为0表示验证失败, flag为"0"表示绑定设备超出上限 */
	public void login(NetWorkParameters params, CallBackListener listener) {
		call("login", "login", params, listener, new Parser() {
			public Object parse(String body) throws JSONException {
				JSONObject json = new JSONObject(body);
				return json.getInt("userId") + "," + json.getString("flag");
			}
		});
	}

	/** 结果: ArrayList&lt;Area&gt; */
	public void getAllAreas(CallBackListener listener) {
		call("getAllAreas", "areas", null, listener, new Parser() {
			public Object parse(String body) throws JSONException {
				JSONArray json = new JSONObject(body).getJSONArray("areas");
				ArrayList<Area> areas = new ArrayList<Area>();
				for (int i = 0; i < json.length(); i++) {
					areas.add(parseArea(json.getJSONObject(i)));
				}
				return areas;
			}
		});
	}

	/** 结果: ArrayList&lt;Course&gt; */
	public void getRetrainCourseDatas(int userId, CallBackListener listener) {
		call("getRetrainCourseDatas", "courses?userId=" + userId, null, listener, new Parser() {
			public Object parse(String body) throws JSONException {
				return ExamService.getCourses(new JSONObject(body));
			}
		});
	}

	/** 结果: 服务器应答的JSON文本, resultCode为"1"表示成功 */
	public void syncStudyLog(NetWorkParameters params, CallBackListener listener) {
		call("syncStudyLog", "syncStudyLog", params, listener, null);
	}

	/** 结果: 服务器应答的JSON文本, resultCode为"1"表示成功 */
	public void sendMsg(NetWorkParameters params, CallBackListener listener) {
		call("sendMsg", "sendMsg", params, listener, null);
	}

	private static Area parseArea(JSONObject json) throws JSONException {
		Area area = new Area();
		area.setAreaCode(json.getString("areaCode"));
		area.setAreaName(json.getString("areaName"));
		area.setLoginType(json.optInt("loginType"));
		area.setDescription(json.optString("description"));
		area.setLeaf(json.getBoolean("isLeaf"));
		JSONArray children = json.optJSONArray("chlidrens");
		for (int i = 0; children != null && i < children.length(); i++) {
			area.getChlidrens().add(parseArea(children.getJSONObject(i)));
		}
		return area;
	}

	private void call(final String methodName, final String path, final NetWorkParameters params,
			final CallBackListener listener, final Parser parser) {
		new Thread(new Runnable() {
			public void run() {
				Object result;
				try {
					String body = request(path, params);
					result = parser == null ? body : parser.parse(body);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} catch (Exception e) {
					listener.onError(e);
					return;
				}
				listener.onComplete(result, methodName);
			}
		}, "NetWork-" + methodName).start();
	}

	/** GET when params is null, otherwise POST of the form */
	public static String request(String path, NetWorkParameters params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (params != null) {
				byte[] form = params.toFormBody().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(form.length);
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + BASE_URL + path);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
