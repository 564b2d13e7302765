/*
 * Data access for tag visit log rows through the inherited dao and the log mapper namespace. It
 * provides paged listing, batch insert of row maps, and deletion of historical rows.
 */
package ths.project.tag.log.service;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;

@Service
public class LogService extends BaseService {

    private static final String SQLSPACE = "ths.project.tag.log.mapper.logMapper";

    public Paging<Map<String, Object>> list(Paging<Map<String, Object>> pageInfo, Map<String, Object> param) {

        return dao.list(pageInfo, param, SQLSPACE + ".list");
    }

    public void saveLog(List<Map<String, Object>> logList) {
        this.dao.batchInsert(SQLSPACE + ".insert", logList);
    }

    public void delHistoryLog() {
        // No parameters are passed, so the mapper's delete statement alone decides which rows
        // count as history.
        this.dao.delete(null, SQLSPACE + ".delete");
    }
    
    public Paging<Map<String, Object>> searchGroupList(Paging<Map<String, Object>> pageInfo,
    		@RequestParam Map<String, Object> queryMap) {
    	 // Runs the same list statement as list, so the same arguments give the same page.
    	 return dao.list(pageInfo, queryMap, SQLSPACE + ".list");
    }

}
