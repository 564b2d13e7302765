/*
 * Checks the evaluation list, the home page figures, the job and visit logs and the tag data API
 * against one entity holding a chain of three groups (GA above GB above GC) with one tag in each.
 * Every code, name and id here starts with the prefix T_DB_L_. makeTags builds the tree once
 * through the program's save endpoints, and cleanLogs clears visit, evaluation and task log rows
 * before each test. Tests add rows either by SQL insert or through visits(), then read HTML pages
 * or JSON answers. The helpers cells, times and codes turn those answers into lists for
 * comparison.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Evaluation, home page, job logs and visit logs, with their pages, and the tag data API. */
public class DbLogHomeTest extends DbTestBase {
	/**
	 * P starts every code, name and id made here, so clean(P) and the LIKE deletes reach this
	 * class's rows. E is the entity id, and TOPIC is the topic code used by visits and
	 * evaluations.
	 */
	private static final String P = "T_DB_L_", E = P + "E", TOPIC = P + "TOPIC";
	/**
	 * The ids of groups GA, GB and GC and of tag TA, set once by makeTags and used by tests that
	 * look up by group id or task id.
	 */
	private static String ga, gb, gc, ta;

	/** Groups GA > GB > GC; tag TA in GA, TX (disabled) in GB, TC in GC. */
	@BeforeClass
	public static void makeTags() throws Exception {
		// Clearing first stops rows left by an earlier, interrupted run from colliding with the
		// new saves or adding to the counts.
		clean(P);
		entity(E, P + "entity");
		ga = group(E, P + "GA", null);
		// Each group gets the previous group's id as its parent, so GC ends up two levels below
		// GA.
		gb = group(E, P + "GB", ga);
		gc = group(E, P + "GC", gb);
		ta = tag(E, ga, P + "TA", "1");
		// Status "0" saves TX as disabled. Its id is not kept because later steps refer to it only
		// by code.
		tag(E, gb, P + "TX", "0");
		tag(E, gc, P + "TC", "1");
	}

	@Before
	public void cleanLogs() throws Exception {
		// Visit and evaluation rows are found by tag code, but task log rows are found by log id,
		// so two delete statements are needed.
		for (String table : new String[] { "VISITLOG", "EVALUATE" }) {
			update("DELETE FROM TTAG.T_TAG_" + table + " WHERE TAG_CODE LIKE ?", P + "%");
		}
		update("DELETE FROM TTAG.T_TAG_TASKLOG WHERE LOG_ID LIKE ?", P + "%");
	}

	/** Visits TA twice, TC and TX once, through the visit-logging API. */
	private static void visits() throws Exception {
		// Tag codes, values and aliases are parallel comma lists matched by position, so this post
		// records TA=1/yes and TC=2/no. The two posts together give four rows: TA twice, and TC
		// and TX once each.
		post("/log/visit", "TagCode=" + P + "TA," + P + "TC&TagValue=1,2&tagAlias=yes,no&topicCode=" + TOPIC + "&UserName=" + P + "user");
		post("/log/visit", "TagCode=" + P + "TA," + P + "TX&TagValue=2,1&tagAlias=no,yes&topicCode=" + TOPIC + "&UserName=" + P + "user");
	}

	@Test
	public void evaluationShowsGroupPathsAsNames() throws Exception {
		String ins = "INSERT INTO TTAG.T_TAG_EVALUATE (PERIOD, TAG_CODE, TAG_VALUE, TAG_ALIAS, TOPIC_CODE, VISIT_COUNT) VALUES (?, ?, '1', 'yes', ?, ?)";
		// Period "2" holds TC with 7 visits and TA with 3. TX is stored under period "1" with 11,
		// so it appears only on the default-period page.
		update(ins, "2", P + "TC", TOPIC, 7);
		update(ins, "2", P + "TA", TOPIC, 3);
		update(ins, "1", P + "TX", TOPIC, 11);
		String page = get("/evaluate/list?period=2&ENTITY_ID=" + E);
		// TC's cell shows the group path from the root down to its own group, with the names
		// joined by an escaped '>'.
		assertTrue(page.contains("<td>" + P + "GA&gt;" + P + "GB&gt;" + P + "GC</td>"));
		assertTrue(page.contains("<td>" + P + "GA</td>"));
		// TC, with 7 visits, must come before TA, with 3.
		assertTrue("most visited first", page.indexOf(P + "TC-name") < page.indexOf(P + "TA-name"));
		// The total reads 2 rows because TX's row belongs to period 1.
		assertTrue(page.contains("共 2 条") && page.contains(P + "entity"));
		String day = get("/evaluate/list?ENTITY_ID=" + E);
		// With no period given, the page uses period 1, so it shows TX with the path GA>GB and
		// leaves TC out.
		assertTrue("period 1 by default", day.contains("<td>" + P + "GA&gt;" + P + "GB</td>") && !day.contains(P + "TC-name"));
	}

	/**
	 * Collects the text of each cell of the given tag in page order. Because of [^<]*, a cell that
	 * contains other markup is not matched.
	 */
	private static List<String> cells(String html, String tag) {
		List<String> list = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(html);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	@Test
	public void homePageFiguresAndLists() throws Exception {
		visits();
		String page = get("/home/homepage_info");
		// Limits the search to the first table, the summary whose th headers name the figures and
		// whose td cells hold the values in the same order.
		String sum = page.substring(page.indexOf("<table>"), page.indexOf("</table>"));
		List<String> keys = cells(sum, "th"), values = cells(sum, "td");
		// These counts cover whole tables, not only this prefix, because the home page totals
		// every row. The column aliases equal the th header texts.
		Map<String, Object> counts = query("SELECT (SELECT COUNT(*) FROM TTAG.T_TAG_TAGDEFINE) TAG_TOTAL, (SELECT COUNT(*) FROM TTAG.T_TAG_GROUP) GROUP_TOTAL,"
				+ " (SELECT COUNT(*) FROM TTAG.T_TAG_ENTITY) ENTITY_TOTAL, (SELECT COUNT(*) FROM TTAG.T_TAG_VISITLOG) VISIT_TOTAL").get(0);
		for (String k : counts.keySet()) {
			// Each figure is found by its header's position: for example, VISIT_TOTAL as the
			// fourth header is compared with the fourth td.
			assertEquals(k, counts.get(k).toString(), values.get(keys.indexOf(k)));
		}
		// Finds the entity list row that holds this entity's name cell. The lazy .*? stops at that
		// row's own </tr>.
		Matcher row = Pattern.compile("<tr>(<td>[^<]*</td>)*<td>" + P + "entity</td>.*?</tr>").matcher(page);
		assertTrue(row.find());
		List<String> mine = cells(row.group(), "td");
		// Sorting makes the check independent of column order. The expected values are 2 enabled
		// tags (TA and TC), 3 tags in all, 3 groups, the id, the name, and the lowercase code that
		// entity() stores.
		Collections.sort(mine);
		assertEquals("2 of 3 tags enabled, 3 groups", List.of("2", "3", "3", E, P + "entity", "t_db_l_e"), mine);

		JsonNode dist = json(get("/home/homepage_enterDistribution"));
		boolean found = false;
		for (JsonNode d : dist) {
			// The distribution entry for this entity code must count all three tags, including the
			// disabled TX.
			if ("t_db_l_e".equals(d.get("ENTITY_CODE").asText())) {
				assertEquals(3, d.get("TAG_TOTAL").asInt());
				found = true;
			}
		}
		assertTrue(found);
		JsonNode freq = json(get("/home/homepage_TagFrequency?topicCode=" + TOPIC));
		// Three distinct tags were visited under TOPIC. TA comes first because it has 2 visits.
		assertEquals(3, freq.size());
		assertEquals(P + "TA", freq.get(0).get("tagCode").asText());
		assertEquals(P + "TA-name", freq.get(0).get("tagName").asText());
		assertEquals(2, freq.get(0).get("visitCount").asInt());
	}

	@Test
	public void jobLogListTimesAndErrorText() throws Exception {
		String ins = "INSERT INTO TTAG.T_TAG_TASKLOG (LOG_ID, TASK_ID, START_DATE, END_DATE, STATUS, LOG_INFO, LOG_TYPE) VALUES (?, ?, ?, ?, ?, ?, ?)";
		// Row 3 has no end date and status 0, so it is a running job. Row 4 has type entity, so
		// the default list (type tag) leaves it out.
		update(ins, P + "1", ta, "2024-01-01 10:00:00", "2024-01-01 11:02:03.0", 1, "done in one hour", "tag");
		update(ins, P + "2", ta, "2024-01-02 10:00:00", "2024-01-02 11:00:00.0", 3, "failed: no table", "tag");
		update(ins, P + "3", ta, "2024-01-03 10:00:00", "", 0, "", "tag");
		update(ins, P + "4", ta, "2024-01-04 10:00:00", "2024-01-04 10:00:45.0", 1, "entity run", "entity");
		String page = get("/job/list?TASK_ID=" + ta);
		assertTrue(page.contains("共 3 条") && page.contains(P + "TA-name"));
		// Traced from the inserts: 10:00:00 to 11:02:03 shows as 1时2分3秒, an exact hour shows as
		// 60分0秒, and the running row shows an empty duration.
		assertEquals(List.of("1时2分3秒", "60分0秒", ""), times(page));
		assertTrue(page.contains("失败") && page.contains("执行中"));
		// With log_type=entity, only row 4 is listed, and its duration is 45 seconds.
		assertEquals("[45秒]", times(get("/job/list?log_type=entity&TASK_ID=" + ta)).toString());

		// The error text is returned as plain text, and the log can be named by either LOG_ID or
		// id.
		assertEquals("failed: no table", get("/job/error?LOG_ID=" + P + "2"));
		assertEquals("done in one hour", get("/job/error?id=" + P + "1"));
	}

	/** The duration column of each row, oldest first. */
	private static List<String> times(String page) {
		List<String> list = new ArrayList<>();
		// The pattern captures the duration cell that comes just before a status cell. Inserting
		// at index 0 reverses the page order, so the list runs oldest first.
		Matcher m = Pattern.compile("<td>([^<]*)</td><td>(成功|失败|执行中)</td>").matcher(page);
		while (m.find()) {
			list.add(0, m.group(1));
		}
		return list;
	}

	@Test
	public void visitLogListFiltersByTagCodes() throws Exception {
		visits();
		// Two posts of two tags each leave four rows.
		assertEquals(4, query("SELECT 1 FROM TTAG.T_TAG_VISITLOG WHERE TAG_CODE LIKE ?", P + "%").size());
		String page = get("/log/list?tagCode=" + P + "TA," + P + "TC");
		// Filtering on TA and TC matches TA twice and TC once, which gives 3 rows. The ">no<"
		// alias cell comes from the second TA visit.
		assertTrue(page.contains("共 3 条") && page.contains(P + "TC-name") && page.contains(P + "user") && page.contains(">no<"));
		assertFalse(page.contains(P + "TX-name"));
		assertTrue(get("/log/list?tagCode=" + P + "TX").contains("共 1 条"));
	}

	@Test
	public void tagDataApiWalksGroupsDownTheTree() throws Exception {
		// The catalog code carries the prefix so that clean(P) removes this dictionary row.
		post("/dictionary/dictionary_manager_save", "catalog_code=" + P + "CAT&code=K1&name=kname");
		JsonNode dict = json(get("/api/ws-tag-data/dictionary-info?catalogCode=" + P + "CAT"));
		// The answer wraps the rows with status 1 and echoes the request parameters under param.
		assertEquals(1, dict.get("status").asInt());
		assertEquals(P + "CAT", dict.get("param").get("catalogCode").asText());
		assertEquals("kname", dict.get("data").get(0).get("NAME").asText());
		assertEquals(1, dict.get("data").size());

		visits();
		// Visit rows are listed most-visited first, so TA leads with its 2 visits.
		JsonNode visits = json(get("/api/ws-tag-data/tagvisit-log?topicCode=" + TOPIC)).get("data");
		assertEquals(P + "TA", visits.get(0).get("tagCode").asText());
		assertEquals(2, visits.get(0).get("visitCount").asInt());

		// Asking by entityId gives three nodes, while asking by parentId=GA gives only GA's one
		// child, GB.
		assertEquals(3, json(get("/api/ws-tag-data/tagentity-tree?entityId=" + E)).get("data").size());
		JsonNode sub = json(get("/api/ws-tag-data/tagentity-tree?parentId=" + ga)).get("data");
		assertEquals(1, sub.size());
		assertEquals(P + "GB", sub.get(0).get("groupName").asText());

		// A group id selects the tags of that group and of every group below it: GA gives all
		// three, GB gives TC and TX, and GC gives only TC. Adding status=1 drops the disabled TX,
		// and an empty groupIds with an entityId gives all of the entity's tags.
		assertEquals("[T_DB_L_TA, T_DB_L_TC, T_DB_L_TX]", codes(get("/api/ws-tag-data/tagdefine-gid?groupIds=" + ga)));
		assertEquals("[T_DB_L_TC, T_DB_L_TX]", codes(get("/api/ws-tag-data/tagdefine-gid?groupIds=" + gb)));
		assertEquals("[T_DB_L_TA, T_DB_L_TC]", codes(get("/api/ws-tag-data/tagdefine-gid?status=1&groupIds=" + ga)));
		assertEquals("[T_DB_L_TC]", codes(get("/api/ws-tag-data/tagdefine-gid?groupIds=" + gc)));
		assertEquals("[T_DB_L_TA, T_DB_L_TC, T_DB_L_TX]", codes(get("/api/ws-tag-data/tagdefine-gid?groupIds=&entityId=" + E)));
	}

	private static String codes(String answer) throws Exception {
		// The TreeSet sorts and removes duplicate codes, so the order of the answer does not
		// matter.
		TreeSet<String> set = new TreeSet<>();
		json(answer).get("data").forEach(t -> set.add(t.get("tagCode").asText()));
		return set.toString();
	}
}
