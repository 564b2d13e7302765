/*
 * Reads JDBC metadata from a data source given by driver, URL and credentials and turns it into
 * flat lists of maps for a tree picker, each node pointing at its parent through pId.
 * getDataSourceSchema builds schema nodes with a TABLE and a VIEW category under each. A category
 * id such as hr.TABLE is what a caller splits to call getDataSourceSelectTable, whose table nodes
 * use that same id as pId. Column lookups go through buildColumnNodes for the tree, or
 * getDataSourceTableColumn for flat field lists. Each public method opens its own connection and
 * closes it in a finally block.
 */
package ths.project.tag.common.service;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ths.jdp.component.datasource.model.MetaColumn;
import ths.jdp.component.datasource.model.MetaTable;
import ths.jdp.component.datasource.service.DatasourceManager;
import ths.jdp.core.service.base.BaseService;
import ths.project.util.StringUtil;
import ths.util.TagConnectionJDBC;

/**
 * 数据库元数据工具服务
 */
@Service
public class DatabaseToolService extends BaseService{
	protected final Logger log = LoggerFactory.getLogger(getClass());
	@Autowired
	private DatasourceManager datasourceManager;

	/**
	 * 查询数据源的模式（MySQL 为库）及其下的表、视图分类节点
	 */
	public List<Map<String, Object>> getDataSourceSchema(String driver,String url, String username, String password) throws Exception {
		// Row 0 holds the type codes used in node ids and row 1 the labels shown for them; index i
		// pairs the two, so both rows must keep the same order and the length 2 the loop below
		// expects.
		String[][] types = { { "TABLE", "VIEW" }, { "表", "视图" } };
		// Loads the driver class so DriverManager can find it; an unknown class throws before any
		// connection is opened.
		Class.forName(driver);
		Properties props = new Properties();
		props.setProperty("user", username);
		props.setProperty("password", password);
		props.setProperty("remarks", "true");

		List<Map<String, Object>> rdata = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = DriverManager.getConnection(url, props);
			DatabaseMetaData meta = conn.getMetaData();
			// MySQL exposes its databases as catalogs rather than schemas, so the dialect picks
			// which listing fills rs; both listings put the name in column 1.
			String dialet = datasourceManager.getDialet(conn);
			if ("mysql".equals(dialet)) {
				rs = meta.getCatalogs();
			} else {
				rs = meta.getSchemas();
			}
			// Each schema yields three nodes: for a schema hr, a node hr under root, then hr.TABLE
			// named 表 and hr.VIEW named 视图 under hr. All three are uncheckable, and isParent marks
			// the categories as expandable although their tables come from
			// getDataSourceSelectTable.
			while (rs.next()) {
				map = new HashMap<String, Object>();
				map.put("id", String.valueOf(rs.getObject(1)));
				map.put("name", String.valueOf(rs.getObject(1)));
				map.put("pId", "root");
				map.put("nocheck", "true");
				rdata.add(map);
				for (int i = 0; i < 2; i++) {
					map = new HashMap<String, Object>();
					map.put("id", String.valueOf(rs.getObject(1)) + "." + types[0][i]);
					map.put("name", types[1][i]);
					map.put("pId", String.valueOf(rs.getObject(1)));
					map.put("isParent", "true");
					map.put("nocheck", "true");
					rdata.add(map);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// A failure while closing is swallowed, so it neither replaces an exception already
			// being thrown nor stops rdata from being returned.
			try {
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {

			}
		}
		return rdata;
	}

	/**
	 * 查询指定模式下指定类型（逗号分隔）的表节点
	 */
	public List<Map<String, Object>> getDataSourceSelectTable(String driver, String url, String username, String password, String schema, String types) throws Exception {
		Class.forName(driver);
		Properties props = new Properties();
		props.setProperty("user", username);
		props.setProperty("password", password);
		props.setProperty("remarks", "true");

		// Opened outside the try, so a failed connection leaves nothing to close.
		Connection conn = DriverManager.getConnection(url, props);
		List<Map<String, Object>> rdata = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;

		try {
			// types may hold several comma-separated codes, such as TABLE,VIEW, which become the
			// array of table types passed to the lookup.
			List<MetaTable> metaList = datasourceManager.getTables(conn, schema, types.split(","));
			for (MetaTable table : metaList) {
				map = new HashMap<String, Object>();
				// A table EMP of type TABLE in schema hr becomes hr.EMP under the category node
				// hr.TABLE built by getDataSourceSchema. Remarks, when present, are appended in
				// brackets, as in EMP【staff】.
				map.put("id", schema + "." + table.getTableName());
				map.put("name", table.getTableName() + (StringUtil.isEmpty(table.getRemarks()) ? "" : "【" + table.getRemarks() + "】"));
				map.put("pId", schema + "." + table.getTableType());
				map.put("nocheck", "false");
				rdata.add(map);
			}
		} finally {
			conn.close();
		}
		return rdata;
	}

	/**
	 * 查询数据源下所有表和视图节点
	 */
	public List<Map<String, Object>> getDataSourceTable(String driver, String url, String username, String password) throws Exception {
		// Tables and views are listed with no schema given and placed directly under root, so ids
		// take the form root.NAME and two same-named tables would share an id.
		Connection conn = TagConnectionJDBC.getConn(driver, url, username, password);
		List<Map<String, Object>> rdata = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;

		try {
			List<MetaTable> metaList = new DatasourceManager().getTables(conn, null, new String[] { "TABLE", "VIEW" });
			for (MetaTable table : metaList) {
				map = new HashMap<String, Object>();
				map.put("id", "root" + "." + table.getTableName());
				map.put("name", table.getTableName() + (StringUtil.isEmpty(table.getRemarks()) ? "" : "【" + table.getRemarks() + "】"));
				map.put("pId", "root");
				map.put("nocheck", "false");
				rdata.add(map);
			}
		} finally {
			TagConnectionJDBC.close(conn);
		}
		return rdata;
	}

	public List<Map<String, Object>> getDataSourceMetaColumn(String driver, String url, String username, String password, String tablename,Map<String,Object> args)
			throws Exception {
		List<Map<String, Object>> rdata = null;

		String jdbcType = MapUtils.getString(args, "jdbcType", "all");

		Connection conn = TagConnectionJDBC.getConn(driver, url, username, password);

		// tablename 形如 "模式.表名"
		String[] schemaAndTable = tablename.split("\\.");
		try {
			// A name without a dot makes schemaAndTable[1] throw inside the try, so the exception
			// is printed and rethrown while the connection still closes; only the first two
			// dot-separated parts are used.
			rdata = buildColumnNodes(tablename, new DatasourceManager().getTableColumns(conn, schemaAndTable[0], schemaAndTable[1]), jdbcType);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			TagConnectionJDBC.close(conn);
		}
		return rdata;
	}

	public List<Map<String, Object>> getDataSourceMetaSqlColumn(String driver, String url, String username, String password, String sql,Map<String,Object> args)
			throws Exception {
		List<Map<String, Object>> rdata = null;

		String jdbcType = MapUtils.getString(args, "jdbcType", "all");

		Connection conn = TagConnectionJDBC.getConn(driver, url, username, password);

		try {
			// Query columns have no table to name them, so the fixed label 所有列 serves as the root
			// of the column nodes.
			rdata = buildColumnNodes("所有列", new DatasourceManager().getSqlColumns(sql, conn), jdbcType);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			TagConnectionJDBC.close(conn);
		}
		return rdata;
	}

	/**
	 * Builds a two-level tree: one open, uncheckable root, then one checkable node per column
	 * whose id is the column name. The root id is root.hashCode(), an int that every column node
	 * repeats as pId, so the link holds because the same string is hashed in both places.
	 */
	private List<Map<String, Object>> buildColumnNodes(String root,List<MetaColumn> columnList, String jdbcType) {

		List<Map<String, Object>> rdata = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", root.hashCode());
		map.put("name", root);
		map.put("pId", "root");
		map.put("nocheck", "true");
		map.put("open", "true");
		rdata.add(map);

		for (MetaColumn column : columnList) {
			map = new HashMap<String, Object>();
			map.put("id", column.getColumnName());
			map.put("name", column.getColumnName() + (StringUtil.isEmpty(column.getRemarks()) ? "" : "【" + column.getRemarks() + "】"));
			map.put("pId", root.hashCode());
			map.put("nocheck", "false");
			map.put("open", "false");
			rdata.add(map);
		}
		return rdata;
	}
	
	public List<Map<String, Object>> getDataSourceTableColumn(String driver, String url, String username, String password, String sql,String type)
			throws Exception {
		List<Map<String, Object>> rdata = new ArrayList<Map<String,Object>>();
		
		Connection conn = TagConnectionJDBC.getConn(driver, url, username, password);

		List<MetaColumn> columnList = null;
		try {
			// type sets what sql holds: a query for sql, or a schema.table name for table. Any
			// other type leaves columnList null, so the loop throws a NullPointerException that is
			// printed and rethrown after the connection closes.
			if("sql".equals(type)){
				columnList = new DatasourceManager().getSqlColumns(sql, conn);
			}else if("table".equals(type)){
				String[] schemaAndTable = sql.split("\\.");
				columnList = new DatasourceManager().getTableColumns(conn, schemaAndTable[0], schemaAndTable[1]);
			}
			Map<String, Object> rmap  = null;
			for (MetaColumn column : columnList) {
				rmap = new HashMap<String, Object>();
				// FIELD_NAME falls back to the column name when remarks are empty, while
				// FIELD_CODE_NAME appends remarks only when present; a column AGE without remarks
				// gives AGE under all three keys.
				rmap.put("FIELD_CODE", column.getColumnName());
				rmap.put("FIELD_NAME", StringUtil.isEmpty(column.getRemarks()) ? column.getColumnName() : column.getRemarks());
				rmap.put("FIELD_CODE_NAME", column.getColumnName() + (StringUtil.isEmpty(column.getRemarks()) ? "" : "【" + column.getRemarks() + "】"));
				rdata.add(rmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			TagConnectionJDBC.close(conn);
		}
		return rdata;
	}
	
}
