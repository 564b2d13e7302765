/*
 * Builds an exists clause on one field, used as a filter or must-not condition.
 */
package ths.project.datacenter.es.filter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 字段存在（有非空值）
 */
public class EsExistsFilter extends EsAbstractFilter {

	public EsExistsFilter(String field) {
		this.field = field;
	}

	@Override
	public Map<String, Object> toQuery() {
		return new JSONObject().fluentPut("exists", new JSONObject().fluentPut("field", field));
	}
}
