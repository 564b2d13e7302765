/*
 * Builds an Elasticsearch numeric range clause for one field; a null bound is left out, and the
 * single inclusive flag switches both ends together between gte/lte and gt/lt.
 */
package ths.project.datacenter.es.filter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 数值范围；from / to 为 null 时该端不限，inclusive 为 true 时包含端点
 */
public class EsRangeNumberFilter extends EsAbstractFilter {

	private Double from;
	private Double to;
	private boolean inclusive;

	public EsRangeNumberFilter(String field, Double from, Double to, boolean inclusive) {
		this.field = field;
		this.from = from;
		this.to = to;
		this.inclusive = inclusive;
	}

	@Override
	public Map<String, Object> toQuery() {
		JSONObject range = new JSONObject();
		if (from != null) {
			// Example: from 10, to 20, inclusive false gives
			// {"range":{field:{"gt":10.0,"lt":20.0}}}; one end cannot be inclusive while the other
			// is not.
			range.put(inclusive ? "gte" : "gt", from);
		}
		if (to != null) {
			range.put(inclusive ? "lte" : "lt", to);
		}
		return new JSONObject().fluentPut("range", new JSONObject().fluentPut(field, range));
	}
}
