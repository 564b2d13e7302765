/*
 * Copies the rows of one tag entity into the Elasticsearch index of each gathering entity mapped
 * to it. execute calls init, which fills entity, gentitys and entityFields from the tag schema.
 * Only if the entity's own index exists does execute fetch paged rows through getSdataList. For
 * each gathering index it then sets up the index and geo mappings, remaps every row through
 * copyListByField and sends each page in two bulk calls. TASKSTRATEGY 1 adds a refresh cycle
 * around the writes: it strips the valid flag first, re-sets it on each written row, then runs a
 * delete-by-query on that flag.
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
 * Rule run for a single tag entity: getJobId() supplies the entity ID bound into every query of
 * init, and getParamMap() supplies schemaTag plus the pagesum and pagesize values that are only
 * logged here.
 */
public class TagEntityGEntity extends AbstractRule {
  private final Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Single row holding ENTITY_ID, ENTITY_CODE, ENTITY_NAME and TOPIC_CODE; ENTITY_CODE is checked
   * as an index name and also prefixes every gathered document ID.
   */
  private Map<String, Object> entity;
  // 标签实体汇聚实体集合
  private Map<String, Map<String, Object>> gentitys;
  // 标签实体映射字段
  private Map<String, List<Map<String, Object>>> entityFields;
  // 有效标记字段名称
  private final String validKey = "data_is_valid";
  private final QueryRunner qr = new QueryRunner();
  /**
   * Set from getLogInfo() at the start of execute; init appends to it, so init must only run after
   * this assignment.
   */
  private StringBuffer logInfo;

  @Override
  public void execute() throws Exception {
    this.log.info("汇聚实体开始执行");
    Connection con = null;
    this.logInfo = getLogInfo();

    // init may return early or leave gentitys null; the guard below then treats the run as having
    // nothing to update.
    init();

    if (!StringUtil.isEmpty(this.entity) && this.gentitys != null
        && this.gentitys.size() > 0) {
      try {
        // The tag entity's own index, named by ENTITY_CODE, must exist; otherwise only a message
        // is logged and no gathering index is touched.
        if (!EsIndexUtil.indexExist(MapUtil.getString(this.entity,
            "ENTITY_CODE"))) {
          this.logInfo.append("标签实体【" + this.entity.get("ENTITY_CODE")
              + "】未在ES库中查询到相关索引！ \n");
          this.log.info("标签实体【" + this.entity.get("ENTITY_CODE")
              + "】未在ES库中查询到相关索引！ \n");
        } else {
          this.logInfo.append("标签实体【" + this.entity.get("ENTITY_CODE")
              + "】汇聚实体数量：" + this.entityFields.size() + "个 \n");
          this.log.info("标签实体【" + this.entity.get("ENTITY_CODE") + "】汇聚实体数量："
              + this.entityFields.size() + "个 \n");

          // Each inner list is one page of source rows, so dataList.size() is the page count
          // logged as the total pages.
          List<List<Map<String, Object>>> dataList = getSdataList();
          List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
          Map<String, Object> json = new HashMap<String, Object>();
          String jsonData = null;
          this.log.info("标签实体【" + this.entity.get("ENTITY_CODE") + "】数据量："
              + MapUtil.getString(getParamMap(), "pagesum") + "个 \n");
          if (dataList.size() > 0) {
            String idkey = null;
            Map<String, Object> gentity = null;
            // Each key of gentitys is a GENTITY_CODE and is used directly as the ES index name.
            for (String indexName : this.gentitys.keySet()) {
              gentity = this.gentitys.get(indexName);
              // IDENTITY_CODE names the gathering field that holds the document ID;
              // copyListByField prefixes that field's value with ENTITY_CODE.
              idkey = MapUtils.getString(gentity, "IDENTITY_CODE");
              // An absent TASKSTRATEGY becomes 0, which skips the flag removal, flag setting and
              // delete steps; only the value 1 enables them.
              int TASKSTRATEGY = MapUtils.getIntValue(gentity, "TASKSTRATEGY",
                  0);
              String SPACE_CODE = MapUtils.getString(gentity, "SPACE_CODE");

              String SPACE_POLYGON_CODE = MapUtils.getString(gentity,
                  "SPACE_POLYGON_CODE");
              // Both branches add a geo_point mapping for SPACE_CODE and a geo_shape mapping for
              // SPACE_POLYGON_CODE, each only when the field is named and not yet in the index
              // mapping; one mappings map is reused, its two keys overwritten.
              if (!EsIndexUtil.indexExist(indexName)) {
                this.logInfo.append("创建索引\n");
                EsIndexUtil.createIndex(indexName);
                Map<String, String> mappings = new HashMap<String, String>();
                if (StringUtils.isNotBlank(SPACE_CODE)) {
                  mappings.put("fieldName", SPACE_CODE);
                  mappings.put("fieldType", "geo_point");
                  Map<String, Object> properties = EsMappingUtil
                      .getMappingsMap(indexName);
                  if (properties == null
                      || properties.get(SPACE_CODE) == null) {
                    EsMappingUtil.createMappings(indexName, mappings);
                  }
                }
                if (StringUtils.isNotBlank(SPACE_POLYGON_CODE)) {
                  mappings.put("fieldName", SPACE_POLYGON_CODE);
                  mappings.put("fieldType", "geo_shape");
                  Map<String, Object> properties = EsMappingUtil
                      .getMappingsMap(indexName);
                  if (properties == null
                      || properties.get(SPACE_POLYGON_CODE) == null) {
                    EsMappingUtil.createMappings(indexName, mappings);
                  }
                }
              } else {
                Map<String, String> mappings = new HashMap<String, String>();
                if (StringUtils.isNotBlank(SPACE_CODE)) {
                  mappings.put("fieldName", SPACE_CODE);
                  mappings.put("fieldType", "geo_point");
                  Map<String, Object> properties = EsMappingUtil
                      .getMappingsMap(indexName);
                  if (properties == null
                      || properties.get(SPACE_CODE) == null) {
                    EsMappingUtil.createMappings(indexName, mappings);
                  }
                }
                if (StringUtils.isNotBlank(SPACE_POLYGON_CODE)) {
                  mappings.put("fieldName", SPACE_POLYGON_CODE);
                  mappings.put("fieldType", "geo_shape");
                  Map<String, Object> properties = EsMappingUtil
                      .getMappingsMap(indexName);
                  if (properties == null
                      || properties.get(SPACE_POLYGON_CODE) == null) {
                    EsMappingUtil.createMappings(indexName, mappings);
                  }
                }
                // The one-second pause happens only for an index that already existed, before any
                // document is written.
                TimeUnit.MILLISECONDS.sleep(1000);
              }
              // Strips validKey from documents whose TAG_ENTITY_CODE equals this entity's code, so
              // after the writes only rows sent in this run carry it.
              if (TASKSTRATEGY == 1) {
                this.logInfo.append("开始移除数据是否可用标记字段...\n");
                this.log.info("开始移除数据是否可用标记字段...\n");
                if (EsIndexUtil.indexExist(indexName)) {
                  EsDocumentUtil.removeDocumentField(indexName,
                      this.validKey, "TAG_ENTITY_CODE", MapUtil.getString(
                          this.entity, "ENTITY_CODE"));
                }
                this.logInfo.append("数据是否可用标记字段移除完成。\n");
                this.log.info("数据是否可用标记字段移除完成。\n");
              }
              // Gathering entities without a mapped field were left out of entityFields by init;
              // they still get index and mapping setup above but receive no documents.
              if ((!StringUtil.isEmpty(this.entityFields))
                  && (this.entityFields.containsKey(indexName))) {
                this.log.info("进入查询标签实体【" + this.entity.get("ENTITY_CODE")
                    + "】,等待校验ES是否存在该实体...");

                // Every page is sent twice: this loop goes through addOrUpdateEntityByBulk, the
                // next through addOrUpdateSpaceByBulk, each with freshly copied rows.
                int size = dataList.size();
                for (int i = 0; i < size; i++) {
                  this.logInfo.append("标签实体【" + this.entity.get("ENTITY_CODE")
                      + "】数据[非空间数据]进入汇聚实体【" + indexName + "】ES页号：")
                      .append(i + 1).append("\n");
                  this.log.info("标签实体【" + this.entity.get("ENTITY_CODE")
                      + "】数据[非空间数据]汇聚实体【" + indexName + "】总记录数："
                      + MapUtil.getString(getParamMap(), "pagesum") + " 当前页 ："
                      + (i + 1) + " 总页数 ：" + size + " 分页大小 ："
                      + MapUtil.getString(getParamMap(), "pagesize"));
                  itemList = copyListByField(dataList.get(i),
                      this.entityFields.get(indexName), indexName, idkey,
                      TASKSTRATEGY);

                  if (TASKSTRATEGY == 1) {
                    // copyListByField already sets this flag when TASKSTRATEGY is 1, so this puts
                    // the same value on the same rows again.
                    addKeyValue(itemList, this.validKey, "true");
                  }
                  jsonData = EsDocumentUtil.addOrUpdateEntityByBulk(indexName,
                      idkey, itemList, gentity);

                  // The bulk reply is parsed into a map; when errors is "true" and items is
                  // present, only the first two items are kept, so a 500-item failure reports
                  // items 0 and 1, and the run stops with the map's text as the message.
                  json = (Map<String, Object>) JsonFormatTool.jsonToObject(
                      jsonData, HashMap.class);
                  if ((json.containsKey("errors"))
                      && ("true".equals(MapUtil.getString(json, "errors")))
                      && (json.containsKey("items"))) {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) json
                        .get("items");
                    if (items.size() > 2) {
                      json.put("items", items.subList(0, 2));
                    }
                    json.put("_msg", "标签实体数据[空间数据]进入ES异常！！！");
                    throw new Exception(json.toString());
                  }
                }

                for (int i = 0; i < size; i++) {
                  this.logInfo.append("标签实体【" + this.entity.get("ENTITY_CODE")
                      + "】数据[空间数据]进入汇聚实体【" + indexName + "】ES页号：")
                      .append(i + 1).append("\n");
                  this.log.info("标签实体【" + this.entity.get("ENTITY_CODE")
                      + "】数据[空间数据]汇聚实体【" + indexName + "】总记录数："
                      + MapUtil.getString(getParamMap(), "pagesum") + " 当前页 ："
                      + (i + 1) + " 总页数 ：" + size + " 分页大小 ："
                      + MapUtil.getString(getParamMap(), "pagesize"));
                  itemList = copyListByField(dataList.get(i),
                      this.entityFields.get(indexName), indexName, idkey,
                      TASKSTRATEGY);

                  if (TASKSTRATEGY == 1) {
                    addKeyValue(itemList, this.validKey, "true");
                  }
                  jsonData = EsDocumentUtil.addOrUpdateSpaceByBulk(indexName,
                      idkey, itemList, gentity);
                  json = (Map<String, Object>) JsonFormatTool.jsonToObject(
                      jsonData, HashMap.class);
                  if ((json.containsKey("errors"))
                      && ("true".equals(MapUtil.getString(json, "errors")))
                      && (json.containsKey("items"))) {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) json
                        .get("items");
                    if (items.size() > 2) {
                      json.put("items", items.subList(0, 2));
                    }
                    json.put("_msg", "标签实体数据[空间数据]进入ES异常！！！");
                    throw new Exception(json.toString());
                  }
                }

                // Runs after every page of both loops has been written, building a delete-by-query
                // from an exists filter on validKey with true as the third argument.
                if (TASKSTRATEGY == 1) {
                  EsExistsFilter filter = new EsExistsFilter(this.validKey);
                  List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
                  filters.add(filter);
                  this.logInfo.append("开始删除标记为不可用历史数据...\n");
                  this.log.info("开始删除标记为不可用历史数据...\n");
                  if (EsIndexUtil.indexExist(indexName)) {
                    EsDocumentUtil.delDocumentByQuery(indexName, filters, true);
                  }
                  this.logInfo.append("删除标记为不可用历史数据完成。\n");
                  this.log.info("删除标记为不可用历史数据完成。\n");
                }
              }
            }
          } else {
            this.logInfo.append("标签实体【" + this.entity.get("ENTITY_CODE")
                + "】获取数量：0条，无数据更新 \n");
            this.log.info("标签实体【" + this.entity.get("ENTITY_CODE")
                + "】汇聚实体数量：0条，无数据更新 \n");
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Rethrows with only the message, so the original stack trace appears only through
        // printStackTrace above.
        throw new Exception(e.getMessage());
      } finally {
        TagJdbcUtil.close(con);
      }
    } else {
      this.log.info("汇聚实体执行结束，无需更新汇聚实体信息！");
    }
  }

  /**
   * Loads the tag entity, its gathering entities keyed by GENTITY_CODE (used as the ES index name)
   * and each one's field mapping. The schema defaults to TTAG. An entity no gather maps ends here; an SQL
   * error is logged and thrown.
   */
  public void init() throws InvalidArgumentsException {
    Connection basecon = getCon();
    // schemaTag prefixes every table name in the four queries below; when the parameter is absent
    // it falls back to TTAG.
    String schemaTag = MapUtils.getString(super.getParamMap(), "schemaTag",
        "TTAG");
    // The LEFT JOIN keeps the entity when it has no default-theme topic, leaving TOPIC_CODE null;
    // MapHandler keeps only the first row returned.
    String entitySql = "SELECT A.ENTITY_ID,B.ENTITY_CODE,B.ENTITY_NAME,C.TOPIC_CODE FROM "
        + schemaTag
        + ".T_TAG_ENTITYMAPPING A JOIN  "
        + schemaTag
        + ".T_TAG_ENTITY B ON A.ENTITY_ID=B.ENTITY_ID LEFT JOIN "
        + schemaTag
        + ".T_TAG_TOPIC C ON A.ENTITY_ID=C.ENTITY_ID AND MENUID = 'dc.tag.theme_default' WHERE A.ENTITY_ID = ? GROUP BY A.ENTITY_ID,B.ENTITY_CODE,B.ENTITY_NAME,C.TOPIC_CODE";
    // The inner select groups mapping rows by GENTITY_ID, so each gathering entity linked to this
    // tag entity comes back once with all its columns.
    String gentitySql = "SELECT * FROM "
        + schemaTag
        + ".T_TAG_ENTITYGATHER TA JOIN (SELECT GENTITY_ID FROM "
        + schemaTag
        + ".T_TAG_ENTITYMAPPING WHERE ENTITY_ID=? GROUP BY GENTITY_ID) TB ON TA.GENTITY_ID=TB.GENTITY_ID";

    // Lists every field of the gathering entity, with ENTITY_FIELD_CODE null where this tag entity
    // maps nothing; copyListByField skips those fields.
    String entityFieldSql = "SELECT A.FIELD_CODE GENTITY_FIELD_CODE, B.ENTITY_FIELD_CODE FROM "
        + schemaTag
        + ".T_TAG_ENTITYFIELD A LEFT JOIN "
        + schemaTag
        + ".T_TAG_ENTITYMAPPING B ON A.ENTITY_ID=B.GENTITY_ID and b.GENTITY_FIELD_CODE=a.FIELD_CODE AND B.ENTITY_ID=? WHERE A.ENTITY_ID = ?";
    // Inner-join variant returning only mapped fields; it is used solely to test that at least one
    // field is mapped before the full list is loaded.
    String entityFieldOnSql = "SELECT A.FIELD_CODE GENTITY_FIELD_CODE, B.ENTITY_FIELD_CODE FROM "
        + schemaTag
        + ".T_TAG_ENTITYFIELD A JOIN "
        + schemaTag
        + ".T_TAG_ENTITYMAPPING B ON A.ENTITY_ID=B.GENTITY_ID and b.GENTITY_FIELD_CODE=a.FIELD_CODE AND B.ENTITY_ID=? WHERE A.ENTITY_ID = ?";
    try {
      this.entity = this.qr.query(basecon, entitySql,
          new MapHandler(), getJobId());
      if (MapUtils.isEmpty(this.entity)) {
        // 实体已由 TagEntity 读到，这里无行说明没有映射它的汇聚实体
        this.logInfo.append("根据标签实体ID未查询到对应的汇聚实体：[entityId:" + getJobId() + "]，无需更新汇聚实体！\n");
        return;
      }
      List<Map<String, Object>> gentityRows = this.qr
          .query(basecon, gentitySql, new MapListHandler(), getJobId());
      // gentitys and entityFields stay null when no gathering row is found, which the null check
      // in execute relies on.
      if (gentityRows.size() > 0) {
        this.gentitys = new HashMap<String, Map<String, Object>>();
        this.entityFields = new HashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> gentityRow : gentityRows) {
          // Two rows with the same GENTITY_CODE would share one key here, and the later row
          // replaces the earlier one.
          this.gentitys.put(MapUtil.getString(gentityRow, "GENTITY_CODE"), gentityRow);
          // Both field queries bind the tag entity ID first and the gathering entity ID second,
          // matching B.ENTITY_ID=? and then A.ENTITY_ID=?.
          if (this.qr
              .query(basecon, entityFieldOnSql, new MapListHandler(),
                  getJobId(), MapUtil.getString(gentityRow, "GENTITY_ID")).size() > 0) {
            this.entityFields.put(
                MapUtil.getString(gentityRow, "GENTITY_CODE"),
                this.qr.query(basecon, entityFieldSql, new MapListHandler(),
                    getJobId(), MapUtil.getString(gentityRow, "GENTITY_ID")));
          } else {
            this.logInfo.append("汇聚实体【" + gentityRow.get("GENTITY_CODE") + "】无映射字段！\n");
          }
        }
      } else {
        this.logInfo.append("根据标签实体ID未查询到对应的汇聚实体：[entityId:" + getJobId()
            + "]，无需更新汇聚实体！\n");
      }
    } catch (SQLException e) {
      e.printStackTrace();
      this.logInfo.append(e.getMessage() + "\n");
      throw new InvalidArgumentsException(e.getMessage());
    }
  }

  /**
   * Sets the key to the value on each row in place, so the same list handed to the bulk call
   * carries it.
   */
  public void addKeyValue(List<Map<String, Object>> data, String key,
      Object value) {
    for (Map<String, Object> row : data) {
      row.put(key, value);
    }
  }

  /**
   * Builds one new map per source row, keyed by gathering field codes. With a field row
   * {ENTITY_FIELD_CODE: ID, GENTITY_FIELD_CODE: GID}, idKey GID and ENTITY_CODE POI, source ID 42
   * becomes GID "POI_42", keeping IDs of different tag entities apart in a shared index; other
   * mapped fields copy the source value, null when the column is missing.
   */
  private List<Map<String, Object>> copyListByField(
      List<Map<String, Object>> data, List<Map<String, Object>> fields,
      String indexName, String idKey, int TASKSTRATEGY) {
    List<Map<String, Object>> rlist = new ArrayList<Map<String, Object>>();
    Map<String, Object> rdata = null;
    String fieldKey = null;
    String gfieldKey = null;
    for (Map<String, Object> row : data) {
      rdata = new HashMap<String, Object>();
      for (Map<String, Object> field : fields) {
        fieldKey = MapUtil.getString(field, "ENTITY_FIELD_CODE");
        gfieldKey = MapUtil.getString(field, "GENTITY_FIELD_CODE");
        // Fields with a blank ENTITY_FIELD_CODE, as produced by the LEFT JOIN for unmapped fields,
        // are left out of the document entirely.
        if (StringUtil.isNotBlank(fieldKey)) {
          if (idKey.equals(gfieldKey))
            rdata.put(gfieldKey,
                this.entity.get("ENTITY_CODE") + "_" + row.get(fieldKey));
          else {
            rdata.put(gfieldKey, row.get(fieldKey));
          }
        }
      }
      if (TASKSTRATEGY == 1)
        rdata.put(this.validKey, "true");
      // Each document is stamped with the tag entity's code, name and topic; TAG_ENTITY_CODE is
      // the field the strategy-1 flag removal matches on.
      rdata.put("TAG_ENTITY_CODE", this.entity.get("ENTITY_CODE"));
      rdata.put("TAG_ENTITY_NAME", this.entity.get("ENTITY_NAME"));
      rdata.put("TAG_TOPIC_CODE", this.entity.get("TOPIC_CODE"));
      rlist.add(rdata);
    }
    return rlist;
  }
}
