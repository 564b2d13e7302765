/*
 * Reads an index's field mapping through EsIndexUtil and adds one typed field mapping to an
 * existing index.
 */
package ths.project.datacenter.es;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 索引字段映射
 */
public class EsMappingUtil {

	/** 字段名 → 属性；索引不存在或无字段时为空 Map */
	public static Map<String, Object> getMappingsMap(String index) throws IOException {
		return EsIndexUtil.getIndexMapping(index);
	}

	/**
	 * 新增字段映射，mappings 为 {"fieldName": 字段名, "fieldType": 类型（如 geo_point、geo_shape）}
	 */
	public static void createMappings(String index, Map<String, String> mappings) throws IOException {
		JSONObject field = new JSONObject().fluentPut("type", mappings.get("fieldType"));
		// e.g. {fieldName: location, fieldType: geo_point} sends {properties: {location: {type:
		// geo_point}}}.
		JSONObject body = new JSONObject().fluentPut("properties", new JSONObject().fluentPut(mappings.get("fieldName"), field));
		EsRestClientFactory.perform("PUT", "/" + index + "/_mapping", body);
	}
}
