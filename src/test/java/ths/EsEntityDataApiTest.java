/*
 * Checks the entity endpoints against the index t_es_api, which holds three documents. KIND is an
 * enum tag (A/Alpha, B/Beta), NUM is numeric and FLAG is set on one document. data() saves the
 * entity, a group, the tags and a topic containing KIND through the program, writes the documents,
 * then evicts caches so later reads see the new definitions. api() sends ENTITY_CODE plus extra
 * key-value pairs to /entity/<name> and parses the JSON answer. Tests cover range, exists,
 * value-list and keyword searches, aggregations, the tag list and tree, removal of empty fields,
 * and the pollution-id lookup.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ths.project.datacenter.es.EsDocumentUtil;

/** Entity tags, entity data search and statistics, and document lookup. */
public class EsEntityDataApiTest extends EsTestBase {
	private static final String E = "t_es_api";
	private static final String KIND = code("APIKIND"), NUM = code("APINUM"), FLAG = code("APIFLAG");
	private static String groupId;

	@BeforeClass
	public static void data() throws Exception {
		clean(E, "TESXAPI");
		String entityId = saveEntity(E, "NAME", "CITY");
		post("/define/group/save", form("GROUP_NAME", "t_es_api group", "ENTITY_ID", entityId));
		// The entity has one group at this point, so the first row is its id.
		groupId = (String) query("SELECT GROUP_ID FROM TTAG.T_TAG_GROUP WHERE ENTITY_ID = ?", entityId).get(0).get("GROUP_ID");
		// KIND's id is kept for the topic tree node saved below.
		String kindId = saveTag(KIND, "kind", entityId, "groupId", groupId, "rangeType", "2", "valueType", "1", "tagValueType", "1",
				"rangeValue", "[{\"value\":\"A\",\"alias\":\"Alpha\"},{\"value\":\"B\",\"alias\":\"Beta\"}]");
		saveTag(NUM, "num", entityId, "rangeType", "2", "valueType", "2");
		saveTag(FLAG, "flag", entityId, "rangeType", "2");
		// Document values behind the expected figures: NUM is 10, 30 and 60; KIND is A, B and A;
		// CITY is north, south and north. Only document 1 has FLAG, and document 1's EXTRA is an
		// empty string while document 2's is "x".
		docs(E, doc("ID", "1", "NAME", "alpha river", "CITY", "north", KIND, "A", NUM, 10, FLAG, "yes", "EXTRA", ""),
				doc("ID", "2", "NAME", "beta river", "CITY", "south", KIND, "B", NUM, 30, "EXTRA", "x"),
				doc("ID", "3", "NAME", "gamma lake", "CITY", "north", KIND, "A", NUM, 60));
		// The topic's single group holds KIND. The by-topic count and the topic's tag list page
		// read from it.
		post("/topic/save", form("TOPIC_CODE", E + "_topic", "TOPIC_NAME", "t", "ENTITY_ID", entityId,
				"HIDE_TOPIC_TREE", "[{\"id\":\"g1\",\"iconSkin\":\"group\",\"name\":\"g\",\"children\":[{\"id\":\"n1\",\"iconSkin\":\"tag\","
						+ "\"name\":\"kind\",\"tagId\":\"" + kindId + "\"}]}]"));
		get("/cache/evictAll");
	}

	private static JSONObject api(String name, String... kv) throws Exception {
		return JSON.parseObject(get("/entity/" + name + "?" + form("ENTITY_CODE", E) + "&" + form(kv)));
	}

	/**
	 * Collects the _id of each row in the page's list, in answer order.
	 */
	private static List<String> ids(JSONObject page) {
		List<String> ids = new ArrayList<String>();
		for (Object row : page.getJSONArray("list")) {
			ids.add(((JSONObject) row).getString("_id"));
		}
		return ids;
	}

	@Test
	public void tagsOfEntityWithRangesFlatAndAsTree() throws Exception {
		JSONObject kind = null;
		// Keeps the last entry whose tagCode equals KIND.
		for (Object o : JSON.parseArray(get("/entity/tags?entityCode=" + E))) {
			kind = KIND.equals(((JSONObject) o).getString("tagCode")) ? (JSONObject) o : kind;
		}
		assertEquals(groupId, kind.getString("parentId"));
		// MapSortField orders the keys, so the string comparison does not depend on field order.
		assertEquals("[{\"alias\":\"Alpha\",\"value\":\"A\"},{\"alias\":\"Beta\",\"value\":\"B\"}]",
				JSON.toJSONString(kind.getJSONArray("range"), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
		JSONArray tree = JSON.parseArray(get("/entity/tagtree?entityCode=" + E));
		JSONObject group = tree.getJSONObject(0);
		assertEquals("t_es_api group", group.getString("nodeName"));
		JSONObject child = group.getJSONArray("children").getJSONObject(0);
		assertEquals(KIND, child.getString("tagCode"));
		assertEquals("Beta", child.getJSONArray("range").getJSONObject(1).getString("alias"));
		assertEquals(3, tree.size());

		// saving the entity again shows a group added since, flat and as a tree
		String entityId = (String) query("SELECT ENTITY_ID FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE = ?", E).get(0).get("ENTITY_ID");
		// Adds a group directly by SQL with the entity id as its parent. After the entity is
		// saved, the flat list has 5 entries and the tree has 4 top-level nodes.
		update("INSERT INTO TTAG.T_TAG_GROUP (GROUP_ID, GROUP_NAME, ENTITY_ID, PARENT_ID, SORT) VALUES ('t_es_api_g2', 'g2', ?, ?, 9)", entityId, entityId);
		assertEquals("success", post("/entity/save", form("ENTITY_ID", entityId, "ENTITY_CODE", E, "ENTITY_NAME", E + " entity", "IDENTITY_CODE", "ID", "IDENTITY_NAME", "编号",
				"DATA_TYPE", "1", "FIELD_CODE", "NAME", "FIELD_NAME", "NAME name", "FIELD_CODE", "CITY", "FIELD_NAME", "CITY name")));
		assertEquals(5, JSON.parseArray(get("/entity/tags?entityCode=" + E)).size());
		assertEquals(4, JSON.parseArray(get("/entity/tagtree?entityCode=" + E)).size());
		// The row is removed and caches are evicted so other tests see the original tags.
		update("DELETE FROM TTAG.T_TAG_GROUP WHERE GROUP_ID = 't_es_api_g2'");
		get("/cache/evictAll");
	}

	@Test
	public void searchEntityDataByRangeExistsValueListAndKeyword() throws Exception {
		// "20~70" matches NUM 30 and 60 (ids 2 and 3). "~30" has no lower bound and includes 30
		// (ids 1 and 2). "*" matches documents that have FLAG (id 1). "A$Z" is a value list that
		// matches A (ids 1 and 3), while Z matches nothing.
		assertEquals("[2, 3]", ids(api("searchEntityData", NUM, "20~70", "orderBy", "_id").getJSONObject("page")).toString());
		assertEquals("[1, 2]", ids(api("searchEntityData", NUM, "~30", "orderBy", "_id").getJSONObject("page")).toString());
		assertEquals("[1]", ids(api("searchEntityData", FLAG, "*").getJSONObject("page")).toString());
		assertEquals("[1, 3]", ids(api("searchEntityData", KIND, "A$Z", "orderBy", "_id").getJSONObject("page")).toString());
		// The keyword "river" narrows the A$Z match to document 1.
		JSONObject page = api("searchEntityData", KIND, "A$Z", "keyword", "river").getJSONObject("page");
		assertEquals(1, page.getIntValue("total"));
		assertEquals("alpha river", page.getJSONArray("list").getJSONObject(0).getString("NAME"));
	}

	@Test
	public void statisticsComputedByOpenSearch() throws Exception {
		JSONArray counts = api("searchEntityTagValueGroupCount", "groupField", KIND).getJSONObject("queryResult").getJSONArray("data");
		// Counts per KIND value: A in 2 documents, B in 1.
		assertEquals("[{\"doc_count\":2,\"key\":\"A\"},{\"doc_count\":1,\"key\":\"B\"}]", sorted(counts));
		JSONArray sums = api("searchEntityTagValueGroupStats", "groupField", KIND, "metricsField", NUM, "metricsFun", "sum")
				.getJSONObject("queryResult").getJSONArray("data");
		// NUM summed per KIND value: A is 10+60=70 and B is 30.
		assertEquals("[{\"doc_count\":2,\"key\":\"A\",\"value\":70.0},{\"doc_count\":1,\"key\":\"B\",\"value\":30.0}]", sorted(sums));
		// The average NUM where KIND is A is 70/2 = 35.
		assertEquals(35.0, api("searchEntityTagValueStats", KIND, "A", "metricsField", NUM, "metricsFun", "avg").getJSONObject("queryResult")
				.getDoubleValue("value"), 0.001);

		// Rows come highest NUM first: document 3 (NUM 60) gets 0.6, and the third row, document 1
		// (NUM 10), gets 0.1.
		JSONArray rows = api("searchEntityDataHasTagPercent", "tagPercent", NUM).getJSONObject("page").getJSONArray("list");
		assertEquals("3", rows.getJSONObject(0).getString("_id"));
		assertEquals(0.6, rows.getJSONObject(0).getDoubleValue("tagPercent"), 0.0001);
		assertEquals(0.1, rows.getJSONObject(2).getDoubleValue("tagPercent"), 0.0001);

		// Counts the values of the topic's one tag, KIND.
		JSONObject byTopic = JSON.parseObject(get("/entity/searchEntityTagValueCountByTopic?topicCode=" + E + "_topic"));
		assertEquals("[{\"doc_count\":2,\"key\":\"A\"},{\"doc_count\":1,\"key\":\"B\"}]", sorted(byTopic.getJSONArray("queryResult")));

		assertEquals(1, api("searchEntityFieldValueCount", "countfields", FLAG).getJSONObject("queryResult").getJSONObject("data")
				.getJSONObject(FLAG).getIntValue("value"));
		assertTrue("the topic's tag list page after the topic was read", get("/entity/tag/list?TOPIC_CODE=" + E + "_topic").contains("alpha river"));
		// KIND is present in all 3 documents and FLAG in 1; the counts are returned as strings.
		JSONArray exists = api("searchEntityExistsCount", "countfields", FLAG + "," + KIND).getJSONArray("countlist");
		assertEquals("[{\"key\":\"" + KIND + "\",\"value\":\"3\"},{\"key\":\"" + FLAG + "\",\"value\":\"1\"}]", sorted(exists));

		// groupByFields is itself a JSON string and is parsed again. The CITY and KIND pairs are
		// north/A (documents 1 and 3) and south/B (document 2).
		JSONObject groups = JSON.parseObject(api("searchEntityCountByGroupFields", "groupFields", "CITY," + KIND).getString("groupByFields"));
		assertEquals("[{\"CITY\":\"north\",\"" + KIND + "\":\"A\",\"doc_count\":2},{\"CITY\":\"south\",\"" + KIND + "\":\"B\",\"doc_count\":1}]",
				sorted(groups.getJSONArray("data")));
	}

	private static String sorted(JSONArray array) {
		return JSON.toJSONString(array, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField);
	}

	@Test
	public void emptyStringFieldsAreRemoved() throws Exception {
		// The answer is a message giving the count of empty-string fields (1, document 1's EXTRA)
		// followed by the update result.
		JSONArray answer = JSON.parseArray(get("/entity/removeDocumentAllFieldByEmpty?ENTITY_CODE=" + E + "&timer=0"));
		assertEquals("空串字段个数：1", answer.getString(0));
		assertEquals(1, JSON.parseObject(answer.getString(1)).getIntValue("updated"));
		// Document 1 loses EXTRA, while document 2 keeps its non-empty "x".
		assertFalse(EsDocumentUtil.findDocumentById(E, "1").containsKey("EXTRA"));
		assertEquals("x", EsDocumentUtil.findDocumentById(E, "2").get("EXTRA"));
	}

	@Test
	public void pollutionIdFindsDocumentOrNamesMissingParameter() throws Exception {
		// standenterid selects document 2. Without that parameter, the answer has status 0, no
		// data, and a message naming the parameter.
		JSONObject found = JSON.parseObject(get("/api/ws-tag-pollution/pollution-id?entityCode=" + E + "&standenterid=2"));
		assertEquals(1, found.getIntValue("status"));
		assertEquals("beta river", found.getJSONObject("data").getString("NAME"));
		JSONObject missing = JSON.parseObject(get("/api/ws-tag-pollution/pollution-id?entityCode=" + E));
		assertEquals(0, missing.getIntValue("status"));
		assertNull(missing.get("data"));
		assertTrue(missing.getString("msg"), missing.getString("msg").contains("【standenterid】"));
	}
}
