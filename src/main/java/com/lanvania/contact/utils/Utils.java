/*
 * Small text helpers and an XML fetcher. They give a first-letter index key, the characters left
 * in a post, a flat map from element name to text read from a URL, and a file-safe name made from
 * a URL.
 */
package com.lanvania.contact.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	/**
	 * The upper-cased first non-blank character if it is a letter a-z or A-Z, else "#".
	 */
	public static String getAlpha(String str) {
		// A first character that is not ASCII, such as a Chinese one, gives "#". e.g. " bob" gives
		// "B".
		String s = str == null ? "" : str.trim();
		char c = s.length() > 0 ? s.charAt(0) : '#';
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ? String.valueOf(Character.toUpperCase(c)) : "#";
	}

	/**
	 * Characters left of a post's 140; less than zero means too long.
	 */
	public static int getEditWordCount(String text) {
		// length counts UTF-16 units, so a text of 141 units gives -1.
		return 140 - (text == null ? 0 : text.length());
	}

	/**
	 * Fetches an XML file and returns the text of each element by its name, e.g. filename,
	 * filetype, version, versioncode and description of the update file.
	 */
	public static Map<String, String> getXMLElements(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		Map<String, String> map = new HashMap<String, String>();
		try (InputStream in = conn.getInputStream()) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			String name = null;
			for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Only the innermost open element is tracked, so text that follows a child's
					// end tag inside its parent is ignored, since name is then null.
					name = p.getName();
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				} else if (event == XmlPullParser.TEXT && name != null && !p.isWhitespace()) {
					// A name that appears twice keeps the last text.
					map.put(name, p.getText().trim());
				}
			}
		} catch (XmlPullParserException e) {
			// Parse errors leave as IOException, so callers handle one exception type.
			throw new IOException(e);
		} finally {
			// Runs after the stream has closed, on success and on failure alike.
			conn.disconnect();
		}
		return map;
	}

	/**
	 * A file name from an image URL: every character other than a letter or digit becomes "_".
	 */
	public static String urlToFileName(String url) {
		return String.valueOf(url).replaceAll("[^A-Za-z0-9]", "_");
	}
}
