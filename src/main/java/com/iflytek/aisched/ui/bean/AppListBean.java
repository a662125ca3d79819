/*
 * Response carrying a list of app entries, each with a name, launch scheme, icon, package names,
 * download link and description.
 */
package com.iflytek.aisched.ui.bean;

import java.util.List;

public class AppListBean extends RespBean {

	public List<AppInfo> data;

	public static class AppInfo {

		public String app_name;
		public String url_scheme;
		public String icon_url;
		public String pkg_name;
		public String pkg_name_android;
		public String download_url;
		public String desc;
	}
}
