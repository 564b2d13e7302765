/*
 * Covers SQL tag jobs from several sides. Saving an enabled tag with CRON sends a cron job, a copy
 * is stopped and gets none, and a delete cancels the job. A hand run writes values and its result
 * reaches the completion handler. The monitor page lists every node type, and the sync at start
 * sends jobs only while its setting is open. setUp clears the t_lts_tag entity and the T_LTS_T
 * tags, loads rows 1 to 3 and saves an entity without a cron.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ths.project.tag.init.InitJobStart;
import ths.jdp.util.config.PropertiesUtils;
import ths.util.lts.TagJobClientUtil;
import ths.util.lts.TagJobCompletedHandlerImpl;

/** Tag jobs and their pages, the LTS monitor, the job sync at start and the job feedback. */
public class LtsTagJobTest extends LtsTestBase {
	private String entityId;

	@Before
	public void setUp() throws Exception {
		clean("t_lts_tag");
		source(1, 2, 3);
		// Tags are matched by name as well as by code, because the copy of T_LTS_T1 gets a
		// generated code and keeps only a T_LTS_T name.
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE LIKE 'T\\_LTS\\_T%' OR TAG_NAME LIKE 'T\\_LTS\\_T%'");
		entityId = saveEntity("t_lts_tag", "LtsTagEntity", "0", "");
	}

	@Test
	public void tagSaveSendsCronJobCopyKeepsItOffAndDeleteCancelsIt() throws Exception {
		// Status 1 together with CRON makes the save send a cron job on node NODE.
		String id = saveTag("T_LTS_T1", entityId, "1", CRON, "ruleType", "2", "sqldataSouce", DS, "sqldataSql", "SELECT 1 KEY, 2 VALUE");
		Map<String, Object> job = cronJob(id);
		assertEquals(CRON, job.get("cron_expression"));
		assertEquals(NODE, job.get("task_tracker_node_group"));
		assertTrue(job.get("ext_params").toString().contains("\"rule_type\":\"2\""));

		String list = get("/define/tag/list?tagName=T_LTS_T1");
		assertTrue(list.contains("T_LTS_T1-name") && list.contains(CRON) && list.contains("/define/tag/edit?id=" + id));
		String edit = get("/define/tag/edit?id=" + id);
		assertTrue(edit.contains("<option value=\"" + NODE + "\">") && edit.contains("value=\"T_LTS_T1\""));

		assertEquals("success", post("/define/tag/copy", "TAG_ID=" + id));
		Map<String, Object> copy = query("SELECT * FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_NAME = 'T_LTS_T1-name-COPY'").get(0);
		// The copy gets a new code of 32 upper-case letters and digits, status 0, and the same
		// SQL.
		assertTrue(copy.get("TAG_CODE").toString().matches("[A-Z0-9]{32}"));
		assertEquals("0", copy.get("STATUS"));
		assertEquals("SELECT 1 KEY, 2 VALUE", copy.get("SQLDATA_SQL"));
		assertNull("a stopped copy gets no cron job", cronJob(copy.get("TAG_ID").toString()));

		assertEquals("success", get("/define/tag/delete?id=" + id));
		assertTrue(query("SELECT * FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_ID = ?", id).isEmpty());
		waitFor("the cron job to be cancelled", () -> cronJob(id) == null);
	}

	@Test
	public void handJobRunsSqlTagNowAndTheHandlerHearsItsResult() throws Exception {
		// A list appender on the completion handler's logger keeps its messages so the test can
		// find the result line.
		ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
		log.start();
		((Logger) LoggerFactory.getLogger(TagJobCompletedHandlerImpl.class)).addAppender(log);
		// The SQL reads the tag's own definition, so document T_LTS_T2 gets the tag name
		// T_LTS_T2-name.
		String sql = "SELECT TAG_CODE KEY, TAG_NAME VALUE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE LIKE 'T_LTS_T2%'";
		String id = saveTag("T_LTS_T2", entityId, "0", "", "ruleType", "2", "sqldataSouce", DS, "sqldataSql", sql);
		// A tag saved with status 0 gets no cron job.
		assertNull(cronJob(id));
		String handJob = form("JOBID", id, "LTS_RUN_NODE", NODE, "ruleType", "2");
		assertEquals("任务提交完毕！", post("/define/plan-excuse-handJob", handJob));
		assertEquals(1, endStatus(id));
		assertEquals("T_LTS_T2-name", doc("t_lts_tag", "T_LTS_T2").getString("T_LTS_T2"));
		// LTS gives the result to one job client of the group; other test JVMs may hold one too, so run again until this one hears it
		for (int i = 0; log.list.stream().noneMatch(e -> e.getFormattedMessage().contains("jobid:" + id + " success:true msg:success")); i++) {
			// Gives up after 15 one-second waits.
			assertTrue("the completed handler heard no result", i < 15);
			// At i = 4, 9 and 14 the hand job is posted again, so a new result may reach this
			// client.
			if (i % 5 == 4) {
				post("/define/plan-excuse-handJob", handJob);
			}
			Thread.sleep(1000);
		}
	}

	@Test
	public void monitorPageListsTrackerClientAndTaskTrackerNodes() throws Exception {
		// Fetching the job client makes sure one is registered, so a JOB_CLIENT row can appear on
		// the page.
		TagJobClientUtil.getCurJobClient();
		waitFor("all node types", () -> {
			String page = get("/tag/monitorManage/zookeeper/index");
			return page.contains("JOB_TRACKER") && page.contains("<td>JOB_CLIENT</td><td>jobClient_tag</td><td>127.0.0.1</td>")
					&& page.contains("<td>TASK_TRACKER</td><td>" + NODE + "</td><td>127.0.0.1</td>");
		});
	}

	@Test
	public void startSyncSendsEveryEntityAndTagJobOnlyWhenOpen() throws Exception {
		String eid = saveEntity("t_lts_tag_sync", "LtsSync", "1", CRON);
		String tid = saveTag("T_LTS_T3", entityId, "1", CRON, "ruleType", "2");
		// Both jobs are cancelled first, so a job seen later can only come from the sync.
		TagJobClientUtil.cleanJob(eid);
		TagJobClientUtil.cleanJob(tid);
		waitFor("jobs cancelled", () -> cronJob(eid) == null && cronJob(tid) == null);
		InitJobStart init = bean("initJobStart", InitJobStart.class);
		// With the setting at close, the sync sends nothing.
		init.initMysqlTask();
		assertTrue("closed: nothing sent", cronJob(eid) == null && cronJob(tid) == null);
		// The PROPS map is changed by reflection so the sync sees open in this JVM; the finally
		// block sets close again even if the sync fails.
		Field f = PropertiesUtils.class.getDeclaredField("PROPS");
		f.setAccessible(true);
		Properties settings = (Properties) f.get(null);
		settings.setProperty("dcp.lts.api.mysql.synchronize", "open");
		try {
			init.initMysqlTask();
		} finally {
			settings.setProperty("dcp.lts.api.mysql.synchronize", "close");
		}
		waitFor("both jobs sent", () -> cronJob(eid) != null && cronJob(tid) != null);
		// The entity's job carries rule_type 3.
		assertTrue(cronJob(eid).get("ext_params").toString().contains("\"rule_type\":\"3\""));
		get("/entity/delete?id=" + eid);
		get("/define/tag/delete?id=" + tid);
	}
}
