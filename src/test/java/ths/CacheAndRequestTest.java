/*
 * Web tests of caching and request handling. A tag's value range stays cached until the refresh
 * job runs or all caches are evicted, and a range that fails to parse is never cached. The topic
 * list is refreshed by the clear-cache page, and a parameter encoded twice reaches the view fully
 * decoded.
 */
package ths;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import ths.project.tag.job.cache.TagRangeCacheJob;

/** Caches, the range cache refresh and the request checks. */
public class CacheAndRequestTest extends WebTestBase {

	/**
	 * Writes a one-entry JSON range with value "1" and the given alias straight into the table, so
	 * any cache in front of it becomes stale.
	 */
	private static void setRange(String code, String alias) throws Exception {
		update("UPDATE TTAG.T_TAG_TAGDEFINE SET RANGE_VALUE = ? WHERE TAG_CODE = ?", "[{\"value\":\"1\",\"alias\":\"" + alias + "\"}]", code);
	}

	@Test
	public void rangeCacheIsRefreshedByTheJobAndEmptiedByTheCacheApi() throws Exception {
		String code = "CACHE_TEST_TAG";
		update("DELETE FROM TTAG.T_TAG_TAGDEFINE WHERE TAG_CODE = ?", code);
		// The delete before this insert lets the test rerun on a database that kept the row from
		// an earlier run.
		update("INSERT INTO TTAG.T_TAG_TAGDEFINE (TAG_ID, TAG_CODE, TAG_NAME, RANGE_TYPE) VALUES (?, ?, 'cache', '2')", code, code);
		setRange(code, "first");
		assertTrue(get("/tag/range?tagCode=" + code).contains("\"alias\":\"first\""));

		setRange(code, "second");
		// The table now holds "second", but the value cached by the previous read must still be
		// served.
		assertTrue("cached until refreshed", get("/tag/range?tagCode=" + code).contains("first"));
		// Running the refresh job directly reloads the cached range from the table.
		bean("tagRangeCacheJob", TagRangeCacheJob.class).run();
		assertTrue(get("/tag/range?tagCode=" + code).contains("\"alias\":\"second\""));

		setRange(code, "third");
		// Evicting every cache makes the next read load "third" from the table.
		assertTrue(get("/cache/evictAll").contains("success"));
		assertTrue(get("/tag/range?tagCode=" + code).contains("\"alias\":\"third\""));

		// A JSON array of plain strings cannot be read as range entries; after eviction the read
		// must not show "third", and because nothing was cached, the next write of "fourth" shows
		// at once.
		update("UPDATE TTAG.T_TAG_TAGDEFINE SET RANGE_VALUE = '[\"third\"]' WHERE TAG_CODE = ?", code);
		get("/cache/evictAll");
		assertFalse("a range that fails to parse", get("/tag/range?tagCode=" + code).contains("third"));
		setRange(code, "fourth");
		assertTrue("is not cached", get("/tag/range?tagCode=" + code).contains("\"alias\":\"fourth\""));
	}

	@Test
	public void clearCachePageShowsChangedTopicAtOnce() throws Exception {
		update("DELETE FROM TTAG.T_TAG_TOPIC WHERE TOPIC_ID = 'cache-topic'");
		update("DELETE FROM TTAG.T_TAG_ENTITY WHERE ENTITY_ID = 'cache-entity'");
		update("INSERT INTO TTAG.T_TAG_ENTITY (ENTITY_ID, ENTITY_CODE, ENTITY_NAME) VALUES ('cache-entity', 'cache_entity', 'e')");
		String topics = "/topic/topics?entityCode=cache_entity&menuId=cache-menu";
		assertFalse(get(topics).contains("CACHE_TOPIC"));
		update("INSERT INTO TTAG.T_TAG_TOPIC (TOPIC_ID, TOPIC_CODE, TOPIC_NAME, ENTITY_ID, MENUID) VALUES ('cache-topic', 'CACHE_TOPIC', 't', 'cache-entity', 'cache-menu')");
		// The topic list for this entity and menu is cached, so the row inserted just before stays
		// hidden until /clearCache runs.
		assertFalse("cached", get(topics).contains("CACHE_TOPIC"));
		assertTrue(get("/clearCache").contains("所有缓存已清空"));
		assertTrue(get(topics).contains("CACHE_TOPIC"));
	}

	@Test
	public void requestChecksReachTheView() throws Exception {
		// %2520 arrives as %20 after the usual URL decoding; the page must show a space, so the
		// value is decoded once more before it reaches the view.
		String page = get("/dictionary/dictionary_manager_list?THS_JDP_RES_DESC=" + "Tag%2520Home");
		assertTrue(page.contains("Tag Home"));
	}
}
