/*
 * Copies the rows of a configured tag entity from its source database into an Elasticsearch index
 * named by the entity's ENTITY_CODE, then hands the loaded rows to a follow-on rule. execute first
 * calls init, which fills the entity, data source and field maps from the base connection. It then
 * opens the source connection, makes sure the index and any geo mappings exist, and reads the
 * source in 5000-row pages ordered by the identity column. Each page is bulk-written through the
 * non-spatial path as it is read, and again through the spatial path once reading is done, from
 * the retained page lists. With TASKSTRATEGY 1, a data_is_valid marker is cleared from the index
 * first, set on every loaded row, and then used in a delete-by-query.
 */
package ths.project.tag.job.execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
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
import ths.util.TagJdbcUtil;

public class TagEntity extends AbstractRule {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Row of T_TAG_ENTITY loaded by init. It supplies the index name, identity column, table or
	 * SQL, geo field names and TASKSTRATEGY that execute reads.
	 */
	private Map<String, Object> entity;
	private Map<String, Object> entityDataSource;// 实体数据源
	/**
	 * Rows of T_TAG_ENTITYFIELD for this entity; their FIELD_CODE values become the selected
	 * columns when DATA_TYPE is not 2.
	 */
	private List<Map<String, Object>> entityFields;// 实体字段
	private final QueryRunner qr = new QueryRunner();
	/**
	 * Taken from the base class at the start of execute; init and execute append progress and
	 * failure text to it.
	 */
	private StringBuffer logInfo; // 日志

	@Override
	public void execute() throws Exception {
		log.info("开始执行SQL规则");
		Connection con = null;
		// Must come before init, which appends to logInfo when a lookup fails.
		this.logInfo = this.getLogInfo();
		init();
		String indexName = MapUtils.getString(this.entity, "ENTITY_CODE");
		try {
			con = TagJdbcUtil.getConn(this.entityDataSource);
			String idkey = MapUtils.getString(this.entity, "IDENTITY_CODE");
			String table = MapUtils.getString(this.entity, "DATATABLE");
			// DATA_TYPE defaults to 1. Value 2 wraps DATA_SQL as a derived table aliased TG_, e.g.
			// DATA_SQL "select * from A" gives "(select * from A) TG_".
			int dataType = MapUtils.getInteger(this.entity, "DATA_TYPE", 1);
			log.info("数据类型：" + dataType);
			if (dataType == 2) {
				table = "(" + MapUtils.getString(this.entity, "DATA_SQL") + ") TG_";
			}
			// Starts at page 1 with 5000 rows; ordering on the identity column gives every paged
			// query the same row order.
			Paging<Map<String, Object>> page = new Paging<Map<String, Object>>(1, 5000);
			page.setOrderBy(idkey + " asc");
			// Aborts before any index work if TagJdbcUtil reports the identity column as not
			// unique in the table or derived query; the text goes to both logInfo and the
			// exception.
			boolean checked = TagJdbcUtil.uniqueColumnCheck(con, table, idkey);
			if (!checked) {
				this.logInfo.append("实体配置的标识字段不满足唯一性要求：[table:").append(table).append(" idColumn:")
						.append(idkey).append("]！\n");
				throw new InvalidArgumentsException("实体配置的标识字段不满足唯一性要求：[table:" + table + " idColumn:"
						+ idkey + "]！");
			}
			String spaceCode = MapUtils.getString(this.entity, "SPACE_CODE");
			String spacePolygonCode = MapUtils.getString(this.entity, "SPACE_POLYGON_CODE");
			// 操作前先检查索引Index是否存在，不存在则创建
			if (!EsIndexUtil.indexExist(indexName)) {
				this.logInfo.append("创建索引\n");
				EsIndexUtil.createIndex(indexName);
				// 为空间字段补充映射
				Map<String, String> mappings = new HashMap<String, String>();
				if (StringUtils.isNotBlank(spaceCode)) {
					mappings.put("fieldName", spaceCode);
					mappings.put("fieldType", "geo_point");
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(spaceCode) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				if (StringUtils.isNotBlank(spacePolygonCode)) {
					mappings.put("fieldName", spacePolygonCode);
					mappings.put("fieldType", "geo_shape");
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(spacePolygonCode) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				TimeUnit.MILLISECONDS.sleep(1000);
			} else {
				Map<String, String> mappings = new HashMap<String, String>();
				if (StringUtils.isNotBlank(spaceCode)) {
					mappings.put("fieldName", spaceCode);
					mappings.put("fieldType", "geo_point");
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(spaceCode) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				if (StringUtils.isNotBlank(spacePolygonCode)) {
					mappings.put("fieldName", spacePolygonCode);
					mappings.put("fieldType", "geo_shape");
					Map<String, Object> properties = EsMappingUtil.getMappingsMap(indexName);
					if (properties == null || properties.get(spacePolygonCode) == null) {
						EsMappingUtil.createMappings(indexName, mappings);
					}
				}
				TimeUnit.MILLISECONDS.sleep(1000);
			}
			// 是否可用字段
			String validKey = "data_is_valid";
			// TASKSTRATEGY defaults to 0; only value 1 turns on the marker removal, marking and
			// deletion steps.
			int taskStrategy = MapUtils.getIntValue(this.entity, "TASKSTRATEGY", 0);
			if (taskStrategy == 1) {
				this.logInfo.append("开始移除数据是否可用标记字段...\n");
				log.info("开始移除数据是否可用标记字段...\n");
				// Clears the marker from documents already in the index, so afterwards only rows
				// written in this run carry it.
				EsDocumentUtil.removeDocumentField(indexName, validKey);
				this.logInfo.append("数据是否可用标记字段移除完成。\n");
				log.info("数据是否可用标记字段移除完成。\n");
			}
			// With DATA_TYPE 2 every column of the derived query is read. Otherwise the identity
			// column plus each configured field is read, e.g. ID with fields NAME and AGE on table
			// T gives SELECT ID,NAME,AGE FROM T.
			StringBuilder sql = new StringBuilder();
			if (dataType == 2) {
				sql.append("SELECT *");
			} else {
				sql.append("SELECT ").append(idkey);
				if (CollectionUtils.isNotEmpty(this.entityFields)) {
					for (Map<String, Object> field : this.entityFields) {
						sql.append(',').append(MapUtils.getString(field, "FIELD_CODE"));
					}
				}
			}
			sql.append(" FROM ").append(table);
			// Keeps each page's row list for the spatial pass and the follow-on rule, so all read
			// rows stay referenced until execute ends.
			List<List<Map<String, Object>>> spaceList = new ArrayList<List<Map<String, Object>>>();
			TagJdbcUtil.searchPage(con, sql.toString(), page);
			spaceList.add(page.getList());
			// Total row count and page size are kept for the spatial-pass log and passed on to the
			// follow-on rule.
			long pagesum = page.getTotal();
			int pagesize = page.getPageSize();
			this.logInfo.append("总记录数：" + page.getTotal() + " 当前页 ：" + page.getPageNum() + " 总页数 ：" + page.getPages()
					+ " 分页大小 ：" + page.getPageSize() + "\n");
			log.info("总记录数：" + page.getTotal() + " 当前页 ：" + page.getPageNum() + " 总页数 ：" + page.getPages()
					+ " 分页大小 ：" + page.getPageSize());
			if (taskStrategy == 1) {
				this.addKeyValue(page.getList(), validKey, "true");
			}
			this.logInfo.append("标签实体数据[非空间数据]进入ES页号：1\n");
			// 更新非空间数据
			String jsonData = EsDocumentUtil.addOrUpdateEntityByBulk(indexName, idkey, page.getList(), this.entity);
			@SuppressWarnings("unchecked")
			Map<String, Object> json = (Map<String, Object>) JsonFormatTool.jsonToObject(jsonData, HashMap.class);
			// Later pages are read only when the first bulk response has errors equal to "false".
			// An error response with items throws. Any other response goes straight to the spatial
			// pass with page one alone.
			if (json.containsKey("errors") && "false".equals(MapUtil.getString(json, "errors"))) {
				// 逐页更新
				if (page.getPages() >= 2) {
					// Page numbers are 1-based, so this loop fetches pages 2 through getPages()
					// with the same SQL and the same page object.
					for (int i = 2; i <= page.getPages(); i++) {
						page.setPageNum(i);
						this.logInfo.append("标签实体数据[非空间数据]进入ES页号：" + i + "\n");
						log.info("标签实体数据[非空间数据] ENTITY_CODE:" + indexName + " 总记录数：" + page.getTotal()
								+ " 当前页 ：" + page.getPageNum() + " 总页数 ：" + page.getPages() + " 分页大小 ："
								+ page.getPageSize());
						TagJdbcUtil.searchPage(con, sql.toString(), page);
						spaceList.add(page.getList());
						if (taskStrategy == 1) {
							this.addKeyValue(page.getList(), validKey, "true");
						}
						jsonData = EsDocumentUtil.addOrUpdateEntityByBulk(indexName, idkey, page.getList(),
								this.entity);
						json = (Map<String, Object>) JsonFormatTool.jsonToObject(jsonData, HashMap.class);
						if (json.containsKey("errors") && "true".equals(MapUtil.getString(json, "errors"))
								&& json.containsKey("items")) {
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
							// Keeps at most the first two item results so the exception message
							// stays short; the message is the whole response map plus a _msg note.
							if (items.size() > 2) {
								json.put("items", items.subList(0, 2));
							}
							json.put("_msg", "标签实体数据[非空间数据]进入ES异常！！！");
							throw new Exception(json.toString());
						}
					}
				}
			} else if (json.containsKey("errors") && "true".equals(MapUtil.getString(json, "errors"))
					&& json.containsKey("items")) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
				if (items.size() > 2) {
					json.put("items", items.subList(0, 2));
				}
				json.put("_msg", "标签实体数据[非空间数据]进入ES异常！！！");
				throw new Exception(json.toString());
			}
			// 更新空间数据
			List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
			int size = spaceList.size();
			// Rewrites each retained page through the spatial bulk path. When TASKSTRATEGY is 1
			// the rows are marked again, which puts the same value back.
			for (int i = 0; i < size; i++) {
				this.logInfo.append("标签实体数据[空间数据]进入ES页号：").append((i + 1)).append("\n");
				log.info("标签实体数据[空间数据] ENTITY_CODE:" + indexName + " 总记录数：" + pagesum + " 当前页 ："
						+ (i + 1) + " 总页数 ：" + size + " 分页大小 ：" + pagesize);
				itemList = spaceList.get(i);
				if (taskStrategy == 1) {
					this.addKeyValue(itemList, validKey, "true");
				}
				jsonData = EsDocumentUtil.addOrUpdateSpaceByBulk(indexName, idkey, itemList, this.entity);
				json = (Map<String, Object>) JsonFormatTool.jsonToObject(jsonData, HashMap.class);
				if (json.containsKey("errors") && "true".equals(MapUtil.getString(json, "errors"))
						&& json.containsKey("items")) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
					if (items.size() > 2) {
						json.put("items", items.subList(0, 2));
					}
					json.put("_msg", "标签实体数据[空间数据]进入ES异常！！！");
					throw new Exception(json.toString());
				}
			}
			// 删除无效数据
			if (taskStrategy == 1) {
				// Builds an exists filter on the marker and runs a delete-by-query with it and the
				// true flag. Marker presence is what separates rows written in this run from older
				// documents.
				EsExistsFilter filter = new EsExistsFilter(validKey);
				List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
				filters.add(filter);
				this.logInfo.append("开始删除标记为不可用历史数据...\n");
				log.info("开始删除标记为不可用历史数据...\n");
				EsDocumentUtil.delDocumentByQuery(indexName, filters, true);
				this.logInfo.append("删除标记为不可用历史数据完成。\n");
				log.info("删除标记为不可用历史数据完成。\n");
			}
			// Loads the follow-on rule by class name and gives it this job's base connection, job
			// id, log buffer and every retained page.
			AbstractRule abstractRule = (AbstractRule) Class.forName("ths.project.tag.job.execute.TagEntityGEntity")
					.newInstance();
			Map<String, String> paramMap = this.getParamMap();
			// Adds the totals to the map returned by getParamMap before passing that map to the
			// follow-on rule.
			paramMap.put("pagesum", String.valueOf(pagesum));
			paramMap.put("pagesize", String.valueOf(pagesize));
			abstractRule.setParamMap(paramMap);
			abstractRule.setCon(getCon());
			abstractRule.setJobId(getJobId());
			abstractRule.setLogInfo(getLogInfo());
			abstractRule.setSdataList(spaceList);
			abstractRule.execute();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			// Closes only the source connection opened here; the base connection from getCon is
			// not closed by this method.
			TagJdbcUtil.close(con);
		}

	}

	/**
	 * Loads the entity row by job id, its data source row and its field rows. Schemas default to
	 * TPUBLIC and TTAG when absent from the parameter map. A missing entity or data source throws,
	 * and so does an SQLException, after it is printed and logged.
	 */
	public void init() throws InvalidArgumentsException {
		Connection basecon = this.getCon();
		// Schema names come from the parameter map and are concatenated into the SQL, while the
		// ids are bound as query parameters.
		String schemaPublic = MapUtils.getString(super.getParamMap(), "schemaPublic", "TPUBLIC");
		String schemaTag = MapUtils.getString(super.getParamMap(), "schemaTag", "TTAG");
		String entitySql = "SELECT * FROM " + schemaTag + ".T_TAG_ENTITY WHERE ENTITY_ID = ?";
		String entityDataSourceSql = "SELECT * FROM " + schemaPublic + ".T_Q_DATASOURCE WHERE PKID = ?";
		String entityFieldSql = "SELECT * FROM " + schemaTag + ".T_TAG_ENTITYFIELD WHERE ENTITY_ID = ?";
		try {
			// MapHandler yields the first row or null, and MapUtils.isEmpty treats both null and
			// an empty map as not found.
			this.entity = this.qr.query(basecon, entitySql, new MapHandler(), this.getJobId());
			if (MapUtils.isEmpty(this.entity)) {
				this.logInfo.append("根据ID未查询到对应的实体：[entityId:").append(this.getJobId()).append("]！\n");
				throw new InvalidArgumentsException("根据ID未查询到对应的实体：[entityId:" + this.getJobId() + "]！");
			}
			this.entityDataSource = this.qr.query(basecon, entityDataSourceSql, new MapHandler(),
					this.entity.get("DATASOURCE_ID"));
			if (MapUtils.isEmpty(this.entityDataSource)) {
				this.logInfo.append("根据ID未查询到对应的数据源：[DATASOURCE_ID:").append(this.entity.get("DATASOURCE_ID"))
						.append("]！\n");
				throw new InvalidArgumentsException(
						"根据ID未查询到对应的数据源：[DATASOURCE_ID:" + this.entity.get("DATASOURCE_ID") + "]！");
			}
			// MapListHandler gives an empty list when no fields are configured; execute then
			// selects only the identity column.
			this.entityFields = this.qr.query(basecon, entityFieldSql, new MapListHandler(), this.getJobId());
		} catch (SQLException e) {
			e.printStackTrace();
			this.logInfo.append(e.getMessage() + "\n");
			throw new InvalidArgumentsException(e.getMessage());
		}
	}

	/**
	 * 批量 添加键值对
	 * 
	 * @param data
	 */
	public void addKeyValue(List<Map<String, Object>> data, String key, Object value) {
		// Changes each row map in place, overwriting any existing value for the key, so the lists
		// later sent to the index and the follow-on rule carry the value. An empty list does
		// nothing, and a null list throws NullPointerException.
		for (Map<String, Object> row : data) {
			row.put(key, value);
		}
	}

}
