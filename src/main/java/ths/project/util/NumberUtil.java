/*
 * Parses a string to int after trimming, so " 7 " gives 7; null or text such as "7.5" gives 0.
 */
package ths.project.util;

/**
 * 数字工具
 */
public class NumberUtil {

	/**
	 * 转int，无法转换时返回0
	 */
	public static int toInt(String str) {
		if (str == null) {
			return 0;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
