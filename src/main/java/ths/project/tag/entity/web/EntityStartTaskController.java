/*
 * Starts the initial import of entities into tags and serves its page and node tree. A
 * servlet-context attribute, _auto_task_start_btn_status, is shared across all sessions and acts
 * as a run flag. doStartTaskData refuses to start while the flag is "off"; otherwise it sets the
 * flag to "off" and starts ThsDcTaskSocketThread with the service and the parameters. The flag's
 * key travels in those parameters as _key, and showInfo passes the flag's current value to the
 * page.
 */
package ths.project.tag.entity.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.web.base.BaseController;
import ths.project.datacenter.thread.ThsDcTaskSocketThread;
import ths.project.tag.entity.service.EntityStartTaskService;
import ths.project.util.MapUtil;
import ths.project.util.StringUtil;

/**
 * 实体转换为标签：初始导入任务
 */
@Controller
@RequestMapping("/entity/entity-start-task")
public class EntityStartTaskController extends BaseController {

    @Autowired
    private EntityStartTaskService entityStartTaskService;

    @RequestMapping(value = "/showInfo")
    public ModelAndView showInfo(@RequestParam Map<String, Object> param, HttpServletRequest request) throws Exception{
        ModelAndView mv=new ModelAndView("/tag/entity/entity_start_task_show_info");
        // Exposes the shared run flag to the page.
        mv.addObject("_auto_task_start_btn_status",request.getSession().
                getServletContext().getAttribute("_auto_task_start_btn_status"));//利用防重设计模式
        mv.addAllObjects(param);
        return mv;
    }

    @RequestMapping(value = "/ztree")
    @ResponseBody
    public String getZtree(@RequestParam Map<String, Object> param) throws Exception{
        String nodes = "";
        List<Map<String, Object>> nodeList=this.entityStartTaskService.getNodeTrees(param);
        // An empty node list yields an empty string rather than the JSON text [].
        if (nodeList.size()>0){
            nodes = (new ObjectMapper()).writeValueAsString(nodeList);
        }
        return nodes;
    }

    /**
     * 自动任务执行费时，在后台线程中执行
     */
    @RequestMapping(value = "/doStartTaskData")
    @ResponseBody
    public synchronized Map<String, Object> doStartTaskData(@RequestParam Map<String, Object> param,HttpServletRequest request) throws Exception {
        // Because the method is synchronized, checking the flag and setting it to "off" form one
        // atomic step across concurrent requests. While it is off, no _code is set.
        Map<String,Object> rdata=new HashMap<String, Object>();
        if ("off".equals(request.getSession().getServletContext().getAttribute("_auto_task_start_btn_status"))){
            rdata.put("_msg","执行中，请稍后!");
        }else{
            // Needs rtype plus at least one of entityids or gentityids.
            if ((StringUtil.isEmpty(param.get("entityids"))&& StringUtil.isEmpty(param.get("gentityids")))
                    ||StringUtil.isEmpty(param.get("rtype"))){
                rdata.put("_code","0");
                rdata.put("_msg","执行失败！异常原因：请求参数不全！");
            }else{
                //禁用掉按钮
                request.getSession().getServletContext().setAttribute("_auto_task_start_btn_status", "off");
                //执行底层调用
                param.put("_methodName", "doStartTaskData");
                param.put("_key", "_auto_task_start_btn_status");
                // Id lists are split on runs of commas, so a,,b gives [a, b], and an empty string
                // gives one empty element.
                param.put("entityids",MapUtil.getString(param,"entityids").split("[,]{1,}"));
                param.put("gentityids",MapUtil.getString(param,"gentityids").split("[,]{1,}"));
                // The import runs on its own thread, so the returned _code "1" only means the task
                // was started.
                new Thread(new ThsDcTaskSocketThread(request.getSession().getServletContext(), this.entityStartTaskService,param)).start();
                rdata.put("_code", "1");
            }
        }
        return rdata;
    }

}
