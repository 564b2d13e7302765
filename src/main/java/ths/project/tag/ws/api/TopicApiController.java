/*
 * Read-only JSON API over topics. Each endpoint builds a query map from its request parameters,
 * may add fixed filters, and returns what TopicService produces: full tag sets, quick-select tags,
 * topic lists per entity, or a topic tag tree. StringUtils here comes from the Druid library, not
 * Commons Lang.
 */
package ths.project.tag.ws.api;

import com.alibaba.druid.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.project.tag.topic.service.TopicService;
import ths.project.util.NumberUtil;

@RestController
@RequestMapping("/topic")
public class TopicApiController {

    @Autowired
    TopicService topicService;


    /**
     * 方法说明：所有标标签 快选标签、检索标签、非检索标签、首页配置标签 tag:标签编号
     * value:标签取值
     * display:标签显示名称 none:空对象,用于提高效率
     *
     * @param topicCode 参数:主题code
     * @param nodePids  参数:checked取值为数组,选中状态节点PIDS
     * @param istree    参数：是否需要树状展示层级结构
     * @param isSearch  参数：是否检索标签
     * @return 标签
     */
    @RequestMapping(value = "/tags", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public Map<String, Object> getTopicByCode(@RequestParam(value = "topicCode", required = true) String topicCode, @RequestParam(value = "nodePids", required = false) String nodePids, @RequestParam(value = "istree",
            required = false) boolean istree, @RequestParam(value = "isSearch", required = false) String isSearch) {
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("TOPIC_CODE", topicCode);
        queryMap.put("isSearch", isSearch);
        // The three tag queries fix TAG_STATUS to "1"; the /topics and /tag/tree queries do not
        // set it.
        queryMap.put("TAG_STATUS", "1");

        if (!StringUtils.isEmpty(nodePids)) {
            // Each node pid is wrapped in % signs, e.g. "12,34" becomes ["%12%","%34%"]. The
            // service receives this array rather than the raw string.
            String[] ids = nodePids.split(",");
            for (int i = 0; i < ids.length; i++) {
                ids[i] = "%" + ids[i] + "%";
            }
            queryMap.put("nodePids", ids);

        }
        // istree is a primitive boolean, so when the parameter is absent Spring binds it as false.
        queryMap.put("istree", istree);
        return topicService.getTopicData(queryMap);
    }

    @RequestMapping(value = "/tagslist", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public List<Map<String, Object>> getTopicByCodeList(@RequestParam() String topicCode) {


        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("TOPIC_CODE", topicCode);
        queryMap.put("TAG_STATUS", "1");
        return topicService.getTopicDataList(queryMap);

    }


    /**
     * 方法说明：自义定属性 首页配置快选属性
     *
     * @param topicCode 参数:主题code
     * @param topNum    参数:获取标签topN个
     * @return 标签
     */
    @RequestMapping(value = "/quicktags", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public List<Map<String, Object>> getQuickTagsByTopicCode(@RequestParam(value = "topicCode", required = true) String topicCode, @RequestParam(value = "topNum", required = false) String topNum) {


        Map<String, Object> queryMap = new HashMap<>();
        // topNum defaults to 10 when it is absent or empty; otherwise NumberUtil.toInt converts
        // the given text.
        int num = StringUtils.isEmpty(topNum) ? 10 : NumberUtil.toInt(topNum);
        queryMap.put("TOPIC_CODE", topicCode);
        queryMap.put("PERIOD", "3");
        queryMap.put("TAG_STATUS", "1");
        queryMap.put("topNum", num);
        return topicService.getQuickTagsByTopicCode(queryMap);
    }

    /**
     * 方法说明：根据标的code获取Topic列表，主要用于构建菜单
     *
     * @param entityCode 参数:实体code
     * @param menuId     参数:菜单ID
     * @return Topic列表
     */
    @RequestMapping(value = "/topics", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public Map<String, Object> getTopicCodeByEntityId(@RequestParam(value = "entityCode", required = true) String entityCode, @RequestParam(value = "menuId", required = false) String menuId) {


        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("entityCode", entityCode);
        // menuId is optional and is passed as is, null included.
        queryMap.put("menuId", menuId);
        return topicService.getTopicCodeByEntityId(queryMap);
    }

    /**
     * 主题标签树展示
     */
    @RequestMapping(value = "/tag/tree",method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public String topicTagTree(@RequestParam(value = "topicCode", required = true) String topicCode){
        Map<String, Object> queryMap = new HashMap<>();
        // This uses the lowercase key topicCode, the same key the /tree page endpoint passes
        // through, while the other queries here use TOPIC_CODE.
        queryMap.put("topicCode", topicCode);
        return topicService.selectTopicTree(queryMap);
    }


}
