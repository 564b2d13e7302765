/*
 * Builds an Elasticsearch term clause for one exact value; when keyword is true the field name
 * gets the ".keyword" suffix, so "name" becomes "name.keyword".
 */
package ths.project.datacenter.es.filter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 字段等于某值；keyword 为 true 时对字符串字段的 .keyword 子字段精确匹配
 */
public class EsTermFilter extends EsAbstractFilter {

	private String value;
	private boolean keyword;

	public EsTermFilter(String field, String value, boolean keyword) {
		this.field = field;
		this.value = value;
		this.keyword = keyword;
	}

	@Override
	public Map<String, Object> toQuery() {
		return new JSONObject().fluentPut("term", new JSONObject().fluentPut(keyword ? field + ".keyword" : field, value));
	}
}
