/*
 * Forms a three-level schedule tree. A SchedItem segment holds SchedDayItem sections, and each
 * section holds ChildItem entries with a title, time range, links, type and star flag. Each level
 * has a toString that includes its children.
 */
package com.iflytek.aisched.ui.bean;

import java.util.Collections;
import java.util.List;

public class SchedItem {

	public String title;
	/**
	 * Starts as Collections.emptyList, which rejects add. New sections must come as a replacement
	 * list and cannot be appended.
	 */
	public List<SchedDayItem> sections = Collections.emptyList();
	/**
	 * Kept as the string "false", not as a boolean.
	 */
	public String isDefault = "false";

    @Override
    public String toString() {
        return "SchedItem{" +
                "title='" + title + '\'' +
                ", sections=" + sections +
                '}';
    }

    public static class SchedDayItem {
		public String title;
		/**
		 * Also starts as an immutable empty list, so entries are supplied by assigning a new list.
		 */
		public List<ChildItem> schedule = Collections.emptyList();

        @Override
        public String toString() {
            return "SchedDayItem{" +
                    "title='" + title + '\'' +
                    ", schedule=" + schedule +
                    '}';
        }
    }

	public static final class ChildItem {
		/**
		 * toString includes the parent's toString, so printing an entry also prints its whole
		 * chain of parents.
		 */
		public ChildItem parent;
		public String urlName;
		public String from;
		public String id;
		public String to;
		public String title;

		public String url;
		public String entryUrl;
		public String desc;
		public int type;
		public boolean stared;

        @Override
        public String toString() {
            return "ChildItem{" +
                    "parent=" + parent +
                    ", urlName='" + urlName + '\'' +
                    ", from='" + from + '\'' +
                    ", id='" + id + '\'' +
                    ", to='" + to + '\'' +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", entryUrl='" + entryUrl + '\'' +
                    ", desc='" + desc + '\'' +
                    ", type=" + type +
                    ", stared=" + stared +
                    '}';
        }
    }
}
