/*
 * Checks that tag visits sent as form fields or as JSON are written both to a month's log index
 * and to the visit-log table. It also checks that the collection job turns visits into counts per
 * period. The class setup deletes earlier TESXLOG rows and, across every ths-tag-log-* index, the
 * log documents of the four codes. The first test reads back through logged and the table. The
 * second test runs the job bean directly and then reads the evaluation table.
 */
package ths;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsTermFilter;
import ths.project.datacenter.es.filter.EsTermsFilter;
import ths.project.tag.job.quartz.TagLogCollectJob;

/** Visit logging to the month's log index and the database, and visit-log collection into evaluations. */
public class EsVisitLogTest extends EsTestBase {
	/**
	 * All four codes share the TESXLOG prefix that the cleanup's LIKE matches.
	 */
	private static final String LOG1 = code("LOG1"), LOG2 = code("LOG2"), LOG3 = code("LOG3"), EVAL = code("LOGEVAL");

	@BeforeClass
	public static void clean() throws Exception {
		update("DELETE FROM TTAG.T_TAG_VISITLOG WHERE TAG_CODE LIKE 'TESXLOG%'");
		// The wildcard index pattern also reaches log documents of earlier months.
		EsDocumentUtil.delDocumentByQuery("ths-tag-log-*", Arrays.<EsAbstractFilter>asList(new EsTermsFilter("TagCode", new String[] { LOG1, LOG2, LOG3, EVAL })), false);
	}

	private static List<Map<String, Object>> logged(String tagCode) throws Exception {
		// Only the current month's index is read, since the visits of the first test carry no
		// VisitDate of their own.
		String index = "ths-tag-log-" + new SimpleDateFormat("yyyy.MM").format(new Date());
		// Filters on TagCode and returns the first page of a default Paging.
		return EsDocumentUtil.findDocumentList(index, new Paging<Map<String, Object>>(), null, null, null,
				Arrays.<EsAbstractFilter>asList(new EsTermFilter("TagCode", tagCode, true)), false).getList();
	}

	@Test
	public void visitsLandInTheMonthsLogIndexAndTheDatabase() throws Exception {
		// a blank code between two keeps each value with its own code
		get("/log/visit?" + form("TagCode", LOG1 + ",," + LOG2, "TagValue", "v1,,v2", "tagAlias", "a1,,a2", "topicCode", "t_es_topic", "UserId", "u1"));
		// The JSON route takes an array of visit objects; this one has no UserId, which the table
		// row later shows as null.
		postJson("/log/visitJson", "[{\"TagCode\":\"" + LOG3 + "\",\"TagValue\":\"v3\",\"tagAlias\":\"a3\",\"topicCode\":\"t_es_topic\"}]");
		assertEquals("v2 a2 t_es_topic u1", line(logged(LOG2).get(0), "TagValue", "tagAlias", "topicCode", "UserId"));
		Map<String, Object> json = logged(LOG3).get(0);
		// With no VisitDate sent, the stored VisitDate equals the document's logdate.
		assertEquals(json.get("logdate"), json.get("VisitDate"));
		assertEquals("v3", json.get("TagValue"));
		// The blank code between LOG1 and LOG2 adds no second document under LOG1.
		assertEquals(1, logged(LOG1).size());
		// ORDER BY TAG_CODE puts the LOG1, LOG2 and LOG3 rows at indexes 0, 1 and 2.
		List<Map<String, Object>> rows = query("SELECT TAG_CODE, TAG_VALUE, TAG_ALIAS, TOPIC_CODE, USER_ID FROM TTAG.T_TAG_VISITLOG WHERE TAG_CODE IN (?, ?, ?) ORDER BY TAG_CODE", LOG1, LOG2, LOG3);
		// One row per code, so the blank middle entry wrote no row.
		assertEquals(3, rows.size());
		assertEquals("v1 a1 t_es_topic u1", line(rows.get(0), "TAG_VALUE", "TAG_ALIAS", "TOPIC_CODE", "USER_ID"));
		// LOG3 came through the JSON route without UserId, so USER_ID is null and line prints it
		// as "null".
		assertEquals("v3 a3 t_es_topic null", line(rows.get(2), "TAG_VALUE", "TAG_ALIAS", "TOPIC_CODE", "USER_ID"));
	}

	/**
	 * Joins the values of the keys with single spaces and prints "null" for a missing key, so keys
	 * TagValue and tagAlias of the LOG2 document give "v2 a2".
	 */
	private static String line(Map<String, Object> row, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			sb.append(sb.length() > 0 ? " " : "").append(row.get(k));
		}
		return sb.toString();
	}

	@Test
	public void collectionCountsVisitsPerDayMonthAndYear() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (long daysAgo : new long[] { 0, 10, 100, 400 }) {
			// Each visit is dated daysAgo days plus one hour before now, at 86400000 ms a day and
			// 3600000 ms an hour, so the four visits lie 0, 10, 100 and 400 days back.
			String when = f.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L - 3600000L));
			get("/log/visit?" + form("TagCode", EVAL, "TagValue", "v", "tagAlias", "a", "topicCode", "t_es_topic", "VisitDate", when));
		}
		// The collection job is taken from the Spring context and run at once rather than on its
		// schedule.
		bean("tagLogCollectJob", TagLogCollectJob.class).run();
		// Periods 1, 2 and 3 count 1, 2 and 3 visits. That is today's visit alone, then also the
		// one 10 days back, then also the one 100 days back; the 400-day visit counts in none.
		assertEquals("[{PERIOD=1, VISIT_COUNT=1}, {PERIOD=2, VISIT_COUNT=2}, {PERIOD=3, VISIT_COUNT=3}]",
				query("SELECT PERIOD, VISIT_COUNT FROM TTAG.T_TAG_EVALUATE WHERE TAG_CODE = ? AND TAG_VALUE = 'v' AND TAG_ALIAS = 'a' AND TOPIC_CODE = 't_es_topic' ORDER BY PERIOD", EVAL).toString());
		// Three of the four table rows remain after the job.
		assertEquals("the visit of 400 days ago is deleted", 3, query("SELECT LOG_ID FROM TTAG.T_TAG_VISITLOG WHERE TAG_CODE = ?", EVAL).size());
	}
}
