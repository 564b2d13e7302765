/*
 * Checks topics, which are trees of groups and tags drawn from one entity and saved through
 * /topic/save as JSON built with groupNode and tagNode. makeTags creates enabled tags A and B and
 * a disabled tag OFF once. Before each test, makeTopic deletes and saves the topic again, so every
 * test starts from the tree G1 { A, OFF }, G2 { G3 { B } }. The first test reads the tree, the
 * JSONP form, the menu check and the pages, then deletes a node and the whole topic. The second
 * reads the topic API in its tree, searchable and subtree forms, quick tags from evaluation rows,
 * topics by menu, and a re-save.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Topics, with their pages, and the topic API. */
public class DbTopicTest extends DbTestBase {
	/**
	 * P starts every code this class makes, so clean(P) and the LIKE deletes reach only its rows.
	 */
	private static final String P = "T_DB_T_", E = P + "E", TOPIC = P + "TOPIC";
	/**
	 * The tag ids set by makeTags, used when building tree nodes.
	 */
	private static String a, b, off;

	/** Tags: A and B enabled, OFF disabled. */
	@BeforeClass
	public static void makeTags() throws Exception {
		clean(P);
		entity(E, P + "entity");
		String g = group(E, P + "GROUP", null);
		a = tag(E, g, P + "A", "1");
		b = tag(E, g, P + "B", "1");
		// OFF is saved with status 0 so the answers that leave out disabled tags can be checked
		// against it.
		off = tag(E, g, P + "OFF", "0");
	}

	/** Topic tree: G1 { A (searchable), OFF }, G2 { G3 { B } }. */
	@Before
	public void makeTopic() throws Exception {
		// Evaluation rows come from the second test. Topic tags are deleted before the topic
		// because they are found through the topic's id.
		update("DELETE FROM TTAG.T_TAG_EVALUATE WHERE TAG_CODE LIKE ?", P + "%");
		update("DELETE FROM TTAG.T_TAG_TOPICTAG WHERE TOPIC_ID IN (SELECT TOPIC_ID FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE = ?)", TOPIC);
		update("DELETE FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE = ?", TOPIC);
		// A and OFF are marked searchable and B is not, and B sits two groups deep so that paths
		// and pruning can be checked.
		topic(TOPIC, E, P + "MENU", groupNode("G1", tagNode(a, 1) + "," + tagNode(off, 1)) + "," + groupNode("G2", groupNode("G3", tagNode(b, 0))));
	}

	/**
	 * Keys each node by "name", or by "nodeName" when there is no name. A repeated name overwrites
	 * the earlier node, so map sizes count distinct names.
	 */
	private static Map<String, JsonNode> byName(JsonNode nodes) {
		Map<String, JsonNode> map = new HashMap<>();
		for (JsonNode n : nodes) {
			map.put(n.path("name").asText(n.path("nodeName").asText()), n);
		}
		return map;
	}

	@Test
	public void topicSaveTreeCheckMenuAndDelete() throws Exception {
		String id = (String) query("SELECT TOPIC_ID FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE = ?", TOPIC).get(0).get("TOPIC_ID");
		Map<String, JsonNode> tree = byName(json(get("/topic/tree?topicCode=" + TOPIC)));
		// The six nodes are G1, A, OFF, G2, G3 and B; this tree includes the disabled OFF.
		assertEquals(6, tree.size());
		String g2 = tree.get("G2").get("id").asText(), g3 = tree.get("G3").get("id").asText();
		assertEquals(g2, tree.get("G3").get("pId").asText());
		JsonNode nb = tree.get(P + "B-name");
		assertEquals(g3, nb.get("pId").asText());
		// The path lists ancestor group ids from the root down: G2's id, then G3's id.
		assertEquals("/" + g2 + "/" + g3, nb.get("path").asText());
		assertEquals(P + "B", nb.get("tagCode").asText());
		assertEquals("0", nb.get("isSearch").asText());
		assertEquals("1", tree.get(P + "A-name").get("isSearch").asText());
		// The sort numbers follow a depth-first walk of the saved tree: G1 is 1, A 2, OFF 3, G2 4,
		// G3 5 and B 6.
		assertEquals("sorted in visit order", "1,2,3,4,5,6", String.join(",",
				tree.get("G1").get("sort").asText(), tree.get(P + "A-name").get("sort").asText(), tree.get(P + "OFF-name").get("sort").asText(),
				tree.get("G2").get("sort").asText(), tree.get("G3").get("sort").asText(), nb.get("sort").asText()));

		String jsonp = get("/topic/treeJsonp?topicCode=" + TOPIC + "&jsonpCallback=" + enc("cb</script><b>(1);x"));
		// The expected prefix shows that every character other than letters and digits is removed
		// from the callback name before it wraps the array.
		assertTrue(jsonp, jsonp.startsWith("cbscriptb1x([{") && jsonp.endsWith("])"));
		// The JSON array is taken from between the first '(' and the closing ')'.
		assertEquals(6, json(jsonp.substring(jsonp.indexOf('(') + 1, jsonp.length() - 1)).size());

		// The menu id is already held by this topic, so it is refused unless TOPIC_ID names the
		// topic that holds it. An unused menu id passes.
		assertEquals("error", get("/topic/checkmenuid?MENUID=" + P + "MENU"));
		assertEquals("success", get("/topic/checkmenuid?MENUID=" + P + "MENU&TOPIC_ID=" + id));
		assertEquals("success", get("/topic/checkmenuid?MENUID=" + P + "FREE"));

		String list = get("/topic/list?TOPIC_NAME=" + TOPIC);
		assertTrue(list.contains(TOPIC + "-name") && list.contains(P + "MENU") && list.contains(P + "entity") && list.contains("共 1 条"));
		String edit = get("/topic/edit?TOPIC_ID=" + id);
		assertTrue(edit.contains("编辑主题") && edit.contains("value=\"" + TOPIC + "\"") && edit.contains("value=\"" + P + "MENU\""));
		String tags = get("/topic/tag/list?topicCode=" + TOPIC + "&pId=" + g2);
		// Listing under G2 gives its subtree, G3 and B, but not A from G1.
		assertTrue(tags.contains(P + "B-name") && tags.contains("G3") && !tags.contains(P + "A-name"));
		String main = get("/topic/main?topicCode=" + TOPIC);
		assertTrue(main.contains("'" + TOPIC + "'") && main.contains(P + "entity"));

		// tagslist gives the six tree nodes minus the disabled OFF.
		assertEquals(5, json(get("/topic/tagslist?topicCode=" + TOPIC)).size());
		// Deleting B's node removes it from the tree (6 to 5) and from the tag list (5 to 4).
		assertEquals("success", post("/topic/deletetopictag", "id=" + nb.get("id").asText()));
		assertEquals(5, json(get("/topic/tree?topicCode=" + TOPIC)).size());
		assertEquals("cached tag list follows the delete", 4, json(get("/topic/tagslist?topicCode=" + TOPIC)).size());
		assertTrue(get("/topic/tags?topicCode=" + TOPIC).contains(TOPIC));
		assertEquals("success", post("/topic/delete", "id=" + id));
		// After the topic is deleted, /topic/tags answers an empty string and the tree answers
		// "[]".
		assertEquals("deleted topic no longer answered", "", get("/topic/tags?topicCode=" + TOPIC));
		assertTrue(query("SELECT 1 FROM TTAG.T_TAG_TOPIC WHERE TOPIC_ID = ?", id).isEmpty());
		assertTrue(query("SELECT 1 FROM TTAG.T_TAG_TOPICTAG WHERE TOPIC_ID = ?", id).isEmpty());
		assertEquals("[]", get("/topic/tree?topicCode=" + TOPIC));
	}

	@Test
	public void topicApiGivesTagsAsTreePrunedQuickTagsAndTopicsByMenu() throws Exception {
		// With istree=true, children are nested, so only G1 and G2 are at the top level.
		JsonNode topic = json(get("/topic/tags?topicCode=" + TOPIC + "&istree=true"));
		assertEquals(TOPIC + "-name", topic.get("topicName").asText());
		Map<String, JsonNode> top = byName(topic.get("tags"));
		assertEquals(top.toString(), 2, top.size());
		JsonNode g1 = top.get("G1").get("children");
		assertEquals("disabled tag left out", 1, g1.size());
		assertEquals(P + "A", g1.get(0).get("tagCode").asText());
		// The range comes from the tag's saved value list, whose first alias is "yes".
		assertEquals("yes", g1.get(0).get("range").get(0).get("alias").asText());
		assertEquals(P + "B", top.get("G2").get("children").get(0).get("children").get(0).get("tagCode").asText());

		// isSearch=1 removes groups that hold no searchable tag. G2 and G3 hold only B, which is
		// saved with isSearch 0.
		Map<String, JsonNode> search = byName(json(get("/topic/tags?topicCode=" + TOPIC + "&istree=true&isSearch=1")).get("tags"));
		assertEquals("G2 and G3 hold no searchable tag", "[G1]", search.keySet().toString());
		assertEquals("groups and enabled tags", 5, json(get("/topic/tagslist?topicCode=" + TOPIC)).size());
		String g3 = byName(json(get("/topic/tree?topicCode=" + TOPIC))).get("G3").get("id").asText();
		// nodePids set to G3's id gives G3 and its tag B. The names are sorted so the comparison
		// is stable.
		assertEquals("[G3, " + P + "B-name]", byName(json(get("/topic/tags?topicCode=" + TOPIC + "&nodePids=" + g3)).get("tags")).keySet().stream().sorted().toList().toString());

		String ins = "INSERT INTO TTAG.T_TAG_EVALUATE (PERIOD, TAG_CODE, TAG_VALUE, TAG_ALIAS, TOPIC_CODE, VISIT_COUNT) VALUES (?, ?, '1', 'yes', ?, ?)";
		// In period 3, A has 5 visits, B 9 and OFF 50; A also has 70 in period 1. Quick tags give
		// B (9) then A (5): OFF is left out as disabled, and the period 1 row is not counted,
		// otherwise A would lead.
		update(ins, "3", P + "A", TOPIC, 5);
		update(ins, "3", P + "B", TOPIC, 9);
		update(ins, "3", P + "OFF", TOPIC, 50);
		update(ins, "1", P + "A", TOPIC, 70);
		JsonNode quick = json(get("/topic/quicktags?topicCode=" + TOPIC));
		assertEquals(2, quick.size());
		assertEquals(P + "B", quick.get(0).get("tagCode").asText());
		assertEquals(5, quick.get(1).get("visitCount").asInt());
		// topNum limits the number of quick tags returned.
		assertEquals(1, json(get("/topic/quicktags?topicCode=" + TOPIC + "&topNum=1")).size());

		// The entity code is the lowercase id that entity() stores. The answer maps each menu id
		// to its topic code, and a menu id with no topic gives an empty object.
		assertEquals("{\"" + P + "MENU\":\"" + TOPIC + "\"}", get("/topic/topics?entityCode=" + E.toLowerCase()));
		assertEquals("{}", get("/topic/topics?entityCode=" + E.toLowerCase() + "&menuId=other"));
		assertEquals(6, json(get("/topic/tag/tree?topicCode=" + TOPIC)).size());

		// saving the topic again replaces its tree and the cached answers
		String id = (String) query("SELECT TOPIC_ID FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE = ?", TOPIC).get(0).get("TOPIC_ID");
		// Saving with the existing TOPIC_ID replaces the tree with G9 { B }. The next read shows
		// only G9, so the earlier cached tree answer is not served.
		post("/topic/save", "TOPIC_ID=" + id + "&TOPIC_CODE=" + TOPIC + "&HIDE_TOPIC_TREE=" + enc("[" + groupNode("G9", tagNode(b, 1)) + "]"));
		JsonNode g9 = json(get("/topic/tags?topicCode=" + TOPIC + "&istree=true")).get("tags");
		assertEquals(1, g9.size());
		assertEquals(P + "B", g9.get(0).get("children").get(0).get("tagCode").asText());
	}
}
