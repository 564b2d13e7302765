/*
 * Exposes the data-source picker under /tag-common. Three routes pass the request parameters to
 * their views as queryMap. The JSON routes look up a stored data source by pkid, read its driver,
 * URL and credentials, and hand them to DatabaseToolService. The tree fills in steps:
 * datasourceZtreeStr gives the data sources, getDataSourceSchema the schemas and categories,
 * getDataSourceTable the tables under a category id, and getDataSourceTableColumn the columns; a
 * further route returns fresh ids.
 */
package ths.project.tag.common.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import ths.project.tag.common.service.DatabaseToolService;
import ths.project.tag.common.service.TagCommonService;
import ths.project.tag.entity.service.EntityService;
import ths.project.util.StringUtil;

/**
 * 系统公用控制
 */
@Controller
@RequestMapping(path = "/tag-common")
public class TagCommonController {
	@Autowired
	private TagCommonService service;
	
	@Autowired
	private DatabaseToolService databaseToolService;

	@Autowired
	EntityService entityService;
	
	//----------------------------数据源树----------------------------
	
	//选择数据源
	@RequestMapping(path = "data-source-selected")
	public String datasourceSelected(HttpServletRequest req,@RequestParam Map<String,Object> queryMap){
		// Each picker page receives the incoming parameters unchanged as queryMap before its view
		// name is returned.
		req.setAttribute("queryMap", queryMap);
		return "tag/common/data-source-selected";
	}
	
	//选择数据表
	@RequestMapping(path = "data-source-table-selected")
	public String datasourceTableSelected(HttpServletRequest req,@RequestParam Map<String,Object> queryMap){
		req.setAttribute("queryMap", queryMap);
		return "tag/common/data-source-table-selected";
	}
	
	//选择数据表列
	@RequestMapping(path = "data-source-table-column-selected")
	public String datasourceTableColumnSelected(HttpServletRequest req,@RequestParam Map<String,Object> queryMap){
		req.setAttribute("queryMap", queryMap);
		return "tag/common/data-source-table-column-selected";
	}
	
	@RequestMapping(path = "datasourceZtreeStr")
	@ResponseBody
	public String datasourceZtreeStr(@RequestParam Map<String,Object> paramMap){
	    return service.searchDatasourceZtree(paramMap);
	}
	
	//----------------------------数据源树----------------------------
	
	@RequestMapping(path = "getDataSourceSchema")
	@ResponseBody
	public String getDataSourceSchema(@RequestParam Map<String,Object> param) throws Exception{
		List<Map<String, Object>> rlist = null;
		// Without a pkid, or when no data source is found, rlist stays null and no connection is
		// attempted.
		if (param.containsKey("pkid") && !StringUtil.isEmpty(param.get("pkid"))) {
			Map<String, Object> datasource = service.getDataSourceInfo(param);
			if (!StringUtil.isEmpty(datasource)) {
				// Column names are read as stored, DIRVERCLASS included; String.valueOf turns a
				// null column into the text null rather than failing here.
				String driver = String.valueOf(datasource.get("DIRVERCLASS"));
				String url = String.valueOf(datasource.get("JDBCURL"));
				String username = String.valueOf(datasource.get("USERNAME"));
				String password = String.valueOf(datasource.get("PASSWORD"));
				rlist = databaseToolService.getDataSourceSchema(driver, url, username, password);
			}
		}
		return JSONArray.fromObject(rlist).toString();
	}
	
	@RequestMapping(path = "getDataSourceTable")
	@ResponseBody
	public String getDataSourceTable(@RequestParam Map<String,Object> param) throws Exception{
		List<Map<String, Object>> rlist = null;
		if (param.containsKey("pkid") && !StringUtil.isEmpty(param.get("pkid"))) {
			Map<String, Object> datasource = service.getDataSourceInfo(param);
			if (!StringUtil.isEmpty(datasource)) {
				String driver = String.valueOf(datasource.get("DIRVERCLASS"));
				String url = String.valueOf(datasource.get("JDBCURL"));
				String username = String.valueOf(datasource.get("USERNAME"));
				String password = String.valueOf(datasource.get("PASSWORD"));
				// id is a category node id from getDataSourceSchema, such as hr.TABLE, which gives
				// schema hr and types TABLE. An id without a dot, or a missing one that becomes
				// the text null, makes idParts[1] throw.
				String[] idParts = String.valueOf(param.get("id")).split("\\.");
				String schema = idParts[0];
				String types = idParts[1];
				rlist = databaseToolService.getDataSourceSelectTable(driver, url, username, password, schema, types);
			}
		}
		return JSONArray.fromObject(rlist).toString();
	}
	
	@RequestMapping(path = "getDataSourceTableColumn")
	@ResponseBody
	public String getDataSourceTableColumn(@RequestParam Map<String,Object> param) throws Exception{
		List<Map<String, Object>> rlist = null;
		String pkid = MapUtils.getString(param, "pkid");
		// A missing or empty pkid returns null before any lookup.
		if(StringUtils.isEmpty(pkid)){
			return null;
		}
		String DATA_TYPE = MapUtils.getString(param, "DATA_TYPE");
		String DATA_SQL = MapUtils.getString(param, "DATA_SQL");
		String tablename = MapUtils.getString(param, "tablename");
		// DATA_TYPE 2 selects the columns of the query in DATA_SQL, and any other value selects
		// the columns of the table named by tablename; the lookup goes ahead only when the input
		// that mode needs is non-empty.
		if(("2".equals(DATA_TYPE) && StringUtils.isNotEmpty(DATA_SQL)) || (!"2".equals(DATA_TYPE) && StringUtils.isNotEmpty(tablename))){
			Map<String, Object> datasource = service.getDataSourceInfo(param);
			if (datasource != null) {
				String driver = String.valueOf(datasource.get("DIRVERCLASS"));
				String url = String.valueOf(datasource.get("JDBCURL"));
				String username = String.valueOf(datasource.get("USERNAME"));
				String password = String.valueOf(datasource.get("PASSWORD"));
				if("2".equals(DATA_TYPE)){
					// An empty args map leaves jdbcType at its default of all in both service
					// methods.
					rlist = databaseToolService.getDataSourceMetaSqlColumn(driver, url, username, password, DATA_SQL,new HashMap<String,Object>());
				}else{
					rlist = databaseToolService.getDataSourceMetaColumn(driver, url, username, password, tablename,new HashMap<String,Object>());
				}
			}
		}
		return JSONArray.fromObject(rlist).toString();
	}
	
	
	@RequestMapping(path = "/uuid")
	@ResponseBody
	public String getUUID() {
		// Removing the four hyphens leaves 32 upper-case hex digits.
		return UUID.randomUUID().toString().toUpperCase().replace("-","");
	}

}
