/*
 * Converts objects to and from JSON through one default Gson built in the static initializer, with
 * a preset type for reading text as a String-to-Integer map. Null or empty text gives null without
 * parsing, and a null object to serialize raises IOException.
 */
package com.telririo.vbuluo.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

public class JsonTools {
	public static Gson gson = null;
	private static Type type;

	static {
		if (gson == null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gson = gsonBuilder.create();
		}
		type = new TypeToken<Map<String, Integer>>() {
		}.getType();
	}

	/**
	 * 将对象解析成json串
	 * 
	 * @param obj
	 * @return
	 * @throws IOException
	 */
	public static String buildJsonStr(Object obj) throws IOException {
		if (obj == null) {
			throw new IOException("输入为null");
		}
		return gson.toJson(obj);
	}

	/**
	 * 将json串解析成对象
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static <T> T fromJson(String jsonStr, Class<T> clazz) {
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		return gson.fromJson(jsonStr, clazz);
	}

	public static Map<String, Integer> fromJson(String jsonStr) {
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		return gson.fromJson(jsonStr, type);
	}
}
