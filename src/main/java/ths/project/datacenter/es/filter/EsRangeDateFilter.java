/*
 * Turns one field and two optional date strings into an Elasticsearch range clause with both
 * bounds inclusive; a null bound is left out, so toQuery can give an open-ended range.
 */
package ths.project.datacenter.es.filter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 日期范围（含两端），日期格式 yyyy-MM-dd HH:mm:ss；from / to 为 null 时该端不限
 */
public class EsRangeDateFilter extends EsAbstractFilter {

	private String from;
	private String to;

	public EsRangeDateFilter(String field, String from, String to) {
		this.field = field;
		this.from = from;
		this.to = to;
	}

	@Override
	public Map<String, Object> toQuery() {
		// The format key makes the engine read the gte/lte strings with the same pattern; with
		// both bounds null the inner object holds only this format key.
		JSONObject range = new JSONObject().fluentPut("format", "yyyy-MM-dd HH:mm:ss");
		if (from != null) {
			range.put("gte", from);
		}
		if (to != null) {
			range.put("lte", to);
		}
		return new JSONObject().fluentPut("range", new JSONObject().fluentPut(field, range));
	}
}
