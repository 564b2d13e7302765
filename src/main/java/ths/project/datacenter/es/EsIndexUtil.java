/*
 * Checks, creates and deletes indices and reads their field mappings over the shared REST client;
 * keywordField uses a mapping from getIndexMapping to pick a field name suited to sorting and
 * aggregation.
 */
package ths.project.datacenter.es;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 索引：是否存在、创建、删除、字段映射
 */
public class EsIndexUtil {

	public static boolean indexExist(String index) throws IOException {
		// Only status 200 counts as the index existing.
		return EsRestClientFactory.perform("HEAD", "/" + index, null).getStatusLine().getStatusCode() == 200;
	}

	/**
	 * 创建索引（已存在时不处理，返回 false）。字符串字段按默认规则映射为 text 加 .keyword 子字段，
	 * 形如 yyyy-MM-dd HH:mm:ss 的字符串映射为日期；分页深度放宽以便任务逐页读取全部数据。
	 */
	public static boolean createIndex(String index) throws IOException {
		if (indexExist(index)) {
			return false;
		}
		// max_result_window lets from plus size reach far past the default 10000, and
		// dynamic_date_formats maps new strings in the yyyy-MM-dd HH:mm:ss form as dates.
		JSONObject body = new JSONObject()
				.fluentPut("settings", new JSONObject().fluentPut("index.max_result_window", 100000000))
				.fluentPut("mappings", new JSONObject().fluentPut("dynamic_date_formats", new String[] { EsRestClientFactory.DATE_FORMAT }));
		EsRestClientFactory.perform("PUT", "/" + index, body);
		return true;
	}

	/** 删除索引（不存在时返回 false） */
	public static boolean delIndex(String index) throws IOException {
		// ignore=404 turns a missing index into a non-200 status, so false comes back instead of
		// an exception.
		return EsRestClientFactory.perform("DELETE", "/" + index, null, "ignore", "404").getStatusLine().getStatusCode() == 200;
	}

	/**
	 * 索引的字段映射：字段名 → 属性（如 {"type":"text","fields":{...}}）。索引不存在或无字段时为空 Map。
	 * 通配索引名取第一个匹配的索引。
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getIndexMapping(String index) throws IOException {
		JSONObject json = EsRestClientFactory.performJson("GET", "/" + index + "/_mapping", null, "ignore", "404");
		Map<String, Object> properties = null;
		// An ignored 404 returns an error body, which leaves properties null and yields an empty
		// map.
		if (!json.containsKey("error")) {
			// The response has one key per matching index; only the first in the parsed map's
			// iteration is read before the break.
			for (Object indexMapping : json.values()) {
				JSONObject mappings = ((JSONObject) indexMapping).getJSONObject("mappings");
				properties = mappings == null ? null : (Map<String, Object>) mappings.get("properties");
				break;
			}
		}
		// Never null, so callers such as keywordField can call get without a check.
		return properties == null ? new HashMap<String, Object>() : properties;
	}

	/** 字符串（text）字段的 .keyword 子字段，用于排序、聚合；其它字段原样返回 */
	@SuppressWarnings("rawtypes")
	static String keywordField(Map<String, Object> mapping, String field) {
		Object prop = mapping.get(field);
		// Only top-level properties are looked up, so a dotted nested name is returned unchanged;
		// a text field is assumed to carry the .keyword subfield that default dynamic mapping
		// adds.
		return prop instanceof Map && "text".equals(((Map) prop).get("type")) ? field + ".keyword" : field;
	}
}
