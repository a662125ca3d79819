package com.iflytek.collector.common.config;

public class Version {

	/**
	 * 获取Log上传服务接口的版本号
	 * 
	 * @return 接口版本号
	 */
	public static String getProtocolVersion() {
		return "1.1";
	}

	/**
	 * 获取Log上传sdk的版本号
	 * 
	 * @return sdk版本号
	 */
	public static String getSdkVersion() {
		return "1.0.2";
	}

}
