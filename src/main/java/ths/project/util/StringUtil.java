/*
 * Null-safe emptiness checks, a join that allows null elements, and a helper that names the
 * required keys missing from a map. getMissParam relies on isEmpty, so a key counts as missing
 * when its value is null or an empty string, array, collection or map.
 */
package ths.project.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * null、空串、空数组、空集合、空Map 均视为空
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		// Reflection covers primitive arrays too, so new int[0] counts as empty.
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map) obj).isEmpty();
		}
		// Every other type is non-empty; a string of spaces is also non-empty here, because its
		// length is above zero, unlike in isBlank.
		return false;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static String join(Object[] array, String separator) {
		if (array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null element adds nothing but keeps its separator, so {"a", null, "b"} joined with
			// "," gives "a,,b".
			if (array[i] != null) {
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 返回map中缺失（或值为空）的参数名，以逗号分隔
	 */
	public static String getMissParam(Map<String, Object> map, String[] keys) {
		StringBuilder sb = new StringBuilder();
		// A null map or an empty one reports every key, so keys {"a","b"} give "a,b"; with nothing
		// missing the result is "".
		for (String key : keys) {
			if (map == null || isEmpty(map.get(key))) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(key);
			}
		}
		return sb.toString();
	}
}
