/*
 * Checks the range service of four tags on one entity over HTTP, and the saving and reading of a
 * document's tag values against those ranges. The class setup wipes earlier rows and registers a
 * data source that uses the program's own database settings. It then defines an enum tag, a number
 * tag, an SQL-range tag and a service-URL tag, and indexes documents 1 and 2. The first test reads
 * the ranges and stores a custom value on document 2. The second test saves values on document 1.
 */
package ths;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import ths.jdp.util.config.PropertiesUtils;

/** Tag ranges (enum, SQL, service URL; values outside the range) and reading and writing tag values. */
public class EsTagValueApiTest extends EsTestBase {
	/**
	 * Entity code, which is also the index name that docs writes into and clean drops.
	 */
	private static final String E = "t_es_val";
	/**
	 * Each code starts with TESXVAL, the prefix that clean removes and that the SQL tag's range
	 * query matches, so that range lists these four tags.
	 */
	private static final String ENUM = code("VALENUM"), NUM = code("VALNUM"), SQL = code("VALSQL"), URL = code("VALURL");

	@BeforeClass
	public static void data() throws Exception {
		// Removing the entity and the TESXVAL tags first lets the setup run again on a database
		// left over from an earlier run.
		clean(E, "TESXVAL");
		// Deleting before inserting keeps the fixed PKID t_es_ds from colliding with a row from an
		// earlier run.
		update("DELETE FROM TPUBLIC.T_Q_DATASOURCE WHERE PKID = 't_es_ds'");
		// The data source copies the configured datasource properties, so the SQL tag's range
		// query reads the same tag tables this setup writes.
		update("INSERT INTO TPUBLIC.T_Q_DATASOURCE (PKID, NAME, DIRVERCLASS, JDBCURL, USERNAME, PASSWORD) VALUES ('t_es_ds', 'TTAG', ?, ?, ?, ?)",
				PropertiesUtils.getProperty("spring.ths.nacos.datasource.driverClassName"), PropertiesUtils.getProperty("spring.ths.nacos.datasource.url"),
				PropertiesUtils.getProperty("spring.ths.nacos.datasource.username"), PropertiesUtils.getProperty("spring.ths.nacos.datasource.password"));
		String entityId = saveEntity(E, "NAME");
		// rangeType 2 with a JSON list of value/alias pairs gives a fixed enumeration, and
		// range(ENUM) expects exactly these pairs back.
		saveTag(ENUM, "enum tag", entityId, "rangeType", "2", "valueType", "1", "tagValueType", "1",
				"rangeValue", "[{\"value\":\"X\",\"alias\":\"ex\"},{\"value\":\"Y\",\"alias\":\"why\"}]");
		// Same range type with valueType 2 and no list; the second test expects this tag to refuse
		// values that are not numbers.
		saveTag(NUM, "number tag", entityId, "rangeType", "2", "valueType", "2", "tagValueType", "1");
		// rangeType 1 runs the SQL in rangeValue on data source t_es_ds, and its column aliases
		// value and alias become the keys of each answered item.
		saveTag(SQL, "sql tag", entityId, "rangeType", "1", "rangeSourcekey", "t_es_ds",
				"rangeValue", "SELECT TAG_CODE AS value, TAG_NAME AS alias FROM T_TAG_TAGDEFINE WHERE TAG_CODE LIKE 'TESXVAL%' ORDER BY TAG_CODE");
		// rangeType 4 stores only a relative path, which the first test expects to be joined onto
		// the dcp.tag.api.clienturl property.
		saveTag(URL, "url tag", entityId, "rangeType", "4", "rangeValue", "svc/range");
		docs(E, doc("ID", "1", "NAME", "one"), doc("ID", "2", "NAME", "two"));
	}

	/** The JSON array answered, keys sorted and nulls left out */
	private static String range(String path) throws Exception {
		// A bare tag code becomes /tag/range?tagCode=code, while a path starting with "/" is
		// fetched as given. Reserializing with MapSortField orders each object's keys, so
		// {"value":"X","alias":"ex"} compares as {"alias":"ex","value":"X"} whatever order the
		// server used.
		return JSON.toJSONString(JSON.parseArray(get(path.startsWith("/") ? path : "/tag/range?tagCode=" + path)), SerializerFeature.MapSortField);
	}

	@Test
	public void rangesOfEnumSqlAndServiceTagsAndValuesOutsideTheRange() throws Exception {
		assertEquals("[{\"alias\":\"ex\",\"value\":\"X\"},{\"alias\":\"why\",\"value\":\"Y\"}]", range(ENUM));
		// The SQL orders by TAG_CODE, so the tags come back as ENUM, NUM, SQL, URL, since E < N <
		// S < U after the shared prefix.
		assertEquals("[{\"alias\":\"enum tag\",\"value\":\"" + ENUM + "\"},{\"alias\":\"number tag\",\"value\":\"" + NUM + "\"},"
				+ "{\"alias\":\"sql tag\",\"value\":\"" + SQL + "\"},{\"alias\":\"url tag\",\"value\":\"" + URL + "\"}]", range(SQL));
		// A service tag answers one item holding its full URL, not values read from that URL.
		assertEquals("[{\"alias\":\"service-url\",\"value\":\"" + PropertiesUtils.getProperty("dcp.tag.api.clienturl") + "/svc/range\"}]", range(URL));

		// Q is outside the enum range X, Y, yet the custom-value save still answers SUCCESS.
		assertEquals("SUCCESS", get("/api/tagcustom/saveTagCustomValue?" + form("entityCode", E, "tagCode", ENUM, "docId", "2", "customValue", "Q")));
		// The error range lists the values stored outside the declared range, here the Q just
		// written on document 2.
		assertEquals("[{\"value\":\"Q\"}]", range("/tag/error/range?" + form("tagCode", ENUM, "entityCode", E)));
	}

	private static String save(String tagCode, String value) throws Exception {
		// Saves one tag value on document 1 and answers SUCCESS or the reason the value was
		// refused.
		return get("/api/tagcustom/saveTagValue?" + form("entityCode", E, "docId", "1", "tagCode", tagCode, "tagValue", value));
	}

	private static String read(String tagCode) throws Exception {
		// Reads back document 1's stored value for the tag.
		return get("/api/tagcustom/getTagCustomValue?" + form("entityCode", E, "docId", "1", "tagCode", tagCode));
	}

	@Test
	public void tagValuesAreCheckedAgainstRangeAndType() throws Exception {
		assertEquals("SUCCESS", save(ENUM, "X"));
		// W lies outside X and Y, so it is refused with a message that starts with the value, and
		// the read that follows still gives X.
		assertEquals("W：标签值不在值域范围之内！", save(ENUM, "W"));
		assertEquals("X", read(ENUM));
		// The number tag refuses abc with a message that also starts with the value, while 12.5 is
		// accepted.
		assertEquals("abc：数值类型的标签值必须符合数字格式！", save(NUM, "abc"));
		assertEquals("SUCCESS", save(NUM, "12.5"));
		assertEquals("12.5", read(NUM));
		// The custom value "a b" on the service tag is split at the space and reads back as the
		// JSON array ["a","b"].
		assertEquals("SUCCESS", get("/api/tagcustom/saveTagCustomValue?" + form("entityCode", E, "tagCode", URL, "docId", "1", "customValue", "a b")));
		assertEquals("[\"a\",\"b\"]", read(URL));
	}
}
