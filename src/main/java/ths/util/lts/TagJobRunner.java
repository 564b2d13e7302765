/*
 * Each run builds a new TagExecTasktracker and hands it the job's extension parameters; only the
 * exact string "success" counts as success, and the returned text becomes the result message
 * either way.
 */
package ths.util.lts;

import com.github.ltsopensource.core.domain.Action;
import com.github.ltsopensource.tasktracker.Result;
import com.github.ltsopensource.tasktracker.runner.JobContext;
import com.github.ltsopensource.tasktracker.runner.JobRunner;

import ths.project.tag.job.TagExecTasktracker;

/**
 * 执行LTS派发的标签/实体任务：任务参数交给 TagExecTasktracker.execJob，
 * 返回 "success" 为成功，否则以返回的信息报失败。
 */
public class TagJobRunner implements JobRunner {

	@Override
	public Result run(JobContext jobContext) throws Throwable {
		String msg = new TagExecTasktracker().execJob(jobContext.getJob().getExtParams());
		// A null return is not equal to "success", so it is reported as a failure with a null
		// message.
		return new Result("success".equals(msg) ? Action.EXECUTE_SUCCESS : Action.EXECUTE_FAILED, msg);
	}
}
