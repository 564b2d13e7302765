/*
 * Receives tag visit logs in two forms: form parameters holding comma-joined tag lists, or a JSON
 * array of log maps. Both are turned into one map per tag visit. Each map is written to the search
 * index through TagLogUtil, has its null keys handled by MapUtil, and the batch is stored with
 * LogService. Neither endpoint returns a body.
 */
package ths.project.tag.ws.api;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.project.tag.log.service.LogService;
import ths.project.util.MapUtil;
import ths.util.TagLogUtil;

@RestController
@RequestMapping("/log")
public class LogApiController {

    @Autowired
    LogService logService;

    @RequestMapping(value = "/visit", method = {RequestMethod.POST, RequestMethod.GET})
    public void postVisitLog(@RequestParam Map<String, Object> log) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // A request without TagCode is dropped without any error.
        if (log == null || log.get("TagCode") == null) {
            return;
        }
        // The three lists are matched by position. TagCode "a,b" with TagValue "1,2" and tagAlias
        // "x" gives (a,1,x) and (b,2,null); positions missing from a shorter list become null.
        String[] tags = MapUtil.getString(log, "TagCode").split(",");
        String[] tagValues = MapUtil.getString(log, "TagValue").split(",");
        String[] tagAlias = MapUtil.getString(log, "tagAlias").split(",");
        List<Map<String, Object>> logList = new ArrayList<>();
        Map<String, Object> copy = null;
        int i = 0;
        for (String tag : tags) {
            // Blank tags are skipped, but i still advances below, so later tags stay aligned with
            // their values.
            if (!StringUtils.isBlank(tag)) {
                // The shared log map is overwritten for each tag and then copied. Each entry
                // therefore gets its own map rather than all entries showing the last tag.
                log.put("TagCode", tag);
                log.put("TagValue", i < tagValues.length ? tagValues[i] : null);
                log.put("tagAlias", i < tagAlias.length ? tagAlias[i] : null);
                copy = new HashMap<>();
                for (String key : log.keySet()) {
                    if (key.equals("VisitDate") && log.get(key) != null) {
                        // VisitDate must be in Timestamp.valueOf format, like "2000-01-02
                        // 03:04:05". Any other text throws IllegalArgumentException and ends the
                        // request before anything is saved. The parsed value is also stored as
                        // logdate.
                        copy.put(key, Timestamp.valueOf(log.get(key).toString()));
                        copy.put("logdate", copy.get(key));
                    } else {
                        copy.put(key, log.get(key));
                    }
                }
                copy.put("LogId", UUID.randomUUID().toString());

                TagLogUtil.writeLogToEs(copy);
                // This runs after the index write, so the index receives the map before this step.
                MapUtil.removeNullKey(copy);
                logList.add(copy);
            }
            i++;
        }
        logService.saveLog(logList);
    }

    @RequestMapping(value = "/visitJson", method = {RequestMethod.POST, RequestMethod.GET})
    public void postVisitLogJson(@RequestBody List<Map<String, Object>> logs) {
        if (logs == null || logs.size() == 0) {
            return;
        }
        // The whole batch shares one server timestamp, and it overwrites any VisitDate sent by the
        // client.
        Timestamp logdate = new Timestamp(new Date().getTime());
        for (Map<String, Object> log : logs) {
            log.put("logdate", logdate);
            log.put("VisitDate", logdate);
            log.put("LogId", UUID.randomUUID().toString());

            TagLogUtil.writeLogToEs(log);
            MapUtil.removeNullKey(log);
        }
        logService.saveLog(logs);
    }
}
