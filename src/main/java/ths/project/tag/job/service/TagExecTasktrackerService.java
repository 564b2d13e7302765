/*
 * A plain JDBC helper built with two schema names that works through commons-dbutils on a
 * Connection the caller supplies. It reads tag definitions and data source settings, runs rule
 * SQL, and writes rows to the task log. buildJobLog creates a log map that insertJobLog stores.
 * updateJobLog later matches rows by that map's LOG_ID, so the insert must come first. Schema
 * names are joined into the SQL text, while row values are passed as bind parameters.
 */
package ths.project.tag.job.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.StringUtils;

import ths.util.TagJdbcUtil;

public class TagExecTasktrackerService {
    private QueryRunner qr = new QueryRunner();

    private String schemaPublic = "TPUBLIC";
    private String schemaTag = "TTAG";

    /**
     * A null or blank argument keeps the default schema, TPUBLIC or TTAG.
     */
    public TagExecTasktrackerService(String schemaPublic, String schemaTag) {
        if (StringUtils.isNotBlank(schemaPublic)) {
            this.schemaPublic = schemaPublic;
        }
        if (StringUtils.isNotBlank(schemaTag)) {
            this.schemaTag = schemaTag;
        }
    }

    /**
     * @param @param  con
     * @param @param  jobid
     * @param @return
     * @param @throws SQLException
     * @return Map<String,Object>
     * @description 查询标签信息
     */
    public Map<String, Object> searchJobInfo(Connection con, String jobid) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The UNION finds the tag whether its ENTITY_ID points to a plain entity or to an entity
        // gather. The gather code is aliased to ENTITY_CODE so both halves share the same columns.
        sql.append(" select a.*,b.ENTITY_CODE from " + schemaTag + ".T_TAG_TAGDEFINE a join " + schemaTag + ".T_TAG_ENTITY b ");
        sql.append(" on a.ENTITY_ID=b.ENTITY_ID WHERE TAG_ID = ? ");
        sql.append("UNION");
        sql.append(" select a.*,b.GENTITY_CODE ENTITY_CODE from " + schemaTag + ".T_TAG_TAGDEFINE a join " + schemaTag + ".T_TAG_ENTITYGATHER b ");
        sql.append(" on a.ENTITY_ID=b.GENTITY_ID WHERE TAG_ID = ? ");
        // jobid is bound twice, once for each placeholder. MapHandler returns the first row only,
        // or null when neither half matches.
        return qr.query(con, sql.toString(), new MapHandler(), jobid, jobid);
    }

    /**
     * @param @param  con
     * @param @param  datasourceId
     * @param @return
     * @param @throws SQLException
     * @return Map<String,Object>
     * @throws
     * @description 读取数据源配置信息
     */
    public Map<String, Object> searchDataSourceInfo(Connection con, String datasourceId) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM " + schemaPublic + ".T_Q_DATASOURCE ");
        sql.append(" WHERE PKID = ? ");
        return qr.query(con, sql.toString(), new MapHandler(), datasourceId);
    }

    public void insertJobLog(Connection conn, Map<String, Object> queryMap) throws SQLException {
        // Auto-commit is switched off on the caller's connection and not restored, so the
        // connection stays in manual-commit mode after this method commits.
        conn.setAutoCommit(false);
        String table = schemaTag + ".T_TAG_TASKLOG"; // 表名
        String[] cols = new String[]{"LOG_ID", "TASK_ID", "START_DATE", "END_DATE", "STATUS", "LOG_INFO", "LOG_TYPE"}; // 列的名称
        String sql = TagJdbcUtil.buildInsertSql(table, cols);// 构建插入sql语句
        qr.update(conn, sql, TagJdbcUtil.buildSqlArgs(cols, queryMap));// 执行插入
        conn.commit();
    }

    public void updateJobLog(Connection conn, Map<String, Object> queryMap) throws SQLException {
        conn.setAutoCommit(false);
        String table = schemaTag + ".T_TAG_TASKLOG"; // 表名
        String[] cols = new String[]{"END_DATE", "STATUS", "LOG_INFO"}; // 列的名称
        String[] conds = new String[]{"LOG_ID"};// 构建更新条件列名称数组
        String sql = TagJdbcUtil.buildUpdateSql(table, cols, conds);// 构建更新语句
        // The arguments are ordered END_DATE, STATUS, LOG_INFO, LOG_ID, that is, the update
        // columns followed by the condition column, as they were given to buildUpdateSql.
        List<String> list = new ArrayList<String>(Arrays.asList(cols));// 将更新字段 和条件字段整合在一个list中
        list.addAll(Arrays.asList(conds));
        qr.update(conn, sql, TagJdbcUtil.buildSqlArgs(list.toArray(new String[list.size()]), queryMap));// qr update
        conn.commit();
    }

    /**
     * Builds a new log entry with a random LOG_ID, START_DATE set to now and STATUS 0. END_DATE,
     * LOG_INFO and LOG_TYPE are empty strings. The keys match the columns that insertJobLog
     * writes.
     */
    public Map<String, Object> buildJobLog(String jobid) {
        Map<String, Object> log = new HashMap<>();
        log.put("LOG_ID", UUID.randomUUID().toString());
        log.put("TASK_ID", jobid);
        log.put("START_DATE", new Timestamp(new Date().getTime()));
        log.put("END_DATE", "");
        log.put("STATUS", 0);
        log.put("LOG_INFO", "");
        log.put("LOG_TYPE", "");
        return log;
    }


    /**
     * 执行规则获取执行结果集
     *
     * @param con
     * @param sql
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> getRuleResult(Connection con, String sql) throws SQLException {
        // Runs caller-built SQL text as it is, with no parameters, and returns each row as a
        // column-to-value map. A query with no rows gives an empty list.
        return qr.query(con, sql, new MapListHandler());
    }


}
