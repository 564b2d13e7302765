/*
 * Checks the pages for tagging entity data and for tag coverage and error counts, on the index
 * t_es_tag with four documents. COLOR takes one value from X and Y, and MARK takes several values.
 * Document 3 holds COLOR Z, which is outside the range, and document 4 has no COLOR. These two
 * documents drive the error list and the 3-of-4 coverage figure.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ths.project.datacenter.es.EsDocumentUtil;

/** Tagging entity data (list, edit, save, error list) and tag coverage and error values, with their pages. */
public class EsEntityTagPageTest extends EsTestBase {
	private static final String E = "t_es_tag";
	private static final String COLOR = code("TAGCOLOR"), MARK = code("TAGMARK");
	private static String entityId;

	@BeforeClass
	public static void data() throws Exception {
		clean(E, "TESXTAG");
		entityId = saveEntity(E, "NAME");
		saveTag(COLOR, "colour", entityId, "ruleType", "3", "rangeType", "2", "valueType", "1", "tagValueType", "1",
				"rangeValue", "[{\"value\":\"X\",\"alias\":\"ex\"},{\"value\":\"Y\",\"alias\":\"why\"}]");
		// MARK is saved with tagValueType 2, and the save in the first test turns "P$Q" into a
		// two-element list.
		saveTag(MARK, "marks", entityId, "ruleType", "3", "rangeType", "2", "valueType", "1", "tagValueType", "2");
		docs(E, doc("ID", "1", "NAME", "red apple", COLOR, "X"), doc("ID", "2", "NAME", "green apple", COLOR, "Y"),
				doc("ID", "3", "NAME", "red cherry", COLOR, "Z"), doc("ID", "4", "NAME", "plain pear"));
		get("/cache/evictAll");
	}

	@Test
	public void tagListEditSaveAndErrorList() throws Exception {
		// "X$Z" with the keyword apple keeps only red apple: green apple's Y is not in the list,
		// and red cherry fails the keyword.
		String list = get("/entity/tag/list?" + form("ENTITY_ID", entityId, "tagCode", COLOR, "tagValue", "X$Z", "keyword", "apple"));
		assertTrue(list, list.contains("red apple"));
		assertFalse(list.contains("green apple"));
		assertFalse(list.contains("red cherry"));

		String edit = get("/entity/tag/edit?" + form("ENTITY_ID", entityId, "id", "2"));
		assertTrue(edit, edit.contains("green apple") && edit.contains("name=\"" + MARK + "\""));
		assertEquals("success", post("/entity/tag/save", form("ENTITY_ID", entityId, "id", "2", MARK, "P$Q")));
		Map<String, Object> doc = EsDocumentUtil.findDocumentById(E, "2");
		// The document stores the two values as a list and keeps its other fields. The edit form
		// shows the values joined with $ again.
		assertEquals("[\"P\",\"Q\"]", doc.get(MARK).toString());
		assertEquals("green apple", doc.get("NAME"));
		assertTrue(get("/entity/tag/edit?" + form("ENTITY_ID", entityId, "id", "2")).contains("value=\"P$Q\""));

		String errors = get("/entity/tag/error/list?" + form("ENTITY_ID", entityId, "tagCode", COLOR, "searchType", "error"));
		// The error list shows documents whose COLOR is outside the range, here red cherry with Z.
		assertTrue(errors, errors.contains("red cherry") && errors.contains("错误值：Z"));
		assertFalse(errors.contains("red apple"));
	}

	@Test
	public void coverageAndErrorCountsAreStoredAndListed() throws Exception {
		assertEquals("success", post("/tagcount/runTagCount", "entityId=" + entityId));
		Map<String, Object> count = query("SELECT * FROM TTAG.T_TAG_COUNT WHERE ENTITY_ID = ? AND DATA_TYPE = 'count' AND TAG_CODE = ?", entityId, COLOR).get(0);
		// Three of the four documents have COLOR, which is 75 percent.
		assertEquals("3/4 75", count.get("DATA_COUNT") + "/" + count.get("DATA_TOTAL") + " " + count.get("DATA_PER"));
		String page = get("/tagcount/list?entityId=" + entityId);
		assertTrue(page, page.contains("<td>colour</td><td>" + COLOR + "</td><td>3</td><td>4</td><td>75</td>"));

		assertEquals("success", post("/tagcount/runErrorCount", "entityId=" + entityId));
		// Only COLOR gets an error row, with one bad value (document 3's Z).
		assertEquals("[{TAG_CODE=" + COLOR + ", DATA_COUNT=1}]",
				query("SELECT TAG_CODE, DATA_COUNT FROM TTAG.T_TAG_COUNT WHERE ENTITY_ID = ? AND DATA_TYPE = 'error'", entityId).toString());
		page = get("/tagcount/errorvaluelist?entityId=" + entityId);
		assertTrue(page, page.contains("<td>colour</td><td>" + COLOR + "</td><td>1</td>"));
	}
}
