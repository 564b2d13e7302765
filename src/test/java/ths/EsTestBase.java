package ths;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.EsIndexUtil;

/** Entities, tags and documents for the OpenSearch tests, made through the program's own save actions. */
public abstract class EsTestBase extends WebTestBase {

	/** A tag code of 32 upper-case letters and digits, as the entity APIs recognise tag fields. */
	protected static String code(String name) {
		return ("TESX" + name + "00000000000000000000000000000000").substring(0, 32);
	}

	/** Removes the rows and the index of this entity and the tags whose codes start with tagPrefix. */
	protected static void clean(String entityCode, String tagPrefix) throws Exception {
		String ids = "SELECT ENTITY_ID FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE = ?";
		update("DELETE FROM TTAG.T_TAG_TOPICTAG WHERE TOPIC_ID IN (SELECT TOPIC_ID FROM TTAG.T_TAG_TOPIC WHERE ENTITY_ID IN (" + ids + "))", entityCode);
		for (String table : new String[] { "T_TAG_TOPIC", "T_TAG_GROUP", "T_TAG_ENTITYFIELD", "T_TAG_COUNT", "T_TAG_TAGDEFINE" }) {
			update("DELETE FROM TTAG." + table + " WHERE ENTITY_ID IN (" + ids + ")", entityCode);
		}
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE LIKE ?", tagPrefix + "%");
		update("DELETE FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE = ?", entityCode);
		EsIndexUtil.delIndex(entityCode);
	}

	/** /entity/save of an entity with identity field ID and the given fields; answers its ENTITY_ID. */
	protected static String saveEntity(String code, String... fields) throws Exception {
		StringBuilder body = new StringBuilder(form("ENTITY_CODE", code, "ENTITY_NAME", code + " entity", "IDENTITY_CODE", "ID", "IDENTITY_NAME", "编号", "DATA_TYPE", "1"));
		for (String f : fields) {
			body.append('&').append(form("FIELD_CODE", f, "FIELD_NAME", f + " name"));
		}
		assertEquals("success", post("/entity/save", body.toString()));
		return (String) query("SELECT ENTITY_ID FROM TTAG.T_TAG_ENTITY WHERE ENTITY_CODE = ?", code).get(0).get("ENTITY_ID");
	}

	/** /define/tag/save of an enabled tag; answers its TAG_ID. */
	protected static String saveTag(String code, String name, String entityId, String... more) throws Exception {
		String[] kv = Arrays.copyOf(new String[] { "tagCode", code, "tagName", name, "entityId", entityId, "status", "1" }, 8 + more.length);
		System.arraycopy(more, 0, kv, 8, more.length);
		assertEquals("success", post("/define/tag/save", form(kv)));
		return (String) query("SELECT TAG_ID FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE = ?", code).get(0).get("TAG_ID");
	}

	protected static Map<String, Object> doc(Object... kv) {
		Map<String, Object> doc = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			doc.put((String) kv[i], kv[i + 1]);
		}
		return doc;
	}

	/** Writes entity documents (id = field ID) the way the entity load job does. */
	@SafeVarargs
	protected static void docs(String index, Map<String, Object>... rows) throws Exception {
		EsDocumentUtil.addOrUpdateEntityByBulk(index, "ID", Arrays.asList(rows), new HashMap<String, Object>());
	}
}
