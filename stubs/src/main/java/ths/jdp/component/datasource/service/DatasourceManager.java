/*
 * Reads table lists, column lists and a query's result columns from JDBC metadata. MariaDB is
 * reported as "mysql", and for it the schema argument goes in the catalog slot, while other
 * databases get it in the schema slot.
 */
package ths.jdp.component.datasource.service;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import ths.jdp.component.datasource.model.MetaColumn;
import ths.jdp.component.datasource.model.MetaTable;

/**
 * Stand-in for the platform framework's data-source metadata service, over JDBC DatabaseMetaData.
 */
@Service
public class DatasourceManager {

	/** Lower-case product name of the database, e.g. "mysql", "oracle". */
	public String getDialet(Connection conn) throws SQLException {
		String product = conn.getMetaData().getDatabaseProductName().toLowerCase();
		return product.contains("mariadb") ? "mysql" : product.split(" ")[0];
	}

	/** Tables of the schema (the catalog on MySQL) of the given types. */
	public List<MetaTable> getTables(Connection conn, String schema, String[] types) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		boolean mysql = "mysql".equals(getDialet(conn));
		List<MetaTable> tables = new ArrayList<MetaTable>();
		try (ResultSet rs = mysql ? meta.getTables(schema, null, "%", types) : meta.getTables(null, schema, "%", types)) {
			while (rs.next()) {
				MetaTable table = new MetaTable();
				table.setTableName(rs.getString("TABLE_NAME"));
				table.setTableType(rs.getString("TABLE_TYPE"));
				table.setRemarks(rs.getString("REMARKS"));
				tables.add(table);
			}
		}
		return tables;
	}

	public List<MetaColumn> getTableColumns(Connection conn, String schema, String table) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		boolean mysql = "mysql".equals(getDialet(conn));
		List<MetaColumn> columns = new ArrayList<MetaColumn>();
		try (ResultSet rs = mysql ? meta.getColumns(schema, null, table, "%") : meta.getColumns(null, schema, table, "%")) {
			while (rs.next()) {
				MetaColumn column = new MetaColumn();
				column.setColumnName(rs.getString("COLUMN_NAME"));
				column.setRemarks(rs.getString("REMARKS"));
				columns.add(column);
			}
		}
		return columns;
	}

	/** The result columns of a query, read from its metadata without fetching rows. */
	public static List<MetaColumn> getSqlColumns(String sql, Connection conn) {
		List<MetaColumn> columns = new ArrayList<MetaColumn>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM (" + sql + ") T WHERE 1 = 0");
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				MetaColumn column = new MetaColumn();
				column.setColumnName(meta.getColumnLabel(i));
				columns.add(column);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return columns;
	}
}
