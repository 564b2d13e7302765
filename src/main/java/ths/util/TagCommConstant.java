/*
 * Holds the two schema names, read once at class load from properties, keeping TQUALITY and TCODE
 * when a key is missing or blank.
 */
package ths.util;

import ths.jdp.core.context.PropertyConfigure;

public class TagCommConstant {
	
	public static String JDBC_QUALITY_SCHEMA = "TQUALITY";
	public static String JDBC_TCODE_SCHEMA = "TCODE";
	
	static{
		JDBC_QUALITY_SCHEMA = readVal("jdbc.quality.schema", JDBC_QUALITY_SCHEMA);
		JDBC_TCODE_SCHEMA = readVal("jdbc.tcode.schema", JDBC_TCODE_SCHEMA);
	}
	
	public static String readVal(String key, String defVal){
		Object o = PropertyConfigure.getProperty(key);
		// A value of only spaces counts as blank, so it yields the default; other values are
		// returned trimmed.
		return o == null || "".equals(o.toString().trim())?defVal:o.toString().trim();
	}
}
