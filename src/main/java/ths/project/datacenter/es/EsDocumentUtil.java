/*
 * Writes, reads and deletes documents through the REST helpers in EsRestClientFactory. buildQuery
 * is the shared query builder, also used by EsAggsUtil and EsQueryUtil, turning a keyword and two
 * filter lists into a bool query. Every write request passes refresh=true so the change is visible
 * to the next search. Bulk methods append action and body line pairs into one newline-delimited
 * StringBuilder through upsert or action, then send it with bulk, which skips the request when
 * nothing was appended. Search rows merge _source, the document id and any script field values.
 */
package ths.project.datacenter.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsExistsFilter;
import ths.project.datacenter.es.filter.EsTermFilter;
import ths.project.datacenter.es.search.ScriptField;

/**
 * 文档：增、改、查（分页）、批量写入、按查询删除字段或文档。
 * 查询结果每行为文档字段加 "_id"（文档 id）。写操作均立即刷新，随后的查询即可见。
 */
public class EsDocumentUtil {

	/** 批量写入无数据时的应答 */
	private static final String EMPTY_BULK = "{\"took\":0,\"errors\":false,\"items\":[]}";

	public static void addDocument(String index, String id, Map<String, Object> doc) throws IOException {
		// PUT to _doc/{id} creates the document or replaces it whole; the id is URL-encoded so
		// characters such as / or spaces stay inside one path segment.
		EsRestClientFactory.perform("PUT", "/" + index + "/_doc/" + EsRestClientFactory.encode(id), doc, "refresh", "true");
	}

	/** 文档字段加 "_id"；文档或索引不存在时为 null */
	public static Map<String, Object> findDocumentById(String index, String id) throws IOException {
		// ignore=404 returns the not-found body instead of throwing, so found is false and null
		// comes back for a missing document; a missing index gives an error body without found,
		// which also reads as false.
		JSONObject json = EsRestClientFactory.performJson("GET", "/" + index + "/_doc/" + EsRestClientFactory.encode(id), null,
				"ignore", "404");
		if (!json.getBooleanValue("found")) {
			return null;
		}
		JSONObject doc = json.getJSONObject("_source");
		// _id is put into the source object itself, so a source field named _id is overwritten by
		// the document id.
		doc.put("_id", json.getString("_id"));
		return doc;
	}

	/** 更新文档的部分字段（值为 null 的字段被清空） */
	public static void updateDocument(String index, String id, Map<String, Object> doc) throws IOException {
		// _update merges doc into the stored source; since toJson keeps nulls, a null value
		// overwrites that field with null, and a missing document makes the request fail rather
		// than create one.
		EsRestClientFactory.perform("POST", "/" + index + "/_update/" + EsRestClientFactory.encode(id),
				new JSONObject().fluentPut("doc", doc), "refresh", "true");
	}

	public static Paging<Map<String, Object>> findDocumentList(String index, Paging<Map<String, Object>> page, String keyword,
			String[] queryFields, String[] sourceFields, List<EsAbstractFilter> filters, boolean useSegment) throws IOException {
		// Delegates with no must-not conditions.
		return findDocumentList(index, page, keyword, queryFields, sourceFields, filters, null, useSegment);
	}

	/**
	 * 分页查询，结果填入 page（total、pages、list）并返回 page。
	 * 
	 * @param keyword 关键字，在 queryFields 中检索（useSegment 为 false 时按短语匹配）
	 * @param sourceFields 返回字段，空时返回全部
	 * @param filters 须满足的条件
	 * @param notFilters 须不满足的条件
	 */
	public static Paging<Map<String, Object>> findDocumentList(String index, Paging<Map<String, Object>> page, String keyword,
			String[] queryFields, String[] sourceFields, List<EsAbstractFilter> filters, List<EsAbstractFilter> notFilters,
			boolean useSegment) throws IOException {
		return findDocumentListHasScriptFields(index, page, keyword, queryFields, sourceFields, filters, notFilters, useSegment, null);
	}

	/** 同 findDocumentList，另按脚本计算字段，结果以字段名合入每行 */
	public static Paging<Map<String, Object>> findDocumentListHasScriptFields(String index, Paging<Map<String, Object>> page,
			String keyword, String[] queryFields, String[] sourceFields, List<EsAbstractFilter> filters,
			List<EsAbstractFilter> notFilters, boolean useSegment, List<ScriptField> scriptFields) throws IOException {
		// from is page.getFirst(), the offset of the page's first row; _source is the requested
		// field list, or true for all fields when none are given.
		JSONObject body = new JSONObject().fluentPut("query", buildQuery(keyword, queryFields, filters, notFilters, useSegment))
				.fluentPut("from", page.getFirst()).fluentPut("size", page.getPageSize()).fluentPut("track_total_hits", true)
				.fluentPut("_source", sourceFields != null && sourceFields.length > 0 ? sourceFields : (Object) true);
		// orderBy is a comma-separated list of "field [asc|desc]", e.g. "name desc, _score" sorts
		// by name.keyword descending, then _score ascending.
		if (StringUtils.isNotBlank(page.getOrderBy())) {
			Map<String, Object> mapping = EsIndexUtil.getIndexMapping(index);
			List<Object> sort = new ArrayList<Object>();
			for (String item : page.getOrderBy().trim().split("\\s*,\\s*")) {
				String[] parts = item.split("\\s+");
				// Names starting with _ such as _score or _id are used as is; others may be
				// rewritten to their .keyword subfield.
				String field = parts[0].startsWith("_") ? parts[0] : EsIndexUtil.keywordField(mapping, parts[0]);
				// unmapped_type keyword lets a sort on a field missing from the mapping run
				// instead of failing the search.
				sort.add(new JSONObject().fluentPut(field, new JSONObject().fluentPut("order", parts.length > 1 ? parts[1].toLowerCase() : "asc")
						.fluentPut("unmapped_type", "keyword")));
			}
			body.put("sort", sort);
		}
		if (scriptFields != null && scriptFields.size() > 0) {
			JSONObject scripts = new JSONObject();
			for (ScriptField sf : scriptFields) {
				// Each script field is a painless script whose value comes back under its name in
				// the hit's fields.
				scripts.put(sf.getName(), new JSONObject().fluentPut("script",
						new JSONObject().fluentPut("lang", "painless").fluentPut("source", sf.getScript())));
			}
			body.put("script_fields", scripts);
		}
		JSONObject hits = EsRestClientFactory.performJson("POST", "/" + index + "/_search", body).getJSONObject("hits");
		long total = hits.getJSONObject("total").getLongValue("value");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object o : hits.getJSONArray("hits")) {
			JSONObject hit = (JSONObject) o;
			// A hit without _source starts from an empty row so _id and script values still have
			// somewhere to go.
			JSONObject row = hit.containsKey("_source") ? hit.getJSONObject("_source") : new JSONObject();
			row.put("_id", hit.getString("_id"));
			JSONObject fields = hit.getJSONObject("fields");
			if (fields != null) {
				for (Map.Entry<String, Object> e : fields.entrySet()) {
					JSONArray values = (JSONArray) e.getValue();
					// fields values always arrive as arrays; a one-element array is unwrapped,
					// e.g. [5] becomes 5, and a script field sharing a source field's name
					// replaces that value.
					row.put(e.getKey(), values.size() == 1 ? values.get(0) : values);
				}
			}
			list.add(row);
		}
		page.setTotal(total);
		// Ceiling division, e.g. total 21 with page size 10 gives 3 pages; a page size of 0 throws
		// ArithmeticException here.
		page.setPages((int) ((total + page.getPageSize() - 1) / page.getPageSize()));
		page.setList(list);
		return page;
	}

	/**
	 * 批量写入实体数据（空间字段除外），以 idKey 字段值为文档 id，存在则更新、不存在则新增。
	 * 
	 * @param entity 实体（或汇聚实体）配置，SPACE_CODE、SPACE_POLYGON_CODE 为空间字段名
	 * @return bulk 应答 JSON（errors、items）
	 */
	public static String addOrUpdateEntityByBulk(String index, String idKey, List<Map<String, Object>> rows,
			Map<String, Object> entity) throws IOException {
		String spaceCode = MapUtils.getString(entity, "SPACE_CODE");
		String polygonCode = MapUtils.getString(entity, "SPACE_POLYGON_CODE");
		StringBuilder body = new StringBuilder();
		for (Map<String, Object> row : rows) {
			Map<String, Object> doc = new HashMap<String, Object>(row);
			// Space fields are matched case-insensitively and left out, since
			// addOrUpdateSpaceByBulk writes them; a null code matches no key because
			// equalsIgnoreCase(null) is false.
			doc.keySet().removeIf(k -> k.equalsIgnoreCase(spaceCode) || k.equalsIgnoreCase(polygonCode));
			// The id is read from the original row with the exact idKey case; a null id becomes
			// the text "null" in the action line.
			upsert(body, row.get(idKey), doc);
		}
		return bulk(index, body);
	}

	/**
	 * 批量写入实体的空间字段（geo_point：SPACE_CODE，geo_shape：SPACE_POLYGON_CODE）。
	 * 值为 "lat,lon"、WKT 或 GeoJSON 文本；空值不写。
	 * 
	 * @return bulk 应答 JSON（errors、items）
	 */
	public static String addOrUpdateSpaceByBulk(String index, String idKey, List<Map<String, Object>> rows,
			Map<String, Object> entity) throws IOException {
		String[] codes = { MapUtils.getString(entity, "SPACE_CODE"), MapUtils.getString(entity, "SPACE_POLYGON_CODE") };
		StringBuilder body = new StringBuilder();
		for (Map<String, Object> row : rows) {
			Map<String, Object> doc = new HashMap<String, Object>();
			for (String code : codes) {
				// A blank code name is skipped; a value is trimmed only to test whether it is
				// JSON.
				Object value = StringUtils.isBlank(code) ? null : row.get(code);
				if (value != null && StringUtils.isNotBlank(value.toString())) {
					String text = value.toString().trim();
					// Text starting with { or [ is parsed so GeoJSON goes out as an object; other
					// values such as a "lat,lon" pair or WKT are sent as the original, untrimmed
					// value.
					doc.put(code, text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : value);
				}
			}
			// Rows with neither value add no lines, so a batch with no space values sends no
			// request.
			if (!doc.isEmpty()) {
				upsert(body, row.get(idKey), doc);
			}
		}
		return bulk(index, body);
	}

	/**
	 * 批量设置标签值：rows 每行 {KEY: 文档 id, VALUE: 标签值}。tagValueType 为 "2"（多值）时同一 KEY 的各 VALUE
	 * 组成数组。
	 * 
	 * @return bulk 应答 JSON（errors、items）
	 */
	@SuppressWarnings("unchecked")
	public static String addOrUpdateTagByBulk(String index, String tagCode, List<Map<String, Object>> rows, String tagValueType)
			throws IOException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map<String, Object> row : rows) {
			// KEY goes through String.valueOf, so 1 and "1" land on the same document and a null
			// KEY becomes "null".
			String key = String.valueOf(row.get("KEY"));
			// Multi-valued tags gather each key's values in row order, e.g. rows (a,x),(a,y) give
			// a → [x, y]; otherwise a later row for the same key replaces the earlier value.
			if ("2".equals(tagValueType)) {
				List<Object> list = (List<Object>) values.get(key);
				if (list == null) {
					list = new ArrayList<Object>();
					values.put(key, list);
				}
				list.add(row.get("VALUE"));
			} else {
				values.put(key, row.get("VALUE"));
			}
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			// One upsert per distinct key, in first-seen order, setting only the tag field and
			// replacing any earlier tag value.
			upsert(body, e.getKey(), new JSONObject().fluentPut(tagCode, e.getValue()));
		}
		return bulk(index, body);
	}

	/** 从 rows（查询结果，含 "_id"）对应的文档中移除标签字段 */
	public static String removeTagByBulk(String index, String tagCode, List<Map<String, Object>> rows) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map<String, Object> row : rows) {
			// No doc_as_upsert here, so a row whose _id is not in the index shows up as an item
			// error in the bulk response instead of a new document.
			body.append(action(row.get("_id"))).append('\n');
			body.append(EsRestClientFactory.toJson(new JSONObject().fluentPut("script", removeScript(tagCode)))).append('\n');
		}
		return bulk(index, body);
	}

	/** 从所有含该字段的文档中移除字段 */
	public static String removeDocumentField(String index, String field) throws IOException {
		// EsExistsFilter limits the update to documents that hold the field.
		return removeByQuery(index, field, new EsExistsFilter(field));
	}

	/** 从 filterField 等于 filterValue 且含该字段的文档中移除字段 */
	public static String removeDocumentField(String index, String field, String filterField, String filterValue) throws IOException {
		return removeByQuery(index, field, new EsExistsFilter(field), new EsTermFilter(filterField, filterValue, true));
	}

	/** 从该字段值为空串的文档中移除字段，返回 _update_by_query 应答 JSON（updated 为处理的文档数） */
	public static String removeDocumentFieldByEmpty(String index, String field) throws IOException {
		// A term on "" selects only documents whose field is the empty string.
		return removeByQuery(index, field, new EsTermFilter(field, "", true));
	}

	/** 删除满足 filters 的文档；negate 为 true 时删除不满足 filters 的文档 */
	public static String delDocumentByQuery(String index, List<EsAbstractFilter> filters, boolean negate) throws IOException {
		// negate puts the filters into must_not, which excludes a document matching any one of
		// them, so only documents matching none are deleted; null or empty filters leave the bool
		// empty and delete every document either way.
		JSONObject query = negate ? buildQuery(null, null, null, filters, false) : buildQuery(null, null, filters, null, false);
		// conflicts=proceed keeps deleting past version conflicts instead of aborting the whole
		// request.
		return EsRestClientFactory.performString("POST", "/" + index + "/_delete_by_query", new JSONObject().fluentPut("query", query),
				"conflicts", "proceed", "refresh", "true");
	}

	/**
	 * bool 查询：keyword 在 queryFields（空时为全部字段）中检索，useSegment 为 false 时按短语匹配；
	 * filters 须满足，notFilters 须不满足。
	 */
	static JSONObject buildQuery(String keyword, String[] queryFields, List<EsAbstractFilter> filters,
			List<EsAbstractFilter> notFilters, boolean useSegment) {
		JSONObject bool = new JSONObject();
		// A blank keyword adds no must clause, so only the filter lists decide; empty lists then
		// match every document.
		if (StringUtils.isNotBlank(keyword)) {
			// lenient true keeps format errors, such as a text keyword against a numeric field,
			// from failing the query.
			JSONObject match = new JSONObject().fluentPut("query", keyword).fluentPut("lenient", true);
			// Without fields, multi_match searches the index's default query fields.
			if (queryFields != null && queryFields.length > 0) {
				match.put("fields", queryFields);
			}
			// phrase needs the terms adjacent and in order; with useSegment true the default
			// multi_match type matches analyzed terms independently.
			if (!useSegment) {
				match.put("type", "phrase");
			}
			bool.put("must", new JSONObject().fluentPut("multi_match", match));
		}
		bool.put("filter", clauses(filters));
		bool.put("must_not", clauses(notFilters));
		return new JSONObject().fluentPut("bool", bool);
	}

	private static List<Map<String, Object>> clauses(List<EsAbstractFilter> filters) {
		// null yields an empty list, which the bool query takes as no clauses.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (filters != null) {
			for (EsAbstractFilter filter : filters) {
				list.add(filter.toQuery());
			}
		}
		return list;
	}

	private static String removeByQuery(String index, String field, EsAbstractFilter... filters) throws IOException {
		List<EsAbstractFilter> list = new ArrayList<EsAbstractFilter>();
		for (EsAbstractFilter filter : filters) {
			list.add(filter);
		}
		// Every filter goes into the filter clause, so a document must match all of them to lose
		// the field.
		JSONObject body = new JSONObject().fluentPut("query", buildQuery(null, null, list, null, false)).fluentPut("script",
				removeScript(field));
		return EsRestClientFactory.performString("POST", "/" + index + "/_update_by_query", body, "conflicts", "proceed", "refresh",
				"true");
	}

	private static JSONObject removeScript(String field) {
		// The field name is passed as a script parameter rather than spliced into the source, so
		// any name works and the script text stays the same; removing an absent key changes
		// nothing.
		return new JSONObject().fluentPut("lang", "painless").fluentPut("source", "ctx._source.remove(params.field)")
				.fluentPut("params", new JSONObject().fluentPut("field", field));
	}

	private static String action(Object id) {
		// retry_on_conflict 5 retries one update up to five times when the document changes
		// between read and write.
		return EsRestClientFactory.toJson(new JSONObject().fluentPut("update", new JSONObject().fluentPut("_id", String.valueOf(id))
				.fluentPut("retry_on_conflict", 5)));
	}

	private static void upsert(StringBuilder body, Object id, Map<String, Object> doc) {
		body.append(action(id)).append('\n');
		// doc_as_upsert true makes the partial doc the whole new document when the id does not
		// exist, and merges it in otherwise.
		body.append(EsRestClientFactory.toJson(new JSONObject().fluentPut("doc", doc).fluentPut("doc_as_upsert", true))).append('\n');
	}

	private static String bulk(String index, StringBuilder body) throws IOException {
		// No request is sent for an empty body; callers still get the same JSON shape, with errors
		// false and no items.
		if (body.length() == 0) {
			return EMPTY_BULK;
		}
		// Per-item failures are reported inside the returned text (errors true) rather than
		// thrown.
		return EsRestClientFactory.performString("POST", "/" + index + "/_bulk", body.toString(), "refresh", "true");
	}
}
