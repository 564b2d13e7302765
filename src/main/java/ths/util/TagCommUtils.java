/*
 * Shared static helpers for the tag module: config lookup through PropertiesUtils, JSON-array
 * detection, UTF-8 URL decoding, de-duplication that keeps order, listing a map ordered by value,
 * and date formatting with an optional day offset. No state is kept between calls.
 */
package ths.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ths.jdp.util.config.PropertiesUtils;

/**
 * 标签模块公共方法
 */
public class TagCommUtils {

	/**
	 * 读取classpath下config.properties中的配置
	 */
	public static String readPropertiesResourceByContext(String key) {
		return PropertiesUtils.getProperty(key);
	}

	/**
	 * 是否为JSON数组字符串
	 */
	public static boolean isJsonArray(String str) {
		if (str == null || str.trim().length() == 0) {
			return false;
		}
		try {
			// A new ObjectMapper is built on each call; any parse failure returns false instead of
			// throwing, so "[]" gives true and "{}" or "abc" gives false.
			return new ObjectMapper().readTree(str).isArray();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * URL解码（UTF-8）
	 */
	public static String decodeStr(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Malformed escapes such as "%zz" raise IllegalArgumentException, which is not caught
			// here and reaches the caller.
			return str;
		}
	}

	/**
	 * 数组去重（保持原顺序）
	 */
	public static String[] getOnlyArr(String[] arr) {
		if (arr == null) {
			return null;
		}
		// The LinkedHashSet keeps the first occurrence in input order, so {"b","a","b"} gives
		// {"b","a"}; a null element stays once.
		Set<String> set = new LinkedHashSet<String>();
		for (String s : arr) {
			set.add(s);
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * 按值排序（值为数字时按数值比较），返回 [{key:..., value:...}, ...]；order为desc时降序
	 */
	public static List<Map<String, Object>> sortByValue(Map<String, String> map, String order) {
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		final boolean desc = "desc".equalsIgnoreCase(order);
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
				int c;
				try {
					// When both values parse as doubles they compare numerically, so "9" sorts
					// before "10"; otherwise the pair falls back to text order, where "10" comes
					// before "9".
					c = Double.compare(Double.parseDouble(a.getValue()), Double.parseDouble(b.getValue()));
				} catch (Exception e) {
					c = String.valueOf(a.getValue()).compareTo(String.valueOf(b.getValue()));
				}
				// desc only flips the sign of the comparison, so entries with equal values keep
				// their relative order from the map's iteration order.
				return desc ? -c : c;
			}
		});
		// Each entry becomes its own map with "key" and "value", so the sorted order survives as a
		// list.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> entry : entries) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("key", entry.getKey());
			item.put("value", entry.getValue());
			list.add(item);
		}
		return list;
	}

	/**
	 * 日期格式化
	 */
	public static String date2String(Date date, String pattern) {
		// A new SimpleDateFormat is made on each call, so no formatter is shared between threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 日期加减天数后格式化，count为负数时向前
	 */
	public static String date2StringByCount(Date date, String pattern, long count) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The long count is cast to int; Calendar carries over into months and years, so adding 1
		// day to the last day of a month gives the first day of the next.
		cal.add(Calendar.DAY_OF_MONTH, (int) count);
		return date2String(cal.getTime(), pattern);
	}
}
