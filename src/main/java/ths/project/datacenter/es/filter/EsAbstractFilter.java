package ths.project.datacenter.es.filter;

import java.util.Map;

/**
 * ES 查询过滤条件：每个子类生成一个 query 子句（如 {"term":{"f":"v"}}），
 * 由 Es*Util 放入 bool 查询的 filter（或 must_not）中。
 */
public abstract class EsAbstractFilter {

	protected String field;

	/** 本条件的 query 子句 */
	public abstract Map<String, Object> toQuery();
}
