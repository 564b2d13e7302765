package ths;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Rows the Db* tests share: an entity (no save action without an index and a job), groups and tags saved through the program. */
public abstract class DbTestBase extends WebTestBase {

	protected static JsonNode json(String text) throws Exception {
		return new ObjectMapper().readTree(text);
	}

	protected static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Removes every row a test made under prefix p (codes, names and ids start with it). */
	protected static void clean(String p) throws Exception {
		String like = p + "%";
		update("DELETE FROM TTAG.T_TAG_TOPICTAG WHERE TOPIC_ID IN (SELECT TOPIC_ID FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE LIKE ?)", like);
		update("DELETE FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_TASKLOG WHERE LOG_ID LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_GROUP WHERE ENTITY_ID LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_ENTITY WHERE ENTITY_ID LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_ENTITYGATHER WHERE GENTITY_ID LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_VISITLOG WHERE TAG_CODE LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_EVALUATE WHERE TAG_CODE LIKE ?", like);
		update("DELETE FROM TTAG.T_TAG_DICTIONARY WHERE CATALOG_CODE LIKE ?", like);
		update("DELETE FROM TPUBLIC.T_Q_DATASOURCE WHERE PKID LIKE ?", like);
	}

	protected static void entity(String id, String name) throws Exception {
		update("INSERT INTO TTAG.T_TAG_ENTITY (ENTITY_ID, ENTITY_CODE, ENTITY_NAME, SORT_NUM) VALUES (?, ?, ?, 1)", id, id.toLowerCase(), name);
	}

	/** Saves a group through /define/group/save and gives its new id. */
	protected static String group(String entityId, String name, String parentId) throws Exception {
		post("/define/group/save", "GROUP_NAME=" + name + "&ENTITY_ID=" + entityId + "&PARENT_ID=" + (parentId == null ? "" : parentId) + "&SORT=1");
		return groupId(name);
	}

	protected static String groupId(String name) throws Exception {
		return (String) query("SELECT GROUP_ID FROM TTAG.T_TAG_GROUP WHERE GROUP_NAME = ?", name).get(0).get("GROUP_ID");
	}

	/** Saves an enabled or disabled enum tag (values 1 and 2) through /define/tag/save and gives its new id. */
	protected static String tag(String entityId, String groupId, String code, String status) throws Exception {
		String range = "[{\"value\":\"1\",\"alias\":\"yes\"},{\"value\":\"2\",\"alias\":\"no\"}]";
		post("/define/tag/save", "tagCode=" + code + "&tagName=" + code + "-name&entityId=" + entityId + "&groupId=" + groupId + "&status=" + status
				+ "&rangeType=2&tagValueType=1&sort=1&rangeValue=" + enc(range));
		return (String) query("SELECT TAG_ID FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE = ?", code).get(0).get("TAG_ID");
	}

	protected static String groupNode(String name, String children) {
		return "{\"name\":\"" + name + "\",\"iconSkin\":\"group\",\"children\":[" + children + "]}";
	}

	protected static String tagNode(String tagId, int isSearch) {
		return "{\"id\":\"" + tagId + "\",\"name\":\"n\",\"iconSkin\":\"tag\",\"tagId\":\"" + tagId + "\",\"isSearch\":" + isSearch + "}";
	}

	/** Saves a topic with its tree through /topic/save and gives its new id. */
	protected static String topic(String code, String entityId, String menuId, String tree) throws Exception {
		post("/topic/save", "TOPIC_CODE=" + code + "&TOPIC_NAME=" + code + "-name&ENTITY_ID=" + entityId + "&MENUID=" + menuId + "&HIDE_TOPIC_TREE=" + enc("[" + tree + "]"));
		return (String) query("SELECT TOPIC_ID FROM TTAG.T_TAG_TOPIC WHERE TOPIC_CODE = ?", code).get(0).get("TOPIC_ID");
	}
}
