/*
 * Serves the topic management pages and their AJAX actions. Page handlers fill a ModelAndView with
 * the request parameters plus entity and topic data from EntityService and TopicService. The
 * @ResponseBody handlers hand saves, deletes, tree queries and a menu-id check to TopicService and
 * return a plain string. Request parameters are copied into the model so the views can echo the
 * current filters, and nothing is kept between requests besides the two injected services.
 */
package ths.project.tag.topic.web;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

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
import ths.jdp.util.config.PropertiesUtils;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.topic.service.TopicService;

@Controller
@RequestMapping("/topic")
public class TopicController extends BaseController {

    @Autowired
    TopicService topicService;

    @Autowired
    EntityService entityService;

    @RequestMapping("/main")
    public ModelAndView main(@RequestParam Map<String, Object> queryMap) {

        ModelAndView result = new ModelAndView("tag/topic/topic_main");

        // When the request has no managerNode, the value comes from the dcp.tag.api.managerNode
        // property, so both the view and the entity query below see one. An empty string counts as
        // missing, the same as null.
        String managerNode = MapUtils.getString(queryMap, "managerNode");
        if (StringUtils.isEmpty(managerNode)) {
            queryMap.put("managerNode", PropertiesUtils.getProperty("dcp.tag.api.managerNode"));
        }

        String topicCode = MapUtils.getString(queryMap, "topicCode");
        if (StringUtils.isEmpty(topicCode)) {
            queryMap.put("topicCode", PropertiesUtils.getProperty("dcp.tag.api.managerTopic"));
        }
        // All parameters, including the defaults just filled in, go into the model before the
        // query runs; the entity list is added afterwards under its own key.
        result.addAllObjects(queryMap);

        List<Map<String, Object>> entityList = entityService.getEntityAgList(queryMap);
        result.addObject("entityList", entityList);
        // The first entity's ENTITY_ID is exposed as the preselected entity. With a null or empty
        // list no ENTITY_ID is set, and the view has to work without it.
        if (entityList != null && entityList.size() > 0) {
            result.addObject("ENTITY_ID", entityList.get(0).get("ENTITY_ID"));
        }

        return result;
    }

    @RequestMapping("/list")
    public ModelAndView list(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
        // By default the newest updates come first, and TOPIC_ID descending breaks ties so rows
        // with the same update date keep a stable order from page to page.
        if (StringUtils.isEmpty(pageInfo.getOrderBy())) {
            pageInfo.setOrderBy("A.UPDATE_DATE DESC , A.TOPIC_ID DESC");
        }
        ModelAndView result = new ModelAndView("tag/topic/topic_list");
        result.addObject("pageInfo", topicService.list(pageInfo, queryMap));
        result.addAllObjects(queryMap);
        // Passing null asks for the entity list without filters, unlike main, which passes the
        // request parameters.
        result.addObject("entityList", entityService.getEntityAgList(null));

        return result;
    }

    @RequestMapping("/edit")
    public ModelAndView edit(@RequestParam Map<String, Object> queryMap) {
        ModelAndView result = new ModelAndView("tag/topic/topic_edit");

        result.addObject("entityList", entityService.getEntityAgList(null));

        // A missing or blank TOPIC_ID opens the form for a new topic: neither the topic object nor
        // the ACTION=EDIT marker is added.
        String pkid = queryMap.get("TOPIC_ID") == null ? null : queryMap.get("TOPIC_ID").toString();
        if (StringUtils.isNotBlank(pkid)) {
            result.addObject("topic", topicService.get(queryMap));

            result.addObject("ACTION", "EDIT");
        }
        return result;
    }

    @RequestMapping("/save")
    @ResponseBody
    public String save(HttpServletRequest request, @RequestParam Map<String, Object> paramMap) {
        // TopicService.save decides between insert and update; this handler returns "success"
        // whenever no exception is thrown.
        topicService.save(paramMap);
        return "success";
    }

    @RequestMapping("/delete")
    @ResponseBody
    public String delete(String id) {
        topicService.delete(id);
        return "success";
    }

    @RequestMapping("/deletetopictag")
    @ResponseBody
    public String deleteTopicTag(String id) {
        topicService.deleteTopicTags(id);
        return "success";
    }

    /**
     * 查询主题下标签列表
     *
     * @param paramMap 查询条件
     * @return 标签列表JSON
     */
    @RequestMapping(path = "/tree")
    @ResponseBody
    public String searchEntityTree(@RequestParam Map<String, Object> paramMap) {
        return topicService.selectTopicTree(paramMap);
    }

    /**
     * 查询主题下标签列表
     *
     * @param paramMap 查询条件
     * @return 标签列表JSON
     */
    @RequestMapping(value = "/treeJsonp", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String searchEntityTreeJsonp(@RequestParam Map<String, Object> paramMap, HttpServletRequest request) {
        String callback = request.getParameter("jsonpCallback");
        // 回调函数名只保留标识符字符
        if (callback != null) {
            // Removes every character except letters, digits, underscore, dot and dollar, e.g.
            // "cb<x>();" becomes "cbx".
            callback = callback.replaceAll("[^\\w.$]", "");
        }
        return callback + "(" + topicService.selectTopicTree(paramMap) + ")";
    }

    @RequestMapping("checkmenuid")
    @ResponseBody
    public String getCheckMenuid(@RequestParam Map<String, Object> param) throws Exception {
        Map<String, Object> rdata = this.topicService.getCheckMenuid(param);
        // A count of 0 gives success, e.g. CNUM as Integer 0 or the string "0". Any other value,
        // or a map without CNUM, gives error.
        if (rdata.containsKey("CNUM") && "0".equals(String.valueOf(rdata.get("CNUM")))) {
            return "success";
        } else {
            return "error";
        }
    }

    @RequestMapping("/tag/list")
    public ModelAndView tagList(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
        ModelAndView result = new ModelAndView("tag/topic/topic_tag_list");

        result.addAllObjects(queryMap);
        // This check uses isBlank rather than the isEmpty used in list, so a whitespace-only
        // orderBy is also replaced. The default sorts topic tags by their sort column, ascending.
        if (StringUtils.isBlank(pageInfo.getOrderBy())) {
            pageInfo.setOrderBy("tpt.sort asc");
        }
        result.addObject("pageInfo", topicService.searchTopicTagList(pageInfo, queryMap));
        return result;
    }


}
