/*
 * Plain holder for the log text of one job run.
 */
package ths.project.tag.job.model;

/**
 * 任务执行日志（日志内容 LOG_INFO）
 */
public class TagJobLog {

	private String logInfo;

	public String getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}
}
