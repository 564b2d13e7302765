/*
 * Database-backed tests of tag groups and definition trees. Group PATH strings are built on save,
 * rewritten for the whole subtree when a group moves, and rebuilt in bulk. A delete is refused
 * while sub-groups exist and otherwise removes the group's tags and topic links, and the entity,
 * gather and topic trees return the expected parent links. Every created name starts with P, so
 * clean(P) removes leftovers before each test.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Tag groups, the definition home and trees, with their pages. */
public class DbDefineTest extends DbTestBase {
	/**
	 * P starts every code and id the tests create; E is the entity that owns all groups here.
	 */
	private static final String P = "T_DB_D_", E = P + "E";

	@Before
	public void cleanUp() throws Exception {
		clean(P);
		// This runs before each test, so every test starts with the same single entity and no
		// groups.
		entity(E, P + "entity");
	}

	private static String path(String groupId) throws Exception {
		// Reads the stored PATH directly; get(0) throws if the group row does not exist.
		return (String) query("SELECT PATH FROM TTAG.T_TAG_GROUP WHERE GROUP_ID = ?", groupId).get(0).get("PATH");
	}

	@Test
	public void groupPathsFollowSavesAndTheRebuild() throws Exception {
		String a = group(E, P + "A", null), b = group(E, P + "B", a), c = group(E, P + "C", b);
		// A path lists the ancestors from the root, each followed by '#': A alone gives
		// "#root#A#", and C under B under A gives "#root#A#B#C#".
		assertEquals("#root#" + a + "#", path(a));
		assertEquals("#root#" + a + "#" + b + "#" + c + "#", path(c));

		// moving B under another root rewrites B and its sub-group C
		String d = group(E, P + "D", null);
		// Saving B with a new PARENT_ID and name moves it under D; the check on C shows that
		// descendants follow.
		assertEquals("success", post("/define/group/save", "GROUP_ID=" + b + "&GROUP_NAME=" + P + "B2&ENTITY_ID=" + E + "&PARENT_ID=" + d));
		assertEquals("#root#" + d + "#" + b + "#", path(b));
		assertEquals("#root#" + d + "#" + b + "#" + c + "#", path(c));

		// With every PATH cleared, the rebuild endpoint has only the parent links to work from.
		update("UPDATE TTAG.T_TAG_GROUP SET PATH = NULL WHERE ENTITY_ID = ?", E);
		assertEquals("success", get("/define/build-all-group-path?ENTITY_ID=" + E));
		assertEquals("#root#" + a + "#", path(a));
		assertEquals("#root#" + d + "#" + b + "#" + c + "#", path(c));

		// id picks the group whose direct sub-groups are listed; D appears on the page as the
		// parent, while C's name followed by '<' would mean C was listed as a row.
		String list = get("/define/group/list?ENTITY_ID=" + E + "&id=" + d);
		assertTrue(list.contains(P + "B2") && list.contains(P + "D"));
		assertFalse("only the sub-groups of D", list.contains(P + "C<"));
		// One row, because B2 is D's only direct sub-group.
		assertTrue(list.contains("共 1 条"));
		String edit = get("/define/group/edit?id=" + b + "&PARENT_ID=" + d);
		assertTrue(edit.contains("value=\"" + P + "B2\"") && edit.contains("value=\"" + b + "\"") && edit.contains(P + "D"));
	}

	@Test
	public void deleteIsRefusedWhileSubGroupsExistElseRemovesTagsAndTopicLinks() throws Exception {
		String a = group(E, P + "A", null), b = group(E, P + "B", a);
		String t = tag(E, b, P + "T", "1");
		topic(P + "TOPIC", E, "", tagNode(t, 0));

		// A still has B, so the delete is refused with this message and A's row remains.
		assertEquals("当前标签分组还配置有子分组，无法删除！", post("/define/group/delete", "id=" + a));
		assertEquals(1, query("SELECT 1 FROM TTAG.T_TAG_GROUP WHERE GROUP_ID = ?", a).size());

		// B has no sub-groups, so it is deleted together with its tag and that tag's topic link.
		assertEquals("success", post("/define/group/delete", "id=" + b));
		assertTrue(query("SELECT 1 FROM TTAG.T_TAG_GROUP WHERE GROUP_ID = ?", b).isEmpty());
		assertTrue(query("SELECT 1 FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_ID = ?", t).isEmpty());
		assertTrue(query("SELECT 1 FROM TTAG.T_TAG_TOPICTAG WHERE TAG_ID = ?", t).isEmpty());
		// With B gone, A has no sub-groups left and can be deleted.
		assertEquals("success", post("/define/group/delete", "id=" + a));
	}

	/**
	 * Indexes tree nodes by id; if an id appears twice, the last node wins.
	 */
	private static Map<String, JsonNode> byId(String text) throws Exception {
		Map<String, JsonNode> nodes = new HashMap<>();
		for (JsonNode n : json(text)) {
			nodes.put(n.get("id").asText(), n);
		}
		return nodes;
	}

	@Test
	public void entityAndTopicTreesAndTheirPages() throws Exception {
		String a = group(E, P + "A", null), b = group(E, P + "B", a), t = tag(E, b, P + "T", "1");
		Map<String, JsonNode> tree = byId(get("/define/searchEntityTree?ENTITY_ID=" + E + "&TYPE=tag"));
		// Five nodes: the root, the entity, groups A and B, and tag T.
		assertEquals(5, tree.size());
		assertEquals("实体分类", tree.get("root").get("name").asText());
		assertEquals("root", tree.get(E).get("pId").asText());
		assertEquals(E, tree.get(a).get("pId").asText());
		assertEquals(a, tree.get(b).get("pId").asText());
		assertEquals(b, tree.get(t).get("pId").asText());
		assertEquals(P + "T", tree.get(t).get("tagCode").asText());
		// Without TYPE=tag the tree holds groups only, so the tag id does not appear.
		assertFalse("groups only without TYPE=tag", get("/define/searchEntityTree?ENTITY_ID=" + E).contains(t));

		// A gather entity row inserted directly; its tree with hasGather=true must hold two nodes,
		// one of them the gather itself.
		update("INSERT INTO TTAG.T_TAG_ENTITYGATHER (GENTITY_ID, GENTITY_CODE, GENTITY_NAME, SORT_NUM) VALUES (?, ?, ?, 1)", P + "G", "t_db_d_g", P + "gather");
		Map<String, JsonNode> gather = byId(get("/define/searchEntityTree?hasGather=true&ENTITY_ID=" + P + "G"));
		assertEquals(P + "gather", gather.get(P + "G").get("name").asText());
		assertEquals(2, gather.size());

		// The topic wraps the tag in a group node TG, so the topic tree shows TG and the tag's
		// name.
		topic(P + "TOPIC", E, "", groupNode(P + "TG", tagNode(t, 0)));
		assertTrue(get("/define/tag/tree?ENTITY_ID=" + E).contains(P + "B"));
		String topicTree = get("/define/tag/tree?topicCode=" + P + "TOPIC");
		assertTrue(topicTree.contains("主题标签树") && topicTree.contains(P + "TG") && topicTree.contains(P + "T-name"));
		assertTrue(get("/define/tag/tree/checkbox?ENTITY_ID=" + E).contains(P + "T-name"));
		assertTrue(get("/define/tag/tree/checkbox?TOPIC_CODE=" + P + "TOPIC").contains(P + "TG"));

		// The definition home pages list the test entity and the gather by name.
		assertTrue(get("/define/main").contains(P + "entity"));
		assertTrue(get("/define/gmain").contains(P + "gather"));
	}
}
