/*
 * Runs tag-computation jobs for the entities and gather entities a request selects, and reports
 * progress as JSON messages through the WebSocket client pool. doStartTaskData builds one
 * connection-settings map with initBaseMap and loads both lists through mapper statements. For
 * each item it can register and run the entity's job, and it can run each of the entity's active
 * tags through execEntityTags. One result map is changed in place and serialized for every
 * message, so each message carries the latest "_msg", "_period" and "per". One job map is reused,
 * with "jobid" and "rule_type" overwritten before each execJob call.
 */
package ths.project.tag.entity.service;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.service.base.BaseService;
import ths.jdp.eform.model.components.websocket.SocketMessage;
import ths.jdp.eform.service.components.websocket.WebSocketPool;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.job.TagExecTasktracker;
import ths.project.util.MapUtil;
import ths.project.util.StringUtil;

@Service
public class EntityStartTaskService extends BaseService {

    /**
     * Prefix of the mapper namespace: each query below appends a statement id to it, and the dao
     * resolves that full name.
     */
    private final static String SQLSPACE = "ths.project.tag.entity.mapper.EntityStartTaskMapper.";

    @Autowired
    private EntityService entityService;

    @Autowired
    private DefineService defineService;

    // 查询节点树
    public List<Map<String, Object>> getNodeTrees(Map<String, Object> param) {
        return dao.list(param, SQLSPACE + "getNodeTrees");
    }

    // 查询实体列表信息
    public List<Map<String, Object>> getEntityList(Map<String, Object> param) throws Exception {
        return dao.list(param, SQLSPACE + "getEntityList");
    }

    // 查询汇聚实体列表信息
    public List<Map<String, Object>> getEntityGatherList(Map<String, Object> param) throws Exception {
        return dao.list(param, SQLSPACE + "getEntityGatherList");
    }

    // 开始执行实体
    public Map<String, Object> doStartTaskData(Map<String, Object> param) throws Exception {
        // The one map this method builds, serializes into every message and returns;
        // execEntityTags also writes into it.
        Map<String, Object> rdata = new HashMap<>();
        // websocket 客户端编码
        String _client_code = MapUtil.getString(param, "_clientCode");
        rdata.put("_code", 0);
        rdata.put("_msg", "开始执行任务[实体、标签]");
        rdata.put("_period", 0);
        // Only this first message is guarded by the blank check. The messages inside the loops are
        // addressed to the same client code with no such check.
        if (StringUtil.isNotBlank(_client_code)) {
            WebSocketPool.operateUserClient(_client_code,
                    new SocketMessage("message", JSON.toJSONString(rdata)));
        }
        // Start time for the elapsed milliseconds that the final message reports.
        long start = new Date().getTime();
        // 初始化基础数据
        Map<String, String> jobMap = this.initBaseMap();
        // 查询实体
        List<Map<String, Object>> entityList = this.getEntityList(param);
        // 查询汇聚实体
        List<Map<String, Object>> gentityList = this.getEntityGatherList(param);

        // A null or empty list skips its loop, and "_period" then stays at whatever the last step
        // set.
        if (entityList != null && entityList.size() > 0) {
            int num = 0;
            for (Map<String, Object> entity : entityList) {
                num++;
                String entity_name = MapUtils.getString(entity, "ENTITY_NAME");
                String entity_id = MapUtils.getString(entity, "ENTITY_ID");
                // 执行实体
                if (MapUtil.getString(param, "rtype", "").contains("entity")) {
                    // 发送定时器
                    entityService.sendEntityJob(entity);
                    // 执行
                    rdata.put("_msg", "执行开始，标签实体 " + num + "、" + "【" + entity_name + "】");
                    // Announces the step before the job runs, so the client sees which entity is
                    // in progress while execJob blocks.
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                    // The shared job map keeps the connection settings and takes this entity's id
                    // and rule type; each later job overwrites both keys.
                    jobMap.put("jobid", entity_id);
                    jobMap.put("rule_type", "3");
                    new TagExecTasktracker().execJob(jobMap);
                    rdata.put("_msg", "执行完毕，标签实体 " + num + "、" + "【" + entity_name + "】");
                    // Plain entities fill progress 0 to 90 in proportion to their count. With
                    // three entities it reads 30, 60, then 90. The tag branch does not change
                    // "_period".
                    rdata.put("_period", ((float) num / entityList.size()) * 90);
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                }
                // 执行标签
                if (MapUtil.getString(param, "rtype", "").contains("tag")) {
                    rdata.put("_msg", "执行标签，标签实体 " + num + "、" + "【" + entity_name + "】下的标签");
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                    // 执行
                    this.execEntityTags(entity_id, jobMap, rdata);
                    rdata.put("_msg", "执行完毕，标签实体 " + num + "、" + "【" + entity_name + "】下的标签");
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                }
            }
        }
        // Gather entities follow the same steps as plain entities, with different map keys and
        // rule type "4".
        if (gentityList != null && gentityList.size() > 0) {
            int num = 0;
            for (Map<String, Object> gentity : gentityList) {
                num++;
                String entity_name = MapUtils.getString(gentity, "GENTITY_NAME");
                String entity_id = MapUtils.getString(gentity, "GENTITY_ID");
                // The gather id is copied under "ENTITY_ID" and the row is flagged, so
                // sendEntityJob receives the same key it reads from plain entity rows.
                gentity.put("hasGather", "true");
                gentity.put("ENTITY_ID", entity_id);

                // 执行实体
                if (MapUtil.getString(param, "rtype", "").contains("entity")) {
                    // 发送定时器
                    entityService.sendEntityJob(gentity);
                    // 执行
                    rdata.put("_msg", "执行开始，汇聚实体 " + num + "、" + "【" + entity_name + "】");
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                    jobMap.put("jobid", entity_id);
                    jobMap.put("rule_type", "4");
                    new TagExecTasktracker().execJob(jobMap);
                    rdata.put("_msg", "执行完毕，汇聚实体 " + num + "、" + "【" + entity_name + "】");
                    // Gather entities take the progress from 90 on, after the plain entities.
                    rdata.put("_period", 90 + ((float) num / gentityList.size()) * 10);
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                }
                // 执行标签
                if (MapUtil.getString(param, "rtype", "").contains("tag")) {
                    rdata.put("_msg", "执行标签，汇聚实体 " + num + "、" + "【" + entity_name + "】下的标签");
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                    // 执行
                    this.execEntityTags(entity_id, jobMap, rdata);
                    rdata.put("_msg", "执行完毕，汇聚实体 " + num + "、" + "【" + entity_name + "】下的标签");
                    WebSocketPool.operateUserClient(_client_code,
                            new SocketMessage("message", JSON.toJSONString(rdata)));
                }
            }
        }
        // Elapsed time in milliseconds, cast to int for the message.
        long end = new Date().getTime();
        rdata.put("_msg", "执行[实体、标签]任务用时： " + (int) (end - start));
        rdata.put("_period", 100);
        // The final message goes to the fixed client code "execJob", not to the request's client
        // code, and sets "_period" to 100.
        WebSocketPool.operateUserClient("execJob",
                new SocketMessage("message", JSON.toJSONString(rdata)));
        // The returned map still holds the last "per" value and the latest "_msg" set during the
        // run.
        return rdata;
    }

    // 执行标签相关逻辑
    private void execEntityTags(String entity_id, Map<String, String> jobMap, Map<String, Object> socketMap) {
        // 开始执行
        Map<String, Object> queryMap = new HashMap<>();
        // Only tags with this entity id and status "1" are run.
        queryMap.put("ENTITY_ID", entity_id);
        queryMap.put("STATUS", "1");
        List<Tag> tagList = defineService.searchTagList(queryMap);
        // With a null or empty list nothing is sent, and the caller's "_msg" stays as set before
        // the call.
        if (tagList != null && tagList.size() > 0) {
            socketMap.put("_msg", "共【" + tagList.size() + "】个标签");
            WebSocketPool.operateUserClient("execJob",
                    new SocketMessage("message", JSON.toJSONString(socketMap)));
            // One-based counter, used both in the message text and as the numerator of "per".
            int tagno = 0;
            // 循环执行标签
            for (Tag tag : tagList) {
                tagno++;
                socketMap.put("_msg", "执行" + tagno + "【" + tag.getTagName() + "】");
                WebSocketPool.operateUserClient("execJob",
                        new SocketMessage("message", JSON.toJSONString(socketMap)));
                // 发送定时器
                defineService.sendDefineJob(tag);
                // 执行
                jobMap.put("jobid", tag.getTagId());
                // The rule type for tag jobs is "2". The shared job map keeps the entity's last
                // jobid only until this line overwrites it.
                jobMap.put("rule_type", "2");
                new TagExecTasktracker().execJob(jobMap);

                // "per" is the share of this entity's tags done so far: with two tags 0.5, then 1.0.
                // Clears the text so this message carries only the updated "per" value.
                socketMap.put("_msg", "");
                socketMap.put("per", (float) tagno / tagList.size());
                WebSocketPool.operateUserClient("execJob",
                        new SocketMessage("message", JSON.toJSONString(socketMap)));
                // Prints each finished tag name to standard output as well as to the socket.
                System.out.println("execJob: " + tag.getTagName());
            }
        }
    }

    // 初始化基础数据
    private Map<String, String> initBaseMap() {
        // Holds the database and es connection settings read from configuration. The map is built
        // once per run and passed to every execJob call.
        Map<String, String> baseMap = new HashMap<>();
        // Each value is cast straight to String. A property that is not set passes through as
        // whatever getProperty returns.
        baseMap.put("dirverclass",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.driverClassName"));
        baseMap.put("jdbcurl", (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.url"));
        baseMap.put("username",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.username"));
        baseMap.put("password",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.password"));
        baseMap.put("esSchema",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.es.schema"));
        baseMap.put("esHost",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.es.hosts"));
        baseMap.put("es_is_Credential",
                (String) PropertyConfigure.getProperty("jdp.elasticsearch.credential"));
        baseMap.put("es_user_name",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.es.userName"));
        baseMap.put("es_user_password",
                (String) PropertyConfigure.getProperty("spring.ths.nacos.es.password"));
        return baseMap;
    }
}
