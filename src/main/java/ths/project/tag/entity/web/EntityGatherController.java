/*
 * Serves the pages and JSON actions for gathered entities. It covers list and detail views, the
 * add/edit form, field and entity-mapping dialogs, saving and deleting gathered entities and their
 * mapping relations, and the main conversion page. Each handler takes the request parameters as a
 * map and hands the data work to EntityGatherService, calling the other services only where
 * needed. Page handlers copy the parameters back into the view. JSON actions start from a result
 * with _code "0" and replace it with the service's result map. After a save reports _code "1", the
 * entity's sync job is sent through EntityService.
 */
package ths.project.tag.entity.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.project.tag.common.service.DatabaseToolService;
import ths.project.tag.common.service.TagCommonService;
import ths.project.tag.entity.service.EntityGatherService;
import ths.project.tag.entity.service.EntityService;
import ths.project.util.CommUtil;
import ths.project.util.MapUtil;
import ths.project.util.StringUtil;
import ths.util.lts.TagZkClientUtils;

/**
 * 实体转换为标签
 */
@Controller
@RequestMapping("/entity/entity-gather")
public class EntityGatherController extends BaseController {

    /**
     * Backs the list, detail, mapping, save and delete operations that the handlers call.
     */
    @Autowired
    private  EntityGatherService entityGatherService;
    /**
     * Used here only to send the sync job after a successful save.
     */
    @Autowired
    private EntityService entityService;
    /**
     * Looks up data source connection details for showAddMthField.
     */
    @Autowired
    private TagCommonService tagCommonService;
    /**
     * Reads column lists from a data source, either for a SQL query or for a table name.
     */
    @Autowired
    private  DatabaseToolService databaseToolService;

    @RequestMapping(value = "/showInfo")
    public ModelAndView showInfo(@RequestParam Map<String, Object> param) throws Exception {
        // The gathered-entity list is fetched using the raw request parameters as the filter. The
        // same parameters are then copied into the model for the page.
        ModelAndView mv = new ModelAndView("/tag/entity/entity_gather_show_info");
        mv.addObject("entityGatherList", this.entityGatherService.getEntityGatherList(param));
        mv.addAllObjects(param);
        return mv;
    }

    /**
     * 获取实体库列表信息
     */
    @RequestMapping(value = "/showList")
    public ModelAndView showList(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> param) throws Exception {
        ModelAndView mv = new ModelAndView("/tag/entity/entity_gather_show_list");
        // Paged form of showInfo: the service fills pageInfo from the same parameter map.
        mv.addObject("pageInfo", this.entityGatherService.getEntityGatherList(pageInfo, param));
        mv.addAllObjects(param);
        return mv;
    }

    /**
     * 打开新增编辑界面
     */
    @RequestMapping(value = "/showAddEdit")
    public ModelAndView showAddEdit(@RequestParam Map<String, Object> param) throws Exception {
        // Edit mode is chosen when gentity_id is present. Otherwise a new primary key is generated
        // up front and optype is set to add, which doSaveGEntityData later reads to choose insert
        // over update.
        ModelAndView mv = new ModelAndView("/tag/entity/entity_gather_show_addedit");

        //获取机器节点信息
        List<String> ltsNodes = TagZkClientUtils.searchTaskTrackerGroup();
        // Node groups from TagZkClientUtils are put in the model for the form's node choice, in
        // both add and edit mode.
        mv.addObject("ltsNodes", ltsNodes);
        if (!StringUtil.isEmpty(param.get("gentity_id"))) {
            mv.addObject("gentity", this.entityGatherService.getEntityGatherDetailData(param));
            //实体映射
            List<Map<String, Object>> mappingList = this.entityGatherService.getEntityMappingCode(param);
            // Codes and names are kept in two parallel lists in mappingList order, so index i of
            // entityids matches index i of entitynames.
            List<String> entity_codes = new ArrayList<String>();
            List<String> entity_names = new ArrayList<String>();
            for (Map<String, Object> mapping : mappingList) {
                entity_codes.add(MapUtil.getString(mapping, "ENTITY_CODE"));
                entity_names.add(MapUtil.getString(mapping, "ENTITY_NAME"));
            }
            mv.addObject("entityids", entity_codes);
            mv.addObject("entitynames", entity_names);
            mv.addObject("mappingList", mappingList);
        } else {
            // The key is generated before the first save, so the new record's id already exists
            // while the form is being filled.
            param.put("gentity_id", CommUtil.getCreatePKID());
            param.put("optype", "add");
        }
        // A new batch number is generated every time the form opens, in both modes.
        param.put("batchnum", CommUtil.getCreateBatchNo());
        // This call comes last, so the generated gentity_id, optype and batchnum reach the view
        // along with the request parameters.
        mv.addAllObjects(param);
        return mv;
    }

    /**
     * 新增字段
     */
    @RequestMapping(value = "/showAddField")
    public ModelAndView showAddField(@RequestParam Map<String, Object> param) {
        // Only forwards the request parameters to the field dialog; no data is loaded.
        ModelAndView mv = new ModelAndView("/tag/entity/entity_gather_show_addfield");
        mv.addAllObjects(param);
        return mv;
    }

    /**
     * 变更字段
     */
    @RequestMapping(value = "/showChgField")
    public ModelAndView showChgField(@RequestParam Map<String, Object> param) {
        ModelAndView mv = new ModelAndView("/tag/entity/entity_gather_show_chgfield");
        mv.addAllObjects(param);
        return mv;
    }

    /**
     * 变更实体
     */
    @RequestMapping(value = "/showChgEntity")
    public ModelAndView showChgEntity(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> param) throws Exception {
        ModelAndView result = new ModelAndView("tag/entity/entity_gather_show_chgentity");
        // Paged entity list from which the entity to map is chosen.
        result.addObject("pageInfo", this.entityGatherService.getEntityListInfo(pageInfo, param));
        result.addAllObjects(param);
        return result;
    }

    /**
     * 展示实体映射字段
     */
    @RequestMapping(value = "/showMatchEField")
    public ModelAndView showMatchEField(@RequestParam Map<String, Object> param) throws Exception {
        ModelAndView result = new ModelAndView("tag/entity/entity_gather_show_mthfield");
        // Lists the field mappings already stored for the entity given in the parameters.
        result.addObject("list", this.entityGatherService.getMatchEntityFiled(param));
        result.addAllObjects(param);
        return result;
    }

    /**
     * 保存实体库数据
     */
    @RequestMapping(value = "/doSaveGEntityData")
    @ResponseBody
    public Map<String, Object> doSaveGEntityData(@RequestParam Map<String, Object> param, HttpServletRequest request) throws Exception {
        // Starts as failure code "0"; whichever service call runs below overwrites it.
        Map<String, Object> rdata = new HashMap<String, Object>();
        rdata.put("_code", "0");
        // Multi-valued parameters are read from the raw request because the @RequestParam map
        // keeps only one value per name.
        String[] field_code_values = request.getParameterValues("field_code");
        String[] field_name_values = request.getParameterValues("field_name");
        String[] identity_ids = request.getParameterValues("identity_id");
        List<Map<String, Object>> _fieldlist = new ArrayList<Map<String, Object>>();
        // Field rows are built only when codes and names arrive in equal numbers, and they are
        // paired by position. For example, field_code=[a,b] with field_name=[A,B] gives rows (a,A)
        // and (b,B), each with its own new pkid. A count mismatch leaves the field list empty
        // without an error.
        if (!StringUtil.isEmpty(field_code_values) && !StringUtil.isEmpty(field_name_values)
                && field_code_values.length == field_name_values.length) {
            for (int i = 0; i < field_code_values.length; i++) {
                Map<String, Object> _map = new HashMap<String, Object>();
                _map.put("pkid", CommUtil.getCreatePKID());
                _map.put("entity_field_code", field_code_values[i]);
                _map.put("entity_field_name", field_name_values[i]);
                _map.put("gentity_id", MapUtil.getString(param, "gentity_id"));
                _fieldlist.add(_map);
            }
        }
        // optype=add is set by showAddEdit for new records; any other value, or none, means
        // update.
        if (!StringUtil.isEmpty(param.get("optype"))
                && "add".equals(MapUtil.getString(param, "optype"))) {
            rdata = this.entityGatherService.doAddEntityGather(param, _fieldlist, identity_ids);
        } else {
            rdata = this.entityGatherService.doUpdateEntityGather(param, _fieldlist, identity_ids);
        }
        // The job is sent only when the save returned _code "1". Its args carry the entity id,
        // cron, run node and run status from the form, with hasGather set to the string true.
        if ("1".equals(MapUtil.getString(rdata, "_code"))){
            //发送消息至服务端
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("ENTITY_ID", MapUtils.getString(param,"gentity_id"));
            args.put("SYNC_CRON",MapUtils.getString(param,"sync_cron"));
            args.put("LTS_RUN_NODE", MapUtils.getString(param, "lts_run_node"));
            args.put("RUNSTATUS", MapUtils.getString(param, "runstatus"));
            args.put("hasGather","true");
            this.entityService.sendEntityJob(args);
        }
        return rdata;
    }

    /**
     * 删除实体库
     */
    @RequestMapping(value = "/doDelGEntityData")
    @ResponseBody
    public Map<String, Object> doDelGEntityData(@RequestParam Map<String, Object> param) throws Exception {
        Map<String, Object> rdata = new HashMap<String, Object>();
        rdata.put("_code", "0");
        // Without gentity_id the service is not called, and code "0" is returned with a
        // parameter-error message.
        if (!StringUtil.isEmpty(param.get("gentity_id"))) {
            rdata = this.entityGatherService.doDelGEntityData(param);
        } else {
            rdata.put("_msg", "操作失败，异常原因【参数异常】！");
        }
        return rdata;
    }

    @RequestMapping(value = "/showAddMthField")
    public ModelAndView showAddMthField(@RequestParam Map<String, Object> param) throws Exception {
        // Builds the add-mapping dialog. It first marks the fields already mapped, then gathers
        // the selectable source fields of the first linked entity; where those come from depends
        // on its DATA_TYPE.
        ModelAndView mv=new ModelAndView("/tag/entity/entity_gather_show_addmthfield");
        List<Map<String, Object>> mappedFields = this.entityGatherService.getMatchEntityFiled(param);
        // gfield holds distinct mapped gathered-field codes, joined with commas for the view, so
        // codes a, b, a become two entries in set order. efield is keyed by mapped entity-field
        // code.
        Set<String> gfield = new HashSet<String>();
        Map<String, Object> efield = new HashMap<String, Object>();
        for (Map<String, Object> mapping : mappedFields) {
            gfield.add(MapUtil.getString(mapping, "GENTITY_FIELD_CODE"));
            efield.put(MapUtil.getString(mapping, "ENTITY_FIELD_CODE"), mapping.get("ENTITY_FIELD_CODE"));
        }
        mv.addObject("efield",efield);
        mv.addObject("gfield",StringUtil.join(gfield.toArray(),","));
        List<Map<String, Object>> tagListInfo = this.entityGatherService.getEntityTagListInfo(param);
        List<Map<String, Object>> entityListInfo = this.entityGatherService.getEntityListInfo(param);
        // Only the first entity is used; with no entity, efields is left out of the model.
        if (entityListInfo.size() > 0) {
            Map<String, Object> entity = entityListInfo.get(0);
            Map<String, Object> _param = new HashMap<String, Object>();
            // DATA_TYPE 1 takes fields from the entity's own definitions. A synthetic entry built
            // from its identity code and name comes first, then the stored fields, then any tag
            // entries.
            if ("1".equals(MapUtil.getString(entity, "DATA_TYPE"))) {
                _param.put("gentity_id", entity.get("ENTITY_ID"));
                List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
                Map<String, Object> field = new HashMap<String, Object>();
                field.put("FIELD_CODE", entity.get("IDENTITY_CODE"));
                field.put("FIELD_NAME", entity.get("IDENTITY_NAME"));
                fields.add(field);
                fields.addAll(this.entityGatherService.getEntityFieldList(_param));
                if (!StringUtil.isEmpty(tagListInfo)) {
                    fields.addAll(tagListInfo);
                }
                mv.addObject("efields",fields);
            } else if (!StringUtil.isEmpty(entity.get("DATASOURCE_ID"))
                    && (!StringUtil.isEmpty(entity.get("DATA_SQL")) || !StringUtil.isEmpty(entity.get("DATATABLE")))) {
                // Other data types need a data source id plus either DATA_SQL or DATATABLE. The
                // columns are then read live from that source, and a missing data source record
                // leaves efields unset.
                _param.put("pkid", entity.get("DATASOURCE_ID"));
                Map<String, Object> datasource = this.tagCommonService.getDataSourceInfo(_param);
                if (!StringUtil.isEmpty(datasource)) {
                    String driver = MapUtil.getString(datasource, "DIRVERCLASS");
                    String url = MapUtil.getString(datasource, "JDBCURL");
                    String username = MapUtil.getString(datasource, "USERNAME");
                    String password = MapUtil.getString(datasource, "PASSWORD");
                    List<Map<String, Object>> dataSourceTableColumn;
                    // DATA_TYPE 2 runs DATA_SQL as a query; any other value here reads DATATABLE
                    // as a table name.
                    if ("2".equals(MapUtil.getString(entity, "DATA_TYPE"))) {
                        //SQL
                        dataSourceTableColumn = databaseToolService.getDataSourceTableColumn(driver, url, username, password, MapUtil.getString(entity, "DATA_SQL"), "sql");
                    } else {
                        //表
                        dataSourceTableColumn = databaseToolService.getDataSourceTableColumn(driver, url, username, password, MapUtil.getString(entity, "DATATABLE"), "table");
                    }
                    // Tag entries are appended after the columns, as in the DATA_TYPE 1 branch.
                    if (!StringUtil.isEmpty(tagListInfo)) {
                        dataSourceTableColumn.addAll(tagListInfo);
                    }
                    mv.addObject("efields",dataSourceTableColumn);
                }
            }
        }
        mv.addAllObjects(param);
        return mv;
    }

    @RequestMapping(value = "/doSaveEntityRelate")
    @ResponseBody
    public Map<String,Object> doSaveEntityRelate(@RequestParam Map<String,Object> param) throws Exception{
        Map<String,Object> rdata=new HashMap<String, Object>();
        rdata.put("_code","0");
        // Null-valued keys are removed and a new pkid is assigned before saving; the preset
        // failure result is always replaced by the service's.
        MapUtil.removeNullKey(param);
        param.put("pkid",CommUtil.getCreatePKID());
        rdata=this.entityGatherService.doSaveEntityRelate(param);
        return rdata;
    }

    @RequestMapping(value = "/doDeleteGatherRelate")
    @ResponseBody
    public Map<String,Object> doDeleteGatherRelate(@RequestParam Map<String,Object> param) throws Exception{
        Map<String,Object> rdata=new HashMap<String, Object>();
        rdata.put("_code","0");
        // The relation's pkid is required; without it, code "0" is returned with a parameter-error
        // message.
        if (!StringUtil.isEmpty(param.get("pkid"))){
            rdata=this.entityGatherService.doDeleteGatherRelate(param);
        }else {
            rdata.put("_msg","操作失败，异常原因【参数异常】！");
        }
        return rdata;
    }

    /**
     * 编辑，删除实体清空缓存
     * @param param
     */
    @RequestMapping(value = "/doEmptyEntityMappingTmp")
    @ResponseBody
    public Map<String,Object> doEmptyEntityMappingTmp(@RequestParam Map<String,Object> param){
        Map<String,Object> rdata=new HashMap<String, Object>();
        rdata.put("_code","0");
        // Both gentity_id and entity_id are required; if either is missing, the service is
        // skipped.
        if (!StringUtil.isEmpty(param.get("gentity_id"))&&!StringUtil.isEmpty(param.get("entity_id"))){
            rdata=this.entityGatherService.doEmptyEntityMappingTmp(param);
        }else{
            rdata.put("_msg","操作失败，异常原因【参数异常】！");
        }
        return rdata;
    }

    //实体转化标签主页面
    @RequestMapping(value = "/gmain")
    public ModelAndView shwoGmain(@RequestParam Map<String,Object> param){
        ModelAndView mv=new ModelAndView("/tag/entity/entity_gather_show_gmain");
        mv.addAllObjects(param);
        // Added after the parameters, so a request parameter named entityList is overwritten by
        // the search result.
        mv.addObject("entityList",this.entityGatherService.getSearchGEntityList(param));
        return mv;
    }

}
