/*
 * Wraps one shared Gson instance, so models turn to and from JSON text with Gson's default field
 * mapping.
 */
package utils;

import com.google.gson.Gson;

public class JsonUtil {

	private static final Gson GSON = new Gson();

	public static String toJson(Object object) {

		return GSON.toJson(object);

	}

	/**
	 * Malformed text ends in a JsonParseException.
	 */
	public static <T> T toObject(String json, Class<T> type) {

		return GSON.fromJson(json, type);

	}

}
