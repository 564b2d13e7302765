/*
 * Moves tag statistics into the database through mapper statements in one namespace. Visit counts
 * come from an Elasticsearch "tag" search over three look-back windows ending now. Each window
 * with hits replaces the stored rows for its period code, and buildLogData stamps that code on
 * every row first. Per-entity count and error rows built elsewhere arrive through
 * esTagCountToDatabase, which replaces the rows for one entity and data type. The two list methods
 * page over stored rows with different statements.
 */
package ths.project.tag.evaluate.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestParam;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.project.datacenter.es.EsQueryUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsRangeDateFilter;
import ths.util.TagCommUtils;

@Service
public class EvaluateService extends BaseService {
	/**
	 * Mapper namespace; each statement id used below is this prefix plus a suffix such as ".list",
	 * ".delete" or ".insertCount".
	 */
	private final String sqlPackage = "ths.project.tag.evaluate.mapper.evaluateMapper";

	/**
	 * 
	 * @Description: 取得分页对象
	 * @param pageInfo
	 * @param queryMap
	 */
	public Paging<Map<String, Object>> list(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {

		return dao.list(pageInfo, queryMap, sqlPackage + ".list");
	}

	/**
	 * 
	 * @Description: 取得分页对象计数用
	 * @param pageInfo
	 * @param queryMap
	 */
	public Paging<Map<String, Object>> listCount(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {

		// Same paging call as list but with the listCount statement; callers put a dataType key in
		// queryMap to choose count or error rows.
		return dao.list(pageInfo, queryMap, sqlPackage + ".listCount");
	}

	/**
	 * 从ES中查询数据到数据库
	 */
	@Transactional
	public void esTagLogToDatabase() {
		// Reused across the three windows; PERIOD is overwritten before each delete, so each
		// delete only targets the period being refreshed.
		Map<String, Object> queryMap = new HashMap<String, Object>();
		Date nowDate = new Date();
		String timestampPattern = "yyyy-MM-dd HH:mm:ss";
		int topNum = 10000;
		// 1:一天
		List<EsAbstractFilter> filters1 = new ArrayList<EsAbstractFilter>();
		filters1.add(new EsRangeDateFilter("logdate", TagCommUtils.date2StringByCount(nowDate, timestampPattern, -1L), TagCommUtils.date2String(nowDate, timestampPattern)));
		Map<String, Object> data1 = EsQueryUtil.searchVisitNumber("tag", new String[] { "TagCode", "TagValue", "topicCode", "tagAlias" }, filters1, topNum);
		// A window with no hits skips both delete and insert, so rows stored earlier for that
		// period stay. With @Transactional, the deletes and inserts of all three periods commit or
		// roll back together when the method is called through the Spring proxy.
		if (data1 != null && MapUtils.getInteger(data1, "total") > 0) {
			queryMap.put("PERIOD", "1");
			dao.delete(queryMap, sqlPackage + ".delete");
			dao.batchInsert(sqlPackage + ".insert", buildLogData(data1, "1"));
		}

		// 2:一个月(30天)
		List<EsAbstractFilter> filters2 = new ArrayList<EsAbstractFilter>();
		filters2.add(new EsRangeDateFilter("logdate", TagCommUtils.date2StringByCount(nowDate, timestampPattern, -30L), TagCommUtils.date2String(nowDate, timestampPattern)));
		Map<String, Object> data2 = EsQueryUtil.searchVisitNumber("tag", new String[] { "TagCode", "TagValue", "topicCode", "tagAlias" }, filters2, topNum);
		if (data2 != null && MapUtils.getInteger(data2, "total") > 0) {
			queryMap.put("PERIOD", "2");
			dao.delete(queryMap, sqlPackage + ".delete");
			dao.batchInsert(sqlPackage + ".insert", buildLogData(data2, "2"));
		}

		// 3:一年(365天)
		List<EsAbstractFilter> filters3 = new ArrayList<EsAbstractFilter>();
		filters3.add(new EsRangeDateFilter("logdate", TagCommUtils.date2StringByCount(nowDate, timestampPattern, -365L), TagCommUtils.date2String(nowDate, timestampPattern)));
		Map<String, Object> data3 = EsQueryUtil.searchVisitNumber("tag", new String[] { "TagCode", "TagValue", "topicCode", "tagAlias" }, filters3, topNum);
		if (data3 != null && MapUtils.getInteger(data3, "total") > 0) {
			queryMap.put("PERIOD", "3");
			dao.delete(queryMap, sqlPackage + ".delete");
			dao.batchInsert(sqlPackage + ".insert", buildLogData(data3, "3"));
		}
	}

	public List<Map<String, Object>> buildLogData(Map<String, Object> data, String period) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Returns an empty list when data is empty or total is not positive. Otherwise it returns
		// the search result's own "data" list after writing period into each row in place, so the
		// map passed in is changed too.
		if (MapUtils.isNotEmpty(data) && MapUtils.getIntValue(data, "total") > 0) {
			list = (List<Map<String, Object>>) MapUtils.getObject(data, "data");
			for (Map<String, Object> row : list) {
				row.put("period", period);
			}
		}
		return list;
	}

	/**
	 * 移动数统计到数据库
	 */
	@Transactional
	public void esTagCountToDatabase(String entityId, String dataType, List<Map<String, Object>> data) {
		Map<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("entityId", entityId);
		queryMap.put("dataType", dataType);

		// The delete runs even when data is null or empty, so an empty list clears the stored rows
		// for this entity and data type.
		dao.delete(queryMap, sqlPackage + ".deleteCount");
		if (data != null && data.size() > 0) {
			dao.batchInsert(sqlPackage + ".insertCount", data);
		}
	}
}
