/*
 * Reads JSON into the given type, rethrowing failures as IllegalArgumentException.
 */
package ths.jdp.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the platform framework's JSON helper (Jackson).
 */
public class JsonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T toCollection(String json, TypeReference<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
