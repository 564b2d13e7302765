/*
 * Follows one SQL entity from save through its pages, a manual run, a copy and a delete. Saving
 * with CRON and a data set creates the field rows, the index mapping and a cron job with rule_type
 * 3. runJob loads the source rows into the index, and copy duplicates the fields and the data set.
 * Delete is refused while a group or a tag points at the entity; once allowed, it removes the
 * rows, the index and the job. Each step relies on what the one before left.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Entities, their index, fields, LTS job, copy, delete and run, and their pages. */
public class LtsEntityJobTest extends LtsTestBase {

	/**
	 * Returns the entity's field codes, comma-joined in code order. When no field row is left,
	 * GROUP_CONCAT yields NULL, which the + "" turns into the string "null".
	 */
	private static String fields(String id) throws Exception {
		return query("SELECT GROUP_CONCAT(FIELD_CODE ORDER BY FIELD_CODE) F FROM TTAG.T_TAG_ENTITYFIELD WHERE ENTITY_ID = ?", id).get(0).get("F") + "";
	}

	@Test
	public void entitySaveCopyRunAndDelete() throws Exception {
		clean("t_lts_ent");
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE = 'T_LTS_E1'");
		source(1, 2);
		String id = saveEntity("t_lts_ent", "LtsEnt", "1", CRON, "DATASET_ID", "DS1", "DATASET_NAME", "Dataset one");
		// The identity column and the point column are not stored as fields, leaving NAME and
		// SHAPE.
		assertEquals("the SQL's columns less identity and point", "NAME,SHAPE", fields(id));
		assertEquals("Dataset one", query("SELECT DATASET_NAME FROM TTAG.T_TAG_ENTITYDATASET WHERE ENTITY_ID = ?", id).get(0).get("DATASET_NAME"));
		// The mapping is read from the search engine itself to see the types the save gave GEO and
		// SHAPE.
		JSONObject props = JSON.parseObject(es("GET", "/t_lts_ent/_mapping", null)).getJSONObject("t_lts_ent").getJSONObject("mappings")
				.getJSONObject("properties");
		assertEquals("geo_point", props.getJSONObject("GEO").getString("type"));
		assertEquals("geo_shape", props.getJSONObject("SHAPE").getString("type"));
		Map<String, Object> job = cronJob(id);
		assertEquals(CRON, job.get("cron_expression"));
		// rule_type 3 marks an entity job; the tag tests expect 2 and the gather tests expect 4.
		assertTrue(job.get("ext_params").toString().contains("\"rule_type\":\"3\""));

		String list = get("/entity/listmx?ENTITY_NAME=LtsEnt");
		assertTrue(list.contains("<td>LtsEnt</td><td>t_lts_ent</td><td>SQL</td>") && list.contains(CRON));
		assertTrue(get("/entity/list").contains("<b>LtsEnt</b><br>t_lts_ent<br>"));
		String edit = get("/entity/edit?ENTITY_ID=" + id);
		assertTrue(edit.contains("value=\"NAME\"") && edit.contains("value=\"Dataset one\"") && edit.contains("<option value=\"" + NODE + "\">"));

		// An unknown entity id answers error.
		assertEquals("error", post("/entity/runJob", "id=t_lts_none"));
		assertEquals("任务提交完毕！", post("/entity/runJob", "id=" + id));
		// The submitted run finishes later, so the test polls until document 2 exists and has its
		// GEO point.
		waitFor("the run to load the table and its points", () -> doc("t_lts_ent", 2) != null && doc("t_lts_ent", 2).getString("GEO") != null);
		assertEquals("n2", doc("t_lts_ent", 2).getString("NAME"));
		// The point comes back as the string "lat,lon" of source row 2.
		assertEquals("30.2,120.2", doc("t_lts_ent", 2).getString("GEO"));

		assertEquals("success", post("/entity/copy", "ENTITY_ID=" + id));
		// The copy gets _copy appended to both its code and its name.
		String copyId = query("SELECT ENTITY_ID FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE = 't_lts_ent_copy' AND ENTITY_NAME = 'LtsEnt_copy'").get(0)
				.get("ENTITY_ID").toString();
		assertEquals("NAME,SHAPE", fields(copyId));
		assertEquals(1, query("SELECT * FROM TTAG.T_TAG_ENTITYDATASET WHERE ENTITY_ID = ? AND DATASET_ID = 'DS1'", copyId).size());

		assertEquals("success", post("/define/group/save", form("GROUP_NAME", "LtsGroup", "ENTITY_ID", id)));
		// A group still on the entity blocks the delete.
		assertEquals("当前实体还配置有标签分组或标签，无法删除！", post("/entity/delete", "id=" + id));
		assertEquals("success", post("/define/group/delete", "id=" + query("SELECT GROUP_ID FROM TTAG.T_TAG_GROUP WHERE ENTITY_ID = ?", id).get(0).get("GROUP_ID")));
		String tagId = saveTag("T_LTS_E1", id, "0", "", "ruleType", "2");
		// A tag belonging to no group blocks the delete as well, so both must be removed before it
		// succeeds.
		assertEquals("a tag with no group", "当前实体还配置有标签分组或标签，无法删除！", post("/entity/delete", "id=" + id));
		assertEquals("success", post("/define/tag/delete", "id=" + tagId));
		assertEquals("success", post("/entity/delete", "id=" + id));
		assertTrue(query("SELECT * FROM TTAG.T_TAG_ENTITY WHERE ENTITY_ID = ?", id).isEmpty());
		assertEquals("null", fields(id));
		assertTrue(es("GET", "/t_lts_ent", null).contains("index_not_found_exception"));
		// Cancelling the cron job is not immediate, hence the wait.
		waitFor("the cron job to be cancelled", () -> cronJob(id) == null);
	}
}
