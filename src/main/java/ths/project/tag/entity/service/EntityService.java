/*
 * Stores "entity" definitions with their field and dataset child rows, and keeps each entity's
 * Elasticsearch index and scheduled job in step. save writes the main row, rebuilds both child
 * tables and then creates the index and any geo mappings. get loads an entity with its children,
 * and copy clones through get. delete removes rows, indexes and jobs together. Tag lists are
 * cached under ENTITY_CODE and under "T-" plus ENTITY_CODE, and save evicts both keys.
 */
package ths.project.tag.entity.service;

import com.github.ltsopensource.core.commons.utils.CollectionUtils;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ths.jdp.component.datasource.model.MetaColumn;
import ths.jdp.component.datasource.service.DatasourceManager;
import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.project.datacenter.es.EsIndexUtil;
import ths.project.datacenter.es.EsMappingUtil;
import ths.project.tag.common.service.TagCommonService;
import ths.project.tag.topic.service.TopicService;
import ths.util.TagConnectionJDBC;
import ths.util.lts.TagJobClientUtil;

@Service
public class EntityService extends BaseService {

	/**
	 * Mapper namespace without a trailing dot, so each statement name is appended as "." plus the
	 * name; SQLSPACE already ends with a dot.
	 */
	private final String sqlPackage = "ths.project.tag.entity.mapper.entityMapper";
	private static final String SQLSPACE = "ths.project.tag.entity.mapper.EntityGatherMapper.";
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	@Autowired
	TopicService topicService;
	@Autowired
	private TagCommonService commonService;

	/**
	 * The evicted keys match the keys of getEntityTagData and getEntityTagDataTree, so both cached
	 * tag lists for this entity code are dropped; JDP.TAG.CACHE is cleared entirely.
	 */
	@Transactional
	@Caching(evict = { @CacheEvict(value = "THS.TOPIC.CACHE", key = "#paramMap[\"ENTITY_CODE\"]", cacheManager = "cacheManagerQuarter"),
			@CacheEvict(value = "THS.TOPIC.CACHE", key = "'T-' + #paramMap[\"ENTITY_CODE\"]", cacheManager = "cacheManagerQuarter"),
			@CacheEvict(value = "JDP.TAG.CACHE", allEntries = true, cacheManager = "cacheManagerQuarter") })
	public void save(Map<String, Object> paramMap) throws IOException {
		String pkid = "";
		// With is_copy set to "true", pkid stays empty, so a new ENTITY_ID is generated and the
		// row is inserted even if an ENTITY_ID was supplied.
		if (!"true".equals(paramMap.get("is_copy"))) {
			pkid = (paramMap.get("ENTITY_ID") == null) ? null : paramMap.get("ENTITY_ID").toString();
		}
		paramMap.put("UPDATE_DATE", new Date());
		// A null or blank id takes the insert path with a fresh UUID and CREATE_DATE; otherwise
		// the update path leaves the creation date as it was.
		if (StringUtils.isBlank(pkid)) {
			paramMap.put("ENTITY_ID", UUID.randomUUID().toString());
			paramMap.put("CREATE_DATE", new Date());
			dao.insert(paramMap, sqlPackage + ".insert");
		}
		else {
			dao.update(paramMap, sqlPackage + ".update");
		}
		log.info("抽取字段表更新");
		List<Map<String, Object>> fields = new ArrayList<>();
		String DATA_TYPE = MapUtils.getString(paramMap, "DATA_TYPE");
		if ("2".equals(DATA_TYPE)) {//代表数据源抽取，更新表
			/**
			 * 抽取字段
			 */
			String datasourceId = MapUtils.getString(paramMap, "DATASOURCE_ID");
			// The datasource id is put into the same map under "pkid" for the lookup, overwriting
			// any earlier "pkid" value.
			paramMap.put("pkid", datasourceId);
			Map<String, Object> datasource = commonService.getDataSourceInfo(paramMap);
			// If no datasource is found, fields stays empty, so the delete below leaves the entity
			// with no field rows.
			if (datasource != null) {
				String driver = MapUtils.getString(datasource, "DIRVERCLASS");
				String url = MapUtils.getString(datasource, "JDBCURL");
				String username = MapUtils.getString(datasource, "USERNAME");
				String password = MapUtils.getString(datasource, "PASSWORD");
				Connection conn = TagConnectionJDBC.getConn(driver, url, username, password);
				String DATA_SQL = MapUtils.getString(paramMap, "DATA_SQL");
				List<MetaColumn> sqlCol;
				// The connection is closed in finally even when reading the SQL's columns throws.
				try {
					sqlCol = DatasourceManager.getSqlColumns(DATA_SQL, conn);
				} finally {
					TagConnectionJDBC.close(conn);
				}
				if (sqlCol != null && sqlCol.size() > 0) {
					for (MetaColumn col : sqlCol) {
						// The identity and space columns are not stored as fields. For example,
						// columns ID, NAME and GEO with IDENTITY_NAME=ID and SPACE_NAME=GEO give
						// one row, NAME, labelled with its remarks or, if those are blank, its
						// column name.
						if (!col.getColumnName().equals(paramMap.get("IDENTITY_NAME")) && !col.getColumnName().equals(paramMap.get("SPACE_NAME"))) {
							Map<String, Object> tempCol = new HashMap<>();
							tempCol.put("PKID", UUID.randomUUID().toString());
							tempCol.put("ENTITY_ID", paramMap.get("ENTITY_ID"));
							tempCol.put("FIELD_CODE", col.getColumnName());
							tempCol.put("FIELD_NAME", StringUtils.isBlank(col.getRemarks()) ? col.getColumnName() : col.getRemarks());
							fields.add(tempCol);
						}
					}
				}
			}
		}
		else {//非JDBC
			fields = buildEntitySubTableArgs(new String[] { "FIELD_CODE", "FIELD_NAME" }, paramMap);
		}
		// Delete-then-insert replaces every field row. On the insert path ENTITY_ID here is the
		// newly generated UUID.
		dao.delete(new Object[] { paramMap.get("ENTITY_ID") }, sqlPackage + ".deleteEntityField");
		if (fields.size() > 0) {
			dao.batchInsert(sqlPackage + ".insertEntityField", fields);
		}
		//表更新
		List<Map<String, Object>> datasets = buildEntitySubTableArgs(new String[] { "DATASET_ID", "DATASET_NAME" }, paramMap);
		// Dataset rows are rebuilt the same way for every DATA_TYPE, always from the request's
		// DATASET_ID and DATASET_NAME values.
		dao.delete(new Object[] { paramMap.get("ENTITY_ID") }, sqlPackage + ".deleteEntityDataset");
		if (datasets.size() > 0) {
			dao.batchInsert(sqlPackage + ".insertEntityDataset", datasets);
		}
		/**
		 * 创建新的索引
		 */
		String ENTITY_CODE = MapUtils.getString(paramMap, "ENTITY_CODE");
		log.info("创建索引");
		// createIndex is called with ENTITY_CODE on every save, for inserts and updates alike.
		EsIndexUtil.createIndex(ENTITY_CODE);
		// One map is reused for both geo fields; the second block overwrites both keys, so each
		// createMappings call describes a single field.
		Map<String, String> mappings = new HashMap<>();
		/**
		 * 更新索引字段
		 */
		String SPACE_CODE = MapUtils.getString(paramMap, "SPACE_CODE");
		String SPACE_POLYGON_CODE = MapUtils.getString(paramMap, "SPACE_POLYGON_CODE");
		if (StringUtils.isNotBlank(SPACE_CODE)) {
			mappings.put("fieldName", SPACE_CODE);
			mappings.put("fieldType", "geo_point");
			Map<String, Object> properties = EsMappingUtil.getMappingsMap(ENTITY_CODE);
			// A mapping is added only when the index has no property under that field name yet.
			if (properties == null || properties.get(SPACE_CODE) == null) {
				EsMappingUtil.createMappings(ENTITY_CODE, mappings);
			}
		}
		if (StringUtils.isNotBlank(SPACE_POLYGON_CODE)) {
			mappings.put("fieldName", SPACE_POLYGON_CODE);
			mappings.put("fieldType", "geo_shape");
			Map<String, Object> properties = EsMappingUtil.getMappingsMap(ENTITY_CODE);
			if (properties == null || properties.get(SPACE_POLYGON_CODE) == null) {
				EsMappingUtil.createMappings(ENTITY_CODE, mappings);
			}
		}
	}

	/**
	 * A null map is passed to the query unchanged; otherwise sorting by sort number is switched
	 * on.
	 */
	public List<Map<String, Object>> searchList(Map<String, Object> queryMap) {
		if (queryMap != null) {
			queryMap.put("orderBySortNum", "true");
		}
		return this.dao.list(queryMap, sqlPackage + ".searchList");
	}

	public Paging<Map<String, Object>> list(Paging<Map<String, Object>> pageInfo, Map<String, Object> queryMap) {
		return this.dao.list(pageInfo, queryMap, sqlPackage + ".searchList");
	}

	/**
	 * When hasGather is "true", the main row comes from the gather mapper. The child lists are
	 * queried with ENTITY_CODE and ENTITY_ID taken from queryMap, not from the loaded row. Returns
	 * null when no row matches.
	 */
	public Map<String, Object> get(Map<String, Object> queryMap) {
		Map<String, Object> entity;
		if (queryMap.containsKey("hasGather") && "true".equals(queryMap.get("hasGather"))) {
			entity = this.dao.get(queryMap, SQLSPACE + "getGatherData");
		}
		else {
			entity = this.dao.get(queryMap, sqlPackage + ".get");
		}
		if (entity == null) {
			return null;
		}
		Map<String, Object> args = new HashMap<>();
		args.put("ENTITY_CODE", queryMap.get("ENTITY_CODE"));
		args.put("ENTITY_ID", queryMap.get("ENTITY_ID"));
		entity.put("fields", this.dao.list(args, sqlPackage + ".searchEntityFieldList"));
		entity.put("datasets", this.dao.list(args, sqlPackage + ".searchEntityDatasetList"));
		return entity;
	}

	/**
	 * ids is a comma-separated list of entity ids. The entities are read before deletion so that
	 * their ENTITY_CODE is still available for removing indexes.
	 */
	@Transactional
	public void delete(String ids) throws ParseException, IOException {
		if (StringUtils.isEmpty(ids))
			return;
		String[] idArray = ids.split(",");
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put("ids", idArray);
		List<Map<String, Object>> entityList = this.dao.list(queryMap, sqlPackage + ".searchList");
		this.dao.delete(idArray, sqlPackage + ".delete");
		this.dao.delete(idArray, sqlPackage + ".deleteEntityField");
		this.dao.delete(idArray, sqlPackage + ".deleteEntityDataset");
		for (Map<String, Object> entity : entityList) {
			EsIndexUtil.delIndex(entity.get("ENTITY_CODE").toString());//删除索引
		}
		for (String id : idArray) {
			// Job ids are entity ids, the same value sendEntityJob uses as JOBID.
			TagJobClientUtil.cleanJob(id);
		}
	}

	/**
	 * 按列名拼装实体子表记录，列值为单个字符串或字符串数组
	 */
	private List<Map<String, Object>> buildEntitySubTableArgs(String cols[], Map<String, Object> paramMap) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// The first column's value decides the shape: a String gives one row, and a String[] gives
		// one row per element, pairing it with the element at the same index in the other column's
		// array. Any other type, or null, gives an empty list.
		Object vals = paramMap.get(cols[0]);
		if (vals != null) {
			if (vals instanceof String) {
				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("PKID", UUID.randomUUID().toString());
				temp.put("ENTITY_ID", paramMap.get("ENTITY_ID"));
				for (String key : cols) {
					temp.put(key, paramMap.get(key));
				}
				data.add(temp);
			} else if (vals instanceof String[]) {
				String[] valArray = (String[]) vals;
				for (int i = 0; i < valArray.length; ++i) {
					Map<String, Object> temp = new HashMap<String, Object>();
					temp.put("PKID", UUID.randomUUID().toString());
					temp.put("ENTITY_ID", paramMap.get("ENTITY_ID"));
					for (String key : cols) {
						// For example, DATASET_ID ["a","b"] with DATASET_NAME ["A","B"] gives rows
						// (a,A) and (b,B).
						temp.put(key, ((String[]) paramMap.get(key))[i]);
					}
					data.add(temp);
				}
			}
		}
		return data;
	}

	/**
	 * Cached per ENTITY_CODE until save evicts that key.
	 */
	@Cacheable(value = "THS.TOPIC.CACHE", key = "#queryMap[\"ENTITY_CODE\"]", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> getEntityTagData(Map<String, Object> queryMap) {
		List<Map<String, Object>> tags = this.dao.list(queryMap, sqlPackage + ".getEntityTagsService");
		topicService.improveTagJson(tags);
		return tags;
	}

	@Cacheable(value = "THS.TOPIC.CACHE", key = "'T-' + #queryMap[\"ENTITY_CODE\"]", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> getEntityTagDataTree(Map<String, Object> queryMap) {
		List<Map<String, Object>> tags = this.dao.list(queryMap, sqlPackage + ".getEntityTagsService");
		topicService.improveTagJson(tags);
		List<Map<String, Object>> listResult = new ArrayList<>();
		Map<String, List<Map<String, Object>>> mapResult = new HashMap<String, List<Map<String, Object>>>();
		for (Map<String, Object> tag : tags) {
			if (tag.get("parentId").toString().equals("root")) {
				listResult.add(tag);
			}
			else if (mapResult.containsKey(tag.get("parentId").toString())) {
				mapResult.get(tag.get("parentId").toString()).add(tag);
			}
			else {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				list.add(tag);
				mapResult.put(tag.get("parentId").toString(), list);
			}
		}
		buildChildren(listResult, mapResult);
		return listResult;
	}

	/**
	 * Recursively sets "children" on each node from the parentId groups. A node with no group gets
	 * a null "children" value, and recursion stops there.
	 */
	public void buildChildren(List<Map<String, Object>> listResult, Map<String, List<Map<String, Object>>> mapResult) {
		for (Map<String, Object> tag : listResult) {
			tag.put("children", mapResult.get(tag.get("nodeId").toString()));
			if (tag.get("children") != null) buildChildren((List<Map<String, Object>>) tag.get("children"), mapResult);
		}
	}


	/**
	 * The job is keyed by ENTITY_ID and scheduled by the SYNC_CRON cron expression. ruleType is
	 * "4" when hasGather is "true" and "3" otherwise.
	 */
	public void sendEntityJob(Map<String, Object> paramMap) {
		Map<String, Object> args = new HashMap<>();
		args.put("JOBID", MapUtils.getString(paramMap, "ENTITY_ID"));
		args.put("CRON", MapUtils.getString(paramMap, "SYNC_CRON"));
		args.put("LTS_RUN_NODE", MapUtils.getString(paramMap, "LTS_RUN_NODE"));
		args.put("RUNSTATUS", MapUtils.getString(paramMap, "RUNSTATUS"));
		args.put("timingtype", "cron");
		if(paramMap.containsKey("hasGather") && "true".equals(paramMap.get("hasGather"))){
			args.put("ruleType", "4");
		}else{
			args.put("ruleType", "3");
		}
		TagJobClientUtil.sendJobScheduler(args);
	}

	/**
	 * An empty query map lists every entity, so a job is sent for each entity on record.
	 */
	public void initEntityJobs() {
		Map<String, Object> paramMap = new HashMap<>();
		List<Map<String, Object>> entityList = this.searchList(paramMap);
		if (CollectionUtils.isNotEmpty(entityList)) {
			for (Map<String, Object> entityMap : entityList) {
				this.sendEntityJob(entityMap);
			}
		}
	}

	@Transactional
	public void copy(Map<String, Object> paramMap) {
		copyEntity(paramMap);
	}

	private void copyEntity(Map<String, Object> paramMap) {
		//读取实体主表并生成副本信息
		Map<String, Object> entityMap = get(paramMap);
		if (entityMap == null) {
			return;
		}
		Date curDate = new Date();
		// The copy gets a new id, and "_copy" is appended to its name and code, e.g. code "poi"
		// becomes "poi_copy".
		entityMap.put("ENTITY_ID", UUID.randomUUID().toString());
		entityMap.put("ENTITY_NAME", MapUtils.getString(entityMap, "ENTITY_NAME") + "_copy");
		entityMap.put("ENTITY_CODE", MapUtils.getString(entityMap, "ENTITY_CODE") + "_copy");
		entityMap.put("CREATE_DATE", curDate);
		entityMap.put("UPDATE_DATE", curDate);
		//读取实体字段表
		List<Map<String, Object>> fields = (List<Map<String, Object>>)entityMap.get("fields");
		List<Map<String, Object>> datasets = (List<Map<String, Object>>)entityMap.get("datasets");
		dao.insert(entityMap, sqlPackage + ".insert");
		// union builds a new list, but it holds the same row maps, so setting PKID and ENTITY_ID
		// here changes the rows in fields and datasets and moves them onto the copy.
		for (Map<String, Object> row : (List<Map<String, Object>>) ListUtils.union(fields, datasets)) {
			row.put("PKID", UUID.randomUUID().toString());
			row.put("ENTITY_ID", entityMap.get("ENTITY_ID"));
		}
		if (fields.size() > 0) {
			dao.batchInsert(sqlPackage + ".insertEntityField", fields);
		}
		if (datasets.size() > 0) {
			dao.batchInsert(sqlPackage + ".insertEntityDataset", datasets);
		}
	}

	/**
	 * Passes param straight to the getEntityAgList statement and returns its rows.
	 */
	public List<Map<String, Object>> getEntityAgList(Map<String, Object> param){
		return this.dao.list(param, sqlPackage + ".getEntityAgList");
	}

}
