/*
 * Clears tag caches through TagService on request and shows a status message in the tag/_sys/info
 * view.
 */
package ths.project.tag.web.tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.web.base.BaseController;
import ths.jdp.util.Tool;
import ths.project.tag.service.tag.TagService;

@Controller
public class TagController extends BaseController {

    @Autowired
    TagService tagService;


    @RequestMapping("/clearCache")
    public ModelAndView read(@RequestParam(required = false) String name) {
        ModelAndView result = new ModelAndView("tag/_sys/info");

        // With no name, both the tag and topic caches are cleared. The name "tag" clears only the
        // tag cache. Any other name clears nothing and leaves the view without an info message.
        if (Tool.isNull(name)) {
            tagService.clearTagCache();
            tagService.clearTopicCache();
            result.addObject("info", "所有缓存已清空");
        } else {
            if (name.equals("tag")) {
                tagService.clearTagCache();
                result.addObject("info", "JDP.TAG.CACHE 已清空");
            }
        }
        return result;
    }


}
