/*
 * Serves data-source lookups through the dao inherited from BaseService, using statements in the
 * commonMapper namespace, and shapes the data-source list into a JSON tree.
 */
package ths.project.tag.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONArray;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import ths.jdp.core.service.base.BaseService;

/**
 * 标签公用服务
 */
@Service
public class TagCommonService extends BaseService {

	private final String sqlPackage = "ths.project.tag.entity.mapper.commonMapper";
	
	@Resource
	protected JdbcTemplate jdbcTemplate;

	@Resource
	protected SqlSessionTemplate sqlSessionTemplate;
	
	public String searchDatasourceZtree(Map<String,Object> queryMap){
		// A root node with id root is appended to this list, so dao.list must return a modifiable
		// list.
		List<Map<String, Object>> list = dao.list(queryMap, sqlPackage + ".searchDatasource");
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", "root");
		map.put("name", "所有数据源");
		map.put("open", true);
		map.put("nocheck", true);
		list.add(map);
		
		// Only the keys are lower-cased (PID becomes pId); names and ids keep their letters.
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : list) {
			Map<String, Object> node = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				// replaceAll matches any substring, so any lower-cased key containing pid gets pId
				// spliced in, not only PID itself; SPID would become spId.
				node.put(e.getKey().toLowerCase().replaceAll("pid", "pId"), e.getValue());
			}
			nodes.add(node);
		}
		return JSONArray.fromObject(nodes).toString();
	}
	
	
	public List<Map<String, Object>> getDictionaryList(Map<String,Object> param){
		return dao.list(param, sqlPackage + ".getDictionaryList");
	}
	
	public Map<String,Object> getDataSourceInfo(Map<String,Object> param){
		return dao.get(param, sqlPackage + ".getDataSourceInfo");
	}
	
	
}
