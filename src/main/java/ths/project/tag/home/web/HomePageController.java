/*
 * Serves the /home pages. One request renders the homepage_info view with a tag summary row and
 * the entity totals. Two JSON endpoints return entity distribution rows and tag visit-log rows.
 * Each handler passes the whole request parameter map straight to the service query, so every
 * request parameter reaches the mapped statement.
 */
package ths.project.tag.home.web;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.project.tag.home.service.HomePageService;
import ths.project.tag.service.tag.WsTagDataService;

@Controller
@RequestMapping("/home")
public class HomePageController {
    @Autowired
    private HomePageService homePageService;
    @Autowired
    private WsTagDataService wsTagDataService;  //获取标签访问日志

    /**
     * Both queries receive the same parameter map; Spring binds the pageInfo argument, but this
     * method never reads it.
     */
    @RequestMapping(value = "/homepage_info")
    public ModelAndView showInfo(Paging<Map<String,Object>> pageInfo, @RequestParam Map<String, Object> param) throws Exception {
        ModelAndView result = new ModelAndView("tag/home/homepage_info");

        //标签汇总信息
        Map<String,Object> sumTagMap = homePageService.getSumTagInfo(param);
        //实体统计信息
        List<Map<String,Object>> entityTotalList = homePageService.getEntityTotalInfo(param);

        result.addObject("sumTagMap",sumTagMap);
        result.addObject("entityTotalList",entityTotalList);
        return result;
    }

    @RequestMapping(value = "/homepage_enterDistribution")
    @ResponseBody
    public List<Map<String,Object>> getEnterDistribution(@RequestParam Map<String, Object> param) throws Exception{

        //企业分布
        List<Map<String,Object>> entityDistList = homePageService.getEntityDistInfo(param);

        return entityDistList;
    }

    /**
     * The rows come from the tag visit-log service rather than HomePageService.
     */
    @RequestMapping(value = "/homepage_TagFrequency")
    @ResponseBody
    public List<Map<String,Object>> getTagFrequency(@RequestParam Map<String, Object> param) throws Exception{

        //标签使用频率
        List<Map<String,Object>> tagFrequency = wsTagDataService.getTagVisitlog(param);

        return tagFrequency;
    }
}
