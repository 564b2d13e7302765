/*
 * Database-backed tests of the dictionary editor and the data-source pickers. The dictionary test
 * saves, updates, checks code clashes, lists, edits, opens and deletes rows of one catalog. The
 * picker test registers the application's own database as a data source and walks its schemas,
 * tables and columns, including the columns of a SQL statement. All rows use the prefix P, so
 * clean(P) removes leftovers before each test.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import ths.jdp.util.config.PropertiesUtils;

/** Data-source pickers and the dictionary, with their pages. */
public class DbDictionaryDataSourceTest extends DbTestBase {
	/**
	 * CAT is the dictionary catalog code and DS the data-source id used by all the steps below.
	 */
	private static final String P = "T_DB_S_", CAT = P + "CAT", DS = P + "DS";

	@Before
	public void cleanUp() throws Exception {
		clean(P);
	}

	private static String pkcode(String code) throws Exception {
		// Looks up the generated key of a code in the test catalog; get(0) throws if the code is
		// absent.
		return (String) query("SELECT PKCODE FROM TTAG.T_TAG_DICTIONARY WHERE CATALOG_CODE = ? AND CODE = ?", CAT, code).get(0).get("PKCODE");
	}

	@Test
	public void dictionarySaveCheckCodeAndDelete() throws Exception {
		// A new row has no pkcode, so the save inserts it and answers with code 1 and a message.
		String saved = post("/dictionary/dictionary_manager_save", "catalog_code=" + CAT + "&catalog_name=cat&code=C1&name=first&sort=2&remark=r1");
		assertEquals("{\"_code\":1,\"_msg\":\"保存成功！\"}", saved);
		post("/dictionary/dictionary_manager_save", "catalog_code=" + CAT + "&catalog_name=cat&code=C2&name=second&sort=1");
		String pk1 = pkcode("C1"), pk2 = pkcode("C2");
		// Lower-casing the key leaves it unchanged, so the generated key has no upper-case
		// letters.
		assertEquals("new rows get a lower-case uuid", pk1.toLowerCase(), pk1);
		// Sending pkcode makes this save an update; the remark is not sent, and the row check
		// below shows the stored r1 is kept.
		post("/dictionary/dictionary_manager_save", "pkcode=" + pk1 + "&catalog_code=" + CAT + "&code=C1&name=renamed&sort=3");
		List<?> rows = query("SELECT NAME, SORT, REMARK FROM TTAG.T_TAG_DICTIONARY WHERE CATALOG_CODE = ? ORDER BY CODE", CAT);
		// Rows come back ordered by code: C1 renamed with sort 3 and its remark kept, then C2 with
		// no remark.
		assertEquals("[{NAME=renamed, SORT=3, REMARK=r1}, {NAME=second, SORT=1, REMARK=null}]", rows.toString());

		// checkcode answers error when the code already exists in the catalog and success when it
		// does not; passing a row's own pkcode leaves that row out of the check.
		assertEquals("error", get("/dictionary/dictionary_manager_checkcode?catalog_code=" + CAT + "&code=C1"));
		assertEquals("success", get("/dictionary/dictionary_manager_checkcode?catalog_code=" + CAT + "&code=C9"));
		assertEquals("own row is not a clash", "success", get("/dictionary/dictionary_manager_checkcode?catalog_code=" + CAT + "&code=C1&pkcode=" + pk1));

		String list = get("/dictionary/dictionary_manager_list?catalog_code=" + CAT);
		assertTrue(list.contains("共 2 条") && list.contains(">renamed<") && list.contains(">second<") && list.contains(pk2));
		String edit = get("/dictionary/dictionary_manager_edit?pkcode=" + pk1);
		assertTrue(edit.contains("编辑字典") && edit.contains("value=\"renamed\"") && edit.contains("value=\"" + pk1 + "\""));
		String open = get("/dictionary/dictionary_manager_open?catalog_code=" + CAT);
		// The open page carries each row's code and name as data attributes, so C2's code and C1's
		// new name both appear.
		assertTrue(open.contains("data-code=\"C2\"") && open.contains("data-name=\"renamed\""));

		// id takes a comma-separated list; deleting an already removed key afterwards answers
		// error.
		assertEquals("success", post("/dictionary/dictionary_manager_delete", "id=" + pk1 + "," + pk2));
		assertTrue(query("SELECT 1 FROM TTAG.T_TAG_DICTIONARY WHERE CATALOG_CODE = ?", CAT).isEmpty());
		assertEquals("nothing left to delete", "error", post("/dictionary/dictionary_manager_delete", "id=" + pk1));
	}

	/**
	 * Matches ids ignoring case and fails the test with the whole node list if none matches; later
	 * steps read the id back from the found node so they use the server's own spelling.
	 */
	private static JsonNode find(JsonNode nodes, String id) {
		for (JsonNode n : nodes) {
			if (n.get("id").asText().equalsIgnoreCase(id)) {
				return n;
			}
		}
		throw new AssertionError(id + " not in " + nodes);
	}

	/**
	 * Collects node names in response order, so column lists can be compared as ordered lists.
	 */
	private static List<String> names(JsonNode nodes) {
		List<String> list = new ArrayList<>();
		nodes.forEach(n -> list.add(n.get("name").asText()));
		return list;
	}

	@Test
	public void pickersReadSchemasTablesAndColumnsOfTheDataSource() throws Exception {
		// The data source points at the same database the application uses, so the pickers read
		// real schemas and tables.
		update("INSERT INTO TPUBLIC.T_Q_DATASOURCE (PKID, NAME, DIRVERCLASS, JDBCURL, USERNAME, PASSWORD) VALUES (?, ?, ?, ?, ?, ?)", DS, P + "Source",
				PropertiesUtils.getProperty("spring.ths.nacos.datasource.driverClassName"), PropertiesUtils.getProperty("spring.ths.nacos.datasource.url"),
				PropertiesUtils.getProperty("spring.ths.nacos.datasource.username"), PropertiesUtils.getProperty("spring.ths.nacos.datasource.password"));
		JsonNode sources = json(get("/tag-common/datasourceZtreeStr"));
		assertEquals("root", find(sources, DS).get("pId").asText());
		// Both the id and the name must come back exactly as inserted.
		assertEquals("id and name keep their letters", DS + " " + P + "Source", find(sources, DS).get("id").asText() + " " + find(sources, DS).get("name").asText());
		assertEquals("所有数据源", find(sources, "root").get("name").asText());

		JsonNode schemas = json(get("/tag-common/getDataSourceSchema?pkid=" + DS));
		String ttag = find(schemas, "TTAG").get("id").asText();
		// Each schema has child nodes with the ids schema.TABLE and schema.VIEW, whose parent is
		// the schema.
		assertEquals("表", find(schemas, ttag + ".TABLE").get("name").asText());
		assertEquals(ttag, find(schemas, ttag + ".VIEW").get("pId").asText());

		JsonNode tables = json(get("/tag-common/getDataSourceTable?pkid=" + DS + "&id=" + ttag + ".TABLE"));
		String group = find(tables, ttag + ".T_TAG_GROUP").get("id").asText();
		assertEquals(ttag + ".TABLE", find(tables, group).get("pId").asText());
		// The table count must equal information_schema's count of base tables in TTAG, so views
		// are not listed under TABLE.
		assertEquals(query("SELECT COUNT(*) N FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'TTAG' AND TABLE_TYPE = 'BASE TABLE'").get(0).get("N").toString(),
				String.valueOf(tables.size()));

		JsonNode columns = json(get("/tag-common/getDataSourceTableColumn?pkid=" + DS + "&tablename=" + group));
		// The first column node is the table itself, and it is the parent of every column, as the
		// PATH check shows.
		assertEquals(group, columns.get(0).get("name").asText());
		assertTrue(names(columns).containsAll(List.of("GROUP_ID", "GROUP_NAME", "PARENT_ID", "PATH", "SORT")));
		assertEquals(columns.get(0).get("id").asText(), find(columns, "PATH").get("pId").asText());
		// DATA_TYPE=2 reads columns from a SQL statement; the aliases come back as written, after
		// a "所有列" root node.
		JsonNode sqlColumns = json(get("/tag-common/getDataSourceTableColumn?pkid=" + DS + "&DATA_TYPE=2&DATA_SQL="
				+ enc("SELECT GROUP_ID AS GID, PATH FROM TTAG.T_TAG_GROUP")));
		assertEquals(List.of("所有列", "GID", "PATH"), names(sqlColumns));

		assertTrue(get("/tag-common/data-source-selected").contains("选择数据源"));
		// The selection pages write the pkid and the table name into their script.
		assertTrue(get("/tag-common/data-source-table-selected?pkid=" + DS).contains("pkid = '" + DS + "'"));
		String pick = get("/tag-common/data-source-table-column-selected?pkid=" + DS + "&DATA_TYPE=1&tablename=" + group);
		assertTrue(pick.contains("pkid: '" + DS + "'") && pick.contains("tablename: '" + group + "'"));
		// The uuid endpoint gives 32 upper-case hex characters, the same shape
		// CommUtil.getCreatePKID produces.
		assertTrue(get("/tag-common/uuid").matches("[0-9A-F]{32}"));
	}
}
