/*
 * Opens JDBC connections much like TagConnectionJDBC, but with a 60 second login timeout and
 * auto-commit left unchanged. It builds SQL text and runs paged queries. searchPage first counts
 * the rows of the caller's query and clamps the page number. It then checks the order text against
 * ORDER_BY_PATTERN and picks a database style from the driver name through getDialet. Finally it
 * wraps the query in Oracle ROWNUM, DB2 or SQL Server ROW_NUMBER, or MySQL LIMIT form before
 * loading the page's rows.
 */
package ths.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.StringUtils;

import ths.jdp.core.dao.base.Paging;
import ths.project.tag.job.exception.InvalidArgumentsException;

/**
 * Jdbc工具
 */
public class TagJdbcUtil {

	private static String driverClass;
	private static String jdbcurl;
	private static String username;
	private static String password;

	/**
	 * Accepts one or more comma-separated sort items made of word characters, dots, $, quotes,
	 * backticks or brackets, each with optional ASC/DESC and NULLS FIRST/LAST. "t.NAME desc, ID"
	 * matches, while text with parentheses, semicolons or spaces inside a name does not.
	 */
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"^\\s*[\\w.$\"`\\[\\]]+(\\s+(?i:ASC|DESC))?(\\s+(?i:NULLS)\\s+(?i:FIRST|LAST))?"
			+ "(\\s*,\\s*[\\w.$\"`\\[\\]]+(\\s+(?i:ASC|DESC))?(\\s+(?i:NULLS)\\s+(?i:FIRST|LAST))?)*\\s*$");

	public static void setConnParam(String driver, String url, String username,
			String password) {
		TagJdbcUtil.driverClass = driver;
		TagJdbcUtil.jdbcurl = url;
		TagJdbcUtil.username = username;
		TagJdbcUtil.password = password;
	}

	public static Connection getConn() {
		return getConn(driverClass, jdbcurl, username, password);
	}

	/**
	 * Failures are printed and give a null return; auto-commit is left as the driver sets it.
	 */
	public static Connection getConn(String driver, String url,
			String username, String password) {
		Connection con = null;
		try {
			Properties properties = new Properties();
			properties.setProperty("user", username);
			properties.setProperty("password", password);
			Class.forName(driver).newInstance();  
			// This changes the DriverManager-wide timeout, which TagConnectionJDBC also sets (to 3
			// seconds); whichever runs last applies.
			DriverManager.setLoginTimeout(60);
			con = DriverManager.getConnection(url, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return con;
	}

	/**
	 * Missing keys become empty strings; any exception reaches the caller.
	 */
	public static Connection getConn(Map<String, Object> dataSourceMap) throws Exception{
		Connection con = null;
		try {
			String driver = (dataSourceMap.get("DIRVERCLASS")) == null?"":(dataSourceMap.get("DIRVERCLASS")).toString();
			String url = (dataSourceMap.get("JDBCURL")) == null?"":(dataSourceMap.get("JDBCURL")).toString();
			String username = (dataSourceMap.get("USERNAME")) == null?"":(dataSourceMap.get("USERNAME")).toString();
			String password = (dataSourceMap.get("PASSWORD")) == null?"":(dataSourceMap.get("PASSWORD")).toString();
			
			Properties properties = new Properties();
			properties.setProperty("user", username);
			properties.setProperty("password", password);
			Class.forName(driver).newInstance();  
			DriverManager.setLoginTimeout(60);
			con = DriverManager.getConnection(url, properties);
		} catch (Exception e) {
			throw e;
		}
		return con;
	}
	
	public static void close(Connection con) {
		try {
			if (con != null && !con.isClosed()) {
				con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null or empty cols selects "*"; each entry of wheres is a raw condition joined with AND. For
	 * table T, cols null and wheres {"A=1","B=2"}, the delete drops the last " AND" and gives "
	 * SELECT  *  FROM T WHERE A=1 AND B=2 ".
	 */
	public static String buildSelectSql(String table, String[] cols, String[] wheres){
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT ");
		if(cols !=null && cols.length>0){
			for(String col:cols){
				sql.append(col).append(",");
			}
			sql.deleteCharAt(sql.length() - 1);
		}else{
			sql.append(" * ");
		}
		sql.append(" FROM ").append(table);
		if(wheres != null && wheres.length>0){
			sql.append(" WHERE ");
			for(String where : wheres){
				sql.append(where).append(" AND ");
			}
			sql.delete(sql.length() - 5, sql.length() - 1);
		}
		return sql.toString();
	}
	
	/**
	 * Same text as TagConnectionJDBC.buildDeleteSql; an empty array matches every row.
	 */
	public static String buildDeleteSql(String table, String[] cols){
		StringBuffer delSql = new StringBuffer();
		delSql.append(" DELETE  FROM ").append(table).append(" WHERE 1=1 ");
		for(String col : cols){
			delSql.append(" AND ").append(col).append(" = ?");
		}
		return delSql.toString();
	}
	
	/**
	 * For {A,B} this gives "(A,B) VALUES (?,?)".
	 */
	public static String buildInsertSql(String table, String[] cols){
		StringBuffer insertSql = new StringBuffer();
		insertSql.append(" INSERT  INTO ").append(table).append(" (");
		for(String col : cols){
			insertSql.append(col).append(",");
		}
		insertSql.deleteCharAt(insertSql.length() - 1);
		insertSql.append(") VALUES (");
		for(int i=0;i<cols.length;i++){
			insertSql.append("?,");
		}
		insertSql.deleteCharAt(insertSql.length() - 1);
		insertSql.append(") ");
		return insertSql.toString();
	}
	
	/**
	 * Placeholders run SET columns first, then WHERE columns.
	 */
	public static String buildUpdateSql(String table, String[] cols, String[] whereCols){
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" UPDATE ").append(table).append(" SET ");
		for(String col : cols){
			updateSql.append(col).append(" = ? ,");
		}
		updateSql.deleteCharAt(updateSql.length() - 1);
		
		updateSql.append(" WHERE 1 = 1 ");
		for(int i=0;i<whereCols.length;i++){
			updateSql.append(" AND ").append(whereCols[i]).append(" = ?");
		}
		return updateSql.toString();
	}
	
	/**
	 * A missing key gives null at that position.
	 */
	public static Object[] buildSqlArgs(String[] cols, Map<String, Object> paramMap){
		Object[] args = new Object[cols.length];
		for(int i=0;i<cols.length;i++){
			args[i] = paramMap.get(cols[i]);
		}
		return args;
	}
	
	/**
	 * Runs two queries on the given connection, one for the total and one for the page, and fills
	 * total, pages, pageNum and list on the same Paging object it returns.
	 */
	public static Paging<Map<String, Object>> searchPage(Connection con, String sql, Paging<Map<String, Object>> page)throws SQLException, InvalidArgumentsException {
		
		QueryRunner qr = new QueryRunner();
		String countSql = " SELECT COUNT(*) TOTAL_COUNT FROM (" + sql +") c";
		Map<String, Object> countMap = qr.query(con, countSql, new MapHandler());
		if(countMap !=null && countMap.get("TOTAL_COUNT") != null){
			page.setTotal(Long.valueOf(countMap.get("TOTAL_COUNT").toString()));
			// The page count rounds up: a total of 45 with page size 10 gives 4 + 1 = 5. The page
			// size must be non-zero. If the count is missing, pages keeps its previous value.
			page.setPages((int) (page.getTotal() / page.getPageSize() + (page.getTotal() % page.getPageSize() > 0 ? 1 : 0)));
		}
		// The lower bound runs second, so an empty result (pages 0) first sets pageNum to 0 and
		// then back to 1.
		if(page.getPageNum() > page.getPages()) page.setPageNum(page.getPages());
		if(page.getPageNum() < 1) page.setPageNum(1);
		
		// Unknown drivers throw here, before any paging text is built.
		String dialect = getDialet(con);
		//分页语句
		String order = page.getOrderBy();
		// A blank order skips the check; any other order must match the pattern, because it is
		// pasted straight into the SQL.
		if(StringUtils.isNotBlank(order) && !ORDER_BY_PATTERN.matcher(order).matches()){
			throw new InvalidArgumentsException("不支持的排序条件：[orderBy:"+order+"]！");
		}

		//oracle分页语句
		if(dialect.equalsIgnoreCase("oracleDialet")){
			if(StringUtils.isBlank(order)){
				// ROWNUM numbers the wrapped rows; the page is RU above page.getFirst() up to
				// pageSize*pageNum, e.g. up to 30 for size 10, page 3.
				sql="SELECT * FROM (SELECT a.*,ROWNUM ru FROM ("+sql+") a) cc WHERE RU<="+(page.getPageSize()*page.getPageNum())+" AND RU>"+page.getFirst();
			}else{
				// The ORDER BY sits inside the innermost subquery, so ROWNUM follows the requested
				// order.
				sql="SELECT * FROM (SELECT a.*,ROWNUM ru FROM ("+sql+" ORDER BY "+order+") a) cc WHERE RU<="+(page.getPageSize()*page.getPageNum())+" AND RU>"+page.getFirst();
			}
		}

		//sqlserver和db2分页语句
		if(dialect.equalsIgnoreCase("db2Dialet")||dialect.equalsIgnoreCase("mssqlDialet")){
			if(StringUtils.isEmpty(order)){
				// ROW_NUMBER needs an ORDER BY, so a constant current-time expression is used,
				// sysdate for DB2 and getdate() for SQL Server; it leaves the row order to the
				// database.
				if(dialect.equalsIgnoreCase("db2Dialet"))
					sql="SELECT * FROM (SELECT a.*,ROW_NUMBER() OVER (order by sysdate) ru FROM ("+sql+") a) cc WHERE RU<="+(page.getPageSize()*page.getPageNum())+" AND RU>"+page.getFirst();
				else
					sql="SELECT * FROM (SELECT a.*,ROW_NUMBER() OVER (order by getdate()) ru FROM ("+sql+") a) cc WHERE RU<="+(page.getPageSize()*page.getPageNum())+" AND RU>"+page.getFirst();
			}else{
				// Ordering inside OVER makes the row numbers follow the requested sort.
				sql="SELECT * FROM (SELECT a.*,ROW_NUMBER() OVER (ORDER BY "+order+") ru FROM ("+sql+") a) cc WHERE RU<="+(page.getPageSize()*page.getPageNum())+" AND RU>"+page.getFirst();
			}
		}

		//mysql分页语句
		if(dialect.equalsIgnoreCase("mysqlDialet")){
			if(StringUtils.isBlank(order)){
				// MySQL takes page.getFirst() as the offset and the page size as the row count.
				sql="SELECT * FROM ("+sql+") cc limit "+page.getFirst()+","+page.getPageSize();
			}else{
				sql="SELECT * FROM ("+sql+" ORDER BY "+order+") cc limit "+page.getFirst()+","+page.getPageSize();
			}
		}
		//查询当页数据
		page.setList(qr.query(con, sql, new MapListHandler()));
		
		return page;
	}
	
	/**
	 * The inner query keeps only values that occur more than once, and MAX over no rows is null.
	 * So the method returns true when every value is unique, including on an empty table. Values
	 * A, A, B give one group of 2 and return false.
	 */
	public static boolean uniqueColumnCheck(Connection con, String table, String column) throws SQLException {
		QueryRunner qr = new QueryRunner();
		String countSql = " select max(TOTAL_COUNT) TOTAL_COUNT FROM (SELECT COUNT(1) TOTAL_COUNT FROM "+table+" GROUP BY "+column+" HAVING COUNT(1) > 1) t ";
		Map<String, Object> countMap = qr.query(con, countSql, new MapHandler());
		if(countMap !=null && countMap.get("TOTAL_COUNT") != null) return false;
		return true;
	}
	/**
	 * 根据JDBC Driver确定数据库类型
	 */
	public static String getDialet(Connection conn) throws SQLException,InvalidArgumentsException {
		// Upper-cased substrings are tested in order and the first match wins; "Oracle JDBC
		// driver" matches ORACLE and yields oracleDialet, and any name containing DM also takes
		// the Oracle style.
		String driver=conn.getMetaData().getDriverName().toUpperCase();
		if(driver.indexOf("ORACLE")!=-1||driver.indexOf("DM")!=-1) return "oracleDialet";
		else if(driver.indexOf("DB2")!=-1||driver.indexOf("IBM")!=-1) return "db2Dialet";
		else if(driver.indexOf("JTDS")!=-1||driver.indexOf("SQLSERVER")!=-1) return "mssqlDialet";
		else if(driver.indexOf("MYSQL")!=-1) return "mysqlDialet";
		else throw new InvalidArgumentsException("不支持的数据库类型：[driver:"+driver+"]！");
	}	
}
