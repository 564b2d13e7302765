package ths.project.tag.home.service;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import ths.jdp.core.service.base.BaseService;

/**
 * DML操作服务类
 */
@Service
public class HomePageService extends BaseService {
    /**
     * Statement ids are this namespace plus the method name, so each key must match an id in the
     * homepageMapper mapping.
     */
    private static final String SQLSPACE = "ths.project.tag.home.mapper.homepageMapper.";

    /**
     * 获取标签汇总信息
     * @param param
     * @return
     * @throws Exception
     */
    public Map<String,Object> getSumTagInfo(Map<String,Object> param) throws Exception{
        // The getSumTagInfo statement returns a single row as a column map.
        return this.dao.get(param,SQLSPACE + "getSumTagInfo");
    }

    /**
     * 获取实体统计信息
     * @param param
     * @return
     * @throws Exception
     */
    public List<Map<String,Object>> getEntityTotalInfo(Map<String,Object> param) throws Exception{
        return this.dao.list(param, SQLSPACE + "getEntityTotalInfo");
    }

    /**
     * 获取实体分布信息
     * @param param
     * @return
     * @throws Exception
     */
    public List<Map<String,Object>> getEntityDistInfo(Map<String,Object> param) throws Exception{
        return this.dao.list(param, SQLSPACE + "getEntityDistInfo");
    }
}
