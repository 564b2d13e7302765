/*
 * Maintains gather entities and their links to entities. The reads build lists, pages and a detail
 * view with its fields. The add and update paths each validate identity fields first and then
 * write the gather entity, its field rows and its entity mappings in one transactional method.
 * Validation puts entity_id into the shared param map, and the later mapping inserts reuse and
 * overwrite that key. Write methods return a map whose _code is the string "1" on success and "0"
 * otherwise, with a _msg; an unexpected row count throws instead.
 */
package ths.project.tag.entity.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.project.util.CommUtil;
import ths.project.util.MapUtil;
import ths.project.util.StringUtil;

/**
 * 实体标签-采集实体 服务层
 *
 */
@Service
public class EntityGatherService extends BaseService {

	private static final String SQLSPACE = "ths.project.tag.entity.mapper.EntityGatherMapper.";

	/**
	 * 查询采集实体信息
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> getEntityGatherList(Map<String, Object> param) throws Exception {
		return dao.list(param, SQLSPACE + "getEntityGatherList");
	}

	/**
	 * This is the paged overload of the same statement; the list overload feeds
	 * getEntityGatherDetailData.
	 */
	public Paging<Map<String, Object>> getEntityGatherList(Paging<Map<String, Object>> pageInfo,
			Map<String, Object> param) throws Exception {
		return dao.list(pageInfo, param, SQLSPACE + "getEntityGatherList");
	}
	
	public List<Map<String, Object>> getEntityMappingCode(Map<String, Object> param) throws Exception {
		return dao.list(param, SQLSPACE + "getEntityMappingCode");
	}
	

	/**
	 * 获取实体信息
	 * 
	 * @param pageInfo
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public Paging<Map<String, Object>> getEntityListInfo(Paging<Map<String, Object>> pageInfo, Map<String, Object> param)
			throws Exception {
		return dao.list(pageInfo, param, SQLSPACE + "getEntityListInfo");
	}
	
	/**
	 * 获取范围内实体字段
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> getMatchEntityFiled(Map<String, Object> param) throws Exception {
		return dao.list(param, SQLSPACE + "getMatchEntityFiled");
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> doAddEntityGather(Map<String, Object> param, List<Map<String, Object>> _fieldlist,
			String[] identity_ids) throws Exception {
		// rdata echoes the incoming gentity_id so the caller can identify the record. _code stays
		// "0" unless every step below succeeds.
		Map<String, Object> rdata = new HashMap<String, Object>();
		rdata.put("_code", "0");
		rdata.put("gentity_id", param.get("gentity_id"));
		param.put("create_date", new Date());
		param.put("update_date", new Date());
		MapUtil.removeNullKey(param);
		// Validation runs before any write. A non-empty message skips every write and is returned
		// as _msg with _code "0", without throwing.
		String valid_result = doEntityFieldValid(param, identity_ids);
		if (StringUtil.isEmpty(valid_result)) {
			int num = dao.insert(param, SQLSPACE + "doAddEntityGather");
			if (!StringUtil.isEmpty(_fieldlist)) {
				//新增实体字段 数据
				dao.batchInsert(SQLSPACE + "doAddEntityField", _fieldlist);
			}
			// Each matched entity id gets a mapping row, reusing param with entity_id overwritten
			// on each iteration. Afterwards the pending-match rows for this gather entity are
			// removed.
			if (!StringUtil.isEmpty(identity_ids)) {
				// 匹配到的采集实体信息绑定
				for (String entity_id : identity_ids) {
					param.put("entity_id", entity_id);
					//采集实体-已关联实体
					dao.insert(param, SQLSPACE + "doSynEntityGatherMapping");
				}
				//删除采集实体-待匹配实体  相关信息
				dao.delete(param, SQLSPACE + "doDeleteEntityGatherRelate");
			}
			// The insert count is checked only after the field and mapping writes have run. A
			// count other than 1 throws, so the map is never returned in that case.
			if (num != 1) {
				rdata.put("_msg", "保存失败！");
				throw new Exception("保存失败！异常原因：新增数据量异常！");
			}
			rdata.put("_code", "1");
			rdata.put("_msg", "保存成功！");
		} else {
			rdata.put("_msg", valid_result);
		}
		return rdata;
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> doUpdateEntityGather(Map<String, Object> param, List<Map<String, Object>> _fieldlist,
			String[] identity_ids) throws Exception {
		Map<String, Object> rdata = new HashMap<String, Object>();
		rdata.put("_code", "0");
		param.put("updatetime", new Date());
		param.put("update_date", new Date());
		String valid_result = doEntityFieldValid(param, identity_ids);
		if (StringUtil.isEmpty(valid_result)) {
			int num = dao.update(param, SQLSPACE + "doUpdateEntityGather");
			// 清除不存在的字段信息
			dao.delete(param, SQLSPACE + "doDeleteEntityGatherField");
			if (!StringUtil.isEmpty(_fieldlist)) {
				dao.batchInsert(SQLSPACE + "doAddEntityField", _fieldlist);
			}
			if (!StringUtil.isEmpty(identity_ids)) {
				// 匹配到的采集实体信息绑定
				for (String entity_id : identity_ids) {
					param.put("entity_id", entity_id);
					//采集实体-已关联实体
					dao.insert(param, SQLSPACE + "doSynEntityGatherMapping");
				}
				//删除已关闭的实体+标签值 -映射关系
				dao.delete(param, "doSynDeleteGatherMapping");
				//采集实体-待匹配实体  相关信息
				dao.delete(param, SQLSPACE + "doDeleteEntityGatherRelate");
				//删除未关联的实体+标签值-映射关系
				param.put("entity_ids", identity_ids);
				dao.delete(param, SQLSPACE + "doDeleteEntityGatherMapping");
			}
			if (num != 1) {
				rdata.put("_msg", "保存失败！");
				throw new Exception("保存失败！异常原因：修改数据量异常！");
			}
			rdata.put("_code", "1");
			rdata.put("_msg", "保存成功！");
		} else {
			rdata.put("_msg", valid_result);
		}
		return rdata;
	}
	
	/**
	 * 验证实体标识字段
	 * @param param
	 * @param identity_ids
	 * @return
	 * @throws Exception 
	 */
	public String doEntityFieldValid(Map<String, Object> param, String[] identity_ids) throws Exception {
		String msg = "";
		// The loop stops at the first entity whose identity-field count TOTAL is below 1. If that
		// entity is found, the message names it, e.g. "Name[CODE]中未包含标识字段X!" for identity_name X.
		// If it is not found, the loop still breaks with msg empty, so later ids go unchecked and
		// the save proceeds.
		for (String entity_id : identity_ids) {
			// This writes entity_id into the caller's map, and the key stays set after return.
			param.put("entity_id", entity_id);
			Map<String, Object> rdata = dao.get(param, "doEntityFieldValid");
			//验证标识字段是否添加
			int num  = MapUtil.getInteger(rdata, "TOTAL", 0);
			if(num >= 1){
				continue;
			}
			List<Map<String, Object>> entityListInfo = getEntityListInfo(param);
			if (!StringUtil.isEmpty(entityListInfo)) {
				Map<String, Object> entity = entityListInfo.get(0);
				String entityName = MapUtil.getString(entity, "ENTITY_NAME");
				String entityCode = MapUtil.getString(entity, "ENTITY_CODE");
				String identity_name = MapUtil.getString(param, "identity_name");
				StringBuilder sbuild =  new StringBuilder();
				sbuild.append(entityName).append("[").append(entityCode).append("]中未包含标识字段").append(identity_name).append("!");
				msg = sbuild.toString();
			}
			break;
		}
		return msg;
	}
	
	/**
	 * 删除采集实体信息
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> doDelGEntityData(Map<String, Object> param) throws Exception {
		Map<String, Object> rdata = new HashMap<String, Object>();
		rdata.put("_code", "0");
		int num = dao.delete(param, SQLSPACE + "doDelGEntityData");
		// The mapping and field rows of the gather entity are deleted only when the main delete
		// removed exactly one row; otherwise the method throws.
		if (num == 1) {
			dao.delete(param, SQLSPACE + "doDelEntityMapping");
			dao.delete(param, SQLSPACE + "doDelGEntityField");
			rdata.put("_code", "1");
			rdata.put("_msg", "删除成功！");
		} else {
			rdata.put("_msg", "删除失败！");
			throw new Exception("删除失败！异常原因：删除数据量异常！");
		}
		return rdata;
	}

	public List<Map<String, Object>> getEntityFieldList(Map<String, Object> param) throws Exception {
		return dao.list(param, SQLSPACE + "getEntityFieldList");
	}

	public Map<String, Object> getEntityGatherDetailData(Map<String, Object> param) throws Exception {
		// Takes the first matching gather entity and attaches its field rows under fields. Returns
		// null when nothing matches.
		List<Map<String, Object>> entityGatherList = getEntityGatherList(param);
		if (!StringUtil.isEmpty(entityGatherList)) {
			Map<String, Object> entity = entityGatherList.get(0);
			List<Map<String, Object>> entityFieldList = dao.list(param, SQLSPACE + "getEntityFieldList");
			entity.put("fields", entityFieldList);
			return entity;
		}
		return null;
	}
	/**
	 * 采集实体  与实体关联
	 * @param param
	 * @return
	 * @throws Exception 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> doSaveEntityRelate(Map<String, Object> param) throws Exception {
		Map<String, Object> rdata = new HashMap<String, Object>();
		rdata.put("_code", "0");
		int num = dao.insert(param,SQLSPACE + "doSaveEntityGatherRelate");
		if (num == 1) {
			rdata.put("_code", "1");
			rdata.put("_msg", "保存成功！");
		} else {
			rdata.put("_msg", "保存失败！");
			throw new Exception("保存失败！异常原因：修改数据量异常！");
		}
		return rdata;
	}
	
	
	/**
	 * 获取实体信息
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> getEntityListInfo(Map<String, Object> param) throws Exception {
		return dao.list(param, SQLSPACE + "getEntityListInfo");
	}

	/**
	 * 删除关联实体
	 * @param param
	 * @return
	 * @throws Exception 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> doDeleteGatherRelate(Map<String, Object> param) throws Exception {
		Map<String, Object> rdata = new HashMap<String, Object>();
		rdata.put("_code", "0");
		int num = 0;
		String data_type = MapUtil.getString(param, "data_type");
		// When data_type is "1" the relation is not deleted directly: a row with a fresh uuid and
		// opt_type "2" is inserted through doSynMappingDataTmp. Other types delete the relation
		// row. In both cases exactly one affected row is required.
		if("1".equals(data_type)) {
			param.put("uuid", CommUtil.getCreatePKID());
			param.put("opt_type", "2");
			num = dao.insert(param, SQLSPACE + "doSynMappingDataTmp");
		}else {
			num = dao.delete(param, SQLSPACE + "doDeleteGatherRelate");
		}
		if (num == 1) {
			rdata.put("_code", "1");
			rdata.put("_msg", "删除成功！");
		} else {
			rdata.put("_msg", "删除失败！");
			throw new Exception("删除失败！异常原因：修改数据量异常！");
		}
		return rdata;
	}
	/**
	 * 删除全部关联实体信息
	 * @param param
	 * @return
	 */
	public Map<String, Object> doEmptyEntityMappingTmp(Map<String, Object> param){
		Map<String, Object> rdata = new HashMap<String, Object>();
		//清空映射关系
		dao.delete(param, SQLSPACE + "doEmptyGatherEntityMapping");
		// The clear is recorded as an opt_type "2" row with a new uuid, as in
		// doDeleteGatherRelate.
		param.put("uuid", CommUtil.getCreatePKID());
		param.put("opt_type", "2");
		//清空采集实体-待匹配实体关系
		dao.insert(param, SQLSPACE + "doSynEmptyGatherEntityMapping");
		rdata.put("_code", "1");
		rdata.put("_msg", "删除成功！");
		return rdata;
	}
	
	/**
	 * 查询采集实体
	 * @param queryMap
	 * @return
	 */
	public List<Map<String, Object>> getSearchGEntityList(Map<String, Object> queryMap) {
		// Only the unpaged overload adds orderBySortNum, and it writes into the caller's map. A
		// null map goes to the query unchanged.
		if (queryMap != null) {
			queryMap.put("orderBySortNum", "true");
		}
		return  dao.list(queryMap, SQLSPACE + "getSearchGEntityList");
	}
	
	/**
	 * 查询采集实体
	 * @param pageInfo
	 * @param queryMap
	 * @return
	 */
	public Paging<Map<String, Object>> getSearchGEntityList(Paging<Map<String, Object>> pageInfo, Map<String, Object> queryMap) {
		return  dao.list(pageInfo, queryMap, SQLSPACE + "getSearchGEntityList");
	}
	
	/**
	 * 获取实体标签-已映射的数据信息
	 * @param param
	 * @return
	 */
	public List<Map<String, Object>> getEntityTagListInfo(Map<String, Object> param){
		return dao.list(param, SQLSPACE + "getEntityTagListInfo");
	}
	
	/**
	 * 获取采集实体中，实体关联的标签值关系列表信息
	 * @param param
	 * @return
	 */
	public Map<String, Map<String, Object>> getEntityGatherMapping(Map<String, Object> param) {
		Map<String, Map<String, Object>> _result = new HashMap<String, Map<String, Object>>();
		String gentity_code = MapUtil.getString(param, "gentity_code");
		// Without a gentity_code the query is skipped and an empty map is returned.
		if(StringUtil.isEmpty(gentity_code)) {
			return _result;
		}
		List<Map<String, Object>> gentityMappingList = dao.list(param, SQLSPACE + "getEntityGatherMapping");
		if (!StringUtil.isEmpty(gentityMappingList)) {
			// Groups mapping rows by ENTITY_CODE into a map from GENTITY_FIELD_CODE to
			// ENTITY_FIELD_CODE. For example, rows (E1,g1,f1), (E1,g2,f2) and (E2,g1,f3) give
			// {E1:{g1:f1, g2:f2}, E2:{g1:f3}}. If one entity repeats a gather field code, the
			// later row wins.
			for (Map<String, Object> mapping : gentityMappingList) {				
				String _entity_code = MapUtil.getString(mapping, "ENTITY_CODE");
				Map<String, Object> entityField = _result.get(_entity_code);
				// An inner map that is already present is never empty, since each one is stored
				// right after a put. This branch therefore only creates maps for new entity codes.
				if (entityField == null || entityField.isEmpty()) {
					entityField = new HashMap<String, Object>();
				}
				entityField.put(MapUtil.getString(mapping, "GENTITY_FIELD_CODE"), mapping.get("ENTITY_FIELD_CODE"));
				_result.put(_entity_code, entityField);
			}
		}
		return _result;
	}
}
