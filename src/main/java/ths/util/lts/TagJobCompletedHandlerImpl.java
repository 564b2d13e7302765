/*
 * Receives the results of finished LTS jobs and logs one info line per result with the task id,
 * the job's "jobid" parameter, the success flag and the message; a null list is ignored.
 */
package ths.util.lts;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.ltsopensource.core.domain.JobResult;
import com.github.ltsopensource.jobclient.support.JobCompletedHandler;

/**
 * 任务执行完成（反馈）后记录执行结果
 */
public class TagJobCompletedHandlerImpl implements JobCompletedHandler {

	private static final Logger log = LoggerFactory.getLogger(TagJobCompletedHandlerImpl.class);

	@Override
	public void onComplete(List<JobResult> jobResults) {
		if (jobResults == null) {
			return;
		}
		for (JobResult jobResult : jobResults) {
			// A result without a job is still logged, with null ids, and does not stop the loop.
			String taskId = jobResult.getJob() == null ? null : jobResult.getJob().getTaskId();
			String jobId = jobResult.getJob() == null ? null : jobResult.getJob().getParam("jobid");
			log.info("任务执行完成：[taskId:" + taskId + " jobid:" + jobId + " success:" + jobResult.isSuccess()
					+ " msg:" + jobResult.getMsg() + "]");
		}
	}
}
