/*
 * Builds count and metric aggregation requests against one index and shapes each response into a
 * map holding the exact hit total and the data. Every public method first turns keyword, query
 * fields and filters into a bool query through EsDocumentUtil.buildQuery, then sends it through
 * the private search helper, which asks for zero hits so only the total and aggregations come
 * back. Methods that group by a field read the index mapping first so text fields are grouped by
 * their .keyword subfield. groupCount nests one terms aggregation per field, and flatten walks the
 * nested buckets back into flat rows; EsQueryUtil calls groupCount directly.
 */
package ths.project.datacenter.es;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsTermFilter;

/**
 * 统计：各方法的 keyword、queryFields、filters、notFilters 同 EsDocumentUtil.findDocumentList。
 * "total" 为满足条件的文档数。字符串字段分组时自动使用其 .keyword 子字段。
 */
public class EsAggsUtil {

	/**
	 * Same as the overload below with no must-not conditions.
	 */
	public static Map<String, Object> searchCountByTerms(String index, String keyword, String[] queryFields,
			List<EsAbstractFilter> filters, String groupField, int groupSize) throws IOException {
		return searchCountByTerms(index, keyword, queryFields, filters, null, groupField, groupSize);
	}

	/**
	 * 按字段值分组计数（数量降序，最多 groupSize 组）；groupField 为 null 时无分组
	 * 
	 * @return {"total": n, "data": [{"key": 值, "doc_count": 数量}, ...]}
	 */
	public static Map<String, Object> searchCountByTerms(String index, String keyword, String[] queryFields,
			List<EsAbstractFilter> filters, List<EsAbstractFilter> notFilters, String groupField, int groupSize) throws IOException {
		// The false flag means a non-blank keyword is matched as a phrase across the query fields.
		JSONObject query = EsDocumentUtil.buildQuery(keyword, queryFields, filters, notFilters, false);
		// With no group field only the total is needed, so no aggregation is sent and data is an
		// empty list.
		if (groupField == null) {
			return result(search(index, query, null), new ArrayList<Map<String, Object>>());
		}
		Map<String, Object> mapping = EsIndexUtil.getIndexMapping(index);
		// keywordField swaps a text field for its .keyword subfield, e.g. a field name mapped as
		// text is grouped on name.keyword; fields of other types are used as given.
		JSONObject terms = new JSONObject().fluentPut("field", EsIndexUtil.keywordField(mapping, groupField)).fluentPut("size", groupSize);
		JSONObject resp = search(index, query, new JSONObject().fluentPut("group", new JSONObject().fluentPut("terms", terms)));
		// Buckets come back as the terms aggregation orders them, by doc_count descending, each
		// already holding key and doc_count.
		return result(resp, resp.getJSONObject("aggregations").getJSONObject("group").getJSONArray("buckets"));
	}

	/**
	 * 各统计字段有值的文档数（字段名可带 .keyword）
	 * 
	 * @return {"total": n, "data": {字段名（去掉 .keyword）: {"doc_count": 数量}, ...}}
	 */
	public static Map<String, Object> searchExistsCountByCountFields(String index, String keyword, String[] queryFields,
			String[] countFields, List<EsAbstractFilter> filters, List<EsAbstractFilter> notFilters) {
		// IOException is wrapped in UncheckedIOException, so unlike the other methods here this
		// one declares no checked exception.
		try {
			JSONObject aggs = new JSONObject();
			// Each field gets a filter aggregation keyed by its base name, e.g. title.keyword is
			// keyed title, so passing both title and title.keyword leaves only the later entry.
			for (String field : countFields) {
				aggs.put(baseName(field), new JSONObject().fluentPut("filter",
						new JSONObject().fluentPut("exists", new JSONObject().fluentPut("field", field))));
			}
			JSONObject resp = search(index, EsDocumentUtil.buildQuery(keyword, queryFields, filters, notFilters, false), aggs);
			return result(resp, resp.getJSONObject("aggregations"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 各统计字段的值个数（value_count，字符串字段须带 .keyword）
	 * 
	 * @return {"total": n, "data": {字段名（去掉 .keyword）: {"value": 个数}, ...}}
	 */
	public static Map<String, Object> searchValueCountByCountFields(String index, String keyword, String[] queryFields,
			String[] countFields, List<EsAbstractFilter> filters, List<EsAbstractFilter> notFilters) throws IOException {
		JSONObject aggs = new JSONObject();
		// value_count counts values rather than documents, so a document with a multi-valued field
		// adds one per value.
		for (String field : countFields) {
			aggs.put(baseName(field), new JSONObject().fluentPut("value_count", new JSONObject().fluentPut("field", field)));
		}
		JSONObject resp = search(index, EsDocumentUtil.buildQuery(keyword, queryFields, filters, notFilters, false), aggs);
		return result(resp, resp.getJSONObject("aggregations"));
	}

	/** 满足条件的文档数 */
	public static int searchValueCountByCountField(String index, String keyword, String[] queryFields,
			List<EsAbstractFilter> filters, List<EsAbstractFilter> notFilters) throws IOException {
		// The exact hit total is narrowed from long to int by a plain cast.
		return (int) total(search(index, EsDocumentUtil.buildQuery(keyword, queryFields, filters, notFilters, false), null));
	}

	/**
	 * 按多个字段逐级分组计数
	 * 
	 * @return JSON 文本 {"total": n, "data": [{字段1: 值, 字段2: 值, ..., "doc_count": 数量}, ...]}（数量降序）
	 */
	public static String searchValueCountByGroupFields(String index, String keyword, String[] queryFields,
			List<EsAbstractFilter> filters, List<EsAbstractFilter> notFilters, String[] groupFields) throws IOException {
		// The fixed 10000 caps both the buckets per nesting level and the rows returned; the
		// result is serialized with toJson, so null values are kept in the text.
		return EsRestClientFactory.toJson(groupCount(index, EsDocumentUtil.buildQuery(keyword, queryFields, filters, notFilters, false),
				groupFields, 10000));
	}

	/**
	 * 指标统计，metricsFun 为 sum、avg、max、min、value_count、stats 等
	 * 
	 * @return 指标结果，如 {"value": 合计}；stats 为 {"count","min","max","avg","sum"}
	 */
	public static Map<String, Object> searchValueByMetrics(String index, String keyword, String[] queryFields,
			List<EsAbstractFilter> filters, String metricsField, String metricsFun) throws IOException {
		// The single aggregation is named metric, and its body is returned as is, e.g. {"value":
		// 42.0} for sum, with no total wrapped around it.
		JSONObject aggs = new JSONObject().fluentPut("metric",
				new JSONObject().fluentPut(metricsFun, new JSONObject().fluentPut("field", metricsField)));
		// No notFilters parameter exists here, so the must_not list is always empty.
		JSONObject resp = search(index, EsDocumentUtil.buildQuery(keyword, queryFields, filters, null, false), aggs);
		return resp.getJSONObject("aggregations").getJSONObject("metric");
	}

	/**
	 * 按 groupField 分组，统计每组 metricsField 的单值指标（sum、avg、max、min 等），按指标值 order（asc/desc）排序
	 * 
	 * @return {"total": n, "data": [{"key": 分组值, "doc_count": 数量, "value": 指标值}, ...]}
	 */
	public static Map<String, Object> searchValueByMetricsOfGroup(String index, String keyword, String[] queryFields,
			List<EsAbstractFilter> filters, String metricsField, String metricsFun, String groupField, int groupSize,
			String order) throws IOException {
		Map<String, Object> mapping = EsIndexUtil.getIndexMapping(index);
		// Ordering buckets by the metric sub-aggregation needs a single-value metric; order is
		// passed through, e.g. sum with desc puts the largest sum first.
		JSONObject terms = new JSONObject().fluentPut("field", EsIndexUtil.keywordField(mapping, groupField)).fluentPut("size", groupSize)
				.fluentPut("order", new JSONObject().fluentPut("metric", order));
		JSONObject metric = new JSONObject().fluentPut(metricsFun, new JSONObject().fluentPut("field", metricsField));
		JSONObject aggs = new JSONObject().fluentPut("group",
				new JSONObject().fluentPut("terms", terms).fluentPut("aggs", new JSONObject().fluentPut("metric", metric)));
		JSONObject resp = search(index, EsDocumentUtil.buildQuery(keyword, queryFields, filters, null, false), aggs);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Object o : resp.getJSONObject("aggregations").getJSONObject("group").getJSONArray("buckets")) {
			JSONObject bucket = (JSONObject) o;
			JSONObject row = new JSONObject().fluentPut("key", bucket.get("key")).fluentPut("doc_count", bucket.get("doc_count"));
			// putAll copies the metric body into the row, e.g. {"value": 12.5}, giving key,
			// doc_count and value.
			row.putAll(bucket.getJSONObject("metric"));
			data.add(row);
		}
		return result(resp, data);
	}

	/** 字符串字段值为空串的文档数 */
	public static int searchEntityEmptyCount(String index, String field) throws IOException {
		List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
		filters.add(new EsTermFilter(field, "", true));
		// A term query on "" counts only documents whose field holds the empty string; documents
		// lacking the field do not match.
		return (int) total(search(index, EsDocumentUtil.buildQuery(null, null, filters, null, false), null));
	}

	/**
	 * 按 fields 逐级分组计数，每行为各字段值（无该字段时为 ""）加 "doc_count"，按数量降序取前 size 行
	 * 
	 * @return {"total": n, "data": [行, ...]}
	 */
	static Map<String, Object> groupCount(String index, JSONObject query, String[] fields, int size) throws IOException {
		Map<String, Object> mapping = EsIndexUtil.getIndexMapping(index);
		JSONObject aggs = null;
		// Building from the last field inward leaves the first field outermost, e.g. fields [a, b]
		// yield {a: {terms, aggs: {b: {terms}}}}.
		for (int i = fields.length - 1; i >= 0; i--) {
			// Each aggregation is named by the caller's field name, not the .keyword name, because
			// flatten finds buckets by fields[level].
			String field = EsIndexUtil.keywordField(mapping, fields[i]);
			JSONObject terms = new JSONObject().fluentPut("field", field).fluentPut("size", size);
			// missing "" puts documents lacking the field into an empty-string bucket; it is set
			// only when the field is not a top-level mapping key or was rewritten to .keyword.
			if (!mapping.containsKey(fields[i]) || !field.equals(fields[i])) {
				terms.put("missing", "");
			}
			JSONObject agg = new JSONObject().fluentPut("terms", terms);
			if (aggs != null) {
				agg.put("aggs", aggs);
			}
			aggs = new JSONObject().fluentPut(fields[i], agg);
		}
		// With an empty fields array aggs stays null, the response has no aggregations and flatten
		// adds no rows.
		JSONObject resp = search(index, query, aggs);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		flatten(resp.getJSONObject("aggregations"), fields, 0, new HashMap<String, Object>(), rows);
		// Rows from different parent buckets are merged and re-sorted by doc_count descending,
		// because size limits each parent separately, e.g. size 10 over two levels can give up to
		// 100 leaf rows before the cut to 10.
		rows.sort((a, b) -> Long.compare(((Number) b.get("doc_count")).longValue(), ((Number) a.get("doc_count")).longValue()));
		// Copying the subList keeps the returned list independent of rows.
		return result(resp, new ArrayList<Map<String, Object>>(rows.subList(0, Math.min(size, rows.size()))));
	}

	/**
	 * Depth-first walk: keys holds the values picked at outer levels, each bucket copies them and
	 * adds its own key, and only the innermost level adds a row with doc_count; a missing
	 * aggregation at any level adds nothing.
	 */
	private static void flatten(JSONObject aggs, String[] fields, int level, Map<String, Object> keys, List<Map<String, Object>> rows) {
		if (aggs == null || aggs.getJSONObject(fields[level]) == null) {
			return;
		}
		for (Object o : aggs.getJSONObject(fields[level]).getJSONArray("buckets")) {
			JSONObject bucket = (JSONObject) o;
			Map<String, Object> row = new HashMap<String, Object>(keys);
			row.put(fields[level], bucket.get("key"));
			if (level + 1 < fields.length) {
				flatten(bucket, fields, level + 1, row, rows);
			} else {
				row.put("doc_count", bucket.get("doc_count"));
				rows.add(row);
			}
		}
	}

	private static JSONObject search(String index, JSONObject query, JSONObject aggs) throws IOException {
		// size 0 returns no hits, and track_total_hits true makes hits.total.value exact rather
		// than capped at 10000.
		JSONObject body = new JSONObject().fluentPut("size", 0).fluentPut("track_total_hits", true).fluentPut("query", query);
		if (aggs != null) {
			body.put("aggs", aggs);
		}
		return EsRestClientFactory.performJson("POST", "/" + index + "/_search", body);
	}

	private static long total(JSONObject resp) {
		// Reads the object form of hits.total, which the track_total_hits request above yields.
		return resp.getJSONObject("hits").getJSONObject("total").getLongValue("value");
	}

	private static Map<String, Object> result(JSONObject resp, Object data) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("total", total(resp));
		result.put("data", data);
		return result;
	}

	private static String baseName(String field) {
		// e.g. area.keyword becomes area; names without the suffix pass through unchanged.
		return field.endsWith(".keyword") ? field.substring(0, field.length() - ".keyword".length()) : field;
	}
}
