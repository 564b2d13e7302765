/*
 * Spring component that sets up an LTS TaskTracker from config.properties keys when the bean is
 * created and stops it when the context closes; jobs it receives are run by TagJobRunner.
 */
package ths.util.lts;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

import com.github.ltsopensource.tasktracker.TaskTracker;

import ths.util.TagCommUtils;

/**
 * 标签任务执行节点：随Web应用启动的LTS TaskTracker（节点组 dcp.lts.tasktracker.node-group），
 * 收到的任务交给 TagJobRunner。ZooKeeper 不可用时 start() 会阻塞，故在后台线程启动。
 */
@Component
public class TagTaskTracker {

	private final TaskTracker taskTracker = new TaskTracker();

	@PostConstruct
	public void start() {
		// All settings must be in place before start(), which runs later on the starter thread.
		taskTracker.setJobRunnerClass(TagJobRunner.class);
		taskTracker.setNodeGroup(TagCommUtils.readPropertiesResourceByContext("dcp.lts.tasktracker.node-group"));
		taskTracker.setClusterName(TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.tag.cluster-name"));
		taskTracker.setRegistryAddress(TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.registry-address"));
		taskTracker.setBindIp(TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.bindIp"));
		// The compiler choice is tied to the context class loader set on the starter thread below.
		taskTracker.addConfig("java.compiler", "jdk");
		taskTracker.addConfig("job.fail.store", "mapdb");
		// start() runs on its own thread and is not awaited, so bean creation finishes even while
		// the registry is out of reach.
		Thread starter = new Thread(taskTracker::start, "tag-tasktracker-start");
		// 任务线程沿用此类的加载器：LTS 用 JDK 编译器生成 BeanCopier，按上下文加载器取类路径
		starter.setContextClassLoader(TagTaskTracker.class.getClassLoader());
		starter.start();
	}

	@PreDestroy
	public void stop() {
		// This can run while the starter thread is still connecting, because start() was not
		// awaited.
		taskTracker.stop();
	}
}
