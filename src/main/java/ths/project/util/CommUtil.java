/*
 * Static generators of identifiers: a random UUID with its dashes removed, in upper case, and a
 * timestamp to the millisecond used as a batch number.
 */
package ths.project.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 主键、批次号生成
 */
public class CommUtil {

	/**
	 * 32位大写主键，如 3F2504E04F8941D39A0C0305E82C3301
	 */
	public static String getCreatePKID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/**
	 * 批次号：yyyyMMddHHmmssSSS
	 */
	public static String getCreateBatchNo() {
		// Two calls within the same millisecond return the same number.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
}
