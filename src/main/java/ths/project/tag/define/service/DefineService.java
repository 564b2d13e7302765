/*
 * Spring service that stores tag groups and tags through named mapper statements under sqlPackage,
 * using the inherited dao for group rows and tagDao for tag rows. Saving a group rebuilds the
 * "#"-separated path of the group and its descendants, and deleting groups or tags also removes
 * their topic links. Tag value ranges come from a JSON list, a SQL query run on the tag's own
 * connection, or a service URL, and are cached per tag code; saveTag evicts that entry. Tags are
 * also turned into cron job messages for the scheduler, which deleteTag cleans up by tag id.
 */
package ths.project.tag.define.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.ltsopensource.core.commons.utils.CollectionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestParam;

import ths.jdp.core.cache.JdpCache;
import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.dao.base.IDao;
import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.jdp.util.JsonUtil;
import ths.project.datacenter.commutils.web.resource.service.ResourceUtilsService;
import ths.project.datacenter.es.EsAggsUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsTermsFilter;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.model.TagRange;
import ths.project.util.JsonFormatTool;
import ths.util.TagCommUtils;
import ths.util.TagJdbcUtil;
import ths.util.lts.TagJobClientUtil;

@Service
public class DefineService extends BaseService {
	
	@Autowired
	private ResourceUtilsService resourceUtilsService;
	
	@Autowired
	@Qualifier("jdpDao")
	protected IDao<Tag> tagDao;

	private final String sqlPackage = "ths.project.tag.define.mapper.defineMapper";
	
	private static final Logger tagCacheLogger = LoggerFactory.getLogger("TagCacheLog");
	
	/**
	 * On a cache miss the fixed string below is returned and stored under tagId; once cached, the
	 * stored value is returned without running the body.
	 */
	@Cacheable(cacheNames = "JDP.TAG.CACHE", cacheManager = "cacheManagerEver", key = "#tagId")
	public String getTagDefine(String tagId) {
		return "DefineService.getTagDefine";
	}
	/**
	 * 
	 * 保存标签组
	 */
	@Transactional
	public void saveGroup(Map<String,Object> paramMap){
		// A missing or blank GROUP_ID means a new group: a random UUID is put back into paramMap
		// so the path queries below can find the new row.
		String pkid = paramMap.get("GROUP_ID")==null?null:paramMap.get("GROUP_ID").toString();
		if (StringUtils.isBlank(pkid)) {
			paramMap.put("GROUP_ID", UUID.randomUUID().toString());
			dao.insert(paramMap, sqlPackage + ".insertGroup");
		} else {
			dao.update(paramMap, sqlPackage + ".updateGroup");
		}
		Map<String, Object> path = new HashMap<>();
		Map<Object, Map<String, Object>> pathMap = new HashMap<>() ;
		StringBuilder sb = new StringBuilder("#root#");
		List<Map<String,Object>> supList = dao.list(paramMap, sqlPackage + ".searchSupGroups");
		List<Map<String,Object>> subList = dao.list(paramMap, sqlPackage + ".searchSubGroups");
		if(supList!=null && supList.size()>0) {
			// Ancestors are read from last to first, so the path lists them in reverse of the
			// query's order; rows [B, A] give "#root#A#B#".
			for(int i = supList.size()-1;i>=0;i--) {
				sb.append(supList.get(i).get("GROUP_ID")).append("#");
			}
		}
		path.put("GROUP_ID", paramMap.get("GROUP_ID"));
		path.put("PATH", sb.toString());
		// Paths are keyed by group id so each descendant can extend its parent's path.
		pathMap.put(path.get("GROUP_ID"), path);
		if(subList!=null && subList.size()>0) {
			int level = 1;
			for (Map<String, Object> map : subList) {
				// Rows at LEVEL 1 or below are skipped; their path is the one already built from
				// the ancestors.
				level = Integer.valueOf(map.get("LEVEL").toString());
				if(level<=1) {
					continue;
				}
				sb.append(map.get("GROUP_ID")).append("#");
				String groupId = map.get("GROUP_ID").toString();
				path = new HashMap<String,Object>();
				path.put("GROUP_ID",groupId);
				// The parent's entry must already be in pathMap, so subList has to list parents
				// before children; with G at "#root#A#G#", child C becomes "#root#A#G#C#".
				path.put("PATH",pathMap.get(map.get("PARENT_ID")).get("PATH") + groupId + "#");
				pathMap.put(groupId, path);
			}
		}
		List<Map<String,Object>> pathList = new ArrayList<>();
		pathList.addAll(pathMap.values());
		// One batch writes the saved group's path and every rebuilt descendant path.
		dao.batchUpdate(sqlPackage + ".updateGroupPath", pathList);
	}
	/**
	 * 标签组查询列表
	 */
	public Paging<Map<String, Object>> searchGroupList(Paging<Map<String, Object>> pageInfo,@RequestParam Map<String, Object> queryMap) {
		return dao.list(pageInfo, queryMap, sqlPackage + ".searchGroupList");
	}
	
	/**
	 * 标签组查询
	 */
	public Map<String, Object> getGroup(Map<String, Object> queryMap) {
		return dao.get(queryMap, sqlPackage + ".getGroup");
	}
	
	/**
	 * 查询实体分组列表（分组ID到分组名称）
	 */
	public Map<String, String> findEntityGroup(Map<String, Object> queryMap) {
		List<Map<String,Object>> list = dao.list(queryMap, sqlPackage + ".findEntityGroup");
		Map<String, String> map = new HashMap<String, String>();
		if(list!=null && list.size()>0) {
			for(Map<String,Object> row:list) {
				// GROUP_ID and GROUP_NAME must be non-null; a repeated GROUP_ID keeps the name
				// from the later row.
				map.put(row.get("GROUP_ID").toString(),row.get("GROUP_NAME").toString());
			}
		}
		return map;
	}
	/**
	 * 
	 * 删除标签组
	 */
	@Transactional
	public void deleteGroup(String ids) {
		if (StringUtils.isEmpty(ids)) {
			return;
		}
		// Ids are comma-separated; "a,b" deletes two groups.
		String[] idArray = ids.split(",");
		Map<String,Object> args = new HashMap<>();
		args.put("groupIds", idArray);
		dao.delete(idArray, sqlPackage + ".deleteGroup");
		// Topic links are deleted before the tags, and all three deletes share one transaction.
		tagDao.delete(args, sqlPackage + ".deleteTopicTag");
		tagDao.delete(args, sqlPackage + ".deleteTag");

	}

	/**
	 * 保存标签
	 */
	@Transactional
	@CacheEvict(cacheNames = "THS.TAG.CACHE", cacheManager = "cacheManagerWeek", key="#tag.getTagCode()")
	 public int saveTag(Tag tag) {
		int count = 0;
		if (StringUtils.isBlank(tag.getTagId())) {
			tag.setTagId(UUID.randomUUID().toString());
			// The returned count is the row count reported by the insert or update; topic cache
			// entries starting with "TOPIC-" are cleared either way.
			count = tagDao.insert(tag, sqlPackage + ".insertTag");
		} else {
			count = tagDao.update(tag, sqlPackage + ".updateTag");
		}
		JdpCache.evictLike("THS.TOPIC.CACHE", "TOPIC-");
		return count;
	}

	public Paging<Tag> searchTagList(Paging<Tag> pageInfo, @RequestParam Map<String, Object> queryMap) {
		return tagDao.list(pageInfo, queryMap, sqlPackage + ".searchTagList");
	}


    /**
     * Unpaged variant, used by initDefineJobs with an empty map to load every tag.
     */
    public List<Tag> searchTagList(@RequestParam Map<String, Object> queryMap) {
        return tagDao.list(queryMap, sqlPackage + ".searchTagList");
    }

	public Tag getTag(Map<String, Object> queryMap) {
		return tagDao.get(queryMap, sqlPackage + ".getTag");
	}
	
	public Map<String,Object> getTagMap(Map<String, Object> queryMap) {
		return dao.get(queryMap, sqlPackage + ".getTagMap");
	}
	/**
	 * 
	 * 删除标签
	 */
	@Transactional
	public void deleteTag(String ids) {
		if (StringUtils.isEmpty(ids)) {
			return;
		}
		String[] idArray = ids.split(",");
		Map<String,Object> args = new HashMap<>();
		args.put("tagIds", idArray);
		// Links go first, then the tags, then each tag's scheduled job, which was sent with JOBID
		// equal to the tag id.
		tagDao.delete(args, sqlPackage + ".deleteTopicTag");// 主题标签关联
		tagDao.delete(args, sqlPackage + ".deleteTag");
		for (String id : idArray) {
			TagJobClientUtil.cleanJob(id);
		}
	}
	/**
	 * 查询实体分类树，返回JSON
	 */
	public String searchEntityTree(Map<String, Object> queryMap) {
		List<Map<String,Object>> tree = dao.list(queryMap, sqlPackage + ".searchEntityTree");
		for(Map<String,Object> row : tree){
			// Only the row whose id is "root" gets the suffix added to its name.
			if("root".equals(MapUtils.getString(row, "id"))){
				row.put("name", MapUtils.getString(row, "name")+"分类");
			}
			for (String key : row.keySet()) {
				// Every value is replaced by its trimmed string form, so null values become "" and
				// all values in the JSON end up as strings.
				row.put(key, MapUtils.getString(row, key, "").trim());//去掉字段值两端空格
			}
			
		}

		return JsonFormatTool.objectToJson(tree);
	}

	
	/**
	 * 获取所有标签的值区间
	 */
	public List<Map<String,Object>> getAllTagRange() {
		// Same statement as getTagRange but with no TAG_CODE filter.
		return dao.list(null, sqlPackage + ".getTagRange");
	}
	
	/**
	 * Only non-null results are cached, under the tag code, in the cache that saveTag evicts.
	 */
	@Cacheable(value="THS.TAG.CACHE", key="#tagCode",cacheManager = "cacheManagerWeek", unless = "#result == null")
	public List<TagRange> getTagRange(String tagCode){
		tagCacheLogger.info("未命中缓存，开始解析TAG_CODE:["+tagCode+"]的值域……");
		List<TagRange> list = new ArrayList<>();
		Map<String,Object> queryMap = new HashMap<>();
		queryMap.put("TAG_CODE", tagCode);
		Map<String, Object> tag = dao.get(queryMap, sqlPackage + ".getTagRange");
		
		if(tag==null){
			tagCacheLogger.error("TAG_CODE:["+tagCode+"]未找到。解析终止！");
			// An unknown tagCode returns null, like a parse failure; neither is cached.
			return null;
		}
		try {
			list = parseRange(tag);
		} catch (Exception e) {
			// If parsing fails, null is returned and not cached, so the next call parses again.
			list = null;
			logException("TAG_CODE:["+tagCode+"]值域解释失败", e);
		}
		// This is logged even when parsing failed and null is returned.
		tagCacheLogger.info("完成TAG_CODE:["+tagCode+"]的值域解析！");
		return list;
	}

	
	/**
	 * 按值域类型解析标签值域
	 */
	public List<TagRange> parseRange(Map<String, Object> tag) throws Exception {
		// RANGE_TYPE selects the format: "2" JSON list, "1" SQL query, "4" service URL; any other
		// type returns null.
		if (tag.get("RANGE_TYPE") == null) {
			throw new Exception("未定义[值域类型]");
		}
		if (tag.get("RANGE_TYPE").toString().equals("2")){	//枚举
			try {
				String rangeValue = MapUtils.getString(tag, "RANGE_VALUE");
				// RANGE_VALUE that is not a JSON array gives null instead of an error.
				if(!TagCommUtils.isJsonArray(rangeValue)){
					return null;
				}
				List<TagRange> ranges = JsonUtil.toCollection(tag.get("RANGE_VALUE").toString(),
						new TypeReference<List<TagRange>>() {});
				for(TagRange range: ranges){
					if(StringUtils.isNotEmpty(range.getIcon()) && !range.getIcon().toLowerCase().startsWith("http://") && !range.getIcon().toLowerCase().startsWith("https://")){
						range.setIcon(PropertyConfigure.getProperty("dcp.tag.api.clienturl").toString()+(range.getIcon().startsWith("/")?range.getIcon():"/"+range.getIcon()));
					}
				}
				return ranges;
			}catch (Exception e) {
				// Any failure in this branch, including a missing property, is rethrown with a
				// JSON parse message.
				throw new Exception("JSON解析错误；\r\n" + e.getMessage());
			}
		}
		if (tag.get("RANGE_TYPE").toString().equals("1")){	//SQL
			if (tag.get("JDBCURL") == null || tag.get("RANGE_VALUE") == null) {
				throw new Exception("数据库链接、SQL语句均不能为空！");
			}
			String sql = tag.get("RANGE_VALUE").toString();
			// A blank query gives null without opening a connection.
			if (StringUtils.isEmpty(sql) || StringUtils.isBlank(sql)) {
				return null;
			}
			Connection con = TagJdbcUtil.getConn(tag);
			QueryRunner qr = new QueryRunner();
			try {
				List<Map<String,Object>> result = qr.query(con, sql, new MapListHandler());
				List<TagRange> list = new ArrayList<>();
				// Result columns alias, desc, icon and value map onto the range; absent columns
				// stay unset.
				for(Map<String,Object> map : result){
					TagRange tagRange = new TagRange();
					if(map.get("alias") != null){
						tagRange.setAlias(map.get("alias").toString());
					}
					if(map.get("desc") != null){
						tagRange.setDesc(map.get("desc").toString());
					}
					if(map.get("icon") != null){
						tagRange.setIcon(map.get("icon").toString());
					}
					if(map.get("value") != null){
						tagRange.setValue(map.get("value").toString());
					}
					if(tagRange.getIcon()!=null && !tagRange.getIcon().toLowerCase().startsWith("http://") && !tagRange.getIcon().toLowerCase().startsWith("https://")){
						tagRange.setIcon(PropertyConfigure.getProperty("dcp.tag.api.clienturl").toString()+(tagRange.getIcon().startsWith("/")?tagRange.getIcon():"/"+tagRange.getIcon()));
					}
					list.add(tagRange);
				}
				return list;
			} catch (SQLException e) {
				throw new Exception("SQL执行失败；\r\n" + e.getMessage());
			} finally {
				// The connection is closed whether the query succeeds or throws.
				TagJdbcUtil.close(con);
			}
		}
		// Unlike the other branches this compares the raw value, so it matches only when
		// RANGE_TYPE is the String "4".
		if("4".equals(tag.get("RANGE_TYPE"))){
			String url = MapUtils.getString(tag, "RANGE_VALUE");
			if(StringUtils.isNotBlank(url)){
				List<TagRange> ranges = new ArrayList<>();
				TagRange tr = new TagRange();
				ranges.add(tr);
				// The "http" prefix check also covers https; other URLs get the client URL prefix
				// like icons do.
				if(!url.toLowerCase().startsWith("http")){
					url = PropertyConfigure.getProperty("dcp.tag.api.clienturl").toString() + (url.startsWith("/")?url:("/"+url));
				}
				tr.setValue(url);
				tr.setAlias("service-url");
				return ranges;
			}
		}
		
		return null;
	}
	
	/**
	 * 记录错误日志
	 */
	public void logException(String desc,Exception e){
		tagCacheLogger.error(desc);
		tagCacheLogger.error("[Message : ] " + e.getMessage());
		tagCacheLogger.error("[StackTrace : ] " );
		// Each stack frame is logged as a separate error line.
		for(StackTraceElement elem:e.getStackTrace()){
			tagCacheLogger.error(String.valueOf(elem));
		}
	}
	
	/**
	 * 发送标签调度任务
	 */
	public void sendDefineJob(Tag tag){
		//发送标签任务
		Map<String,Object> args = new HashMap<>();
		args.put("JOBID", tag.getTagId());
		args.put("CRON", tag.getMaintainCron());
		args.put("LTS_RUN_NODE", tag.getLtsRunNode());
		args.put("LTS_RUN_TYPE", tag.getLtsRunType());
		args.put("RUNSTATUS", tag.getStatus());
		// Jobs are always scheduled by cron, with the tag id as JOBID.
		args.put("timingtype", "cron");
		String ruleType = tag.getRuleType();
		args.put("ruleType", ruleType);
		// Only rule type "1" with a dataset id adds the dataset's report XML and params.
		if(StringUtils.isNotEmpty(ruleType) && ruleType.equals("1") && StringUtils.isNotEmpty(tag.getDatasetId())){
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("datasetid", tag.getDatasetId());
			try {
				args.putAll(resourceUtilsService.getDataSetReportXmlAndParams(param));
			} catch (Exception e) {
				// A failure here is only printed, and the job is still sent without the dataset
				// entries.
				e.printStackTrace();
			}
		}
		//发送调度
		TagJobClientUtil.sendJobScheduler(args);
	}
	
	public void initDefineJobs(){
		Map<String,Object> paramMap = new HashMap<>();
		List<Tag> tags = searchTagList(paramMap);
		// A job message is sent for every tag, with no status filter.
		if(CollectionUtils.isNotEmpty(tags)){
			for(Tag tag:tags){
				sendDefineJob(tag);
			}
		}
	}
	
	public List<TagRange> getTagErrorRange(String tagCode, String entityCode) throws Exception{
		if(StringUtils.isBlank(tagCode) || StringUtils.isBlank(entityCode)){
			throw new Exception("参数tagCode或entityCode为空！");
		}
		// Called through this, so with Spring's default proxy-based caching the cache is not
		// consulted here.
		List<TagRange> ranges = this.getTagRange(tagCode);
		List<TagRange> errorRanges = new ArrayList<>();
		// No ranges, or a failed parse, gives an empty list.
		if(ranges == null || ranges.size() == 0){
			return new ArrayList<TagRange>();
		}
		
		List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
		List<String> terms = new ArrayList<String>();//值域的值集合
		for(int i = 0 ; i < ranges.size() ; i++){
				terms.add(ranges.get(i).getValue());
		}
		// The terms filter keeps documents whose tagCode field holds one of the range values.
		filters.add(new EsTermsFilter(tagCode,terms.toArray(new String[terms.size()])));
		
		//按标签值执行聚合查询
		try {
			// Counts are grouped by the tagCode field, up to 10000 buckets, in the index named by
			// entityCode.
			Map<String,Object> queryResult = EsAggsUtil.searchCountByTerms(entityCode, null, null, null, filters, tagCode, 10000);
			List<Map<String,Object>> data = (List<Map<String,Object>>) queryResult.get("data");
			if(data != null && data.size() > 0){
				for(Map<String,Object> map : data){
					// Each bucket's key becomes a new range built only from that key.
					errorRanges.add(new TagRange(MapUtils.getString(map, "key"),null,null,null));
				}
			}
		} catch (Exception e) {
			// A query failure is printed, and the ranges gathered so far, possibly none, are
			// returned.
			e.printStackTrace();
		}
		return errorRanges;
	}
}
