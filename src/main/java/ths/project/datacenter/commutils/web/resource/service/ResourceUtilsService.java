/*
 * Looks up one dataset's report settings by running the mapped getDataSetReportXmlAndParams
 * statement through the inherited dao with the caller's parameter map and returning the single
 * result row.
 */
package ths.project.datacenter.commutils.web.resource.service;

import java.util.Map;

import org.springframework.stereotype.Service;

import ths.jdp.core.service.base.BaseService;

/**
 * 数据集资源
 */
@Service
public class ResourceUtilsService extends BaseService {

	/**
	 * 按数据集ID（datasetid）查询报表信息：xmlname、reporturl、reportparam
	 */
	public Map<String, Object> getDataSetReportXmlAndParams(Map<String, Object> param) {
		return dao.get(param, "ths.project.datacenter.commutils.mapper.resourceMapper.getDataSetReportXmlAndParams");
	}
}
