/*
 * Static helpers around one shared Gson, built in the static initializer, that turn objects into
 * JSON and back; toObject casts its result unchecked to the caller's T.
 */
package cool.taomu.software.fig.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class FigGsonUtils {

	private static Gson gson;

	static {
		gson = new Gson();
	}

	private FigGsonUtils() {
	}

	// 将对象转为json
	public static <T> String toJson(final T obj) {
		return gson.toJson(obj);
	}

	// 将json 串转为对象
	public static <T> T toObject(final String json, final Class<?> zlass) throws JsonSyntaxException {
		return (T) gson.fromJson(json, zlass);
	}

}
