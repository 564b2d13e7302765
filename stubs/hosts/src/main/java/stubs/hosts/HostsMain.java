/*
 * Stand-in hosts (not part of the application), in one JVM, started by stubs/hosts.sh:
 * embedded ZooKeeper 3.8.4 on 127.0.0.1:2181 (data under target/zk-data, wiped at start),
 * the real LTS 1.7.0 JobTracker (cluster tag_cluster, 127.0.0.1:35001, job queue in the MariaDB
 * database lts) and the report-service stand-in (stubs.report.ReportService) on 127.0.0.1:8091.
 * System properties (defaults in brackets): report.data [stubs/report-data], report.port [8091],
 * lts.db.url [jdbc:mysql://127.0.0.1:3306/lts...], lts.db.username [tag], lts.db.password [tag].
 * Run from the repository root (stubs/hosts.sh does). Prints "HOSTS READY" once all three are up,
 * then runs until killed.
 */
package stubs.hosts;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import com.github.ltsopensource.jobtracker.JobTracker;

import stubs.report.ReportService;

public class HostsMain {

	public static void main(String[] args) throws Exception {
		System.setProperty("zookeeper.admin.enableServer", "false");
		Path zkData = Paths.get("stubs/hosts/target/zk-data").toAbsolutePath();
		if (Files.exists(zkData)) {
			try (Stream<Path> s = Files.walk(zkData)) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		ZooKeeperServer zk = new ZooKeeperServer(zkData.toFile(), zkData.toFile(), 2000);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 2181), 100);
		factory.startup(zk);
		System.out.println("ZOOKEEPER UP 127.0.0.1:2181");

		ReportService.start(Integer.getInteger("report.port", 8091),
				Paths.get(System.getProperty("report.data", "stubs/report-data")).toAbsolutePath());
		System.out.println("REPORT UP 127.0.0.1:" + Integer.getInteger("report.port", 8091));

		JobTracker jobTracker = new JobTracker();
		jobTracker.setRegistryAddress("zookeeper://127.0.0.1:2181");
		jobTracker.setClusterName("tag_cluster");
		jobTracker.setBindIp("127.0.0.1");
		jobTracker.setListenPort(35001);
		jobTracker.setDataPath(Paths.get("stubs/hosts/target/lts-data").toAbsolutePath().toString());
		jobTracker.addConfig("java.compiler", "jdk");
		jobTracker.addConfig("job.queue", "mysql");
		jobTracker.addConfig("jdbc.url", System.getProperty("lts.db.url",
				"jdbc:mysql://127.0.0.1:3306/lts?useUnicode=true&characterEncoding=utf8&useSSL=false"));
		jobTracker.addConfig("jdbc.username", System.getProperty("lts.db.username", "tag"));
		jobTracker.addConfig("jdbc.password", System.getProperty("lts.db.password", "tag"));
		jobTracker.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			jobTracker.stop();
			factory.shutdown();
			zk.shutdown();
		}));
		System.out.println("JOBTRACKER UP 127.0.0.1:35001");
		System.out.println("HOSTS READY");
		Thread.currentThread().join();
	}
}
