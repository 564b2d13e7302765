/*
 * Serves the tag visit log list page. It fills in a default sort order and tag filters, then adds
 * the entity list and the paged log query result to the view.
 */
package ths.project.tag.log.web;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.log.service.LogService;

/**
 * 标签访问日志
 */
@Controller
@RequestMapping(value = "/log")
public class LogController extends BaseController {

    @Autowired
    LogService logService;
    @Autowired
    EntityService entityService;

    @RequestMapping(value = "/list")
    public ModelAndView list(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> param) {
        ModelAndView result = new ModelAndView("tag/log/log_list");
        // Newest visits come first unless the request supplies its own ordering.
        if (StringUtils.isBlank(pageInfo.getOrderBy())) {
            pageInfo.setOrderBy("VISIT_DATE desc");
        }
        String tagCode = MapUtils.getString(param, "tagCode");
        if (StringUtils.isNotBlank(tagCode)) {
            // A comma-separated tagCode such as a,b becomes the array tagCodes so the query can
            // match several tags. The original tagCode stays in param and reaches the view.
            param.put("tagCodes", tagCode.split(","));
        }
        // The entity list for the page is fetched with an empty filter, so it does not depend on
        // the request.
        result.addObject("entityList", entityService.getEntityAgList(new HashMap<String, Object>()));
        result.addObject("pageInfo", logService.list(pageInfo, param));
        result.addAllObjects(param);
        return result;
    }

    
}
