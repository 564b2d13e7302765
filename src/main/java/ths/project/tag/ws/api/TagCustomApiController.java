/*
 * Reads and writes single tag fields of a search-index document through EsDocumentUtil, addressed
 * by entity code and document id. saveTagValue checks the value against the tag definition and
 * value range from DefineService before updating; the other two endpoints read or write without
 * checks. A failed index call is printed, and on the write endpoints its message replaces
 * "SUCCESS" in the response.
 */
package ths.project.tag.ws.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.model.TagRange;
import ths.project.tag.define.service.DefineService;

@RestController
@RequestMapping("/api/tagcustom")
public class TagCustomApiController {

    @Autowired
    DefineService defineService;

    @RequestMapping(value = "/getTagCustomValue", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public String getTagCustomValue(@RequestParam() String entityCode, @RequestParam() String tagCode, @RequestParam() String docId) {
        // Stays empty when the lookup throws IOException. MapUtils.getString gives null when the
        // document map is null or lacks the tag field.
        String customFieldValue = "";

        try {
            Map<String, Object> tagMap = EsDocumentUtil.findDocumentById(entityCode, docId);
            customFieldValue = MapUtils.getString(tagMap, tagCode);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return customFieldValue;

    }


    @RequestMapping(value = "/saveTagCustomValue", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public String saveTagCustomValue(@RequestParam() String entityCode, @RequestParam() String tagCode, @RequestParam() String docId, @RequestParam() String customValue) {

        String res = "SUCCESS";

        //对es进行更新操作
        Map<String, Object> tagMap = new HashMap<>();
        // The custom value is stored as an array split on single spaces, e.g. "a b  c" becomes
        // ["a","b","","c"].
        tagMap.put(tagCode, customValue.split(" "));

        try {

            EsDocumentUtil.updateDocument(entityCode, docId, tagMap);

        } catch (IOException e) {
            e.printStackTrace();
            // On failure the exception message is returned instead of SUCCESS.
            res = e.getMessage();
        }

        return res;
    }

    @RequestMapping(value = "/saveTagValue", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public String saveTagValue(@RequestParam() String entityCode, @RequestParam() String docId, @RequestParam() String tagCode, @RequestParam() String tagValue) {

        String res = "SUCCESS";

        Map<String, Object> tagMap = new HashMap<>();

        //1.验证参数是否合法
        //1.1获取对应label范围
        //1.2判断当前value是否在范围中
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("TAG_CODE", tagCode);
        // An unknown tag code is rejected with a message before any range lookup or update.
        Tag tag = defineService.getTag(queryMap);
        if (tag == null) {
            return tagCode + "："+"标签不存在！";
        }
        List<TagRange> range = defineService.getTagRange(tagCode);

        // An empty value, or the text "null" in any case, writes a null field and skips the range
        // checks.
        if ("null".equalsIgnoreCase(tagValue) || StringUtils.isEmpty(tagValue)) {//空的话不进行多值序列处理
            tagMap.put(tagCode, null);
        } else {
            //2.对es进行更新操作

            if (1 == tag.getValueType().intValue()) {//枚举类型
                // A multi-value tag is split on '$', e.g. "A$B" gives ["A","B"]. Every part must
                // be non-blank and in range, or the request returns an error with no update.
                // "A$$B" fails on its blank part, while "A$" passes as ["A"] because split drops
                // trailing empty strings.
                if("2".equals(tag.getTagValueType())){//多值字符标签
                    String[] vals = tagValue.split("\\$");
                    for (String val : vals) {
                        if(!StringUtils.isBlank(val) && this.inTagRange(range, val)){
                            // The whole array is stored under the tag code, not each part
                            // separately.
                            tagMap.put(tagCode, vals);
                        }else{
                            return tagValue + "："+ "多值标签值格式错误，或不在值域范围之内！";
                        }
                    }
                }else if("1".equals(tag.getTagValueType())){//单值字符标签

                    if(this.inTagRange(range, tagValue)){//判断label值
                        tagMap.put(tagCode, tagValue);
                    }else{
                        return tagValue + "："+ "标签值不在值域范围之内！";
                    }
                }

            } else if (2 == tag.getValueType().intValue()) {//数值类型

                //2.2判断tagValue是否是整型或浮点型
                if (tagValue.matches("-?[0-9]+\\.?[0-9]*")) {
                    // Accepted forms are an optional minus sign, digits, and an optional point
                    // with a fraction. For example "-12", "3.5" and "7." pass, while ".5" and
                    // "1e3" fail. The original string is stored unchanged.
                    tagMap.put(tagCode, tagValue);
                } else {
                    return tagValue + "：" + "数值类型的标签值必须符合数字格式！";
                }
            }
        }

        // If neither the value type nor the tag value type matched a branch above, tagMap is still
        // empty here and the update is sent with no fields.
        try {

            EsDocumentUtil.updateDocument(entityCode, docId, tagMap);


        } catch (IOException e) {
            e.printStackTrace();
            res = e.getMessage();
        }

        return res;
    }

    private boolean inTagRange(List<TagRange> range, String tagValue) {
        // An empty or missing range list means no restriction, so any value passes. Otherwise the
        // value must equal a TagRange value exactly, with case counted.
        if (range == null || range.size() == 0) {
            return true;
        }
        for (TagRange r : range) {
            if (tagValue.equals(r.getValue())) {
                return true;
            }
        }
        return false;

    }
}
