/*
 * Exposes four data lookups under /api/ws-tag-data, each accepting GET or POST. Every handler
 * passes the request parameters to WsTagDataService and wraps the result in the same envelope: the
 * echoed param map, data, status 1 and msg 成功. An exception from the service is thrown on rather
 * than turned into another status, so status 1 appears only when the lookup returns.
 */
package ths.project.tag.ws.api;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.project.tag.service.tag.WsTagDataService;

/**
 * @功能 服务入口,数据服务内容
 */
@RestController
@RequestMapping(path = "/api/ws-tag-data")
public class WsTagDataController {

	/**
	 * Field-injected service that performs every lookup; the handlers only build the envelope
	 * around its result.
	 */
	@Autowired
	private WsTagDataService wstagdataService;

	/**
	 * @功能 获取字典信息
	 */
	@RequestMapping(value = "/dictionary-info", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> getDictionaryInfo(@RequestParam Map<String, Object> param) throws Exception {
		//设置返回参数信息
		Map<String, Object> rmap = new HashMap<>();
		// The request parameters are returned unchanged next to the result.
		rmap.put("param", param);
		rmap.put("data", wstagdataService.getDictionaryInfo(param));
		rmap.put("status", 1);
		rmap.put("msg", "成功");
		//返回信息
		return rmap;
	}

	/**
	 * @功能 获取准实时标签-最近访问日志数据
	 */
	@RequestMapping(value = "/tagvisit-log", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> getTagVisitlog(@RequestParam Map<String, Object> param) throws Exception {
		//设置返回参数信息
		Map<String, Object> rdata = new HashMap<>();
		// Same envelope as dictionary-info; only the service call differs.
		rdata.put("param", param);
		rdata.put("data", wstagdataService.getTagVisitlog(param));
		rdata.put("status", 1);
		rdata.put("msg", "成功");
		//返回信息
		return rdata;
	}

	/**
	 * @功能 资源信息监控实体树
	 */
	@RequestMapping(value = "/tagentity-tree", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> getTagEntityTree(@RequestParam Map<String, Object> param) throws Exception {
		//设置返回参数信息
		Map<String, Object> rdata = new HashMap<>();
		// Parameters are forwarded as received, so any filtering of the tree is left to the
		// service.
		rdata.put("param", param);
		rdata.put("data", wstagdataService.getTagEntityTree(param));
		rdata.put("status", 1);
		rdata.put("msg", "成功");
		//返回信息
		return rdata;
	}

	/**
	 * @功能 获取标签定义信息
	 */
	@RequestMapping(value = "/tagdefine-gid", method = { RequestMethod.GET,
			RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> getTagDefineGid(@RequestParam Map<String, Object> param) throws Exception {
		//设置返回参数信息
		Map<String, Object> rdata = new HashMap<>();
		// No parameter is checked here, unlike the pollution lookup; missing keys are left to the
		// service.
		rdata.put("param", param);
		rdata.put("data", wstagdataService.getTagDefineGid(param));
		rdata.put("status", 1);
		rdata.put("msg", "成功");
		//返回信息
		return rdata;
	}

}
