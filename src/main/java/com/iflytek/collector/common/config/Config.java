/*
 * Process-wide static settings shared by the upload code: target URL, source name, cache limits
 * and extra parameters. It also holds the volatile uploadCount and skipExtra values, which the
 * upload tasks read before each send.
 */
package com.iflytek.collector.common.config;

import java.util.Map;

/**
 * 配置常量保持
 */
public class Config {

	// 附加统计参数
	public static Map<String, String> extraParams;

	public static String extraInfo = "";

	public static String appKey;

	public static String userId = "";

	public static String deviceId = "";

	// 应用的token
	public static String token;

	// 应用版本
	public static String appVersion;

	// 上传地址
	public static String logUrl = "http://log.collector.example/log";

	// 来源（对开放者来说就是产品）
	public static String sourceName = "daas";

	// 本地存储文件的最大大小
	public static long maxCacheSize = 20480;

	// 本地存储文件最大个数
	public static int maxFileCount = 10;

	/**
	 * Uploader increments this after each successful upload. While it is below 1, both upload
	 * tasks build device info for the request.
	 */
	public volatile static int uploadCount = 0;

	// 控制SDK是否跳过扩展信息上传
	public volatile static boolean skipExtra = false;

}
