/*
 * Runs one tag or entity job described by a string parameter map. It opens a JDBC connection,
 * writes a start log row, picks a rule class by rule_type and creates it by reflection. It then
 * hands the rule the parameters, connection, job id and shared log buffer, sets up the
 * Elasticsearch client and executes it. The finally block writes the status, end time and buffer
 * to the same log row and then closes the connection.
 */
package ths.project.tag.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.project.datacenter.es.EsRestClientFactory;
import ths.project.tag.job.exception.InvalidArgumentsException;
import ths.project.tag.job.execute.base.AbstractRule;
import ths.project.tag.job.service.TagExecTasktrackerService;
import ths.util.TagJdbcUtil;

public class TagExecTasktracker {
    //系统日志
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Maps rule keys to fully qualified class names; each class must extend AbstractRule and have
     * a public no-argument constructor, or the cast or newInstance fails.
     */
    public static final ConcurrentHashMap<String, String> RULE_MAP = new ConcurrentHashMap<>();
    static {
        RULE_MAP.put("TAG_RESOURCE","ths.project.tag.job.execute.TagResource");
        RULE_MAP.put("TAG_SQL","ths.project.tag.job.execute.TagSQL");
        RULE_MAP.put("TAG_ENTITY","ths.project.tag.job.execute.TagEntity");
        RULE_MAP.put("TAG_GENTITY","ths.project.tag.job.execute.TagGEntity");
    }

    public String execJob(Map<String,String> paramMap){
        Connection con = null;
        StringBuffer logInfo =  new StringBuffer();

        String jobid = paramMap.get("jobid");
        String driverClass = paramMap.get("dirverclass");
        String jdbcurl = paramMap.get("jdbcurl");
        String username = paramMap.get("username");
        String password = paramMap.get("password");
        String rule_type = paramMap.get("rule_type");
        String esSchema = paramMap.get("esSchema");
        String esHost = paramMap.get("esHost");
        String schemaTag = paramMap.get("schemaTag");
        String schemaPublic = paramMap.get("schemaPublic");

        // logMap is built before the try so the finally block can update the same log row.
        TagExecTasktrackerService service = new TagExecTasktrackerService(schemaPublic, schemaTag);
        String rule_typename = "";
        Map<String,Object> logMap = service.buildJobLog(jobid);
        // Status 1 is written when the job ends normally and 3 when any exception is caught.
        int status = 1;
        try {
            log.info("任务开始...");
            logInfo.append("任务执行开始...\n");
            //① 获取数据源
            con = TagJdbcUtil.getConn(driverClass,jdbcurl,username,password);
            if (con == null) {
                logInfo.append("数据库连接参数错误，创建数据库连接失败：[driver:").append(driverClass).append(" url:").append(jdbcurl).append(" username:").append(username).append(" password:").append("******").append("]！\n");
                throw new InvalidArgumentsException("数据库连接参数错误，创建数据库连接失败：[driver:" + driverClass + " url:" + jdbcurl + " username:" + username + " password:" + "******" + "]！");
            }
            // TAG_ENTITY and log type tag are the defaults, so an unknown rule_type runs the
            // entity rule but logs under tag. For example, 4 selects TagGEntity with log type
            // gentity. A null rule_type makes the switch throw, which ends in the catch with
            // status 3.
            String classname = "TAG_ENTITY";
            String logtype = "tag";
            switch (rule_type) {
                case "1":
                    classname = "TAG_RESOURCE";
                    rule_typename = "资源目录标签";
                    break;
                case "2":
                    classname = "TAG_SQL";
                    rule_typename = "SQL标签";
                    break;
                case "3":
                    classname = "TAG_ENTITY";
                    rule_typename = "实体";
                    logtype = "entity";
                    break;
                case "4":
                    classname = "TAG_GENTITY";
                    rule_typename = "汇聚实体";
                    logtype = "gentity";
                    break;
                default:
                    break;
            }
            //日志入库
            logMap.put("LOG_TYPE",logtype);
            // Writes the start row only when buildJobLog returned a map; with no map, the finally
            // block also skips its update.
            if(con != null && logMap != null){
                logMap.put("LOG_INFO","任务执行开始...");
                service.insertJobLog(con,logMap);
            }
            //执行标签
            String ruleClass = RULE_MAP.get(classname);
            //反射
            AbstractRule abstractRule = (AbstractRule) Class.forName(ruleClass).newInstance();
            abstractRule.setParamMap(paramMap);
            abstractRule.setCon(con);
            abstractRule.setJobId(jobid);
            abstractRule.setLogInfo(logInfo);

            String es_is_Credential = paramMap.get("es_is_Credential");
            String es_user_name = paramMap.get("es_user_name");
            String es_user_password = paramMap.get("es_user_password");

            //ES client 链接初始化
            if("true".equals(es_is_Credential)) {
                EsRestClientFactory.init(esSchema, esHost,es_is_Credential,es_user_name,es_user_password);
            }else {
                EsRestClientFactory.init(esSchema, esHost);
            }


            log.info("开始执行：" +jobid+"\n");
            log.info("执行类别："+rule_typename+"\n");
            //② 执行业务逻辑
            abstractRule.execute();
        } catch (Exception e) {
            // Returning inside the catch still runs the finally block, so the failure status and
            // stack trace are saved before the message is returned.
            log.warn(jobid,e);
            status = 3;
            logInfo.append("【jobid:").append(jobid).append("】执行失败，错误信息：\n").append(e.getMessage()).append("\n");
            buildStackTraceStr(e.getStackTrace(),logInfo);
            return e.getMessage();
        }finally {
            try{
                // The connection must stay open until this log update, which is why it is closed
                // only afterwards.
                if(con != null && logMap != null){
                    logInfo.append("任务执行结束。");
                    logMap.put("STATUS", status);
                    logMap.put("END_DATE", new Timestamp(new Date().getTime()));
                    logMap.put("LOG_INFO", logInfo.toString());
                    service.updateJobLog(con,logMap);
                }
            }catch (SQLException e){
                // If the log update fails, the connection is closed here, and this SQL error
                // message overrides any earlier return value, including success.
                e.printStackTrace();
                TagJdbcUtil.close(con);
                return e.getMessage();
            }
            if (con != null){
                TagJdbcUtil.close(con);//关闭数据源
            }
        }
        log.info("任务完成...");
        return "success";
    }

    /**
     * Appends one frame per line to the shared buffer so the whole trace ends up in the LOG_INFO
     * column.
     */
    private void buildStackTraceStr(StackTraceElement[] elems, StringBuffer sb){
       for(StackTraceElement e : elems){
           sb.append(e.toString()).append("\n");
       }
    }

}
