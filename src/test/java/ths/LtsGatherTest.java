/*
 * Builds a gather entity whose fields are mapped to fields of member entities. The mappings are
 * first held in a temporary table, and a save moves them to the mapping table, adds the gather's
 * field rows and sends a cron job with rule_type 4. The test maps fields of two entities and sees
 * the save refused for the one lacking an identity mapping. It then drops that entity's temporary
 * mappings and one extra mapping, and saves with the first entity alone. Finally it walks the
 * pages and deletes the gather, each step using what the step before left.
 */
package ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ths.util.lts.TagJobClientUtil;

/** Gather entities, their mappings, job and pages. */
public class LtsGatherTest extends LtsTestBase {
	private static final String G = "/entity/entity-gather/";

	/**
	 * Number of rows the query returns.
	 */
	private static int rows(String sql, Object... args) throws Exception {
		return query(sql, args).size();
	}

	@Test
	public void gatherSaveIsRefusedWithoutIdentityMappingThenSavedWithFieldsMappingsAndJob() throws Exception {
		clean("t_lts_g");
		source(1);
		String a = saveEntity("t_lts_ga", "LtsGA", "0", ""), b = saveEntity("t_lts_gb", "LtsGB", "0", ""), gid = "T_LTS_G1";
		// relate stores temporary mappings as gather field / entity field pairs, here GID to ID,
		// GNAME to NAME and GX to NAME.
		relate(gid, a, "GID", "ID", "GNAME", "NAME", "GX", "NAME");
		relate(gid, b, "GNAME", "NAME");
		String match = get(G + "showMatchEField?gentity_id=" + gid);
		assertTrue(match.contains("<td>LtsGA</td><td>GID</td><td>ID</td>") && match.contains("<td>LtsGB</td><td>GNAME</td><td>NAME</td>"));

		// Entity b maps only GNAME and no identity field, so the whole save is refused and no
		// gather row is written.
		String refused = saveGather(gid, "t_lts_gx", a, b);
		assertTrue(refused, refused.contains("\"_code\":\"0\"") && refused.contains("LtsGB[t_lts_gb]中未包含标识字段GIDN!"));
		assertEquals(0, rows("SELECT * FROM TTAG.T_TAG_ENTITYGATHER WHERE GENTITY_ID = ?", gid));

		// Emptying b's temporary mappings makes the next save cover entity a alone.
		assertTrue(post(G + "doEmptyEntityMappingTmp", form("gentity_id", gid, "entity_id", b)).contains("\"_code\":\"1\""));
		assertEquals(0, rows("SELECT * FROM TTAG.T_TAG_ENTITYMAPPING_TMP WHERE ENTITY_ID = ?", b));
		// The GX mapping is removed so that only GID and GNAME remain for a.
		Object gx = query("SELECT PKID FROM TTAG.T_TAG_ENTITYMAPPING_TMP WHERE GENTITY_FIELD_CODE = 'GX' AND ENTITY_ID = ?", a).get(0).get("PKID");
		assertTrue(post(G + "doDeleteGatherRelate", "pkid=" + gx).contains("\"_code\":\"1\""));
		// Without a pkid the delete answers a parameter error.
		assertTrue(post(G + "doDeleteGatherRelate", "").contains("参数异常"));

		String saved = saveGather(gid, "t_lts_gx", a);
		assertTrue(saved, saved.contains("\"_code\":\"1\""));
		// The save creates the gather's GID and GNAME field rows under the gather id.
		assertEquals(2, rows("SELECT * FROM TTAG.T_TAG_ENTITYFIELD WHERE ENTITY_ID = ? AND FIELD_CODE IN ('GID', 'GNAME')", gid));
		assertEquals(2, rows("SELECT * FROM TTAG.T_TAG_ENTITYMAPPING WHERE GENTITY_ID = ? AND ENTITY_ID = ? AND CONCAT(GENTITY_FIELD_CODE, ENTITY_FIELD_CODE) "
				+ "IN ('GIDID', 'GNAMENAME')", gid, a));
		// The save leaves no temporary mapping for the gather.
		assertEquals(0, rows("SELECT * FROM TTAG.T_TAG_ENTITYMAPPING_TMP WHERE GENTITY_ID = ?", gid));
		assertTrue(cronJob(gid).get("ext_params").toString().contains("\"rule_type\":\"4\""));

		String list = get(G + "showList?gentity_code=t_lts_gx");
		assertTrue(list.contains("<td>t_lts_gx-name</td><td>t_lts_gx</td><td>GID</td>") && list.contains("<td>" + CRON + "</td>"));
		assertTrue(get(G + "showInfo").contains("<b>t_lts_gx-name</b><br>t_lts_gx<br>"));
		assertTrue(get(G + "gmain").contains(">t_lts_gx-name</a>"));
		String edit = get(G + "showAddEdit?gentity_id=" + gid);
		assertTrue(edit.contains("value=\"GNAME\"") && edit.contains("LtsGA [t_lts_ga]") && edit.contains("<option value=\"" + NODE + "\">"));
		assertTrue(get(G + "showChgEntity?entity_name=LtsG").contains("<td>LtsGB</td><td>t_lts_gb</td><td>ID</td>"));
		String mth = get(G + "showAddMthField?gfields=GID,GNAME&gentity_id=" + gid + "&entity_id=" + a);
		// A gather field already mapped for this entity is labelled as mapped, while the entity's
		// fields stay offered as options.
		assertTrue(mth, mth.contains("GID （已映射）") && mth.contains("<option value=\"NAME\""));
		// Turning b into a table entity makes the field page read the columns of T_LTS_SRC, such
		// as GEO, instead of SQL columns.
		update("UPDATE TTAG.T_TAG_ENTITY SET DATA_TYPE = NULL, DATA_SQL = NULL, DATATABLE = 'TTAG.T_LTS_SRC' WHERE ENTITY_ID = ?", b);
		assertTrue("a table entity offers its table's columns", get(G + "showAddMthField?gfields=GID&gentity_id=" + gid + "&entity_id=" + b)
				.contains("<option value=\"GEO\""));
		assertTrue(get(G + "showAddField").contains("添加字段") && get(G + "showChgField?idx=1&field_code=GNAME").contains("value=\"GNAME\""));

		// Deleting the gather removes its gather row, its mappings and its field rows, whose three
		// counts must sum to zero.
		assertTrue(post(G + "doDelGEntityData", "gentity_id=" + gid).contains("\"_code\":\"1\""));
		assertEquals(0, rows("SELECT * FROM TTAG.T_TAG_ENTITYGATHER WHERE GENTITY_ID = ?", gid)
				+ rows("SELECT * FROM TTAG.T_TAG_ENTITYMAPPING WHERE GENTITY_ID = ?", gid) + rows("SELECT * FROM TTAG.T_TAG_ENTITYFIELD WHERE ENTITY_ID = ?", gid));
		// The cron job sent by the save is cancelled here.
		TagJobClientUtil.cleanJob(gid);
	}
}
