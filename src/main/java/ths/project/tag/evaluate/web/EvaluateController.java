/*
 * Renders the tag evaluation list page. Stored visit statistics are paged through EvaluateService,
 * defaulting to period "1" and to sorting by visit count, and the entity list is added for the
 * page. Each row's "#"-separated PATH of ids is then rewritten into a ">"-joined path of names
 * looked up through DefineService.
 */
package ths.project.tag.evaluate.web;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.web.base.BaseController;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.evaluate.service.EvaluateService;
import ths.project.util.StringUtil;

@Controller
@RequestMapping("/evaluate")
public class EvaluateController extends BaseController {
	@Autowired
	EvaluateService evaluateService;
	@Autowired
	EntityService entityService;
	@Autowired
	DefineService defineService;

	/**
	 * 
	 * @Description: 取得前进页面
	 * @param pageInfo
	 * @param queryMap
	 */
	@RequestMapping("/list")
	public ModelAndView list(Paging<Map<String, Object>> pageInfo, @RequestParam Map<String, Object> queryMap) {
		ModelAndView result = new ModelAndView("tag/evaluate/evaluate_list");
		// The model receives the request parameters as sent, before the period default below is
		// added.
		result.addAllObjects(queryMap);
		if (null == queryMap.get("period")) {
			queryMap.put("period", "1");
		}
		if (StringUtil.isBlank(pageInfo.getOrderBy())) {
			pageInfo.setOrderBy("VISIT_COUNT desc");
		}
		result.addObject("entityList", entityService.searchList(new HashMap<String, Object>()));
		pageInfo = evaluateService.list(pageInfo, queryMap);
		if (null != pageInfo.getList() && pageInfo.getList().size() > 0) {
			Map<String, String> groups = null;
			String idPath = null;// id的路径
			String namePath = null;// 名字的路径
			String name = null;// 名字临时变量
			for (Map<String, Object> row : pageInfo.getList()) {
				idPath = row.get("PATH") == null ? null : row.get("PATH").toString();
				if (StringUtil.isNotBlank(idPath)) {
					namePath = "";
					// Groups are fetched again for every row; an id whose name is blank or absent
					// is dropped. Example: PATH "3#7#9" with names A for 3 and C for 9 only
					// becomes "A>C".
					groups = defineService.findEntityGroup(row);
					String[] ids = idPath.split("#");
					for (String id : ids) {
						name = groups.get(id);
						if (StringUtil.isNotBlank(name)) {
							namePath += name + ">";
						}
					}
					// Trims the trailing ">"; if no id matched a name, PATH becomes an empty
					// string.
					if (namePath.length() > 0) {
						row.put("PATH", namePath.substring(0, namePath.length() - 1));
					} else {
						row.put("PATH", "");
					}
				}
			}
		}
		result.addObject("pageInfo", pageInfo);
		return result;
	}

}
