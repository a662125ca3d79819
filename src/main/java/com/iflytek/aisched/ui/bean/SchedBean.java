/*
 * Schedule response whose data holds a title and a list of SchedItem segments, each with its own
 * sections.
 */
package com.iflytek.aisched.ui.bean;

import java.util.List;

public class SchedBean extends RespBean {

	public SchedData data;

    @Override
    public String toString() {
        return "SchedBean{" +
                "data=" + data +
                '}';
    }

    public static class SchedData {

		public String title;
		/**
		 * Each segment holds day sections, and each of those holds ChildItem entries.
		 */
		public List<SchedItem> segments;

        @Override
        public String toString() {
            return "SchedData{" +
                    "title='" + title + '\'' +
                    ", segments=" + segments +
                    '}';
        }
    }
}
