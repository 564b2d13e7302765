/*
 * Runs the entity, SQL, report and gather rules against a t_lts_r entity and checks the documents
 * in the search engine and the task-log rows. Entity, SQL-tag and gather runs go through execJob
 * with rule types 3, 2 and 4. Report tags run through the hand-job page with rule type 1. setUp
 * drops the index, the T_LTS_R tags and their task logs, fills the source table with rows 1 to 3
 * and saves the entity without a cron, so every test starts from the same three rows.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import ths.util.lts.TagJobClientUtil;

/** The four rules on data made here, as the task tracker runs them, and their failures. */
public class LtsRuleTest extends LtsTestBase {
	private static final String IX = "t_lts_r";
	/**
	 * Entity id saved in setUp; every test attaches its tags or gather to it.
	 */
	private String eid;

	@Before
	public void setUp() throws Exception {
		clean(IX);
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE LIKE 'T\\_LTS\\_R%'");
		// Task logs are keyed by job id, so clearing these lets lastLog see only the entries of
		// this run.
		update("DELETE FROM TTAG.T_TAG_TASKLOG WHERE TASK_ID IN ('T_LTS_RG', 't_lts_none')");
		source(1, 2, 3);
		eid = saveEntity(IX, "LtsRule", "0", "");
	}

	/**
	 * Writes "old" into one tag field of document id, creating the document if it is missing.
	 * refresh=true makes the write visible to the next read at once.
	 */
	private static void setOld(int id, String tag) throws Exception {
		es("POST", "/" + IX + "/_update/" + id + "?refresh=true", "{\"doc\":{\"" + tag + "\":\"old\"},\"doc_as_upsert\":true}");
	}

	@Test
	public void entityRuleLoadsAndSweepsTheTableIntoItsIndexAndGatherIndexThenGatherRuleRebuildsIt() throws Exception {
		String gid = "T_LTS_RG";
		relate(gid, eid, "GID", "ID", "GNAME", "NAME");
		assertTrue(saveGather(gid, "t_lts_rg", eid).contains("\"_code\":\"1\""));
		// The entity rule loads the three source rows into the entity index and, through the
		// gather, into t_lts_rg.
		assertEquals("success", execJob(eid, "3"));
		assertEquals(3, count(IX));
		assertEquals("n2", doc(IX, 2).getString("NAME"));
		assertEquals("30.2,120.2", doc(IX, 2).getString("GEO"));
		// Gather documents are keyed by entity code and row id, and they carry the entity's name.
		assertEquals("LtsRule", doc("t_lts_rg", "t_lts_r_2").getString("TAG_ENTITY_NAME"));
		assertEquals("n2", doc("t_lts_rg", "t_lts_r_2").getString("GNAME"));
		assertEquals("entity", lastLog(eid).get("LOG_TYPE"));

		// Row 3 leaves the source and row 4 arrives; the rerun removes document 3 and adds
		// document 4 in both indexes.
		source(1, 2, 4);
		assertEquals("success", execJob(eid, "3"));
		assertNull("row 3 left the table", doc(IX, 3));
		assertNull(doc("t_lts_rg", "t_lts_r_3"));
		assertEquals("n4", doc(IX, 4).getString("NAME"));
		assertEquals("n4", doc("t_lts_rg", "t_lts_r_4").getString("GNAME"));
		// Documents 1, 2 and 4 remain in the gather index.
		assertEquals(3, count("t_lts_rg"));

		// A stray document is added and document 1 is deleted, so the gather rule run has both
		// cases to handle: it drops the stray and restores t_lts_r_1.
		es("PUT", "/t_lts_rg/_doc/stray?refresh=true", "{\"GNAME\":\"stray\"}");
		es("DELETE", "/t_lts_rg/_doc/t_lts_r_1?refresh=true", null);
		assertEquals("success", execJob(gid, "4"));
		assertNull(doc("t_lts_rg", "stray"));
		assertEquals("n1", doc("t_lts_rg", "t_lts_r_1").getString("GNAME"));
		assertEquals(3, count("t_lts_rg"));
		Map<String, Object> log = lastLog(gid);
		assertEquals(1, log.get("STATUS"));
		assertEquals("gentity", log.get("LOG_TYPE"));

		// Recreating the index with GNAME typed long makes the text names n1, n2 and n4
		// unacceptable to it, so the page write fails and execJob answers the failure.
		es("DELETE", "/t_lts_rg", null);
		es("PUT", "/t_lts_rg", "{\"mappings\":{\"properties\":{\"GNAME\":{\"type\":\"long\"}}}}");
		assertTrue("a page the index rejects fails the run", execJob(gid, "4").contains("进入ES异常"));
		TagJobClientUtil.cleanJob(gid);
	}

	@Test
	public void sqlRuleWritesValuesAndClearsOldOnesUnlessRunTypeIsNew() throws Exception {
		// The SQL keeps IDs 1 and 2 only, while setOld gives document 3 a value the SQL no longer
		// returns.
		String tid = saveTag("T_LTS_R2", eid, "0", "", "ruleType", "2", "sqldataSouce", DS, "sqldataSql",
				"SELECT ID KEY, KEYNAME VALUE FROM (SELECT ID, NAME KEYNAME FROM TTAG.T_LTS_SRC) S WHERE ID < 3");
		setOld(3, "T_LTS_R2");
		assertEquals("success", execJob(tid, "2"));
		assertEquals("n1", doc(IX, 1).getString("T_LTS_R2"));
		assertEquals("n2", doc(IX, 2).getString("T_LTS_R2"));
		// A full run clears the tag on documents the SQL did not return.
		assertNull("old value cleared", doc(IX, 3).get("T_LTS_R2"));
		assertEquals(1, lastLog(tid).get("STATUS"));

		// ltsRunType new switches the tag to incremental runs, which keep document 3's old value.
		assertEquals("success", post("/define/tag/save", form("tagId", tid, "tagCode", "T_LTS_R2", "ltsRunType", "new")));
		setOld(3, "T_LTS_R2");
		// Clearing the tag's logs makes lastLog return the incremental run's entry.
		update("DELETE FROM TTAG.T_TAG_TASKLOG WHERE TASK_ID = ?", tid);
		assertEquals("success", execJob(tid, "2"));
		assertEquals("old", doc(IX, 3).getString("T_LTS_R2"));
		assertTrue(lastLog(tid).get("LOG_INFO").toString().contains("增量更新"));
	}

	@Test
	public void sqlTagsRunTogetherEachWriteEveryDocument() throws Exception {
		// Together with rows 1 to 3 from setUp, the table holds 5000 rows, the count each tag must
		// reach.
		update("INSERT INTO TTAG.T_LTS_SRC (ID, NAME) SELECT seq, CONCAT('n', seq) FROM TTAG.seq_4_to_5000");
		String[] tags = { "T_LTS_RA", "T_LTS_RB", "T_LTS_RC" };
		List<String> tids = new ArrayList<String>();
		for (String tag : tags) {
			tids.add(saveTag(tag, eid, "0", "", "ruleType", "2", "sqldataSouce", DS, "sqldataSql", "SELECT ID KEY, NAME VALUE FROM TTAG.T_LTS_SRC"));
		}
		// Three rounds of three concurrent runs; after each round every tag must be present on all
		// 5000 documents, so one run must lose none of the others' writes.
		for (int round = 1; round <= 3; round++) {
			List<Thread> runs = new ArrayList<Thread>();
			for (String tid : tids) {
				runs.add(new Thread(() -> execJob(tid, "2")));
			}
			runs.forEach(Thread::start);
			for (Thread run : runs) {
				run.join();
			}
			for (String tag : tags) {
				String exists = "{\"query\":{\"exists\":{\"field\":\"" + tag + "\"}}}";
				// _count with an exists query counts the documents that hold the tag field.
				assertEquals(tag + " round " + round, 5000, JSON.parseObject(es("POST", "/" + IX + "/_count", exists)).getIntValue("count"));
			}
		}
	}

	@Test
	public void sqlRuleClosesItsDataSourceConnection() throws Exception {
		update("DELETE FROM TPUBLIC.T_Q_DATASOURCE WHERE PKID = 'T_LTS_PUB'");
		// The copied data source points its JDBC URL at schema TPUBLIC, so a connection it leaves
		// open shows in PROCESSLIST under DB TPUBLIC.
		update("INSERT INTO TPUBLIC.T_Q_DATASOURCE (PKID, NAME, DIRVERCLASS, JDBCURL, USERNAME, PASSWORD) SELECT 'T_LTS_PUB', NAME, DIRVERCLASS, "
				+ "REPLACE(JDBCURL, '/TTAG?', '/TPUBLIC?'), USERNAME, PASSWORD FROM TPUBLIC.T_Q_DATASOURCE WHERE PKID = ?", DS);
		String tid = saveTag("T_LTS_R3", eid, "0", "", "ruleType", "2", "sqldataSouce", "T_LTS_PUB", "sqldataSql", "SELECT ID KEY, NAME VALUE FROM TTAG.T_LTS_SRC");
		assertEquals("success", execJob(tid, "2"));
		assertEquals("success", execJob(tid, "2"));
		// After two runs, zero TPUBLIC connections shows the rule closed its connection each time.
		assertEquals("[{N=0}]", query("SELECT COUNT(*) N FROM information_schema.PROCESSLIST WHERE DB = 'TPUBLIC'").toString());
	}

	@Test
	public void reportRuleRunNowWritesTheReportRows() throws Exception {
		// The report rule takes VALUE from data set DEMO_REPORT and matches its ID to the document
		// ids.
		String tid = saveTag("T_LTS_R1", eid, "0", "", "ruleType", "1", "datasetId", "DEMO_REPORT", "datasetFieldname", "值【VALUE】",
				"datasetJoinName", "编号【ID】");
		// Document 9 gets an old value that the report run must clear.
		setOld(9, "T_LTS_R1");
		assertEquals("任务提交完毕！", post("/define/plan-excuse-handJob", form("JOBID", tid, "LTS_RUN_NODE", NODE, "ruleType", "1", "datasetId",
				"DEMO_REPORT")));
		assertEquals(1, endStatus(tid));
		// The report rows give 10 for ID 1 and 50 for ID 5.
		assertEquals("10", doc(IX, 1).getString("T_LTS_R1"));
		assertEquals("50", doc(IX, 5).getString("T_LTS_R1"));
		assertNull(doc(IX, 9).get("T_LTS_R1"));

		update("DELETE FROM TPUBLIC.T_DC_DATASET WHERE DATASET_ID = 'T_LTS_RPT'");
		// The copy adds report parameter ID=2, so the report answers only row 2, giving document 2
		// the value 20 and document 1 none.
		update("INSERT INTO TPUBLIC.T_DC_DATASET (DATASET_ID, DATASET_NAME, XMLNAME, REPORTURL, REPORTPARAM) SELECT 'T_LTS_RPT', DATASET_NAME, XMLNAME, "
				+ "REPORTURL, 'ID=2' FROM TPUBLIC.T_DC_DATASET WHERE DATASET_ID = 'DEMO_REPORT'");
		String fid = saveTag("T_LTS_R4", eid, "0", "", "ruleType", "1", "datasetId", "T_LTS_RPT", "datasetFieldname", "值【VALUE】",
				"datasetJoinName", "编号【ID】");
		post("/define/plan-excuse-handJob", form("JOBID", fid, "LTS_RUN_NODE", NODE, "ruleType", "1", "datasetId", "T_LTS_RPT"));
		assertEquals(1, endStatus(fid));
		assertEquals("the data set's report parameters filter the rows", "20", doc(IX, 2).getString("T_LTS_R4"));
		assertNull(doc(IX, 1).get("T_LTS_R4"));
	}

	@Test
	public void badJobIdOrDataSourceEndsWithStatus3AndTheReason() throws Exception {
		String missing = "根据ID未查询到对应的实体：[entityId:t_lts_none]！";
		// An unknown entity id answers the reason and logs status 3 carrying that same reason.
		assertEquals(missing, execJob("t_lts_none", "3"));
		Map<String, Object> log = lastLog("t_lts_none");
		assertEquals(3, log.get("STATUS"));
		assertTrue(log.get("LOG_INFO").toString().contains(missing));

		// T_LTS_NODS names no data source row, so the run stops at the data-source lookup and its
		// SQL is never used.
		String tid = saveTag("T_LTS_R9", eid, "0", "", "ruleType", "2", "sqldataSouce", "T_LTS_NODS", "sqldataSql", "SELECT ID KEY, 1 VALUE FROM T");
		String bad = "根据ID未查询到对应的数据数据源：[DATASOURCE_ID:T_LTS_NODS]！";
		assertEquals(bad, execJob(tid, "2"));
		log = lastLog(tid);
		assertEquals(3, log.get("STATUS"));
		assertTrue(log.get("LOG_INFO").toString().contains(bad));
	}
}
