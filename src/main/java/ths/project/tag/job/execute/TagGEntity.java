/*
 * Copies documents from several tag-entity Elasticsearch indices into one gathered-entity index,
 * renaming fields according to mappings stored in the tag schema. init loads the gathered entity,
 * its tag entities and their field mappings into the shared maps. execute then makes sure the
 * target index and its geo fields exist, pages through each source index and writes the mapped
 * rows in two bulk passes, first entity and then spatial. Finally it uses the data_is_valid flag
 * to delete older documents. copyListByField does the per-row renaming and id prefixing, and
 * addKeyValue stamps the flag.
 */
package ths.project.tag.job.execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.EsIndexUtil;
import ths.project.datacenter.es.EsMappingUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsExistsFilter;
import ths.project.tag.job.exception.InvalidArgumentsException;
import ths.project.tag.job.execute.base.AbstractRule;
import ths.project.util.JsonFormatTool;
import ths.project.util.MapUtil;
import ths.project.util.StringUtil;
import ths.util.TagJdbcUtil;

/**
 * 标签实体汇聚任务执行
 */
public class TagGEntity extends AbstractRule {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Row of T_TAG_ENTITYGATHER for this job id; supplies the target index name (GENTITY_CODE),
	 * the id field, the task strategy and the geo field names.
	 */
	private Map<String, Object> gentity;
	
	/**
	 * Tag entity rows keyed by ENTITY_CODE, giving copyListByField the entity name and topic code
	 * for each copied row.
	 */
	private Map<String, Map<String, Object>> entitys;
	
	/**
	 * Per tag entity code, the gathered-entity fields with the source field mapped to each; it
	 * holds only entities with at least one mapped field, and its keys decide which source indices
	 * execute reads.
	 */
	private Map<String, List<Map<String, Object>>> entityFields;
	
	/**
	 * Written as "true" on every document of this run; it is cleared at the start and used to pick
	 * out stale documents at the end.
	 */
	private final String validKey = "data_is_valid";

	private final QueryRunner qr = new QueryRunner();
	
	/**
	 * Shared job log from the base class; it must be set before init runs, because init appends to
	 * it.
	 */
	private StringBuffer logInfo;
	
	@Override
	public void execute() throws Exception {
		log.info("开始执行SQL规则");
		Connection con = null;
		// Taken before init, which writes its errors into this buffer.
		logInfo = super.getLogInfo();
		init(); // 初始化源头配置信息
		String indexName = MapUtils.getString(gentity, "GENTITY_CODE");
		try {
			String idkey = MapUtils.getString(gentity, "IDENTITY_CODE");
			int TASKSTRATEGY = MapUtils.getIntValue(gentity, "TASKSTRATEGY", 0);
			String SPACE_CODE = MapUtils.getString(gentity, "SPACE_CODE");
			String SPACE_POLYGON_CODE = MapUtils.getString(gentity, "SPACE_POLYGON_CODE");
			if(!EsIndexUtil.indexExist(indexName)){
				logInfo.append("创建索引\n");
				EsIndexUtil.createIndex(indexName);
				// One map serves both geo fields; the second pair of puts overwrites the first, so
				// each createMappings call sees only the entry set just before it.
				Map<String, String> mappings = new HashMap<>();
				if(StringUtils.isNotBlank(SPACE_CODE)){
					mappings.put("fieldName", SPACE_CODE);
					mappings.put("fieldType", "geo_point");

					//判断属性是否存在
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					// The mapping is added only when the index has no property under that name, so
					// an existing mapping is left unchanged.
					if (properties == null || properties.get(SPACE_CODE) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				if(StringUtils.isNotBlank(SPACE_POLYGON_CODE)) {
					mappings.put("fieldName", SPACE_POLYGON_CODE);
					mappings.put("fieldType", "geo_shape");

					//判断属性是否存在
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(SPACE_POLYGON_CODE) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
			}else{
				//判断是否存在 坐标属性,不存在则进行创建
				Map<String, String> mappings = new HashMap<>();
				if (StringUtils.isNotBlank(SPACE_CODE)) {
					mappings.put("fieldName", SPACE_CODE);
					mappings.put("fieldType", "geo_point");

					//判断属性是否存在
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(SPACE_CODE) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				if(StringUtils.isNotBlank(SPACE_POLYGON_CODE)) {
					mappings.put("fieldName", SPACE_POLYGON_CODE);
					mappings.put("fieldType", "geo_shape");
					//判断属性是否存在
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(SPACE_POLYGON_CODE) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				// Waits one second after the mapping checks on an existing index, before the flag
				// removal below.
				TimeUnit.MILLISECONDS.sleep(1000);
			}
			TASKSTRATEGY = 1;
			if (TASKSTRATEGY == 1) {
				logInfo.append("开始移除数据是否可用标记字段...\n");
				log.info("开始移除数据是否可用标记字段...\n");
				if (EsIndexUtil.indexExist(indexName)) {
					// Clearing the flag first means that after this run only the documents written
					// below carry it.
					EsDocumentUtil.removeDocumentField(indexName, validKey);
				}
				logInfo.append("数据是否可用标记字段移除完成。\n");
				log.info("数据是否可用标记字段移除完成。\n");
			}
			logInfo.append("汇聚实体【" + indexName + "】标签实体数量："+entityFields.size()+"个 \n");
			log.info("汇聚实体【" + indexName + "】标签实体数量："+entityFields.size()+"个 \n");
			Map<String, Object> pageMap = new HashMap<>();
			Map<String, List<List<Map<String, Object>>>> spaceMap = new HashMap<String, List<List<Map<String,Object>>>>();
			List<List<Map<String, Object>>> spaceList = null;
			Map<String, Object> json = new HashMap<>();
			String jsonData = null;
			if (!StringUtil.isEmpty(entityFields)) {
				Paging<Map<String, Object>> entitypage = null;
				for (String key : entityFields.keySet()) {
					spaceList = new ArrayList<>();
					// Each source index is read in pages of 10000 in ascending _id order, so later
					// page requests follow the same order.
					entitypage = new Paging<>(1, 10000);
					entitypage.setOrderBy("_id asc"); //设置默认排序
					// 1.分页查询实体属性 {"_id":"1", "id_4":"1", "标签2":"2",}
					log.info("进入查询标签实体【" + key + "】,等待校验ES是否存在该实体...");
					if (EsIndexUtil.indexExist(key)) {
						entitypage = EsDocumentUtil.findDocumentList(key, entitypage, null, null, null,
								new ArrayList<>(), false);
						logInfo.append(
								"标签实体【" + key + "】总记录数：" + entitypage.getTotal() + " 当前页 ：" + entitypage.getPageNum() + " 总页数 ："
										+ entitypage.getPages() + " 分页大小 ：" + entitypage.getPageSize() + "\n");
						log.info(
								"标签实体【" + key + "】总记录数：" + entitypage.getTotal() + " 当前页 ：" + entitypage.getPageNum()
										+ " 总页数 ：" + entitypage.getPages() + " 分页大小 ：" + entitypage.getPageSize());

						// Source rows are replaced by their mapped form, so both the page list and
						// spaceList hold target-shaped documents.
						entitypage.setList(copyListByField(entitypage.getList(), entityFields.get(key), key, idkey));
						spaceList.add(entitypage.getList());
						
						// Total and page size are kept only for the log lines of the spatial pass.
						pageMap.put(key + "_pagesum", entitypage.getTotal());
						pageMap.put(key + "_pagesize", entitypage.getPageSize());

						// 执行添加或修改
						logInfo.append("标签实体【" + key + "】数据[非空间数据]进入ES页号：1\n");
						if (TASKSTRATEGY == 1) {
							addKeyValue(entitypage.getList(), validKey, "true"); // 增加标记字段
						}
						// Only the first page's bulk response is checked; its errors value decides
						// whether the remaining pages are loaded.
						jsonData = EsDocumentUtil.addOrUpdateEntityByBulk(indexName, idkey, entitypage.getList(), gentity);
						json = (Map<String, Object>) JsonFormatTool.jsonToObject(jsonData, HashMap.class);
						// 3.判断是否有异常
						if (json.containsKey("errors") && "false".equals(MapUtil.getString(json, "errors"))) {
							// Example: 25000 hits at 10000 per page gives 3 pages, so pages 2 and
							// 3 are fetched, mapped, flagged and written here.
							if (entitypage.getPages() >= 2) {
								for (int i = 2; i <= entitypage.getPages(); i++) {
									entitypage.setPageNum(i);
									logInfo.append("标签实体【" + key + "】数据[非空间数据]进入ES页号：" + i + "\n");
									log.info("标签实体【" + key + "】数据[非空间数据] 总记录数：" + entitypage.getTotal() + " 当前页 ："
											+ entitypage.getPageNum() + " 总页数 ：" + entitypage.getPages() + " 分页大小 ："
											+ entitypage.getPageSize());
									entitypage = EsDocumentUtil.findDocumentList(key, entitypage, null, null, null,
											new ArrayList<>(), false);
									entitypage.setList(
											copyListByField(entitypage.getList(), entityFields.get(key), key, idkey));
									if (TASKSTRATEGY == 1) {
										addKeyValue(entitypage.getList(), validKey, "true");
									}
									EsDocumentUtil.addOrUpdateEntityByBulk(indexName, idkey, entitypage.getList(), gentity);
									spaceList.add(entitypage.getList());
								}
							}
						} else if (json.containsKey("errors") && "true".equals(MapUtil.getString(json, "errors"))) {
							if (json.containsKey("items")) {
								List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
								if (items.size() > 2) {
									// Only the first two item results are kept, so the exception
									// message stays short.
									json.put("items", items.subList(0, 2)); // 限制写入日志的条数
								}
								json.put("_msg","标签实体【" + key + "】数据[非空间数据]进入ES异常！！！");
								throw new Exception(json.toString());
							}
						}
						// Also reached when the response has no errors key, so the entity still
						// gets its spatial pass.
						spaceMap.put(key, spaceList);
					} else {
						log.info("标签实体【" + key + "】不存在ES中！");
					}
				}
			}

			// 执行添加或修改
			// 4.更新 数据是否可用字段
			List<Map<String, Object>> itemList = new ArrayList<>();
			// Second pass over the same mapped pages, now through the spatial bulk write; any
			// failure response stops the whole job.
			for (String key : spaceMap.keySet()) {
				spaceList = spaceMap.get(key);
				// 2.通过实体分页遍历实体数据
				int size = spaceList.size();
				for (int i = 0; i < size; i++) {
					logInfo.append("标签实体【" + key + "】数据[空间数据]进入ES页号：").append(i + 1).append("\n");
					log.info("标签实体【" + key + "】数据[空间数据] 总记录数：" + pageMap.get(key + "_pagesum") + " 当前页 ：" + (i + 1) + " 总页数 ："
							+ size + " 分页大小 ：" + pageMap.get(key + "_pagesize"));
					itemList = spaceList.get(i);
					if (TASKSTRATEGY == 1) {
						// The rows already carry the flag from the first pass, because spaceList
						// holds the same map objects.
						addKeyValue(itemList, validKey, "true"); // 增加标记字段
					}
					jsonData = EsDocumentUtil.addOrUpdateSpaceByBulk(indexName, idkey, itemList,  gentity);
					json = (Map<String, Object>) JsonFormatTool.jsonToObject(jsonData, HashMap.class);
					// 3.判断是否有异常
					if (json.containsKey("errors") && "true".equals(MapUtil.getString(json, "errors"))) {
						if (json.containsKey("items")) {
							List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
							if (items.size() > 2) {
								json.put("items", items.subList(0, 2)); // 限制写入日志的条数
							}
							json.put("_msg","标签实体数据[空间数据]进入ES异常！！！");
							throw new Exception(json.toString());
						}
					}
				}
			}

			// 5.删除 数据是否可用字段 为 空的旧数据
			if (TASKSTRATEGY == 1) {
				List<EsAbstractFilter> filters = new ArrayList<>();
				EsExistsFilter filter = new EsExistsFilter(validKey);
				filters.add(filter);
				logInfo.append("开始删除标记为不可用历史数据...\n");
				log.info("开始删除标记为不可用历史数据...\n");
				if (EsIndexUtil.indexExist(indexName)) {
					// Together with the clearing at the start, documents not rewritten in this run
					// lack the flag, and those are the ones this delete is meant to remove.
					EsDocumentUtil.delDocumentByQuery(indexName, filters, true);
				}
				logInfo.append("删除标记为不可用历史数据完成。\n");
				log.info("删除标记为不可用历史数据完成。\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrows with the message only, so callers get neither the original exception type
			// nor its cause.
			throw new Exception(e.getMessage());
		} finally {
			TagJdbcUtil.close(con); // 关闭连接
		}
	}

	/**
	 * 执行前参数初始化：加载汇聚实体、标签实体及其字段映射
	 * 
	 * @throws InvalidArgumentsException 未查询到对应的汇聚实体或查询出错时
	 */
	public void init() throws InvalidArgumentsException {
		Connection basecon = super.getCon();
		Map<String, Object> paramMap = super.getParamMap();
		// The schema name comes from the job parameters and defaults to TTAG; it is spliced into
		// every query below.
		String schemaTag = MapUtils.getString(paramMap, "schemaTag", "TTAG");

		String gentitySql = "SELECT * FROM "+schemaTag+".T_TAG_ENTITYGATHER WHERE GENTITY_ID = ?";
		// Lists the tag entities mapped to this gathered entity, with the topic code of the
		// default theme menu when one exists (left join), one row per distinct combination.
		String entitySql = "SELECT A.ENTITY_ID,B.ENTITY_CODE,B.ENTITY_NAME,C.TOPIC_CODE " + 
				"FROM "+schemaTag+".T_TAG_ENTITYMAPPING A " + 
				"JOIN  "+schemaTag+".T_TAG_ENTITY B ON A.ENTITY_ID=B.ENTITY_ID LEFT JOIN "+schemaTag+".T_TAG_TOPIC C ON A.ENTITY_ID=C.ENTITY_ID " + 
				"AND MENUID = 'dc.tag.theme_default' " + 
				"WHERE GENTITY_ID = ? GROUP BY A.ENTITY_ID,B.ENTITY_CODE,B.ENTITY_NAME,C.TOPIC_CODE";
		// Left join: returns every field of the gathered entity, with ENTITY_FIELD_CODE null where
		// this tag entity maps nothing to it.
		String entityFieldSql = "SELECT A.FIELD_CODE GENTITY_FIELD_CODE, B.ENTITY_FIELD_CODE " + 
				"FROM "+schemaTag+".T_TAG_ENTITYFIELD A " + 
				"LEFT JOIN "+schemaTag+".T_TAG_ENTITYMAPPING B ON A.ENTITY_ID=B.GENTITY_ID " + 
				"and b.GENTITY_FIELD_CODE=a.FIELD_CODE AND B.ENTITY_ID=? WHERE A.ENTITY_ID = ?";
		// Inner-join variant, used only to test whether the tag entity maps at least one field.
		String entityFieldOnSql = "SELECT A.FIELD_CODE GENTITY_FIELD_CODE, B.ENTITY_FIELD_CODE " +
				"FROM "+ schemaTag+".T_TAG_ENTITYFIELD A " +
				"JOIN "+ schemaTag+".T_TAG_ENTITYMAPPING B ON A.ENTITY_ID=B.GENTITY_ID " +
				"and b.GENTITY_FIELD_CODE=a.FIELD_CODE AND B.ENTITY_ID=? WHERE A.ENTITY_ID = ?";
		try {
			// The job id is the gathered entity id; without a row the job cannot run.
			gentity = qr.query(basecon, gentitySql, new MapHandler(),getJobId());
			if(MapUtils.isEmpty(gentity)){
				logInfo.append("根据ID未查询到对应的汇聚实体：[gentityId:"+getJobId()+"]！\n");
				throw new InvalidArgumentsException("根据ID未查询到对应的汇聚实体：[gentityId:"+getJobId()+"]！");
			}
			Map<String, Object> entityRow;
			List<Map<String, Object>> entityRows = qr.query(basecon, entitySql, new MapListHandler(),getJobId());
			entitys = new HashMap<String, Map<String, Object>>();
			entityFields = new HashMap<String, List<Map<String, Object>>>();
			for (int i = 0; i < entityRows.size(); i++) {
				entityRow = entityRows.get(i);
				// Keyed by entity code, so when two rows share a code only the last one is kept.
				entitys.put(MapUtil.getString(entityRow, "ENTITY_CODE"), entityRow);
				String entityId = entityRow.get("ENTITY_ID").toString();
				// Entities with no mapped field are left out of entityFields and so are never
				// copied.
				if (qr.query(basecon, entityFieldOnSql, new MapListHandler(), entityId, getJobId()).size() > 0) {
					entityFields.put(MapUtil.getString(entityRow, "ENTITY_CODE"), qr.query(basecon, entityFieldSql, new MapListHandler(), entityId, getJobId()));
				}else{
					logInfo.append("标签实体【"+entityRow.get("ENTITY_CODE")+"】无映射字段！\n");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logInfo.append(e.getMessage()+"\n");
			// SQL failures are raised as the same exception type as a missing gathered entity.
			throw new InvalidArgumentsException(e.getMessage());
		}
	}
	
	/**
	 * 为每条数据设置指定字段的值
	 * 
	 * @param data 数据集合
	 * @param key 字段名
	 * @param value 字段值
	 */
	public void addKeyValue(List<Map<String, Object>> data, String key, Object value) {
		// Changes the given rows in place; an empty list does nothing.
		for (Map<String, Object> row : data) {
			row.put(key, value);
		}
	}

	/**
	 * 按字段映射将标签实体数据拷贝为汇聚实体数据
	 * 
	 * @param data 标签实体数据
	 * @param fields 字段映射
	 * @param key 标签实体编码
	 * @param idKey 汇聚实体主键字段
	 * @return 汇聚实体数据
	 */
	private List<Map<String, Object>> copyListByField(List<Map<String, Object>> data, List<Map<String,Object>> fields,
			String key, String idKey) {
		List<Map<String, Object>> rlist = new ArrayList<Map<String, Object>>();
		// Reads the configured strategy from gentity rather than the value execute uses, so the
		// flag here follows the database setting.
		int TASKSTRATEGY = MapUtils.getIntValue(gentity, "TASKSTRATEGY", 0);
		Map<String, Object> rdata = null;
		
		String fieldKey = null;
		String gfieldKey = null;
		
		for (Map<String, Object> row : data) {
			rdata = new HashMap<String, Object>();
			for (Map<String, Object> field : fields) {
				fieldKey = MapUtil.getString(field, "ENTITY_FIELD_CODE");
				gfieldKey = MapUtil.getString(field, "GENTITY_FIELD_CODE");
				// The id is prefixed with the tag entity code so that rows from different entities
				// cannot share an id; for example, key person and source id 42 give person_42.
				if(idKey.equals(gfieldKey)){
					rdata.put(gfieldKey, key+"_"+row.get(fieldKey));
				}else{
					// Every target field in the mapping gets an entry, which is null when the
					// source row lacks the mapped field.
					rdata.put(gfieldKey, row.get(fieldKey));
				}
			}
			if (TASKSTRATEGY == 1) {
				rdata.put(validKey, "true");
			}
			//增加主题字段
			rdata.put("TAG_ENTITY_CODE", key);
			// entitys holds every key that entityFields does, since init fills both from the same
			// rows.
			rdata.put("TAG_ENTITY_NAME", entitys.get(key).get("ENTITY_NAME"));
			rdata.put("TAG_TOPIC_CODE", entitys.get(key).get("TOPIC_CODE"));
			rlist.add(rdata);
		}
		return rlist;
	}
}
