/*
 * Looks up one Elasticsearch document by id through EsDocumentUtil and returns the envelope as a
 * JSON string written by Jackson.
 */
package ths.project.tag.ws.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.util.StringUtil;

@RestController
@RequestMapping(path = "/api/ws-tag-pollution")
public class WsTagPollutionController {

	/**
	 * 根据id查询信息
	 */
	@RequestMapping(value = "/pollution-id", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public String getPollutionById(Paging<Map<String, Object>> pageInfo,
			@RequestParam Map<String, Object> param) throws Exception {
		//设置返回参数信息
		Map<String, Object> rdata = new HashMap<>();
		rdata.put("param", param);
		// Both entityCode and standenterid must be present and non-empty; entityCode is the first
		// argument to findDocumentById and standenterid the document id.
		if(param.containsKey("standenterid")&&param.containsKey("entityCode")
				&&!StringUtil.isEmpty(param.get("standenterid"))&&!StringUtil.isEmpty(param.get("entityCode")))
		{
			rdata.put("data", EsDocumentUtil.findDocumentById(String.valueOf(param.get("entityCode")), String.valueOf(param.get("standenterid"))));
			rdata.put("status", 1);
			rdata.put("msg", "成功");
		}else
		{
			//缺少必要信息时
			rdata.put("data", null);
			rdata.put("status", 0);
			rdata.put("msg", "参数缺失【"+StringUtil.getMissParam(param, new String[]{"entityCode","standenterid"})+"】");
		}
		//返回信息
		return new ObjectMapper().writeValueAsString(rdata);
	} 

}
