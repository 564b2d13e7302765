/*
 * Submits and cancels tag jobs through one LTS JobClient that all callers share and that is built
 * and started on first use. getCurJobClient creates the client from registry, cluster and timeout
 * properties, and every submit or cancel goes through it. cleanJob asks TagZkClientUtils for the
 * live task-tracker groups and cancels a job id in each one. sendJobScheduler calls cleanJob
 * before it stops or replaces a cron schedule. It turns a request map into a Job that carries
 * database, Elasticsearch and registry settings as parameters, and it reports the outcome as a
 * message string.
 */
package ths.util.lts;

import com.github.ltsopensource.core.domain.Job;
import com.github.ltsopensource.core.exception.JobSubmitException;
import com.github.ltsopensource.jobclient.JobClient;
import com.github.ltsopensource.jobclient.domain.Response;
import com.github.ltsopensource.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.util.TagCommUtils;

public class TagJobClientUtil {
	
	private static Logger log = LoggerFactory.getLogger(TagJobClientUtil.class);

	/**
	 * Stays null until getCurJobClient first builds it; all access goes through that synchronized
	 * method.
	 */
	private static JobClient<?, ?> jobClient = null;

	/**
	 * Starts the client, so it must run once; its only caller is getCurJobClient, under that
	 * method's lock.
	 */
	private static void initJobClient() {

		jobClient = new JobClient();
		jobClient.setNodeGroup("jobClient_tag");
		jobClient.addConfig("job.fail.store", "mapdb");
		// The cluster name and registry address set here are the same properties that
		// sendJobScheduler passes in each job, so task trackers reach the same cluster.
		jobClient.setClusterName(TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.tag.cluster-name"));
		jobClient.setRegistryAddress(TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.registry-address"));
		String bindIp = TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.bindIp");
        if (StringUtils.isNotEmpty(bindIp)) {
        	jobClient.setBindIp(bindIp);
        }
		// The timeout is configured in whole hours; an unset value falls back to 28,800,000 ms,
		// which is 8 hours.
		String timeoutHour = TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.timeout-hour");
		if (StringUtils.isEmpty(timeoutHour)) {
			jobClient.setInvokeTimeoutMillis(28800000);
        } else {
        	String reg = "^\\d+$";
			// A value that is not all digits, such as 1.5, or that is exactly 0 also gets the
			// 8-hour default.
			if (!timeoutHour.matches(reg) || timeoutHour.equals("0")) {
				jobClient.setInvokeTimeoutMillis(28800000);
            } else {
            	// For example, timeout-hour 2 gives 3,600,000 × 2 = 7,200,000 ms.
            	jobClient.setInvokeTimeoutMillis(3600000 * Integer.parseInt(timeoutHour));
            }
        }
        jobClient.setJobCompletedHandler(new TagJobCompletedHandlerImpl());
		jobClient.start();
	}

	/**
	 * Only the first call builds and starts the client; later calls reuse it. Callers wait while
	 * another thread builds it.
	 */
	public static synchronized JobClient<?, ?> getCurJobClient() {
		if (jobClient == null) {
			initJobClient();
		}

		return jobClient;
	}

	/**
	 * 清除任务
	 */
	public static void cleanJob(String jobId) {
		// The group list is read from ZooKeeper at call time. The same job id is cancelled once in
		// every group, and an empty list cancels nothing.
		List<String> taskTrackerGroups = TagZkClientUtils.searchTaskTrackerGroup();
		if (CollectionUtils.isNotEmpty(taskTrackerGroups)) {
			for (String taskTrackerGroup : taskTrackerGroups) {
				getCurJobClient().cancelJob(jobId, taskTrackerGroup);
			}
		}
	}
	
	
	/**
	 * 发布方案调度任务
	 */
	public static String sendJobScheduler(Map<String, Object> args) {
		log.info("发布调度任务.........");
		try {
			// A missing map or JOBID returns a message instead of throwing.
			if(args == null || args.get("JOBID") == null) {
				return "方案ID为空";
			}else {
				String jobId = args.get("JOBID").toString();
                String cron = MapUtils.getString(args, "CRON");
				String LTS_RUN_NODE = MapUtils.getString(args, "LTS_RUN_NODE");
				String timingtype = MapUtils.getString(args, "timingtype", "hand");
				// RUNSTATUS defaults to 0, so a cron request that omits it is treated as a stop
				// and only cancels the schedule.
				String runStatus = MapUtils.getString(args, "RUNSTATUS", "0");
				if ("0".equalsIgnoreCase(runStatus) && "cron".equalsIgnoreCase(timingtype)) {
					//清除指定任务
		        	cleanJob(jobId);
					return "任务提交完毕！";
				}
				// A cron request with a blank expression also stops the existing schedule instead
				// of submitting anything.
				if (StringUtils.isBlank(cron) && "cron".equalsIgnoreCase(timingtype)) {
					//清除指定任务
		        	cleanJob(jobId);
					return "cron为空，任务停止定时执行！";
				}
				Job job = new Job();
				// A random task id makes each non-cron submit a separate one-off run; cron jobs
				// overwrite it with the job id below.
				job.setTaskId(UUID.randomUUID().toString());
				job.setTaskTrackerNodeGroup(LTS_RUN_NODE);
				job.setParam("jobid", jobId);
				job.setParam("dirverclass", TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.datasource.driverClassName"));
				job.setParam("jdbcurl", TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.datasource.url"));
				job.setParam("username", TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.datasource.username"));
				job.setParam("password", TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.datasource.password"));
				job.setParam("schemaPublic", TagCommUtils.readPropertiesResourceByContext("DCP_DB_TPUBLIC_SCHEMA"));
				job.setParam("schemaTag", TagCommUtils.readPropertiesResourceByContext("DCP_DB_TTAG_SCHEMA"));
				// Like the checks above, "cron" in any letter case gets a recurring job.
				if("cron".equalsIgnoreCase(timingtype)) {
					if(StringUtils.isNotEmpty(cron)) {
						//清除指定任务
			        	cleanJob(jobId);
						job.setTaskId(jobId);
						job.setCronExpression(cron);
					} else {
						return "cron为空";
					}
				}
				job.setParam("timingtype", timingtype);
				
				String rule_type = MapUtils.getString(args, "ruleType");
				job.setParam("rule_type", rule_type);
				job.setParam("zkaddress", TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.registry-address"));
				job.setParam("clustername", TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.tag.cluster-name"));
				job.setParam("tasknode", "TAG_TASK_EXEC_JOB");
				job.setNeedFeedback(true);
				job.setReplaceOnExist(true);
				
				job.setParam("jobRunnerType", "tag");
				
				job.setParam("esSchema", TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.es.schema"));
				job.setParam("esHost", TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.es.hosts"));
				job.setParam("es_is_Credential" ,TagCommUtils.readPropertiesResourceByContext("jdp.elasticsearch.credential"));
				job.setParam("es_user_name" ,TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.es.userName"));
				job.setParam("es_user_password" ,TagCommUtils.readPropertiesResourceByContext("spring.ths.nacos.es.password"));
				
				//二级规则
				if(StringUtils.isNotEmpty(rule_type) && rule_type.equals("1")) {
					job.setParam("xmlname", MapUtils.getString(args, "xmlname"));
					job.setParam("reporturl", MapUtils.getString(args, "reporturl"));
					job.setParam("reportparam", MapUtils.getString(args, "reportparam"));
				}
				job.setParam("LTS_RUN_TYPE", MapUtils.getString(args, "LTS_RUN_TYPE"));
				
				// On the first call this also creates and starts the shared client.
				Response response = TagJobClientUtil.getCurJobClient().submitJob(job);
				log.info("返回信息:"+JSONObject.toJSONString(response));
				return "任务提交完毕！";
			}
		} catch (JobSubmitException ex) {
			ex.printStackTrace();		
			return ex.getMessage(); 
			
		} 
	}
}
