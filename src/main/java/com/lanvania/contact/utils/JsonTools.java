/*
 * Wraps one shared Gson instance so that parse errors come back as null instead of exceptions.
 */
package com.lanvania.contact.utils;

import com.google.gson.Gson;

/**
 * Turns JSON text into model objects with Gson; the models' field names are the JSON keys.
 */
public class JsonTools {
	private static final Gson GSON = new Gson();

	/**
	 * @return the object, or null when json is null, empty or not valid for the type
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return GSON.fromJson(json, cls);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
