package ths.jdp.component.datasource.model;

/**
 * Stand-in for the platform framework's column description (JDBC metadata).
 */
public class MetaColumn {
	private String columnName;
	private String remarks;

	public String getColumnName() { return columnName; }
	public void setColumnName(String columnName) { this.columnName = columnName; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
}
