/*
 * Renders the zookeeper monitoring page: asks TagZkClientUtils for registered nodes with a null
 * filter and passes the list to the view as ltsList.
 */
package ths.project.tag.web.monitorManage;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import ths.util.lts.TagZkClientUtils;

@Controller
@RequestMapping(path = "/tag/monitorManage")
public class TagMonitorManageController {

    @RequestMapping(path = "zookeeper/index")
    public ModelAndView zookeeperIndex() {
        ModelAndView mv = new ModelAndView("/monitorManage/zookeeper/index");
        List<Map<String, Object>> list = TagZkClientUtils.searchRegisterNodes(null);
        mv.addObject("ltsList", list);
        return mv;
    }
}
