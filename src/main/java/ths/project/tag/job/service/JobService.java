/*
 * Reads job log records for the job pages. list returns a page of rows from the inherited dao and
 * adds a readable TIMES duration to every row that has both dates. get loads one TagJobLog through
 * the jdpDao-qualified jobLogDao. Both use statements under the same job log mapper namespace.
 */
package ths.project.tag.job.service;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ths.jdp.core.dao.base.IDao;
import ths.jdp.core.dao.base.Paging;
import ths.jdp.core.service.base.BaseService;
import ths.project.tag.job.model.TagJobLog;

@Service
public class JobService extends BaseService {

    @Autowired
    @Qualifier("jdpDao")
    protected IDao<TagJobLog> jobLogDao;

    private static final String SQLSPACE = "ths.project.tag.job.mapper.logMapper";

    public Paging<Map<String, Object>> list(Paging<Map<String, Object>> pageInfo, Map<String, Object> param) {
        Paging<Map<String, Object>> page = dao.list(pageInfo, param, SQLSPACE + ".list");
        for (Map<String, Object> row : page.getList()) {
            if (row.get("START_DATE") != null && row.get("END_DATE") != null) {
                // The duration is in milliseconds. getTime returns -1 for any value type it does
                // not recognize.
                long times = getTime(row.get("END_DATE")) - getTime(row.get("START_DATE"));
                // Example: 3,725,000 ms is over an hour, so it gives 1时2分5秒. Exactly 3,600,000 ms
                // is not greater than an hour, so it falls to the minute branch and becomes 60分0秒.
                if (times > 3600 * 1000) {
                    row.put("TIMES", times / (3600 * 1000) + "时"
                            + times % (3600 * 1000) / (60 * 1000) + "分"
                            + times % (3600 * 1000) % (60 * 1000) / 1000 + "秒");
                } else if (times > 60 * 1000) {
                    row.put("TIMES", times / (60 * 1000) + "分"
                            + times % (60 * 1000) / 1000 + "秒");
                } else {
                    row.put("TIMES", times / 1000 + "秒");
                }
            }
        }
        return page;
    }

    /**
     * Accepts java.sql.Date, Timestamp or java.util.Date. Both sql types extend java.util.Date, so
     * every matching branch returns epoch milliseconds.
     */
    private long getTime(Object date) {
        if (date instanceof Date) {
            return ((Date) date).getTime();
        } else if (date instanceof Timestamp) {
            return ((Timestamp) date).getTime();
        } else if (date instanceof java.util.Date) {
            return ((java.util.Date) date).getTime();
        } else {
            return -1;
        }
    }

    public TagJobLog get(Map<String, Object> param) {
        return jobLogDao.get(param, SQLSPACE + ".get");
    }
}
