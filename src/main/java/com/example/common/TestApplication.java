/*
 * Keeps app-wide state on the Application object: the chosen site, server address and login text
 * that screens set and read, a shared signing key, and every activity passed to addActivity. exit
 * then finishes all of those activities at once.
 */
package com.example.common;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

//全局变量：站点、服务器地址、登录信息，以及打开过的页面
public class TestApplication extends Application {
	//与服务器约定的签名密钥
	private static final String SING = "moni2013";
	/**
	 * Entries are removed only by exit. exit finishes every screen registered since the last exit,
	 * in the order they were opened, and then empties the list.
	 */
	private final List<Activity> activityList = new ArrayList<Activity>();
	private String WebSite = "";
	private String ServerUrl = "";
	private String LoginInformation = "";

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	//退出：关闭所有记录的页面
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public String getWebSite() {
		return WebSite;
	}

	public void setWebSite(String webSite) {
		WebSite = webSite;
	}

	public void setServerUrl(String serverUrl) {
		ServerUrl = serverUrl;
	}

	public String getLoginInformation() {
		return LoginInformation;
	}

	public void setLoginInformation(String loginInformation) {
		LoginInformation = loginInformation;
	}

	public String getSing() {
		return SING;
	}
}
