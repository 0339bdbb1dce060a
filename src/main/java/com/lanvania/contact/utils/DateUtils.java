/*
 * Formats and parses dates in one fixed text form and turns a date into a relative age text. It
 * also throttles repeated clicks through one timestamp that all callers share.
 */
package com.lanvania.contact.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts. The stored form "yyyy-MM-dd HH:mm:ss" sorts in time order as text.
 */
public class DateUtils {
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Starts at zero, so the first call to isFastDoubleClick returns false.
	 */
	private static long lastClickTime;

	/** The stored form of date, or null for null. */
	public static String formatter(Date date) {
		// A new SimpleDateFormat is made on each call, because that class must not be shared
		// across threads.
		return date == null ? null : new SimpleDateFormat(PATTERN, Locale.ENGLISH).format(date);
	}

	/** Reads formatter's form back; null when text is null or not in that form. */
	public static Date toDate(String text) {
		return parseDate(text, PATTERN);
	}

	/**
	 * Reads text in pattern with English month and day names, e.g. Weibo's created_at with
	 * "EEE MMM dd HH:mm:ss z yyyy"; null when it does not parse.
	 */
	public static Date parseDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** How long ago date was, e.g. "5分钟前"; older than 30 days gives the day; null gives "". */
	public static String converTime(Date date) {
		if (date == null) {
			return "";
		}
		// Whole seconds, truncated. A date in the future gives a negative s and falls into 刚刚.
		long s = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (s < 60) {
			return "刚刚";
		}
		if (s < 3600) {
			// e.g. s = 330 gives 330 / 60 = 5, so the text is 5分钟前.
			return s / 60 + "分钟前";
		}
		if (s < 86400) {
			return s / 3600 + "小时前";
		}
		if (s < 30 * 86400) {
			return s / 86400 + "天前";
		}
		// The first 10 characters of yyyy-MM-dd HH:mm:ss are the yyyy-MM-dd day.
		return formatter(date).substring(0, 10);
	}

	/** date for display, to the minute. */
	public static String formatters(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date);
	}

	/** True when the previous call was less than 500 ms ago. */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		long gap = now - lastClickTime;
		// Updated on every call, so a run of taps each less than 500 ms apart keeps returning
		// true.
		lastClickTime = now;
		return gap < 500;
	}
}
