/*
 * Runs the tag jobs on demand and reports progress to the client over a web socket rather than in
 * the HTTP response. execAllJobs fetches the running entities. For each one it sends the entity's
 * job, runs it through the shared TagExecTasktracker, then runs that entity's enabled tags via
 * execEntityTags. When no single entity is requested, it afterwards runs each gathered entity. One
 * jobMap of connection settings from initBaseMap is reused for every run, with jobid and rule_type
 * overwritten before each execJob call, and one socketMap carries the message text and percentage
 * across all steps.
 */
package ths.project.tag.ws.api;

import com.alibaba.excel.util.StringUtils;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.eform.model.components.websocket.SocketMessage;
import ths.jdp.eform.service.components.websocket.WebSocketPool;
import ths.project.tag.define.model.Tag;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityGatherService;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.job.TagExecTasktracker;
import ths.project.util.CommUtil;

@RestController
@RequestMapping(path = "/api/ws-job")
public class WsJobController {

    /**
     * Created here rather than injected, so this one instance serves every request to the
     * controller.
     */
    private final TagExecTasktracker job = new TagExecTasktracker();

    private final EntityService entityService;
    private final DefineService defineService;
    private final EntityGatherService entityGatherService;

    public WsJobController(EntityService entityService, DefineService defineService, EntityGatherService entityGatherService) {
        this.entityService = entityService;
        this.defineService = defineService;
        this.entityGatherService = entityGatherService;
    }

    @RequestMapping(value = "/execAllJobs", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public String execAllJobs(@RequestParam Map<String, Object> param){
        // Every progress message is this map serialised to JSON, with data holding the text and
        // per the percentage from 0 to 100; the map is changed and resent, so per carries over
        // from one step to the next.
        Map<String, Object> socketMap = new HashMap<>();
        socketMap.put("data", "开始执行批量任务");
        socketMap.put("per", 0);
        WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));

        long start = new Date().getTime();
        Map<String, String> jobMap = initBaseMap();
        // RUNSTATUS 1 filters the entity query, and because the same param map is passed on, it
        // also filters the gathered-entity query.
        param.put("RUNSTATUS", "1");
        String entityId = MapUtils.getString(param, "entityId");
        boolean isAll = true;
        // A non-empty entityId limits the entity query through ids and switches off the
        // gathered-entity phase.
        if (!StringUtils.isEmpty(entityId)) {
            isAll = false;
            param.put("ids", entityId);
        }
        List<Map<String, Object>> entityList = entityService.searchList(param);
        if(entityList!=null&&entityList.size()>0) {
            int no = 0;
            for (Map<String, Object> entity : entityList) {
                no++;
                // The entity's job is sent first and then executed here with rule_type 3, using
                // ENTITY_ID as jobid.
                entityService.sendEntityJob(entity);
                String entity_name = MapUtils.getString(entity, "ENTITY_NAME");
                socketMap.put("data", "执行开始，实体 " + no+ "、【"+ entity_name+"】");
                WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                String entity_id = MapUtils.getString(entity, "ENTITY_ID");
                jobMap.put("jobid", entity_id);
                jobMap.put("rule_type", "3");
                job.execJob(jobMap);
                socketMap.put("data", "执行完毕，实体 " + no+ "、【"+ entity_name+"】");
                // Entities share the range 0 to 90: with 4 entities, finishing the second sets per
                // to 2/4*90 = 45. This value replaces whatever the previous entity's tag steps
                // added.
                socketMap.put("per", (float)no/entityList.size()*90);
                WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                System.out.println("execJob: " + entity_name);
                socketMap.put("data", "执行标签，实体 " + no+ "、【"+ entity_name+"】下的标签");
                WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                // Must come after the per update above, because execEntityTags reads per from
                // socketMap and adds to it.
                execEntityTags(entity_id, jobMap, socketMap);
                socketMap.put("data", "执行完毕，实体 " + no+ "、【"+ entity_name+"】下的标签");
                WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
            }
        }
        if (isAll) {
            try {
                List<Map<String, Object>> entityGatherList = entityGatherService.getEntityGatherList(param);
                if (entityGatherList != null && entityGatherList.size() > 0) {
                    int gno = 0;
                    for (Map<String, Object> entityGather : entityGatherList) {
                        gno++;
                        // Gathered entities are sent as a fresh args map built from the G-prefixed
                        // columns and flagged with hasGather true, not as the row itself.
                        Map<String, Object> args = new HashMap<>();
                        args.put("ENTITY_ID", MapUtils.getString(entityGather, "GENTITY_ID"));
                        args.put("SYNC_CRON", MapUtils.getString(entityGather, "SYNC_CRON"));
                        args.put("LTS_RUN_NODE", MapUtils.getString(entityGather, "LTS_RUN_NODE"));
                        args.put("RUNSTATUS", MapUtils.getString(entityGather, "RUNSTATUS"));
                        args.put("hasGather", "true");
                        entityService.sendEntityJob(args);
                        String gentity_name = MapUtils.getString(entityGather, "GENTITY_NAME");
                        socketMap.put("data", "执行开始，汇聚实体 " + gno+ "、【"+ gentity_name+"】");
                        WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                        jobMap.put("jobid", MapUtils.getString(entityGather, "GENTITY_ID"));
                        // rule_type 4 marks a gathered-entity run, with GENTITY_ID as jobid.
                        jobMap.put("rule_type", "4");
                        job.execJob(jobMap);
                        socketMap.put("data", "执行结束，汇聚实体 " + gno+ "、【"+ gentity_name+"】");
                        // Gathered entities fill 90 to 100: with 2 of them, the first sets per to
                        // 90 + 1/2*10 = 95.
                        socketMap.put("per", 90+(float)gno/entityGatherList.size()*10);
                        WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                        System.out.println("execJob: " + gentity_name);
                    }
                }
            } catch (Exception e) {
                // A failure in this phase is only printed, so the closing 100 percent message is
                // still sent.
                e.printStackTrace();
            }
        }
        long end = new Date().getTime();
        // Elapsed wall time in milliseconds, cast to int.
        socketMap.put("data", "执行所有实体任务及标签和汇聚实体用时： " + (int) (end - start));
        socketMap.put("per", 100);
        WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
        System.out.println("执行所有实体任务及标签和汇聚实体用时：" + (int) (end - start));
        // Timing and progress reach the client only through the socket; the HTTP body is null.
        return null;
    }

    /**
     * Runs each tag of one entity with STATUS 1, using rule_type 2 and the tag id as jobid. Each
     * tag adds 1/size to per, so the tags of one entity add one point in total: with 5 tags, each
     * adds 0.2, moving 45 to 46.
     */
    private void execEntityTags(String entity_id, Map<String, String> jobMap, Map<String, Object> socketMap) {
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("ENTITY_ID", entity_id);
        queryMap.put("STATUS", "1");
        List<Tag> tagList = defineService.searchTagList(queryMap);
        if (tagList != null && tagList.size() > 0) {
            socketMap.put("data", "共【" + tagList.size() + "】个标签");
            WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
            int tagno = 0;
            for (Tag tag : tagList) {
                tagno++;
                socketMap.put("data", "执行" + tagno + "【" + tag.getTagName()+"】");
                WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                defineService.sendDefineJob(tag);
                jobMap.put("jobid", tag.getTagId());
                jobMap.put("rule_type", "2");
                job.execJob(jobMap);
                // Relies on per already being in socketMap; execAllJobs sets it before calling
                // here.
                float curPer = MapUtils.getFloat(socketMap, "per");
                // An empty data text makes this message a pure percentage update.
                socketMap.put("data", "");
                socketMap.put("per", curPer+(float)1/tagList.size());
                WebSocketPool.operateUserClient("execJob", new SocketMessage("message", JSON.toJSONString(socketMap)));
                System.out.println("execJob: " + tag.getTagName());
            }
        }
    }

    /**
     * Database and Elasticsearch connection settings, read from configuration on each request;
     * every execJob call in that request receives this map.
     */
    private Map<String, String> initBaseMap() {
        Map<String, String> baseMap = new HashMap<>();
        baseMap.put("dirverclass", (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.driverClassName"));
        baseMap.put("jdbcurl", (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.url"));
        baseMap.put("username", (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.username"));
        baseMap.put("password", (String) PropertyConfigure.getProperty("spring.ths.nacos.datasource.password"));

        baseMap.put("esSchema", (String) PropertyConfigure.getProperty("spring.ths.nacos.es.schema"));
        baseMap.put("esHost", (String) PropertyConfigure.getProperty("spring.ths.nacos.es.hosts"));
        // Unlike its neighbours, this flag comes from the jdp.elasticsearch key.
        baseMap.put("es_is_Credential", (String) PropertyConfigure.getProperty("jdp.elasticsearch.credential"));
        baseMap.put("es_user_name", (String) PropertyConfigure.getProperty("spring.ths.nacos.es.userName"));
        baseMap.put("es_user_password", (String) PropertyConfigure.getProperty("spring.ths.nacos.es.password"));

        return baseMap;
    }

    /**
     * Standalone entry point that prints one key from CommUtil.getCreatePKID(); the web endpoints
     * do not call it.
     */
    public static void main(String[] args) {
        System.out.println(CommUtil.getCreatePKID());
    }


}
