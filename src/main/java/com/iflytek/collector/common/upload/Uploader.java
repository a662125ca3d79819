/*
 * Compresses a message and optional device info, then POSTs the result to Config.logUrl. The given
 * cache file is deleted only when the server reply passes HttpClient.isSuccess. A failed or
 * rejected upload just logs an error and keeps the file for a later send. A successful one also
 * increments Config.uploadCount, so later uploads stop attaching device info.
 */
package com.iflytek.collector.common.upload;

import android.content.Context;

import com.iflytek.collector.common.CacheHelper;
import com.iflytek.collector.common.config.Config;
import com.iflytek.collector.common.config.Version;
import com.iflytek.collector.common.util.Compressor;
import com.iflytek.collector.common.util.DeviceInfo;
import com.iflytek.collector.common.util.Logger;
import com.iflytek.collector.common.util.NetworkUtil;

import org.json.JSONObject;

/**
 * 上传任务
 */
public class Uploader {

	private Context context;
	private String product;

	public Uploader(Context context, String product) {
		this.context = context;
		this.product = product;
	}

	private void deleteCache(final String cachePath) {
		CacheHelper.delete(cachePath);
	}

	public void upload(JSONObject msg, JSONObject deviceInfo,
			final String cachePath) {

		try {
			// Without a network nothing is sent, and the cache file is kept.
			if (NetworkUtil.isNetworkAvailable(context)) {
				byte[] bytes = msg.toString().getBytes("utf-8");
				byte[] extra = deviceInfo == null ? null :
						deviceInfo.toString().getBytes("utf-8");
				byte[] content = Compressor.compress(bytes, extra);
				// A null result from Compressor ends the upload silently and leaves the cache file
				// in place.
				if (content == null) {
					return;
				}
				HttpClient httpClient = new HttpClient();
				httpClient.setTimeout(20000);
				httpClient.setRetryTimes(1);
				HttpClient.Callback callback = new HttpClient.Callback() {
					@Override
					public void onProgress(byte[] bytes) {
					}

					@Override
					public void onResponse(HttpClient httpClient,
                                byte[] bytes) {
						// A null body returns without calling onComplete. Neither success nor
						// error is logged, and the file is kept.
						if (bytes == null) {
							return;
						}
						String response;
						try {
							response = new String(bytes, "utf-8");
							if (HttpClient.isSuccess(response)) {
								this.onComplete(null);
							} else {
								this.onComplete(new Exception());
							}
						} catch (Exception e) {
							this.onComplete(e);
						}
					}

					@Override
					public void onComplete(Exception e) {
						if (e != null) {
							// 上传失败后暂时不做处理，数据在下次发送时会被带上
							Logger.e("Collector", "upload error : " + e.toString());
						} else {
							// 删除上传成功的文件
							Logger.i("Collector", "upload success");
							Config.uploadCount++;
							try {
								deleteCache(cachePath);
							} catch (Exception e1) {
								// ignore
							}
						}
					}
				};

				// size is the byte length of the uncompressed UTF-8 message, not of the compressed
				// body. For a 1000-byte message it is size=1000. product is the cache name passed
				// to the constructor.
				String params = "product=" + product + "&appid="
						+ DeviceInfo.getAppId(context) + "&size="
						+ bytes.length + "&platform=android" + "&source="
						+ Config.sourceName + "&pv="
						+ Version.getProtocolVersion();

				httpClient.post(Config.logUrl, params, content);
				// The send time is saved before the request executes, so it is recorded even when
				// the upload later fails.
				CacheHelper.saveValue(context, "send_time",
						System.currentTimeMillis());
				// The callback is attached before execute, so the response handling is in place
				// when the request runs.
				httpClient.setCallback(callback);
				httpClient.execute();

			}else{
				Logger.e("Collector", "upload error please check net state");
			}
		} catch (Exception e) {
			Logger.e("Collector", "upload error.", e);
		}
	}

}
