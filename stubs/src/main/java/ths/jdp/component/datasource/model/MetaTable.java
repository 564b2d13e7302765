/*
 * Plain bean holding a table's name, type and remarks.
 */
package ths.jdp.component.datasource.model;

/**
 * Stand-in for the platform framework's table description (JDBC metadata).
 */
public class MetaTable {
	private String tableName;
	private String tableType;
	private String remarks;

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getTableType() { return tableType; }
	public void setTableType(String tableType) { this.tableType = tableType; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
}
