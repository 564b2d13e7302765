/*
 * Manages dictionary records through named mapped statements. The paged, list and single-row reads
 * all share the getDictionaryInfo statement, one save statement both inserts and updates, deletion
 * takes a batch of keys, and a count query backs code uniqueness checks. Each statement name is
 * built by appending to a shared namespace prefix.
 */
package ths.project.tag.dictionary.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.project.util.StringUtil;

@Service
public class DictionaryManagerService extends BaseService {

	/**
	 * The prefix ends with a dot so that each statement name can be appended directly.
	 */
	private static final String SQLSPACE = "ths.project.tag.dictionary.mapper.dictionaryManagerMapper.";

	public Paging<Map<String, Object>> getDictionaryPage(Paging<Map<String, Object>> pageInfo,
			Map<String, Object> param) throws Exception {
		return dao.list(pageInfo, param, SQLSPACE + "getDictionaryInfo");
	}
	
	
	public List<Map<String, Object>> getDictionaryList(Map<String, Object> param) throws Exception {
		return dao.list(param, SQLSPACE + "getDictionaryInfo");
	}

	public Map<String, Object> getDictionaryInfo(Map<String, Object> param) throws Exception {
		return dao.get(param, SQLSPACE + "getDictionaryInfo");
	}

	/**
	 * 新增或修改字典信息
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> saveOrModifyDictionary(Map<String, Object> param) throws Exception {
		Map<String, Object> rdata = new HashMap<String, Object>();
		rdata.put("_code", 0);
		// A blank pkcode marks a new record. A random UUID becomes its key, so the same
		// saveOrModifyDictionary statement sees a key in both the insert and the update case.
		if (StringUtil.isEmpty(param.get("pkcode"))) {
			param.put("pkcode", UUID.randomUUID().toString().toLowerCase());
			//新增操作
		}
		param.put("updatetime", new Date());
		Integer rnum = dao.insert(param, SQLSPACE + "saveOrModifyDictionary");

		// Exactly one affected row counts as success. Any other count throws, so the caller gets
		// an exception instead of the map with _code 0.
		if (rnum == 1) {
			rdata.put("_code", 1);
			rdata.put("_msg", "保存成功！");
		} else {
			rdata.put("_msg", "保存失败！");
			throw new Exception("更新或插入失败！");
		}
		return rdata;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public Integer deleteDictionary(Map<String, Object> param) throws Exception {
		return dao.delete(param, SQLSPACE + "deleteDictionary");
	}

	/**
	 * 唯一性校验
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Object> getCheckByCode(Map<String, Object> param) {
		return dao.get(param, SQLSPACE + "getCheckByCode");
	}
}
