/*
 * Opens JDBC connections in three ways: from parameters stored by setConnParam, from explicit
 * arguments, or from a map keyed DIRVERCLASS, JDBCURL, USERNAME and PASSWORD. It also builds
 * parameterised DELETE, INSERT and UPDATE text whose "?" placeholders line up with the array from
 * buildSqlArgs. The stored parameters are static and shared by all callers, so setConnParam must
 * run before the no-argument getConn. The argument-based paths switch auto-commit off, so callers
 * must commit; the map path leaves the driver's default.
 */
package ths.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Jdbc工具
 */
public class TagConnectionJDBC {

	/**
	 * Shared across the whole JVM; a later setConnParam call replaces the values for every caller.
	 */
	private static String driverClass;
	private static String jdbcurl;
	private static String username;
	private static String password;

	public static void setConnParam(String driver, String url, String username,
			String password) {
		TagConnectionJDBC.driverClass = driver;
		TagConnectionJDBC.jdbcurl = url;
		TagConnectionJDBC.username = username;
		TagConnectionJDBC.password = password;
	}

	/**
	 * If setConnParam has not run, the null user name makes Properties throw inside the try, so
	 * this returns null.
	 */
	public static Connection getConn() {
		return getConn(driverClass, jdbcurl, username, password);
	}

	/**
	 * Any failure, such as an unknown driver class, a bad URL or a login that exceeds 3 seconds,
	 * is printed and turned into a null return, so callers must check for null.
	 */
	public static Connection getConn(String driver, String url,
			String username, String password) {
		Connection con = null;
		try {
			Properties properties = new Properties();
			properties.setProperty("user", username);
			properties.setProperty("password", password);
			// Asks drivers that support this property, such as Oracle's, to include column
			// comments in metadata.
			properties.put("remarksReporting", "true");
			Class.forName(driver).newInstance();  
			// The login timeout is a DriverManager-wide setting, so it also applies to connections
			// opened elsewhere until another call changes it.
			DriverManager.setLoginTimeout(3);
			con = DriverManager.getConnection(url, properties);
			// 关闭自动提交
			con.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
			con = null;
		}
		return con;
	}

	/**
	 * Missing keys become empty strings, and unlike the other overloads, failures are thrown to
	 * the caller rather than returned as null.
	 */
	public static Connection getConn(Map<String, Object> dataSourceMap) throws Exception{
		Connection con = null;
		String driver = (dataSourceMap.get("DIRVERCLASS")) == null?"":(dataSourceMap.get("DIRVERCLASS")).toString();
		String url = (dataSourceMap.get("JDBCURL")) == null?"":(dataSourceMap.get("JDBCURL")).toString();
		String username = (dataSourceMap.get("USERNAME")) == null?"":(dataSourceMap.get("USERNAME")).toString();
		String password = (dataSourceMap.get("PASSWORD")) == null?"":(dataSourceMap.get("PASSWORD")).toString();
		// The match is case-sensitive on the driver class name; com.ibm.db2.jcc.DB2Driver matches,
		// for example. DB2 properties follow the database name after ":", each ending in ";", so
		// a URL that already ends in ";" takes the property as one more.
		if(driver.contains("db2")){//支持大字段的读取
			url += (url.endsWith(";") ? "" : ":") + "progressiveStreaming=2;";
		}
		
			Properties properties = new Properties();
			properties.setProperty("user", username);
			properties.setProperty("password", password);
			properties.put("remarksReporting", "true");
			Class.forName(driver).newInstance();  
			DriverManager.setLoginTimeout(3);
			con = DriverManager.getConnection(url, properties);
		
		return con;
	}
	
	/**
	 * Skips null or already closed connections; a SQLException while closing is printed, not
	 * thrown.
	 */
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
	 * WHERE 1=1 lets every column start with AND; with {A,B} the result ends "WHERE 1=1  AND A = ?
	 * AND B = ?", and an empty array gives a statement that deletes every row.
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
	 * For table T and columns {A,B} this gives " INSERT  INTO T (A,B) VALUES (?,?) ", with one
	 * placeholder per column in the same order.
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
	 * Each SET entry ends in " ,", and removing the last character leaves "B = ? " before WHERE.
	 * Arguments must be the SET values followed by the WHERE values, in array order.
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
	 * Values follow the column order; a key absent from the map gives null in that slot.
	 */
	public static Object[] buildSqlArgs(String[] cols, Map<String, Object> paramMap){
		Object[] args = new Object[cols.length];
		for(int i=0;i<cols.length;i++){
			args[i] = paramMap.get(cols[i]);
		}
		return args;
	}
}
