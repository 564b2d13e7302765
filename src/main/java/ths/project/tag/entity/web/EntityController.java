/*
 * Serves the entity management pages and AJAX actions under /entity, plus tagging pages that
 * search an Elasticsearch index. Entity list, edit, copy and save calls go to EntityService.
 * Delete first asks DefineService whether any tag group or tag still uses the entity. runJob hands
 * a manual run to the LTS scheduler client. The tag list pages resolve an entity, take its code as
 * the index name, use its text-mapped fields as keyword search fields, build exists and terms
 * filters from the tag parameters, and put the fields, tags and paging into the view. tagEdit and
 * tagSave read and write one document by id, converting between quoted array strings and
 * "$"-joined values.
 */
package ths.project.tag.entity.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.jdp.util.config.PropertiesUtils;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.EsIndexUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsExistsFilter;
import ths.project.datacenter.es.filter.EsTermsFilter;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.model.TagRange;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityGatherService;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.topic.service.TopicService;
import ths.util.lts.TagJobClientUtil;
import ths.util.lts.TagZkClientUtils;

@Controller
@RequestMapping("/entity")
public class EntityController extends BaseController {
	
	@Autowired
	EntityService entityService;
	
	@Autowired
	DefineService defineService;
	
	@Autowired
	TopicService topicService;
	
	@Autowired
	private EntityGatherService entityGatherService;
	
	/**
	 * Every request parameter is used as the search condition and is also copied back into the
	 * view, so the page form keeps what was entered.
	 */
	@RequestMapping("/list")
	public ModelAndView list(@RequestParam Map<String,Object> queryMap){
		ModelAndView result = new ModelAndView("tag/entity/entity_list_pic");
		result.addObject("entityList",entityService.searchList(queryMap));
		result.addAllObjects(queryMap);
		return result;
	}
	
	@RequestMapping("/listmx")
	public ModelAndView listmx(Paging<Map<String,Object>> pageInfo,@RequestParam Map<String,Object> queryMap){
		ModelAndView result = new ModelAndView("tag/entity/entity_list");
		// When the request gives no ordering, the list falls back to ordering by sort_num.
		if(StringUtils.isEmpty(pageInfo.getOrderBy())){
			pageInfo.setOrderBy("sort_num");
		}
		result.addObject("pageInfo", entityService.list(pageInfo,queryMap));
		result.addAllObjects(queryMap);
		return result;
	}
	
	@RequestMapping("/edit")
	public ModelAndView edit(@RequestParam Map<String,Object> queryMap){
		ModelAndView result = new ModelAndView("tag/entity/entity_edit");
		String pkid=MapUtils.getString(queryMap,"ENTITY_ID");
		// The LTS task tracker groups are loaded on every call so the form can offer a run node.
		// The entity itself is loaded only when ENTITY_ID is non-blank, so a request without an id
		// opens an empty create form.
		List<String> ltsNodes=TagZkClientUtils.searchTaskTrackerGroup();
		result.addObject("ltsNodes",ltsNodes);
		if(StringUtils.isNotBlank(pkid)){
			result.addObject("entity", entityService.get(queryMap));
		}
		result.addAllObjects(queryMap);
		return result;
	}
	
	@RequestMapping("/copy")
	@ResponseBody
	public String copy(@RequestParam Map<String,Object> paramMap){
		String pkid=MapUtils.getString(paramMap,"ENTITY_ID");
		// A request without ENTITY_ID is answered with "error" before the service is called.
		if(StringUtils.isEmpty(pkid)) return "error";
		entityService.copy(paramMap);
		return "success";
	}
	
	@RequestMapping("/save")
	@ResponseBody
	public String save(HttpServletRequest request , @RequestParam Map<String,Object> paramMap){
		// A map bound with @RequestParam holds only the first value of a repeated parameter. The
		// field and dataset columns are therefore replaced with the full String arrays from the
		// request before saving.
		paramMap.put("FIELD_CODE", request.getParameterValues("FIELD_CODE"));
		paramMap.put("FIELD_NAME", request.getParameterValues("FIELD_NAME"));
		paramMap.put("DATASET_ID", request.getParameterValues("DATASET_ID"));
		paramMap.put("DATASET_NAME", request.getParameterValues("DATASET_NAME"));
		// Save and job sending share one try block, so an exception in sendEntityJob returns
		// "error" even though save has already run.
		try {
			entityService.save(paramMap);
			entityService.sendEntityJob(paramMap);
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
		return "success";
	}
	
	@RequestMapping("/delete")
	@ResponseBody
	public String delete(@RequestParam String id){
		try {
			Map<String,Object> queryMap = new HashMap<String,Object>();
			queryMap.put("ENTITY_ID", id);
			// Only the totals matter, so each query asks for page 1 with size 2. A single group or
			// tag bound to the entity blocks the delete, and the message is returned to the caller
			// in place of "success".
			Paging<Map<String, Object>> pageGroup = defineService.searchGroupList(new Paging<Map<String,Object>>(1,2), queryMap);
			Paging<Tag> pageTag = defineService.searchTagList(new Paging<Tag>(1,2), queryMap);
			if(pageGroup.getTotal()>0 || pageTag.getTotal()>0){
				return "当前实体还配置有标签分组或标签，无法删除！";
			}else{
				entityService.delete(id);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "error";
		} catch (IOException e) {
			e.printStackTrace();
			return "error";
		}
		return "success";
	}
	
	@RequestMapping("/runJob")
	@ResponseBody
	public String runJob(@RequestParam String id){
		Map<String,Object> queryMap = new HashMap<String,Object>();
		queryMap.put("ENTITY_ID", id);
		// When no entity matches, the handler returns "error". Otherwise the entity id doubles as
		// JOBID and the stored LTS_RUN_NODE picks the node. timingtype "hand" and ruleType "3" go
		// with the request, and the scheduler client's reply string is returned unchanged.
		Map<String,Object> entity = entityService.get(queryMap);
		if(entity == null) return "error";
		queryMap.put("JOBID", id);
		queryMap.put("LTS_RUN_NODE", entity.get("LTS_RUN_NODE"));
		queryMap.put("timingtype", "hand");
		queryMap.put("ruleType", "3");
		return TagJobClientUtil.sendJobScheduler(queryMap);
	}
	
	/**
	 * 标签管理员的打标页
	 * @param pageInfo
	 * @param queryMap
	 * @return
	 */
	@RequestMapping("/tag/manager/list")
	public ModelAndView tagMangerList(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		// Overwrites any TOPIC_CODE in the request with the configured dcp.tag.api.managerTopic
		// value. tagList then takes its topic branch to choose the entity and the tag columns.
		queryMap.put("TOPIC_CODE",PropertiesUtils.getProperty("dcp.tag.api.managerTopic"));
		return tagList(pageInfo, queryMap);
	}

	/**
	 * 打标页面
	 * @param pageInfo
	 * @param queryMap
	 * @return
	 */
	@RequestMapping("/tag/error/list")
	public ModelAndView tagErrorList(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		// A null pageInfo is replaced with page 1 of size 10 and total 0, so the view always
		// receives a paging object.
		if(pageInfo==null){
			pageInfo=new Paging<Map<String,Object>>(1, 10);
			pageInfo.setTotal(0l);
		};
		ModelAndView result = new ModelAndView("tag/entity/entity_tag_error_list");
		result.addAllObjects(queryMap);
		result.addObject("pageInfo", pageInfo);
		String entityId=MapUtils.getString(queryMap, "ENTITY_ID");
		if(entityId!=null){
			String[] queryField =null;
			StringBuffer qfStr = new StringBuffer();
			List<EsAbstractFilter> filters=new ArrayList<EsAbstractFilter>();
			Map<String,Object> args=new HashMap<String, Object>();
			args.put("STATUS", "1");
			args.put("ENTITY_ID", entityId);
			args.put("orderBySort", "true");
			// The entity is fetched with the whole request map, and its ENTITY_CODE names the
			// index that is searched.
			Map<String,Object> entity=entityService.get(queryMap);
			String indexName=MapUtils.getString(entity, "ENTITY_CODE");
			result.addObject("entityCode",indexName);
			String keyword = MapUtils.getString(queryMap, "keyword");
			List<Map<String, Object>> fields=(List)MapUtils.getObject(entity, "fields");
			result.addObject("fields", fields);
			result.addObject("entity", entity);
			String tagCode=MapUtils.getString(queryMap, "tagCode");
			String tagValueYes=MapUtils.getString(queryMap, "tagValueYes","");
			String tagValueNo=MapUtils.getString(queryMap, "tagValueNo","");
			// Example: tagValueYes "A###B" and tagValueNo "C" give "A###B###C", while a blank
			// tagValueYes gives just "C". Splitting on "###" later turns this into the term list.
			String tagValue=(StringUtils.isBlank(tagValueYes)?"":tagValueYes+"###")+tagValueNo;
			// Documents must carry the tag field. This exists filter is added before any value
			// filter.
			filters.add(new EsExistsFilter(tagCode));
			// The tag name is looked up only when a tag code is given and the page did not already
			// pass tagName.
			if(StringUtils.isNotBlank(tagCode)&& StringUtils.isBlank(MapUtils.getString(queryMap, "tagName"))){
				queryMap.put("TAG_CODE", tagCode);
				Tag tag = defineService.getTag(queryMap);
				result.addObject("tagName", tag.getTagName());
			}
			try {
				if(StringUtils.isNotBlank(tagCode)&&StringUtils.isNotBlank(tagValue)){
					filters.add(new EsTermsFilter(tagCode, tagValue.split("###"),true));
				}else if("error".equals(MapUtils.getString(queryMap, "searchType"))){
					List<TagRange> ranges=defineService.getTagErrorRange(tagCode, indexName);
					List<String> terms=new ArrayList<String>();
					StringBuffer ids=new StringBuffer();
					StringBuffer names=new StringBuffer();
					for (int i=0;i<ranges.size();i++) {
						terms.add(ranges.get(i).getValue());
						ids.append(ranges.get(i).getValue()).append("###");
						names.append(ranges.get(i).getValue()).append(",");//错误值不需要代码，代码=Name
					}
					if(names.length()>0){
						names.deleteCharAt(names.length()-1);
					}
					result.addObject("tagValueShowNo", names);
					result.addObject("tagValueNo", ids);
					filters.add(new EsTermsFilter(tagCode,terms.toArray(new String[terms.size()])));
				}else if(StringUtils.isBlank(tagValueYes)&&StringUtils.isNotBlank(tagValueNo)){
					filters.add(new EsExistsFilter(tagCode));
				}
				// Only entity fields whose index mapping type is "text" become full-text query
				// fields. Example: fields NAME and CODE, where only NAME maps to text, give
				// queryField ["NAME"]; with no match, queryField stays null. An empty mapping
				// returns the view without searching.
				if(fields != null){
					Map<String, Object> indexMapping = EsIndexUtil.getIndexMapping(indexName);
					if(MapUtils.isEmpty(indexMapping)){
						return result;
					}
					String key = null;
					for (Map<String, Object> f : fields) {
						key = MapUtils.getString(f, "FIELD_CODE");
						if(indexMapping.containsKey(key) && "text".equals(((Map<String,Object>)indexMapping.get(key)).get("type"))){
							qfStr.append(key).append(",");
						}
					}
					if(qfStr.length()>0){
						queryField = qfStr.toString().split(",");
					}
				}
				pageInfo = EsDocumentUtil.findDocumentList(indexName, pageInfo, keyword, queryField,null, filters, null,false);
			} catch (ParseException e) {
				// Search failures are printed and the view is still returned with whatever paging
				// it already holds.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@RequestMapping("/tag/list")
	public ModelAndView tagList(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		if(pageInfo==null){
			pageInfo=new Paging<Map<String,Object>>(1, 10);
			pageInfo.setTotal(0l);
		};
		ModelAndView result = new ModelAndView("tag/entity/entity_tag_list");
		result.addAllObjects(queryMap);
		result.addObject("pageInfo", pageInfo);
		String entityId=null;
		// The entity is chosen in one of three ways. With a topic code, the topic supplies
		// ENTITY_ID and TOPIC_NAME. With hasGather "true", the gathered entity list is used and
		// the first GENTITY_ID is the default. Otherwise the plain entity list is used and the
		// first ENTITY_ID is the default. In each default case the id is written back into
		// queryMap so the later entity lookup sees it.
		String topicCode=MapUtils.getString(queryMap, "TOPIC_CODE");
		if(StringUtils.isNotBlank(topicCode)){
			Map<String,Object> topic= topicService.get(queryMap);
			entityId=MapUtils.getString(topic, "ENTITY_ID");
			result.addObject("TOPIC_NAME", topic.get("TOPIC_NAME"));
			queryMap.put("ENTITY_ID", entityId);
			result.addObject("ENTITY_ID", entityId);
		}else if(queryMap.containsKey("hasGather")&&"true".equals(queryMap.get("hasGather"))){
			List<Map<String, Object>> entityList=entityGatherService.getSearchGEntityList(new HashMap<String,Object>());
			entityId=MapUtils.getString(queryMap, "ENTITY_ID");
			if(StringUtils.isBlank(entityId)&& entityList.size()>0){
				entityId=MapUtils.getString(entityList.get(0), "GENTITY_ID");
				queryMap.put("ENTITY_ID", entityId);
				result.addObject("ENTITY_ID", entityId);
			}
			result.addObject("entityList",entityList);
		}else{
			List<Map<String, Object>> entityList=entityService.searchList(new HashMap<String,Object>());
			entityId=MapUtils.getString(queryMap, "ENTITY_ID");
			if(StringUtils.isBlank(entityId)&& entityList.size()>0){
				entityId=MapUtils.getString(entityList.get(0), "ENTITY_ID");
				queryMap.put("ENTITY_ID", entityId);
				result.addObject("ENTITY_ID", entityId);
			}
			result.addObject("entityList",entityList);
		}
		
		if(entityId!=null){
			String[] queryField =null;
			StringBuffer qfStr = new StringBuffer();
			List<EsAbstractFilter> filters=new ArrayList<EsAbstractFilter>();
			Map<String,Object> args=new HashMap<String, Object>();
			args.put("STATUS", "1");
			args.put("ENTITY_ID", entityId);
			args.put("orderBySort", "true");
			// queryMap now carries the chosen ENTITY_ID. For gathered entities the index name
			// comes from GENTITY_CODE instead of ENTITY_CODE.
			Map<String,Object> entity=entityService.get(queryMap);
			String indexName=MapUtils.getString(entity, "ENTITY_CODE");
			if(queryMap.containsKey("hasGather")&&"true".equals(queryMap.get("hasGather"))){
				indexName=MapUtils.getString(entity, "GENTITY_CODE");
			}
			String keyword = MapUtils.getString(queryMap, "keyword");
			List<Map<String, Object>> fields=(List)MapUtils.getObject(entity, "fields");
			result.addObject("fields", fields);
			result.addObject("entity", entity);
			StringBuffer sourceFields = null;
			List<Tag> tags=new ArrayList<Tag>(); 
			// For a topic with data, the returned source fields are the entity's field codes plus
			// the tagCode of each node whose nodeType is "tag". Those nodes also become the tag
			// columns. Example: fields NAME and AGE with tag node T1 give "NAME,AGE,T1" once the
			// trailing comma is removed.
			if(StringUtils.isNotBlank(topicCode)){
				List<Map<String, Object>> topicTags = topicService.getTopicDataList(queryMap);
				if(topicTags !=null && topicTags.size()>0){
					sourceFields = new StringBuffer();
					for (Map<String, Object> field : fields) {
						sourceFields.append(MapUtils.getString(field, "FIELD_CODE")).append(",");
					}
					Tag tag=null;
					for (Map<String, Object> map : topicTags) {
						if("tag".equals(map.get("nodeType"))){
							sourceFields.append(map.get("tagCode")).append(",");
							tag=new Tag(MapUtils.getString(map, "nodeName"), MapUtils.getString(map, "tagCode"));
							tags.add(tag);
						}
					}
					sourceFields.deleteCharAt(sourceFields.length()-1);
				}
			}
			String tagColCode=MapUtils.getString(queryMap, "tagColCode");
			// tagColCode is a comma-separated list of selected column codes. selectTags is set to
			// null when it is absent.
			if(StringUtils.isNotBlank(tagColCode)){
				result.addObject("selectTags", tagColCode.split(","));
			}else{
				result.addObject("selectTags", null);
			}
			if(tags.size()>0){
				result.addObject("tags", tags);
			}else{
				// Without topic tags, the columns fall back to the entity's active (STATUS 1) tags
				// in sort order.
				result.addObject("tags", defineService.searchTagList(args));
			}
			String tagCode=MapUtils.getString(queryMap, "tagCode");
			String tagValue=MapUtils.getString(queryMap, "tagValue");
			if(StringUtils.isNotBlank(tagCode)){
				queryMap.put("TAG_CODE", tagCode);
				if(StringUtils.isBlank(MapUtils.getString(queryMap, "tagName"))){
					Tag tag = defineService.getTag(queryMap);
					result.addObject("tagName", tag.getTagName());
				}
				filters.add(new EsExistsFilter(tagCode));
			}
			if(StringUtils.isNotBlank(tagCode)&&StringUtils.isNotBlank(tagValue)){
				// Here tag values are split on "$", unlike the "###" used by the error list.
				// Example: "A$B" gives ["A","B"].
				filters.add(new EsTermsFilter(tagCode, tagValue.split("\\$"),true));
			}
			try {
				if(fields != null){
					Map<String, Object> indexMapping = EsIndexUtil.getIndexMapping(indexName);
					// When the index has no mapping, paging is reset to an empty first page and
					// the view is returned without a search.
					if(MapUtils.isEmpty(indexMapping)){
						pageInfo.setTotal(0l);
						pageInfo.setPages(0);
						pageInfo.setPageNum(1);
						return result;
					}
					String key = null;
					for (Map<String, Object> f : fields) {
						key = MapUtils.getString(f, "FIELD_CODE");
						if(indexMapping.containsKey(key) && "text".equals(((Map<String,Object>)indexMapping.get(key)).get("type"))){
							qfStr.append(key).append(",");
						}
					}
					if(qfStr.length()>0){
						queryField = qfStr.toString().split(",");
					}
				}
				// Source fields are passed as an array only when topic tags produced them;
				// otherwise this argument is null.
				pageInfo = EsDocumentUtil.findDocumentList(indexName, pageInfo, keyword, queryField,sourceFields==null?null:sourceFields.toString().split(","), filters, false);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@RequestMapping("/tag/edit")
	public ModelAndView tagEdit(@RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/entity/entity_tag_edit");
		result.addAllObjects(queryMap);
		Map<String,Object> args=new HashMap<String, Object>();
		args.put("ENTITY_ID", queryMap.get("ENTITY_ID"));
		args.put("orderBySort", "true");
		// Only active tags with RULE_TYPE "3" for this entity are offered for editing.
		args.put("RULE_TYPE", "3");
		args.put("STATUS", "1");
		result.addObject("tags", defineService.searchTagList(args));
		try {
			Map<String,Object> entity=entityService.get(queryMap);
			String id = MapUtils.getString(queryMap, "id");
			String indexName=MapUtils.getString(entity, "ENTITY_CODE");
			Map<String, Object> doc = EsDocumentUtil.findDocumentById(indexName, id);
			if(doc!=null &&doc.size()>0){
				String val=null;
				for (String key : doc.keySet()) {
					val=MapUtils.getString(doc, key);
					// A value shaped like a quoted string array is flattened for the form.
					// Example: ["a","b"] becomes a$b, which is the same "$" form that tagSave
					// splits apart again.
					if(StringUtils.isNotBlank(val) && val.startsWith("[\"") && val.endsWith("\"]")){
						val = val.replace("[\"","").replace("\"]","").replace("\",\"","$");
						doc.put(key, val);
					}
				}
			}
			result.addObject("doc", doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@RequestMapping("/tag/save")
	@ResponseBody
	public String tagSave(@RequestParam Map<String, Object> queryMap) {
		Map<String,Object> entity=entityService.get(queryMap);
		String id = MapUtils.getString(queryMap, "id");
		String indexName=MapUtils.getString(entity, "ENTITY_CODE");
		String[] vals=null;
		try {
			List<String> showKeys=new ArrayList<String>();
			// Each parameter is split on "$". A value with several parts is replaced by the array,
			// so "A$B" becomes ["A","B"], while "A" stays a plain string. Keys ending in "Show"
			// are only recorded here, because removing them while iterating the key set would
			// throw ConcurrentModificationException.
			for (String key : queryMap.keySet()) {
				vals=queryMap.get(key).toString().split("\\$");
				if(key.endsWith("Show")){
					showKeys.add(key);
				}
				if(vals.length>1){
					queryMap.put(key, vals);
				}
			}
			if(showKeys.size()>0){
				for (String tagCodeShow : showKeys) {
					// Display-only "Show" parameters are dropped so they are not written into the
					// document.
					queryMap.remove(tagCodeShow);
				}
			}
			EsDocumentUtil.updateDocument(indexName, id, queryMap);
			return "success";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This point is reached only when the update threw IOException.
		return "error";
	}
	
	@RequestMapping("/tag/range")
	public ModelAndView tagRange(@RequestParam Map<String, Object> queryMap) {
		// Only echoes the request parameters into the range view.
		ModelAndView result = new ModelAndView("tag/entity/entity_tag_range");
		result.addAllObjects(queryMap);
		
		return result;
	}
	
}
