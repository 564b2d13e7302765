/*
 * Builds an Elasticsearch terms clause that matches any of several values; the two-argument
 * constructor defaults keyword to true, so the ".keyword" sub-field is used unless false is
 * passed.
 */
package ths.project.datacenter.es.filter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 字段等于多个值之一；keyword 为 true（默认）时对字符串字段的 .keyword 子字段精确匹配
 */
public class EsTermsFilter extends EsAbstractFilter {

	private String[] values;
	private boolean keyword;

	public EsTermsFilter(String field, String[] values) {
		this(field, values, true);
	}

	public EsTermsFilter(String field, String[] values, boolean keyword) {
		this.field = field;
		this.values = values;
		this.keyword = keyword;
	}

	@Override
	public Map<String, Object> toQuery() {
		return new JSONObject().fluentPut("terms", new JSONObject().fluentPut(keyword ? field + ".keyword" : field, values));
	}
}
