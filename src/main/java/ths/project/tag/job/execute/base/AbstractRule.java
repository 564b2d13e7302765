/*
 * Base class for rules run by a job executor. The caller fills parameters, connection, job id and
 * log buffer through the setters and then calls execute(), which subclasses implement by reading
 * these values back through the getters.
 */
package ths.project.tag.job.execute.base;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * 标签/实体规则基类：由任务执行器注入参数、数据库连接、任务ID和日志后调用 execute()
 */
public abstract class AbstractRule {

	@SuppressWarnings("rawtypes")
	private Map paramMap;// 任务参数（Map<String, String>）
	private Connection con;
	private String jobId;
	/**
	 * The buffer is shared with whoever set it, so text the rule appends is visible to that
	 * caller.
	 */
	private StringBuffer logInfo;
	private List<List<Map<String, Object>>> sdataList;// 分页数据

	public abstract void execute() throws Exception;

	@SuppressWarnings("rawtypes")
	public Map getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public StringBuffer getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(StringBuffer logInfo) {
		this.logInfo = logInfo;
	}

	public List<List<Map<String, Object>>> getSdataList() {
		return sdataList;
	}

	public void setSdataList(List<List<Map<String, Object>>> sdataList) {
		this.sdataList = sdataList;
	}
}
