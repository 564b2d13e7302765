package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ths.jdp.util.config.PropertiesUtils;
import ths.project.tag.job.TagExecTasktracker;

/** Shared steps of the Lts* tests: their source table, entities and tags made through the program's actions, OpenSearch, LTS and the task log. */
public abstract class LtsTestBase extends WebTestBase {
	static final String DS = "LOCAL_TTAG", NODE = "tag_tasktracker", CRON = "0 0 3 1 1 ?";
	static final HttpClient HTTP = HttpClient.newHttpClient();

	/** TTAG.T_LTS_SRC holds the given ids, NAME "n"+id, GEO a point. */
	static void source(int... ids) throws Exception {
		update("CREATE TABLE IF NOT EXISTS TTAG.T_LTS_SRC (ID INT PRIMARY KEY, NAME VARCHAR(50), GEO VARCHAR(50), SHAPE VARCHAR(200))");
		update("DELETE FROM TTAG.T_LTS_SRC");
		for (int id : ids) {
			update("INSERT INTO TTAG.T_LTS_SRC (ID, NAME, GEO) VALUES (?, ?, ?)", id, "n" + id, "30." + id + ",120." + id);
		}
	}

	/** Removes the rows, index and gathers made under this entity/gather code prefix. */
	static void clean(String codePrefix) throws Exception {
		for (Map<String, Object> e : query("SELECT ENTITY_ID ID, ENTITY_CODE CODE FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE LIKE ? UNION ALL "
				+ "SELECT GENTITY_ID, GENTITY_CODE FROM TTAG.T_TAG_ENTITYGATHER WHERE GENTITY_CODE LIKE ?", codePrefix + "%", codePrefix + "%")) {
			for (String t : new String[] { "T_TAG_ENTITYFIELD WHERE ENTITY_ID", "T_TAG_ENTITYDATASET WHERE ENTITY_ID", "T_TAG_GROUP WHERE ENTITY_ID",
					"T_TAG_TAGDEFINE WHERE ENTITY_ID", "T_TAG_ENTITYMAPPING WHERE ENTITY_ID", "T_TAG_ENTITYMAPPING WHERE GENTITY_ID",
					"T_TAG_ENTITYMAPPING_TMP WHERE GENTITY_ID", "T_TAG_ENTITYMAPPING_TMP WHERE ENTITY_ID", "T_TAG_ENTITY WHERE ENTITY_ID", "T_TAG_ENTITYGATHER WHERE GENTITY_ID" }) {
				update("DELETE FROM TTAG." + t + " = ?", e.get("ID"));
			}
		}
		es("DELETE", "/" + codePrefix + "*", null);
	}

	/** Saves an entity over T_LTS_SRC (DATA_TYPE 2, identity ID, point GEO, shape SHAPE) by /entity/save; returns its id. */
	static String saveEntity(String code, String name, String runStatus, String cron, String... more) throws Exception {
		String body = form("ENTITY_CODE", code, "ENTITY_NAME", name, "DATA_TYPE", "2", "DATASOURCE_ID", DS, "DATA_SQL",
				"SELECT ID, NAME, GEO, SHAPE FROM TTAG.T_LTS_SRC", "IDENTITY_CODE", "ID", "IDENTITY_NAME", "ID", "SPACE_CODE", "GEO",
				"SPACE_NAME", "GEO", "SPACE_POLYGON_CODE", "SHAPE", "TASKSTRATEGY", "1", "LTS_RUN_NODE", NODE, "RUNSTATUS", runStatus,
				"SYNC_CRON", cron);
		assertEquals("success", post("/entity/save", body + (more.length > 0 ? "&" + form(more) : "")));
		return (String) query("SELECT ENTITY_ID FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE = ?", code).get(0).get("ENTITY_ID");
	}

	/** Saves a tag by /define/tag/save (tagCode, entityId, status, maintainCron, then any more fields); returns its id. */
	static String saveTag(String code, String entityId, String status, String cron, String... more) throws Exception {
		String body = form("tagName", code + "-name", "tagCode", code, "entityId", entityId, "status", status, "maintainCron", cron,
				"ltsRunNode", NODE);
		assertEquals("success", post("/define/tag/save", body + (more.length > 0 ? "&" + form(more) : "")));
		return (String) query("SELECT TAG_ID FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE = ?", code).get(0).get("TAG_ID");
	}

	/** Maps gather fields to an entity's fields through /doSaveEntityRelate (pairs gatherField, entityField). */
	static void relate(String gid, String entityId, String... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			String r = post("/entity/entity-gather/doSaveEntityRelate", form("gentity_id", gid, "entity_id", entityId,
					"gentity_field_code", pairs[i], "entity_field_code", pairs[i + 1], "batchnum", "b1"));
			assertTrue(r, r.contains("\"_code\":\"1\""));
		}
	}

	/** /doSaveGEntityData adding gather gid (identity GID, fields GID and GNAME) over the given entities. */
	static String saveGather(String gid, String code, String... entityIds) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (String id : entityIds) {
			ids.append("&identity_id=").append(id);
		}
		return post("/entity/entity-gather/doSaveGEntityData", form("gentity_id", gid, "optype", "add", "gentity_code", code, "gentity_name",
				code + "-name", "identity_code", "GID", "identity_name", "GIDN", "taskstrategy", "1", "sync_cron", CRON, "lts_run_node", NODE,
				"runstatus", "1", "field_code", "GID", "field_name", "gid", "field_code", "GNAME", "field_name", "gname", "batchnum", "b1") + ids);
	}

	/** Runs a job as the task tracker does, with the parameters TagJobClientUtil.sendJobScheduler sends. */
	static String execJob(String jobId, String ruleType) {
		Map<String, String> p = new HashMap<String, String>();
		String[] keys = { "dirverclass", "spring.ths.nacos.datasource.driverClassName", "jdbcurl", "spring.ths.nacos.datasource.url", "username",
				"spring.ths.nacos.datasource.username", "password", "spring.ths.nacos.datasource.password", "schemaPublic", "DCP_DB_TPUBLIC_SCHEMA",
				"schemaTag", "DCP_DB_TTAG_SCHEMA", "esSchema", "spring.ths.nacos.es.schema", "esHost", "spring.ths.nacos.es.hosts",
				"es_is_Credential", "jdp.elasticsearch.credential" };
		for (int i = 0; i < keys.length; i += 2) {
			p.put(keys[i], PropertiesUtils.getProperty(keys[i + 1]));
		}
		p.put("jobid", jobId);
		p.put("rule_type", ruleType);
		p.put("timingtype", "hand");
		return new TagExecTasktracker().execJob(p);
	}

	/** The newest task-log row of a job. */
	static Map<String, Object> lastLog(String jobId) throws Exception {
		List<Map<String, Object>> rows = query("SELECT * FROM TTAG.T_TAG_TASKLOG WHERE TASK_ID = ? ORDER BY START_DATE DESC LIMIT 1", jobId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Waits for the job's newest task-log row to end and gives its STATUS. */
	static Object endStatus(String jobId) throws Exception {
		waitFor("job " + jobId + " to end", () -> lastLog(jobId) != null && !Integer.valueOf(0).equals(lastLog(jobId).get("STATUS")));
		return lastLog(jobId).get("STATUS");
	}

	/** The cron job the JobTracker holds under this task id, or null. */
	static Map<String, Object> cronJob(String taskId) throws Exception {
		List<Map<String, Object>> rows = query("SELECT * FROM lts.lts_cron_job_queue WHERE task_id = ?", taskId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	static String es(String method, String path, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200" + path)).header("Content-Type", "application/json");
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A document's source, or null when absent. */
	static JSONObject doc(String index, Object id) throws Exception {
		JSONObject r = JSON.parseObject(es("GET", "/" + index + "/_doc/" + id, null));
		return r.getBooleanValue("found") ? r.getJSONObject("_source") : null;
	}

	static long count(String index) throws Exception {
		es("POST", "/" + index + "/_refresh", null);
		return JSON.parseObject(es("GET", "/" + index + "/_count", null)).getLongValue("count");
	}

	/** Polls up to 60 s. */
	static void waitFor(String what, Callable<Boolean> check) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !Boolean.TRUE.equals(check.call()); Thread.sleep(500)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	/** A WebSocket client of /websocket/{code}, collecting the texts it receives. */
	static List<String> listen(String code) throws Exception {
		List<String> got = new CopyOnWriteArrayList<String>();
		HTTP.newWebSocketBuilder().buildAsync(URI.create(BASE.replace("http", "ws") + "/websocket/" + code), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
				got.add(text.toString());
				ws.request(1);
				return null;
			}
		}).join();
		return got;
	}
}
