/*
 * Response with a code, a message and a Data record of file id, content and feature strings.
 */
package com.iflytek.aisched.ui.bean;

import java.util.Arrays;

public class TestBean {

	public int code;
	public Data data;
	public String message;

	public static class Data {

		String file_id;
		String content;
		/**
		 * Arrays.toString prints each element, or prints "null" when the array is null.
		 */
		String[] features;

		@Override
		public String toString() {
			return "Data{" +
					"file_id='" + file_id + '\'' +
					", content='" + content + '\'' +
					", features=" + Arrays.toString(features) +
					'}';
		}
	}

	@Override
	public String toString() {
		return "TestBean{" +
				"code=" + code +
				", data=" + data +
				", message='" + message + '\'' +
				'}';
	}
}
