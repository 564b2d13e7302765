/*
 * Manages topics and their tag trees through mapper statements under one namespace, and evicts the
 * shared topic cache region after each write. save stores the topic row, then replaces its tag
 * rows by flattening a submitted JSON tree with buildTreeNodeList, which numbers nodes through a
 * per-thread counter. getTopicDataList reads tag rows, can drop groups that hold no tags by using
 * markGroupParents, and fills in range data with improveTagJson. It can then nest the rows under
 * their parents via entityService.buildChildren, and getTopicData wraps its result with the topic
 * row.
 */
package ths.project.tag.topic.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestParam;

import ths.jdp.core.cache.JdpCache;
import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.jdp.util.JsonUtil;
import ths.jdp.util.PKUtil;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityService;
import ths.project.util.JsonFormatTool;

@Service
public class TopicService extends BaseService {

	/**
	 * Namespace prefix; each dao call appends ".statementName" to pick a mapper statement.
	 */
	private final String sqlPackage = "ths.project.tag.topic.mapper.topicMapper";

	@Autowired
	DefineService defineService;

	@Autowired
	EntityService entityService;

	/**
	 * Per-thread sort counter. Each get() increments before returning, so after set(0) the calls
	 * yield 1, 2, 3… and saves on other threads keep their own sequence.
	 */
	private ThreadLocal<Integer> treeNodeSort = new ThreadLocal<Integer>() {

		@Override
		protected Integer initialValue() {
			return 0;
		}

		@Override
		public Integer get() {
			super.set(super.get() + 1);
			return super.get();
		}
	};

	public Paging<Map<String, Object>> list(Paging<Map<String, Object>> pageInfo, Map<String, Object> queryMap) {
		return dao.list(pageInfo, queryMap, sqlPackage + ".list");
	}

	public Map<String, Object> get(Map<String, Object> queryMap) {
		return dao.get(queryMap, sqlPackage + ".get");
	}

	@Transactional
	public void delete(String ids) {
		if (StringUtils.isEmpty(ids)){
			return;
		}
		String[] delID = ids.split(",");
		dao.delete(delID, sqlPackage + ".deleteTopicTags");
		dao.delete(delID, sqlPackage + ".delete");
		// The keys of getTopicData, getTopicDataList and getTopicCodeByEntityId all begin with
		// "TOPIC-", so this prefix covers each of them.
		JdpCache.evictLike("THS.TOPIC.CACHE", "TOPIC-");
	}
	
	
	/**
	 * Removes individual tag rows by their own ids rather than by topic id, and runs without a
	 * transaction.
	 */
	public void deleteTopicTags(String ids) {
		if (StringUtils.isEmpty(ids)){
			return;
		}
		String[] delID = ids.split(",");
		dao.delete(delID, sqlPackage + ".deleteTopicTagsByPkid");
		JdpCache.evictLike("THS.TOPIC.CACHE", "TOPIC-");
	}


	@Transactional
	@CacheEvict(value = "THS.TOPIC.CACHE", key = "'TOPIC-' +#paramMap[\"TOPIC_CODE\"]",cacheManager="cacheManagerQuarter")
	public void save(Map<String, Object> paramMap) {
		// A missing or blank TOPIC_ID means insert with a new uuid and both dates; otherwise only
		// UPDATE_DATE is set before updating.
		String pkid = paramMap.get("TOPIC_ID")==null ? null :paramMap.get("TOPIC_ID").toString();
		Date now = new Date();
		if (StringUtils.isBlank(pkid)) {
			// The generated id stays in paramMap so deleteTopicTag and the tree build below use
			// it.
			paramMap.put("TOPIC_ID", PKUtil.uuid());
			paramMap.put("CREATE_DATE", now);
			paramMap.put("UPDATE_DATE", now);
			dao.insert(paramMap, sqlPackage + ".insert");
		} else {
			paramMap.put("UPDATE_DATE", now);
			dao.update(paramMap, sqlPackage + ".update");
		}

		// Existing tag rows are deleted on every save, so a save without HIDE_TOPIC_TREE leaves
		// the topic with no tag rows.
		dao.delete(paramMap, sqlPackage + ".deleteTopicTag");
		if (paramMap.get("HIDE_TOPIC_TREE") != null
				&& StringUtils.isNotBlank(paramMap.get("HIDE_TOPIC_TREE").toString())) {
			String json = paramMap.get("HIDE_TOPIC_TREE").toString();
			List<Map<String, Object>> list = JsonUtil.toCollection(json, new TypeReference<List<Map<String, Object>>>() {
			});
			// Resets the counter so sort values start at 1 for this tree.
			treeNodeSort.set(0);
			// Root nodes get a null pId and an empty path.
			List<Map<String, Object>> listmap = buildTreeNodeList(paramMap.get("TOPIC_ID").toString(), null, list, "");
			dao.batchInsert(sqlPackage + ".insertTopicTag", listmap);
		}
		JdpCache.evictLike("THS.TOPIC.CACHE", "TOPIC-");
	}

	@Transactional
	public void saveOne(Tag tag,Map<String, Object> paramMap) {
		String pkid = MapUtils.getString(paramMap, "pkid");
		Map<String, Object> topicTagMap = new HashMap<String, Object>();
		topicTagMap.put("id", pkid);
		topicTagMap.put("topicId", MapUtils.getString(paramMap, "topicId"));
		topicTagMap.put("name", tag.getTagName());
		topicTagMap.put("iconSkin", "tag");
		topicTagMap.put("pId", MapUtils.getString(paramMap, "topicGroupId"));
		topicTagMap.put("path", MapUtils.getString(paramMap, "topicPath"));
		topicTagMap.put("tagId", tag.getTagId());
		topicTagMap.put("sort", MapUtils.getString(paramMap, "topicSort"));
		if (StringUtils.isNotEmpty(pkid)) {
			dao.update(topicTagMap, sqlPackage + ".updateTopicTag");
		} else {
			topicTagMap.put("id", PKUtil.uuid());
			dao.update(topicTagMap, sqlPackage + ".insertTopicTag");
		}
		JdpCache.evictLike("THS.TOPIC.CACHE", "TOPIC-");
	}

	public Map<String, Object> searchTopicTagGroupById(Map<String, Object> paramMap) {
		// Picks the lookup by which key is present: pkid first, then topicGroupId, else the topic
		// code.
		String pkid = MapUtils.getString(paramMap, "pkid");
		if (StringUtils.isNotEmpty(pkid)) {
			return dao.get(paramMap, sqlPackage + ".searchTopicTagGroupById");
		} else {
			String topicGroupId = MapUtils.getString(paramMap, "topicGroupId");
			if (StringUtils.isNotEmpty(topicGroupId)) {
				return dao.get(paramMap, sqlPackage + ".searchTopicTagGroupByGroupId");
			} else {
				return dao.get(paramMap, sqlPackage + ".searchTopicByCode");
			}
		}
	}

	/**
	 * Walks the tree depth-first, changing each node map in place. Children are added to result
	 * before their parent, while sort numbers are handed out parent first. Example: root A with
	 * child B and grandchild C gives sorts A=1, B=2, C=3. It gives paths "", "/A", "/A/B" (using
	 * the new ids) and result order [C, B, A].
	 */
	private List<Map<String, Object>> buildTreeNodeList(String topicId, String pId, List<Map<String, Object>> list,
			String path) {
		if (pId != null) {
			path += "/" + pId;
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> map : list) {
			map.put("pId", pId);
			map.put("topicId", topicId);
			// Every node must carry iconSkin. A tag node with no tagId takes its incoming id as
			// tagId before that id is replaced.
			if (map.get("iconSkin").toString().trim().equals("tag")
					&& (map.get("tagId") == null || StringUtils.isBlank(map.get("tagId").toString()))) {
				map.put("tagId", map.get("id").toString());
			}
			// Ids are regenerated, so tag row ids change on every save.
			map.put("id", PKUtil.uuid());
			map.put("sort", treeNodeSort.get());
			map.put("path", path);
			// isSearch defaults to 0 when absent or blank.
			if(StringUtils.isBlank(MapUtils.getString(map, "isSearch"))) {
				map.put("isSearch", 0);
			}
			if (map.get("children") != null) {
				result.addAll(buildTreeNodeList(topicId, map.get("id").toString(), (List) map.get("children"), path));
			}
			result.add(map);
		}
		return result;
	}

	/**
	 * Returns the tree rows as JSON text, not as objects.
	 */
	public String selectTopicTree(Map<String, Object> queryMap) {
		List<Map<String, Object>> tree = dao.list(queryMap, sqlPackage + ".selectTopicTree");

		return JsonFormatTool.objectToJson(tree);
	}

	@Cacheable(value = "THS.TOPIC.CACHE",
		key ="'TOPIC-DATA-' +#queryMap[\"TOPIC_CODE\"]+#queryMap[\"nodePids\"]+#queryMap[\"istree\"]+#queryMap[\"isSearch\"]",cacheManager="cacheManagerQuarter")
	public Map<String, Object> getTopicData(Map<String, Object> queryMap) {

		// Returns null when no topic matches the code; otherwise the tag list is attached under
		// "tags".
		Map<String, Object> topic = dao.get(queryMap, sqlPackage + ".selectTopicByTopicCode");
		
		if (topic != null) {
			List<Map<String, Object>> tags = getTopicDataList(queryMap);
			topic.put("tags", tags);
		}
		return topic;
	}
	
	
	/**
	 * 根据专题编码获取专题树数据
	 * @param queryMap
	 * @return List<Map<String,Object>>
	 */
	@SuppressWarnings("unchecked")
	@Cacheable(value = "THS.TOPIC.CACHE",
	key ="'TOPIC-' +#queryMap[\"TOPIC_CODE\"]+#queryMap[\"nodePids\"]+#queryMap[\"istree\"]+#queryMap[\"isSearch\"]",cacheManager="cacheManagerQuarter")
	public List<Map<String, Object>> getTopicDataList(Map<String, Object> queryMap) {
		List<Map<String, Object>> tags = dao.list(queryMap, sqlPackage + ".selectTagTreeByTopicCode");	
		if (tags!=null && tags.size()>0 ) {
			// Any non-null isSearch value, including 0, triggers pruning.
			if (queryMap.get("isSearch") != null) {
				for (Map<String, Object> map : tags) {
					// Each tag with a parent marks its whole chain of ancestor groups.
					if ("tag".equals(map.get("nodeType")) && map.get("parentId") != null) {
						markGroupParents(map.get("parentId").toString(), tags);
					}

				}

				// 删除所有分组下无标签的分组
				Iterator<Map<String, Object>> itor = tags.iterator();
				Map<String, Object> data = null;
				while (itor.hasNext()) {
					data = itor.next();
					// Groups never marked are dropped; rows of other node types are kept.
					if ("group".equals(data.get("nodeType")) && data.get("hasTag") == null) {
						itor.remove();
					}
				}
			}
			improveTagJson(tags);
			// With istree true, rows whose parentId is null or "root" become top-level and the
			// rest are bucketed by parentId in read order. Example: G1 (root) and T1 (parent G1)
			// give listResult [G1] and mapResult {G1: [T1]}.
			if(MapUtils.getBooleanValue(queryMap, "istree")) {
				List<Map<String, Object>> listResult = new ArrayList<Map<String,Object>>();
				Map<String, List<Map<String, Object>>> mapResult = new HashMap<String, List<Map<String,Object>>>();
				String parentId = null;
				for(Map<String, Object> tag : tags) {
					 parentId = MapUtils.getString(tag, "parentId");
					 if(parentId != null && !parentId.equals("root")) {
						 if(!mapResult.containsKey(parentId)) {
							 List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
							 list.add(tag);
							 mapResult.put(parentId, list);
						 }else {
							 mapResult.get(parentId).add(tag);
						 } 
					 }else {
						 listResult.add(tag);
					 }
				}
				entityService.buildChildren(listResult, mapResult);
				return listResult;
			}
		}
		// Reached with the flat list when istree is false, or with the raw result when it is null
		// or empty.
		return tags;
	}
	

	/**
	 * Finds the first row whose nodeId equals parentId, flags it hasTag "true", and recurses on
	 * its own parent until reaching null or "root". Every row scanned needs a non-null nodeId, and
	 * only String nodeIds can match.
	 */
	public void markGroupParents(String parentId, List<Map<String, Object>> list) {
		Object nodeId = null;
		for (Map<String, Object> map : list) {
			nodeId = map.get("nodeId");
			if (nodeId.equals(parentId)) {
				map.put("hasTag", "true");
				if(map.get("parentId")!=null && !map.get("parentId").equals("root")){
					markGroupParents(map.get("parentId").toString(), list);
				}				
				break;
			}
		}
	}
	
	
	/**
	 * Requires nodeType on every row. Rows with nodeType "tag" and a tagCode get their range from
	 * defineService. Rows with any other type, or with no code, get range and rangeService set to
	 * null.
	 */
	public void improveTagJson(List<Map<String, Object>> tags) {
		for (Iterator<Map<String, Object>> itor = tags.iterator(); itor.hasNext();) {
			Map<String, Object> tag = itor.next();
			String nodeType = MapUtils.getString(tag, "nodeType").trim();
			String tagCode =MapUtils.getString(tag, "tagCode");
			if (nodeType.equals("tag") && !StringUtils.isEmpty(tagCode)) {
				tag.put("nodeType", "tag");
				tag.put("range", defineService.getTagRange(MapUtils.getString(tag, "tagCode")));
				// rangeService survives only when tagValueType is present and not "1". It is
				// rewritten only when rangeType is "4" and the address lacks an http(s) scheme.
				// Example: client URL "X" with "api/list" becomes "X/api/list".
				if ((tag.get("tagValueType") != null) && !tag.get("tagValueType").toString().equals("1")) {
					if (tag.get("rangeService") != null && tag.get("rangeType") != null
							&& tag.get("rangeType").toString().equals("4")) {
						String serviceAddr = tag.get("rangeService").toString();
						if (!serviceAddr.toLowerCase().startsWith("http://")
								&& !serviceAddr.toLowerCase().startsWith("https://")) {
							String ctx = PropertyConfigure.getProperty("dcp.tag.api.clienturl").toString();
							tag.put("rangeService", ctx + (serviceAddr.startsWith("/") ? serviceAddr : ( "/"+serviceAddr)));
						}
					}
				} else {
					tag.put("rangeService", null);
				}
				if (!StringUtils.isEmpty(MapUtils.getString(tag, "valueTypeRangeValue"))) {
					// Replaces the JSON string with its parsed list.
					tag.put("valueTypeRangeValue", getRangeValue(MapUtils.getString(tag, "valueTypeRangeValue")));
				}
			} else {
				tag.put("range", null);
				tag.put("rangeService", null);
			}
		}
	}
	
	/**
	 * Parses a JSON array of objects into a list of maps.
	 */
	public List<Map<String, Object>> getRangeValue(String json){
		return JsonUtil.toCollection(json, new TypeReference<List<Map<String, Object>>>() {
		});
	} 

	public List<Map<String, Object>> getQuickTagsByTopicCode(Map<String, Object> queryMap) {
		return dao.list(queryMap, sqlPackage + ".selectQuickTagsByTopicCode");
	}
	
	@Cacheable(value = "THS.TOPIC.CACHE", key = "'TOPIC-' +#queryMap[\"entityCode\"]+#queryMap[\"menuId\"]",cacheManager="cacheManagerQuarter")
	public Map<String, Object> getTopicCodeByEntityId(Map<String, Object> queryMap) {
		// Builds a map from MENUID to TOPIC_CODE. Rows with an empty MENUID are skipped, and a
		// repeated MENUID keeps the last row's code.
		List<Map<String, Object>> topics = dao.list(queryMap, sqlPackage + ".selectTopicCodeByEntityId");
		Map<String, Object> topicMap = new HashMap<String, Object>();
		if (topics != null && topics.size() > 0) {
			for (Map<String,Object> map : topics) {
				String menuid = MapUtils.getString(map, "MENUID");
				if(!StringUtils.isEmpty(menuid)) {
					topicMap.put(MapUtils.getString(map, "MENUID"), map.get("TOPIC_CODE"));
				}
				
			}
		}
		return topicMap;
	}

	public Map<String,Object> getCheckMenuid(Map<String, Object> param){
		return dao.get(param, sqlPackage + ".getCheckMenuid");
	}
	
	
	/**
	 * 分级导航专题分组列表
	 */
	public Paging<Map<String, Object>> searchTopicTagList(Paging<Map<String, Object>> pageInfo,@RequestParam Map<String, Object> queryMap) {
		// Returns paged group rows from the searchTopicTagList statement.
		return dao.list(pageInfo, queryMap, sqlPackage + ".searchTopicTagList");
	}
	
	
}
