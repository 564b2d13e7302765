/*
 * Mutable bean carrying the inputs of one entity data search: the index code, keyword, fields to
 * query, return, count and group by, and a list of filters, plus an error message field that
 * travels on the same object.
 */
package ths.project.tag.ws.api.bean;

import java.util.List;
import java.util.Map;

import ths.project.datacenter.es.filter.EsAbstractFilter;

/**
 * 实体数据检索参数
 */
public class EntitySearchArgs {

	private Map<String, Object> entityData;// 实体数据
	private String entityCode;// 实体编码（索引名）
	private String keyWord;// 关键字
	private String[] queryFields;// 查询字段
	private String[] sourceFields;// 返回字段
	private String[] countFields;// 统计字段
	private String[] groupFields;// 分组字段
	/**
	 * Each element is an EsAbstractFilter subclass, such as a term, terms or range filter, and
	 * each builds its own query map through toQuery.
	 */
	private List<EsAbstractFilter> filters;// 过滤条件
	private String errorMessage;// 错误信息

	public Map<String, Object> getEntityData() {
		return entityData;
	}

	public void setEntityData(Map<String, Object> entityData) {
		this.entityData = entityData;
	}

	public String getEntityCode() {
		return entityCode;
	}

	public void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	/**
	 * The arrays are stored and returned by reference, so changing an element of a returned array
	 * also changes this bean.
	 */
	public String[] getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(String[] queryFields) {
		this.queryFields = queryFields;
	}

	public String[] getSourceFields() {
		return sourceFields;
	}

	public void setSourceFields(String[] sourceFields) {
		this.sourceFields = sourceFields;
	}

	public String[] getCountFields() {
		return countFields;
	}

	public void setCountFields(String[] countFields) {
		this.countFields = countFields;
	}

	public String[] getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(String[] groupFields) {
		this.groupFields = groupFields;
	}

	public List<EsAbstractFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<EsAbstractFilter> filters) {
		this.filters = filters;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
