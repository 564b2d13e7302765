/*
 * Read-only JSON API that returns a tag's value ranges from DefineService. It returns either the
 * full range list for a tag code, or the error range list for a tag code combined with an entity
 * code. Every parameter is required, so Spring rejects a request missing one before the service is
 * called.
 */
package ths.project.tag.ws.api;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.project.tag.define.model.TagRange;
import ths.project.tag.define.service.DefineService;

@RestController
@RequestMapping("/tag")
public class TagApiController {

    @Autowired
    DefineService defineService;


    @RequestMapping(value = "/range", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public List<TagRange> getTagRange(@RequestParam() String tagCode) {

        return defineService.getTagRange(tagCode);
    }

    /**
     * 查询标签异常值域
     *
     * @param tagCode    参数:标签code
     * @param entityCode 参数:标的code
     * @return 值域列表
     */
    @RequestMapping(value = "/error/range", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public List<TagRange> getTagErrorRange(@RequestParam() String tagCode, @RequestParam() String entityCode) throws Exception {

        // Exceptions from the service pass on to Spring's error handling rather than being turned
        // into an empty list.
        return defineService.getTagErrorRange(tagCode, entityCode);
    }
}
