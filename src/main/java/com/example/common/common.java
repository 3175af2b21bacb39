/*
 * Gathers helpers that the screens share. Post sends form fields to the server as UTF-8 and
 * returns the reply body as text, which GetJson and GetJsonArray then read. Every helper turns a
 * failure into a neutral value ("", 0 or an empty array) instead of throwing. Network calls run on
 * the calling thread, so getStrictMode lifts the main-thread policy first. Menu wires the
 * navigation buttons, and a null target ends the app through TestApplication.exit.
 */
package com.example.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

//公共方法
public class common {

	//允许在主线程中联网
	public void getStrictMode() {
		// Without permitAll, Android throws NetworkOnMainThreadException when Post runs on the UI
		// thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	//MD5 加密，返回小写十六进制
	public String MD5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// The & 0xff makes negative bytes print as two digits: byte -1 becomes 255, which
				// gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	//以 UTF-8 表单提交，返回应答内容；连不上时返回空串
	public String Post(String url, List<NameValuePair> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				// The order of the fields follows the list, and each name and value is
				// percent-encoded as UTF-8.
				out.write(URLEncodedUtils.format(params, "UTF-8").getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// getInputStream throws for an error status or a timeout of 10 seconds. Any such
			// exception lands in the catch below and gives "".
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	//取 Json 中 key 的值，取不到时返回空串
	public String GetJson(String json, String key) {
		try {
			// Text that is not a JSON object, such as "" or "<html>", makes the constructor throw.
			// A missing key gives the "" fallback.
			return new JSONObject(json).optString(key, "");
		} catch (Exception e) {
			return "";
		}
	}

	//取 Json 中 key 的数组，取不到时返回空数组
	public JSONArray GetJsonArray(String json, String key) {
		try {
			JSONArray arr = new JSONObject(json).optJSONArray(key);
			// optJSONArray gives null both when the key is missing and when its value is not an
			// array, such as "x".
			return arr == null ? new JSONArray() : arr;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	public int StrToInt(String str) {
		try {
			// null input throws and gives 0. So does a decimal such as "1.5", because parseInt
			// accepts only whole numbers.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public double StrToDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	//四舍五入保留 places 位小数
	public double BigDecimal(double value, int places) {
		// Going through String.valueOf keeps the short decimal form. 2.675 becomes "2.675" and
		// rounds HALF_UP to 2.68. new BigDecimal(2.675) would hold 2.67499… and give 2.67.
		return new java.math.BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	//是否是六位数字的股票代码
	public boolean BigCode(String code) {
		// Java's \d matches only ASCII 0-9, so this needs exactly six of those digits. null gives
		// false.
		return code != null && code.matches("\\d{6}");
	}

	public Date strToDateLong(String strDate, String pattern) {
		// With a ParsePosition, a failed parse returns null instead of throwing. Text after a
		// valid date is ignored.
		return new SimpleDateFormat(pattern).parse(strDate, new ParsePosition(0));
	}

	public String DateTostrLong(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	//提示对话框
	public void exitDialog(Context context, String title, String message) {
		// The button has a null listener, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", null).create().show();
	}

	//导航菜单：单击打开 target 页面，target 为 null 时退出
	public void Menu(View tab, final Activity activity, final Class<?> target) {
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the app's Application class to be TestApplication.
				if (target == null) {
					((TestApplication) activity.getApplication()).exit();
				} else {
					activity.startActivity(new Intent(activity, target));
				}
			}
		});
	}
}
