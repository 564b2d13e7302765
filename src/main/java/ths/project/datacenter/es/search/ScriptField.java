/*
 * Pairs a result field name with its painless script; with only getters, both values stay as set
 * at construction.
 */
package ths.project.datacenter.es.search;

/**
 * 查询时按 painless 脚本计算的返回字段（script_fields），结果以 name 合入每行数据
 */
public class ScriptField {

	private String name;
	private String script;

	public ScriptField(String name, String script) {
		this.name = name;
		this.script = script;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}
}
