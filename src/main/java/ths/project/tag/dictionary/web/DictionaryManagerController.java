/*
 * Exposes dictionary maintenance under /dictionary. The list and picker pages render a paged
 * query, and the edit page loads one record when a pkcode is given. The save, delete and
 * code-check endpoints return JSON or a plain success/error string. Every call delegates to
 * DictionaryManagerService, and request parameters are copied back into the model so views can
 * redisplay the filters or form input.
 */
package ths.project.tag.dictionary.web;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import ths.jdp.core.dao.base.Paging;
import ths.project.tag.dictionary.service.DictionaryManagerService;
import ths.project.util.StringUtil;

@Controller
@RequestMapping(value="/dictionary")
public class DictionaryManagerController {

	@Autowired
	private DictionaryManagerService dictionaryManagerService;
	
	@RequestMapping(value="dictionary_manager_list")
	public ModelAndView showList(Paging<Map<String, Object>> pageInfo,@RequestParam Map<String, Object> param) throws Exception {
		ModelAndView mv = new ModelAndView("/tag/dictionary/dictionary_manager_list");
		mv.addObject("pageInfo", dictionaryManagerService.getDictionaryPage(pageInfo, param));
		// Request parameters go back into the model so the list page can refill its search fields.
		mv.addAllObjects(param);
		return mv;
	}
	
	@RequestMapping(value="dictionary_manager_edit")
	public ModelAndView addOrEdit(@RequestParam Map<String, Object> param) throws Exception {
		ModelAndView mv = new ModelAndView("/tag/dictionary/dictionary_manager_edit");
		// Without a non-blank pkcode the view gets no rdata and renders an empty form for a new
		// record.
		if(param.containsKey("pkcode") && !StringUtil.isEmpty(param.get("pkcode"))){
			mv.addObject("rdata", dictionaryManagerService.getDictionaryInfo(param));
		}
		mv.addAllObjects(param);
		return mv;
	}
	
	@RequestMapping(value="dictionary_manager_save")
	@ResponseBody
	public Map<String, Object> saveDictionary(@RequestParam Map<String, Object> param) throws Exception{
		return dictionaryManagerService.saveOrModifyDictionary(param);
	}
	
	@RequestMapping(value="dictionary_manager_delete")
	@ResponseBody
	public String deleteDictionary(@RequestParam Map<String, Object> param) throws Exception{
		if(param.containsKey("id") && !StringUtils.isEmpty(param.get("id"))){
			// The id value is a comma-separated key list. The regex splits on runs of commas, and
			// String.split drops trailing empty pieces, so "a,,b," becomes [a, b].
			param.put("pkcodes", String.valueOf(param.get("id")).split("[,]{1,}"));
			if (dictionaryManagerService.deleteDictionary(param)>0) {
				return "success";
			}
		}
		return "error";
	}
	
	@RequestMapping(value="dictionary_manager_checkcode")
	@ResponseBody
	public String getCheckByCode(@RequestParam Map<String, Object> param) throws Exception{
		Map<String, Object> rdata = dictionaryManagerService.getCheckByCode(param);
		// The result is success only when the count column CNUM prints as 0, meaning no existing
		// record matched the code. Any other count, or a result with no CNUM key, yields error.
		if (rdata.containsKey("CNUM") && "0".equals(String.valueOf(rdata.get("CNUM")))) {
			return "success";
		}
		return "error";
	}
	
	@RequestMapping(value="dictionary_manager_open")
	public ModelAndView showOpenList(Paging<Map<String, Object>> pageInfo,@RequestParam Map<String, Object> param) throws Exception {
		ModelAndView mv = new ModelAndView("/tag/dictionary/dictionary_manager_open");
		mv.addObject("pageInfo", dictionaryManagerService.getDictionaryPage(pageInfo, param));
		mv.addAllObjects(param);
		return mv;
	}
}
