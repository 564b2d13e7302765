/*
 * At startup, once Spring has injected its services, registers the entity jobs first and then the
 * tag definition jobs, but only when the property dcp.lts.api.mysql.synchronize is set to open.
 */
package ths.project.tag.init;

import com.github.ltsopensource.core.commons.utils.StringUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityService;
import ths.util.TagCommUtils;

/**
 * 初始化JOB任务
 */
@Component
public class InitJobStart {
	@Autowired
	EntityService entityService;
	@Autowired
	DefineService defineService;
	private Logger log = LoggerFactory.getLogger(getClass());
	
	@PostConstruct
	public void initMysqlTask() {
		String mysqlSynchronize = TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.mysql.synchronize");
		// The match ignores case, so Open or OPEN also enables it; a missing or empty value skips
		// both steps.
		if(StringUtils.isNotEmpty(mysqlSynchronize) && "open".equalsIgnoreCase(mysqlSynchronize)) {
			log.info("【初始化实体任务】");
			entityService.initEntityJobs();
			log.info("【初始化标签任务】");
			defineService.initDefineJobs();
		}
	}
}
