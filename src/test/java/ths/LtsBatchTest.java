/*
 * Runs an entity and its SQL tag through the start-task page and through the execAllJobs API. It
 * checks the written documents, the task log and the progress messages pushed to listening
 * clients. setUp drops the t_lts_b index and its rows, removes T_LTS_B tags and fills the source
 * table with rows 1 and 2. entityWithTag then defines the entity and a tag whose SQL copies each
 * row's NAME.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ths.util.lts.TagJobClientUtil;

/** Start task, its page and progress over the WebSocket, and the batch run. */
public class LtsBatchTest extends LtsTestBase {
	/**
	 * T is the start-task URL prefix; IX is both the entity code and its index name.
	 */
	private static final String T = "/entity/entity-start-task/", IX = "t_lts_b";

	@Before
	public void setUp() throws Exception {
		clean(IX);
		// The backslashes make the underscores in the LIKE pattern literal instead of
		// single-character wildcards.
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE LIKE 'T\\_LTS\\_B%'");
		source(1, 2);
	}

	private static String entityWithTag() throws Exception {
		String eid = saveEntity(IX, "LtsBatch", "1", "");
		// ruleType 2 with this SQL gives each document the NAME of the source row with the same
		// ID, so document 2 gets n2.
		saveTag("T_LTS_B1", eid, "1", "", "ruleType", "2", "sqldataSouce", DS, "sqldataSql", "SELECT ID KEY, NAME VALUE FROM TTAG.T_LTS_SRC");
		return eid;
	}

	@Test
	public void startTaskRunsEntityAndTagsInTheBackgroundOnceAtATime() throws Exception {
		String eid = entityWithTag();
		String tree = get(T + "ztree");
		assertTrue(tree, tree.contains("\"" + eid + "\"") && tree.contains("\"name\":\"LtsBatch\""));
		// Without rtype the start request is refused with the missing-parameters message.
		assertTrue(post(T + "doStartTaskData", form("entityids", eid)).contains("执行失败！异常原因：请求参数不全！"));
		// Listening starts before the run is started, so its progress messages are collected from
		// the beginning.
		List<String> got = listen("t_lts_client");
		assertTrue(post(T + "doStartTaskData", form("entityids", eid, "gentityids", "", "rtype", "entity,tag", "_clientCode", "t_lts_client")).contains("\"_code\":\"1\""));
		// A second start while the first run is still going is refused with the still-running
		// message.
		assertTrue(post(T + "doStartTaskData", form("entityids", eid, "gentityids", "", "rtype", "entity")).contains("执行中，请稍后!"));
		// The start button is rendered disabled while the run goes on and enabled again after it
		// ends.
		assertTrue(get(T + "showInfo").contains("onclick=\"start()\" disabled>"));
		// An empty post answers missing parameters only once no run is active, since during a run
		// it answers the still-running message; this is the sign that the run has ended.
		waitFor("the run to end", () -> post(T + "doStartTaskData", "").contains("请求参数不全"));
		assertFalse(get(T + "showInfo").contains("onclick=\"start()\" disabled>"));
		assertTrue(got.toString(), got.toString().contains("执行完毕，标签实体 1、【LtsBatch】下的标签"));
		assertEquals("n2", doc(IX, 2).getString("NAME"));
		assertEquals("n2", doc(IX, 2).getString("T_LTS_B1"));
	}

	@Test
	public void execAllJobsRunsOneEntityWithItsTagsOrEverything() throws Exception {
		String eid = entityWithTag(), gid = "T_LTS_BG";
		update("DELETE FROM TTAG.T_TAG_TASKLOG WHERE TASK_ID = ?", gid);
		List<String> got = listen("execJob");
		get("/api/ws-job/execAllJobs?entityId=" + eid);
		assertEquals("n1", doc(IX, 1).getString("T_LTS_B1"));
		// STATUS 1 marks a run that ended well, as in the other LTS tests.
		assertEquals(1, lastLog(eid).get("STATUS"));
		assertTrue(got.toString(), got.toString().contains("执行完毕，实体 1、【LtsBatch】") && got.toString().contains("\\\"per\\\":100"));

		relate(gid, eid, "GID", "ID", "GNAME", "NAME");
		assertTrue(saveGather(gid, "t_lts_bg", eid).contains("\"_code\":\"1\""));
		// Deleting the entity index first shows that the call without entityId rebuilds that index
		// as well as the gather index.
		es("DELETE", "/" + IX, null);
		get("/api/ws-job/execAllJobs");
		assertEquals("n2", doc(IX, 2).getString("T_LTS_B1"));
		// Gather documents are keyed by entity code and source ID joined with an underscore, here
		// t_lts_b_2.
		assertEquals("n2", doc("t_lts_bg", "t_lts_b_2").getString("GNAME"));
		assertEquals(1, lastLog(gid).get("STATUS"));
		// The cron job sent by the gather save is cancelled so it does not fire later.
		TagJobClientUtil.cleanJob(gid);
	}
}
