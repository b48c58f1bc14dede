package com.tormerix.database;

import java.util.List;

/**
 * The database as the table description names it: file name, version, default table and tables.
 */
public class DataBaseParams {
	private String databaseName;
	private int version;
	private String defaultTable;
	private List<TableConfig> tables;

	public DataBaseParams(String databaseName, int version, String defaultTable, List<TableConfig> tables) {
		this.databaseName = databaseName;
		this.version = version;
		this.defaultTable = defaultTable;
		this.tables = tables;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public int getVersion() {
		return version;
	}

	public String getDefaultTable() {
		return defaultTable;
	}

	public List<TableConfig> getTables() {
		return tables;
	}
}
