/*
 * Query service for tag data that runs statements of the wstagdata mapper through the inherited
 * dao. getTagDefineInfo adds to each tag its value range and a resolved rangeService address.
 * getTagDefineGid first expands the requested group ids with the groups found by walking
 * getTagEntityTree level by level through parentId, then runs the tag query with the expanded ids.
 */
package ths.project.tag.service.tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.project.tag.define.service.DefineService;
import ths.project.util.StringUtil;

@Service
public class WsTagDataService extends BaseService{
	
	@Autowired
	DefineService defineService;
	
	private static final String SQLSPACE="ths.project.tag.ws.api.mapper.wstagdataMapper.";
	
	public List<Map<String, Object>> getDictionaryInfo(Map<String, Object> param)throws Exception{
		return dao.list( param,SQLSPACE + "getDictionaryInfo");
	}
	
	public List<Map<String, Object>> getTagDefineInfo(Map<String, Object> param)throws Exception{
		List<Map<String, Object>> tags=dao.list( param,SQLSPACE + "getTagDefineInfo");
		improveTagJson(tags);
		return tags;
	}
	
	public List<Map<String, Object>> getTagDefineList(Map<String, Object> param)throws Exception{
		return dao.list( param,SQLSPACE + "getTagDefineInfo");
	}
	
	
	public Paging<Map<String, Object>> getTagDefinePage(Paging<Map<String, Object>> pageInfo , Map<String, Object> param)throws Exception{
		return dao.list(pageInfo,param,SQLSPACE + "getTagDefineInfo");
	}

	
	public List<Map<String, Object>> getTagVisitlog(Map<String, Object> param)throws Exception{
		return dao.list( param,SQLSPACE + "getTagVisitlog");
	}
	
	public List<Map<String, Object>> getTagEntityTree(Map<String, Object> param)throws Exception{
		return dao.list( param,SQLSPACE + "getTagEntityTree");
	}
	
	public List<Map<String, Object>> getTagDefineGid(Map<String, Object> param)throws Exception{
		if(param.containsKey("groupIds")  && !StringUtil.isEmpty(param.get("groupIds"))){
			List<String> list = new ArrayList<String>();
			// Example: "a,,b" splits into a and b, because a run of commas counts as one
			// separator.
			String[] groupIdArray = String.valueOf(param.get("groupIds")).split("[,]{1,}"); // 支持","分割的字符串
			for(int i=0; i<groupIdArray.length; i++){
				list.add(groupIdArray[i]);
			}
			param.put("groupIds", groupIdArray);// 根据目录ID集合取出该集合所在目录层级以下的所有目录  forEach只支持数组 
			List<Map<String, Object>> tlist = dao.list( param,SQLSPACE + "getTagEntityTree");
			Map<String, Object> childParam = new HashMap<String, Object>();
			childParam.putAll(param); 
			childParam.remove("groupIds");
			// childParam is a copy without groupIds, so each child lookup filters by parentId plus
			// the remaining request parameters.
			getTagDefineByPid(tlist, childParam, list);
			// groupIds is replaced by the requested ids followed by every group id collected
			// during the walk.
			param.put("groupIds", list.toArray());// 将查询出来的目录存入map
		}
		return dao.list( param,SQLSPACE + "getTagDefineGid");
	}
	
	/**
	 * 递归
	 * @param rlist
	 * @param param
	 * @param list
	 * @throws Exception
	 */
	private void getTagDefineByPid(List<Map<String, Object>> rlist,Map<String, Object> param ,List<String> list) throws Exception{
		// Adds each group's id to list, queries its children with parentId set to that id, and
		// recurses into them. param is shared across all levels, so parentId is overwritten before
		// every child query.
		for(int i=0 ; i < rlist.size(); i++){
			list.add(String.valueOf(rlist.get(i).get("groupId")));
			param.put("parentId", rlist.get(i).get("groupId"));
			List<Map<String, Object>> slist = dao.list( param,SQLSPACE + "getTagEntityTree");
			rlist.addAll(slist);
			getTagDefineByPid(slist, param,list);
		}
	}
	
	private void improveTagJson(List<Map<String, Object>> tags )throws Exception  {
		for(Map<String, Object> tag:tags){
			// Every row must carry tagCode, because toString is called on it directly.
			tag.put("rangeValue", defineService.getTagRange(tag.get("tagCode").toString()));
			// An empty tagValueType or the value "1" clears rangeService. Otherwise a non-null
			// address is resolved below.
			if(  StringUtil.isEmpty(tag.get("tagValueType")) || 
					(tag.containsKey("tagValueType") && "1".equals(tag.get("tagValueType")) ) ) {
				
				tag.put("rangeService", null);
			}else if(tag.get("rangeService")!=null){
				String serviceAddr=tag.get("rangeService").toString();
				if(!serviceAddr.toLowerCase().startsWith("http://") && !serviceAddr.toLowerCase().startsWith("https://")){
					String ctx = PropertyConfigure.getProperty("dcp.tag.api.clienturl").toString();
					tag.put("rangeService", ctx + (serviceAddr.startsWith("/")?serviceAddr:("/" +serviceAddr)) );
				}
			}
		}
	}
}
