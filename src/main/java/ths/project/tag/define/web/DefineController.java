/*
 * Spring MVC controller under /define that serves the tag-definition pages and their AJAX
 * endpoints, passing request parameter maps on to DefineService, TopicService, EntityService,
 * EntityGatherService and the dictionary service. Page handlers copy the incoming parameters into
 * the model, add dictionary lists, trees or records, and name a JSP view. Save and copy handlers
 * persist a tag first and, only if rows were written, send a define job and optionally link the
 * tag into the topic tree. Other endpoints submit a manual scheduler job or re-save every group.
 */
package ths.project.tag.define.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.project.datacenter.commutils.web.resource.service.ResourceUtilsService;
import ths.project.tag.common.service.TagCommonService;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityGatherService;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.topic.service.TopicService;
import ths.project.util.CommUtil;
import ths.project.util.JsonFormatTool;
import ths.util.lts.TagJobClientUtil;
import ths.util.lts.TagZkClientUtils;

@Controller
@RequestMapping("/define")
public class DefineController extends BaseController {

	@Autowired
	DefineService defineService;

	@Autowired
	EntityService entityService;
	
	@Autowired
	EntityGatherService entityGatherService;
	
	@Autowired
	TopicService topicService;
	@Autowired
	private ResourceUtilsService resourceUtilsService;
	
	@Autowired
	private TagCommonService service;
	
	/**
	 * Returns the service's string straight to the response body without wrapping or
	 * re-serializing it.
	 */
	@RequestMapping(path = "/searchEntityTree")
	@ResponseBody
	public String searchEntityTree(@RequestParam Map<String, Object> paramMap) {						
		return defineService.searchEntityTree(paramMap);
	}
	
	
	/**
	 * 定义tab主页面
	 */
	@RequestMapping("/main")
	public ModelAndView main(@RequestParam  Map<String,Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/define/define_main");
		result.addAllObjects(queryMap);
		defineService.getTagDefine("MY_TAG_ID");
		
		//实体树
		result.addObject("entityList", this.entityService.getEntityAgList(queryMap));
		return result;
	}

	/**
	 * 分组记录列表
	 */
	@RequestMapping("/group/list")
	public ModelAndView groupList(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/define/group_list");
		// Without a client-supplied order, groups are listed by their SORT column ascending.
		if (StringUtils.isBlank(pageInfo.getOrderBy())) pageInfo.setOrderBy("T.SORT asc");
		result.addObject("pageInfo", defineService.searchGroupList(pageInfo, queryMap));
		result.addAllObjects(queryMap);
		return result;
	}

	/**
	 * 标签分组编辑
	 */
	@RequestMapping("/group/edit")
	public ModelAndView groupEdit(@RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/define/group_edit");
		result.addAllObjects(queryMap);
		
		// An id switches the form to edit mode; GROUP_ID is the key getGroup reads, so the id is
		// copied under it first.
		Object id = queryMap.get("id");
		if(id != null && StringUtils.isNotBlank(id.toString())){
			queryMap.put("GROUP_ID", id);
			result.addObject("group", defineService.getGroup(queryMap));
		}

		// This reuses GROUP_ID and overwrites the value set above, so the own group must be loaded
		// before the parent lookup.
		Object parentId = queryMap.get("PARENT_ID");
		if(parentId != null && StringUtils.isNotBlank(parentId.toString())){
			queryMap.put("GROUP_ID", parentId);
			result.addObject("parent", defineService.getGroup(queryMap));
		}
		
		return result;
	}

	@RequestMapping("/group/save")
	@ResponseBody
	public String groupSave( @RequestParam  Map<String,Object> paramMap) {
		defineService.saveGroup(paramMap);
		return "success";
	}

	@RequestMapping("/group/delete")
	@ResponseBody
	public String groupDelete(@RequestParam String id) {
		Map<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("id", id);
		// A page of size 2 is enough because only the total is checked; any group found with this
		// id as filter blocks deletion and returns the message instead of "success".
		Paging<Map<String, Object>> pageInfo = defineService.searchGroupList(new Paging<Map<String, Object>>(1, 2), queryMap);
		if(pageInfo.getTotal() > 0){
			return "当前标签分组还配置有子分组，无法删除！";
		}
		
		defineService.deleteGroup(id);
		return "success";
	}


	/***********************************************************************************/

	/**
	 * 标签记录列表
	 */
	@RequestMapping("/tag/list")
	public ModelAndView tagList(Paging<Tag> pageInfo, @RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/define/tag_list");
		result.addAllObjects(queryMap);

		if (StringUtils.isBlank(pageInfo.getOrderBy())) pageInfo.setOrderBy("t.sort asc");
		// 字典
		Map<String, Object> codeMap = new HashMap<String, Object>();
		// One map is reused and only catalogCode changes, so each dictionary call sees only the
		// code put just before it.
		codeMap.put("catalogCode", "tagColor");
		result.addObject("tagColorList", service.getDictionaryList(codeMap));
		codeMap.put("catalogCode", "tagType");
		result.addObject("tagTypeList", service.getDictionaryList(codeMap));
		codeMap.put("catalogCode", "tagValueType");
		result.addObject("tagValueTypeList", service.getDictionaryList(codeMap));

		result.addObject("pageInfo", defineService.searchTagList(pageInfo, queryMap));
		return result;
	}

	/**
	 * 编辑标编辑
	 */
	@RequestMapping("/tag/edit")
	public ModelAndView tagEdit(@RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/define/tag_edit");
		
		if(StringUtils.isNotEmpty(MapUtils.getString(queryMap, "topicCode"))){ //如果有主题编号（有可能）
			Map<String, Object> topictag = topicService.searchTopicTagGroupById(queryMap);
			if (topictag != null) {
				queryMap.put("topicGroupId", MapUtils.getString(topictag, "TOPICGROUPID"));
				queryMap.put("topicGroupName", MapUtils.getString(topictag, "TOPICGROUPNAME"));
				queryMap.put("topicPath", MapUtils.getString(topictag, "PATH"));
				queryMap.put("topicSort", MapUtils.getString(topictag, "SORT"));
				queryMap.put("topicId", MapUtils.getString(topictag, "TOPIC_ID"));
				queryMap.put("ENTITY_ID", MapUtils.getString(topictag, "ENTITY_ID"));
				
				
			}
		}
		result.addAllObjects(queryMap);
		// 字典
		queryMap.put("catalogCode", "tagColor");
		result.addObject("tagColorList", service.getDictionaryList(queryMap));
		queryMap.put("catalogCode", "tagType");
		result.addObject("tagTypeList", service.getDictionaryList(queryMap));
		queryMap.put("catalogCode", "tagValueType");
		result.addObject("tagValueTypeList", service.getDictionaryList(queryMap));
		
		// 标签
		Object id = queryMap.get("id");
		if(id != null && StringUtils.isNotBlank(id.toString())){
			queryMap.put("TAG_ID", id);
			result.addObject("tag", defineService.getTag(queryMap));
		}else{
			// An empty Tag keeps the "tag" attribute present for the create form, so the view need
			// not test for null.
			result.addObject("tag", new Tag());
		}
		// 分组
		Object groupId = queryMap.get("GROUP_ID");
		if(groupId != null && StringUtils.isNotBlank(groupId.toString())){
			queryMap.put("GROUP_ID", groupId);
			result.addObject("group", defineService.getGroup(queryMap));
		}
		// 所有LTS任务节点
		List<String> ltsNodes = TagZkClientUtils.searchTaskTrackerGroup();
		result.addObject("ltsNodes", ltsNodes);
		
		return result;
	}

	// 保存标签的同时，发送定义任务，保存标签时也将标签放到主题树上。
	@RequestMapping("/tag/save")
	@ResponseBody
	public String tagSave(Tag tag, @RequestParam Map<String, Object> paramMap) {
		//保存标签
		int count = defineService.saveTag(tag);
		// The job and the topic link depend on saveTag reporting written rows; a count of 0 skips
		// both and still answers "success".
		if(count > 0){
			//发送LTS任务
			log.info("发送标签任务");
			// Sent after the save so the job is built from the tag as just persisted.
			defineService.sendDefineJob(tag);
			
			log.info("保存标签");
					
			//如果标签关联主题保存主题标签表，判断要保存到主题树上
			String managerNode = MapUtils.getString(paramMap, "managerNode");
			// A non-empty managerNode means the tag should also be placed on the topic tree.
			if (StringUtils.isNotEmpty(managerNode)) {
				// 如果修改表后调用的结果是tag没有Tag_id，需要根据tagcode查出数据库新存的tag的ID，才可以执行save
				if(StringUtils.isEmpty(tag.getTagId())){
					
					// A newly inserted tag may come back without its id, so it is reloaded from
					// the request parameters, which carry its tag code, to obtain the id saveOne
					// needs.
					tag = defineService.getTag(paramMap);
					
				}
				
				topicService.saveOne(tag, paramMap);//这时tag的Id就有了
			}
		}
		return "success";
	}

	//标签复制
	@RequestMapping("/tag/copy")
	@ResponseBody
	public String tagSave( @RequestParam Map<String, Object> paramMap) {
		// Copies an existing tag: the loaded record gets no id, a fresh code from getCreatePKID,
		// status "0" and a suffixed name, e.g. "Age" becomes "Age-COPY", then follows the same
		// save, job and topic path as tagSave.
		Tag tag = defineService.getTag(paramMap);
		tag.setTagId(null);
		tag.setTagCode(CommUtil.getCreatePKID());//TAGCODE
		tag.setStatus("0");//状态发生变化
		tag.setTagName(tag.getTagName()+"-COPY");
		//保存标签
		int count = defineService.saveTag(tag);
		if(count > 0){
			//发送LTS任务
			log.info("发送标签任务");
			defineService.sendDefineJob(tag);
			
			log.info("保存标签");
					
			//如果标签关联主题保存主题标签表，判断要保存到主题树上
			String managerNode = MapUtils.getString(paramMap, "managerNode");
			if (StringUtils.isNotEmpty(managerNode)) {
				// 如果修改表后调用的结果是tag没有Tag_id，需要根据tagcode查出数据库新存的tag的ID，才可以执行save
				if(StringUtils.isEmpty(tag.getTagId())){
					
					tag = defineService.getTag(paramMap);
					
				}
				topicService.saveOne(tag, paramMap);//这时tag的Id就有了
			}
		}
		return "success";
	}
	

	@RequestMapping("/tag/delete")
	@ResponseBody
	public String tagDelete(@RequestParam String id) {
		defineService.deleteTag(id);
		return "success";
	}

	@RequestMapping("/tag/tree")
	public ModelAndView tagTree( @RequestParam  Map<String,Object> paramMap) {
		ModelAndView result = new ModelAndView("tag/define/tag_tree");
		result.addAllObjects(paramMap);
		String data;
		//判断是否打开主题树？有主题编码就打开主题树
		if (StringUtils.isEmpty(MapUtils.getString(paramMap, "topicCode"))) { 
			
			// No topicCode means the entity tree is shown; otherwise the topic tree is used, and
			// either result is serialized to JSON for the view.
			data = JsonFormatTool.objectToJson( defineService.searchEntityTree(paramMap));
		}else {
			data = JsonFormatTool.objectToJson( topicService.selectTopicTree(paramMap)  );
		}
		result.addObject("treeJsonData", data);
		return result;
	}

	@RequestMapping("/tag/tree/checkbox")
	public ModelAndView tagTreeCheckbox(@RequestParam Map<String, Object> paramMap) {
		ModelAndView result = new ModelAndView("tag/define/tag_tree_checkbox");
		result.addAllObjects(paramMap);
		String data;
		//判断是否打开主题树？有主题编码就打开主题树
		if (StringUtils.isNotBlank(MapUtils.getString(paramMap, "TOPIC_CODE"))) {
			// 主题树查询使用topicCode参数
			paramMap.put("topicCode", paramMap.get("TOPIC_CODE"));
			data =  topicService.selectTopicTree(paramMap);
		}else {
			// TYPE=tag is passed to the entity tree query on this branch.
			paramMap.put("TYPE","tag");
			data = JsonFormatTool.objectToJson( defineService.searchEntityTree(paramMap)) ;
		}
		result.addObject("treeJsonData", data);
		return result;
	}

	@RequestMapping(path = "plan-excuse-handJob")
	@ResponseBody
	public String planExcuseHandJob(@RequestParam Map<String,Object> queryMap){
		String result;
		try {
			// timingtype "hand" is sent to the scheduler with this job.
			queryMap.put("timingtype","hand");
			
			 String ruleType=MapUtils.getString(queryMap, "ruleType");
				// For ruleType "1", the dataset's report XML and parameters are looked up by
				// datasetId and merged into queryMap, overwriting any keys with the same names.
				if(StringUtils.isNotEmpty(ruleType) && ruleType.equals("1")){
				//给任务调度传入xml和参数表
				Map<String,Object> param = new HashMap<String,Object>();
				String datasetId=MapUtils.getString(queryMap, "datasetId");
				param.put("datasetid", datasetId);
				queryMap.putAll(resourceUtilsService.getDataSetReportXmlAndParams(param));
			}
					
			// The scheduler's reply is returned as is; any exception becomes a failure message, so
			// the caller always gets a string back.
			result = TagJobClientUtil.sendJobScheduler(queryMap);
		} catch (Exception e) {
			e.printStackTrace();
			result = "任务提交失败：" + e.getMessage();
		}
		return result;
	}

	//重新保存所有分组，以生成分组PATH
	@RequestMapping(path = "build-all-group-path")
	@ResponseBody
	public String buildAllGroupPath(@RequestParam Map<String,Object> queryMap){
		// 获取所有的分组
		 Paging<Map<String, Object>> pageInfo = new Paging<Map<String, Object>>(1, 100000);
		// A single page of 100000 rows fetches every group at once; groups past that count would
		// not be re-saved.
		pageInfo = defineService.searchGroupList(pageInfo, queryMap);
		
		 if(pageInfo != null && pageInfo.getList() != null && pageInfo.getList().size() >0){
			 for(Map<String, Object> group : pageInfo.getList()){
				 // Each group map returned by the query is passed unchanged to saveGroup, which
				 // per the comment above regenerates the group's PATH.
				 defineService.saveGroup(group);
			 }
		 }
		return "success";
	}

	@RequestMapping("/gmain")
	public ModelAndView shwoGmain(@RequestParam Map<String,Object> param) {
		ModelAndView mv = new ModelAndView("tag/define/define_gmain");
		mv.addAllObjects(param);
		// Unlike main, this page builds its entity list from EntityGatherService and renders the
		// define_gmain view.
		mv.addObject("entityList", entityGatherService.getSearchGEntityList(param));
		return mv;
	}
}
