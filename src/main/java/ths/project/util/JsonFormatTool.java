/*
 * Converts objects to JSON and back with one shared Jackson ObjectMapper and wraps any write or
 * parse error in an unchecked RuntimeException, so callers need no try block.
 */
package ths.project.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 对象与JSON互转
 */
public class JsonFormatTool {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String objectToJson(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T jsonToObject(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
