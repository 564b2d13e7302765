/*
 * Computes and shows per-tag statistics for one entity. runTagCount uses an Elasticsearch
 * aggregation on the entity's index to count how many documents hold each tag and what share of
 * all documents that is. runErrorCount counts documents whose text tag field holds a value from
 * the tag's error range. Both give their rows a dataType ("count" or "error") and one check time
 * per run, then hand them to EvaluateService, which replaces earlier rows for that entity and
 * dataType. list and errorvalue page over those stored rows. Every handler falls back to the first
 * entity when no entityId is given.
 */
package ths.project.tag.evaluate.web;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.project.datacenter.es.EsAggsUtil;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.EsIndexUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsTermsFilter;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.model.TagRange;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.evaluate.service.EvaluateService;
import ths.project.tag.ws.api.EntityApiController;
import ths.project.tag.ws.api.bean.EntitySearchArgs;

/**
 * 标签算法类
 * 
 *
 */
@Controller
@RequestMapping("/tagcount")
public class TagCountController extends BaseController {
	@Autowired
	EntityService entityService;
	@Autowired
	DefineService defineService;
	@Autowired
	EntityApiController entityApiController;
	@Autowired
	EvaluateService service;

	/**
	 * 计算标签的覆盖率
	 * 
	 * @return
	 */
	@RequestMapping("/runTagCount")
	@ResponseBody
	public String runTagCount(@RequestParam Map<String, Object> queryMap) {
		List<Map<String, Object>> entityList = entityService.searchList(new HashMap<String, Object>());
		// A missing id falls back to the first entity's ENTITY_ID and is written back into
		// queryMap, because the tag lookup below reads entityId from that map.
		String entityId = MapUtils.getString(queryMap, "entityId");
		if (StringUtils.isEmpty(entityId)) {
			if (entityList != null && entityList.size() > 0) {
				entityId = MapUtils.getString(entityList.get(0), "ENTITY_ID");
				queryMap.put("entityId", entityId);
			}
		}
		// One timestamp shared by every row of this run.
		Timestamp checkTime = new Timestamp(new Date().getTime());
		List<Map<String, Object>> tagCountList = new ArrayList<Map<String, Object>>();
		if (entityList != null && StringUtils.isNotEmpty(entityId)) {
			String ENTITY_CODE = "";
			for (Map<String, Object> entityMap : entityList) {
				// The loop does not stop at a match, so if several entities share the id the last
				// one's code wins; with no match ENTITY_CODE stays empty.
				if (entityId.equals(MapUtils.getString(entityMap, "ENTITY_ID"))) {
					ENTITY_CODE = MapUtils.getString(entityMap, "ENTITY_CODE");
				}
			}

			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("ENTITY_ID", MapUtils.getString(queryMap, "entityId"));
			paramMap.put("tagName", MapUtils.getString(queryMap, "tagName"));
			List<Tag> taglist = defineService.searchTagList(paramMap);
			Map<String, Object> tagMap = new HashMap<String, Object>();
			if (taglist != null && taglist.size() > 0) {
				// Example: tags a, b and c give "a,b,c" once the trailing comma is trimmed below.
				// The string goes into queryMap as countfields before the search arguments are
				// built from that map.
				StringBuilder countfields = new StringBuilder();// agg查询标签使用
				for (Tag tag : taglist) {
					tagMap.put(tag.getTagCode(), tag.getTagName());
					countfields.append(tag.getTagCode()).append(",");
				}
				if (countfields.toString().endsWith(",")) {
					countfields = new StringBuilder(countfields.substring(0, countfields.length() - 1));
				}
				queryMap.put("countfields", countfields.toString());
				queryMap.put("ENTITY_CODE", ENTITY_CODE);
				EntitySearchArgs args = entityApiController.buildEntitySearchArgs(queryMap);
				// The result is read for a total and for a data map keyed by tag code, each value
				// holding a doc_count.
				Map<String, Object> countResult = EsAggsUtil.searchExistsCountByCountFields(ENTITY_CODE, args.getKeyWord(), args.getQueryFields(), args.getCountFields(), args.getFilters(), null);
				int total = MapUtils.getInteger(countResult, "total", 0);
				Map<String, Object> data = (Map<String, Object>) countResult.get("data");
				Map<String, Object> tagCountRow = null;
				for (Map.Entry<String, Object> entry : data.entrySet()) {
					tagCountRow = new HashMap<String, Object>();
					String tagCode = entry.getKey();
					tagCountRow.put("total", total);
					tagCountRow.put("tagCode", tagCode);
					int tagCount = MapUtils.getInteger((Map<String, Object>) entry.getValue(), "doc_count");
					String tagPer = "";
					if (total > 0) {
						// Percentage with at most two decimals: 25 of 80 gives "31.25" and 1 of 3
						// gives "33.33". When total is 0, tagPer stays empty and no division
						// happens.
						double per = (Double.valueOf(tagCount)/ total) * 100;
						DecimalFormat df = new DecimalFormat("#.##");
						tagPer = df.format(per);
					}
					tagCountRow.put("tagPer", tagPer);
					tagCountRow.put("tagCount", tagCount);
					tagCountRow.put("dataType", "count");
					tagCountRow.put("checkTime", checkTime);
					tagCountRow.put("entityId", entityId);
					tagCountList.add(tagCountRow);
				}
				// Runs only when the entity has matching tags; with none, nothing is written and
				// the method still returns "success".
				service.esTagCountToDatabase(entityId, "count", tagCountList);
			}
		} else {
			System.err.println("实体id为空！");
			// Reached when there is no entity list or no entity id could be found.
			return "error";
		}
		return "success";
	}

	/**
	 * 
	 * @Description: 标签分析-标签覆盖率统计
	 * @param pageInfo
	 * @param queryMap
	 */
	@RequestMapping("/list")
	public ModelAndView list(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/evaluate/tag_count_list");
		List<Map<String, Object>> entityList = entityService.searchList(new HashMap<String, Object>());
		result.addObject("entityList", entityList);
		String entityId = MapUtils.getString(queryMap, "entityId");
		if (StringUtils.isEmpty(entityId)) {
			if (entityList != null && entityList.size() > 0) {
				entityId = MapUtils.getString(entityList.get(0), "ENTITY_ID");
				queryMap.put("entityId", entityId);
			}
		}

		if (StringUtils.isBlank(pageInfo.getOrderBy())) {
			pageInfo.setOrderBy("DATA_COUNT DESC");
		}
		// The model gets queryMap after the entityId default, so the page sees the chosen entity.
		// dataType is added later and is not in the model.
		result.addAllObjects(queryMap);
		// With no entity at all, the page gets the Paging object as it was passed in.
		if (StringUtils.isNotEmpty(entityId)) {
			queryMap.put("dataType", "count");
			pageInfo = service.listCount(pageInfo, queryMap);
		}
		result.addObject("pageInfo", pageInfo);
		return result;
	}

	/**
	 * 
	 * @Description: 标签质量-错误值统计
	 * @param pageInfo
	 * @param queryMap
	 */
	@RequestMapping("/errorvaluelist")
	public ModelAndView errorvalue(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/evaluate/tag_errorvalue_count_list");
		List<Map<String, Object>> entityList = entityService.searchList(new HashMap<String, Object>());
		result.addObject("entityList", entityList);
		String entityId = MapUtils.getString(queryMap, "entityId");
		if (StringUtils.isEmpty(entityId)) {
			if (entityList != null && entityList.size() > 0) {
				entityId = MapUtils.getString(entityList.get(0), "ENTITY_ID");
				queryMap.put("entityId", entityId);
			}
		}
		result.addAllObjects(queryMap);
		if (StringUtils.isBlank(pageInfo.getOrderBy())) {
			pageInfo.setOrderBy("DATA_COUNT DESC");
		}
		// Same as the coverage list, but it selects the error rows written by runErrorCount.
		if (StringUtils.isNotEmpty(entityId)) {
			queryMap.put("dataType", "error");
			pageInfo = service.listCount(pageInfo, queryMap);
		}
		result.addObject("pageInfo", pageInfo);
		return result;
	}

	/**
	 * 统计标签值错误数量
	 * 
	 * @return
	 */
	@RequestMapping("/runErrorCount")
	@ResponseBody
	public String runErrorCount(@RequestParam Map<String, Object> queryMap) {
		List<Map<String, Object>> entityList = entityService.searchList(new HashMap<String, Object>());
		String entityId = MapUtils.getString(queryMap, "entityId");
		if (StringUtils.isEmpty(entityId)) {
			if (entityList != null && entityList.size() > 0) {
				entityId = MapUtils.getString(entityList.get(0), "ENTITY_ID");
				queryMap.put("entityId", entityId);
			}
		}
		Timestamp checkTime = new Timestamp(new Date().getTime());
		if (entityList != null && StringUtils.isNotEmpty(entityId)) {
			String ENTITY_CODE = "";
			for (Map<String, Object> entityMap : entityList) {
				if (entityId.equals(MapUtils.getString(entityMap, "ENTITY_ID"))) {
					ENTITY_CODE = MapUtils.getString(entityMap, "ENTITY_CODE");
				}
			}
			// Tag definitions for the entity; each is read below for tagCode, range and rangeType.
			List<Map<String, Object>> tagList = entityApiController.getTagsByEntityCode(ENTITY_CODE);
			queryMap.put("ENTITY_CODE", ENTITY_CODE);
			EntitySearchArgs args = entityApiController.buildEntitySearchArgs(queryMap);
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			if (tagList != null && tagList.size() > 0) {
				try {
					// The index mapping for the entity, looked up by tag code to find each field's
					// type.
					Map<String, Object> indexMapping = EsIndexUtil.getIndexMapping(ENTITY_CODE);
					// Only each search's total is read. The variable is replaced by every search's
					// returned paging.
					Paging<Map<String, Object>> pageInfo = new Paging<Map<String, Object>>(1, 1);
					for (Map<String, Object> tagMap : tagList) {
						Object fieldMapping = indexMapping.get(MapUtils.getString(tagMap, "tagCode"));
						// Only text fields that have a range and a rangeType of "1" or "2" are
						// checked; other tags add no row.
						if (fieldMapping != null && "text".equals(((Map<String, Object>) fieldMapping).get("type")) && tagMap.get("range") != null
								&& ("1".equals(tagMap.get("rangeType")) || "2".equals(tagMap.get("rangeType")))) {
							List<TagRange> errorRange = defineService.getTagErrorRange(MapUtils.getString(tagMap, "tagCode"), ENTITY_CODE);
							if (errorRange.size() > 0) {
								String[] terms = new String[errorRange.size()];
								List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
								for (int i = 0; i < errorRange.size(); i++) {
									terms[i] = errorRange.get(i).getValue();
								}
								// One terms filter matches documents whose tag field equals any of
								// the error-range values.
								filters.add(new EsTermsFilter(MapUtils.getString(tagMap, "tagCode"), terms));
								pageInfo = EsDocumentUtil.findDocumentList(ENTITY_CODE, pageInfo, args.getKeyWord(), args.getQueryFields(), args.getSourceFields(), filters, null, false);
								// Tags with no matching documents add no row.
								if (pageInfo.getTotal() > 0) {
									Map<String, Object> data = new HashMap<String, Object>();
									data.put("tagCode", MapUtils.getString(tagMap, "tagCode"));
									data.put("tagCount", pageInfo.getTotal());
									data.put("dataType", "error");
									data.put("checkTime", checkTime);
									data.put("entityId", entityId);
									dataList.add(data);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}
				// The entity's error rows are replaced even when dataList is empty, which clears
				// them.
				service.esTagCountToDatabase(entityId, "error", dataList);
			}
		} else {
			System.err.println("实体id为空！");
			return "error";
		}

		return "success";
	}
}
