/*
 * Web endpoints under /job. One renders the job log list page after filling in default filters.
 * The other returns the log text of a single job log as the response body.
 */
package ths.project.tag.job.web;

import com.github.ltsopensource.core.commons.utils.StringUtils;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.jdp.util.config.PropertiesUtils;
import ths.project.tag.job.service.JobService;

@Controller
@RequestMapping(value = "/job")
public class JobController extends BaseController {
    @Autowired
    private JobService jobService;

    @RequestMapping(value = "/list")
    public ModelAndView list(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> param) {
        ModelAndView result = new ModelAndView("tag/job/job_list");
        // When no log_type filter is given, the list defaults to tag logs.
        if (StringUtils.isEmpty(MapUtils.getString(param, "log_type"))) {
            param.put("log_type", "tag");
        }
        String webtype = MapUtils.getString(param, "webtype");
        // For the dcm web type, a missing topicCode is filled from the dcp.tag.api.managerTopic
        // property before the query runs.
        if ("dcm".equals(webtype)) {
            String topicCode = MapUtils.getString(param, "topicCode");
            if (StringUtils.isEmpty(topicCode)) {
                param.put("topicCode", PropertiesUtils.getProperty("dcp.tag.api.managerTopic"));
            }
        }

        result.addObject("pageInfo", jobService.list(pageInfo, param));
        // All request parameters, including the defaults added above, are copied into the model so
        // the page keeps its filter values.
        result.addAllObjects(param);
        return result;
    }

    @RequestMapping(value = "/error")
    @ResponseBody
    public String error(@RequestParam Map<String, Object> param) {
        // Looks up one log using the request parameters and returns its log info text directly as
        // the response body.
        return jobService.get(param).getLogInfo();
    }
}
