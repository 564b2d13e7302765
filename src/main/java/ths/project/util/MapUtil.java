/*
 * Null-tolerant readers for raw maps: a null map or a missing value gives the caller's default.
 * removeNullKey deletes entries with a null key from the map itself.
 */
package ths.project.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Map取值工具
 */
public class MapUtil {

	@SuppressWarnings("rawtypes")
	public static String getString(Map map, Object key) {
		return getString(map, key, null);
	}

	@SuppressWarnings("rawtypes")
	public static String getString(Map map, Object key, String defaultValue) {
		if (map == null) {
			return defaultValue;
		}
		Object value = map.get(key);
		// Any non-null value is returned through toString, so the number 5 comes back as "5".
		return value == null ? defaultValue : value.toString();
	}

	@SuppressWarnings("rawtypes")
	public static Integer getInteger(Map map, Object key, Integer defaultValue) {
		if (map == null) {
			return defaultValue;
		}
		Object value = map.get(key);
		if (value == null) {
			return defaultValue;
		}
		// Numbers are truncated by intValue, so 3.9 gives 3; text is trimmed first, so " 42 "
		// gives 42, while "4.2" falls back to defaultValue.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 去掉key为null的项
	 */
	@SuppressWarnings("rawtypes")
	public static void removeNullKey(Map map) {
		if (map == null) {
			return;
		}
		// Removal goes through the iterator so the map can change while it is being walked.
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			if (it.next() == null) {
				it.remove();
			}
		}
	}
}
