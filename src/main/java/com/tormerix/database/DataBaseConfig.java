/*
 * Parses the table description asset into DataBaseParams. It also turns each TableConfig into the
 * create statement that DataBaseHelper runs in onCreate.
 */
package com.tormerix.database;

import android.content.Context;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the table description, the asset database/database.xml, with TableHandler.
 */
public class DataBaseConfig {
	public static final String TABLE_ASSET = "database/database.xml";

	private Context context;

	public DataBaseConfig(Context context) {
		this.context = context;
	}

	public DataBaseParams readDatabaseTable() throws BwDatabaseException {
		TableHandler handler = new TableHandler();
		// The try-with-resources block closes the asset stream whether or not parsing succeeds.
		// Any failure, I/O or SAX, is logged and rethrown as a BwDatabaseException carrying its
		// message.
		try (InputStream in = context.getAssets().open(TABLE_ASSET)) {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} catch (Exception e) {
			LogUtil.se(DataBaseConfig.class, e);
			throw new BwDatabaseException("cannot read the table description " + TABLE_ASSET + ": " + e.getMessage());
		}
		// The handler is read only after parse has walked the whole document.
		return new DataBaseParams(handler.getDatabaseName(), handler.getVersion(),
				handler.getDefaultTable(), handler.getTables());
	}

	/**
	 * "create table if not exists" for the table: its fields as text columns, then its primary key.
	 */
	public String getCreateTableSql(TableConfig table) {
		StringBuilder sql = new StringBuilder("create table if not exists ").append(table.getTableName()).append(" (");
		List<String> columns = table.getColumsName();
		for (int i = 0; i < columns.size(); i++) {
			// Example: columns [id, name] with key id give "create table if not exists t (id text,
			// name text, primary key (id))".
			sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" text");
		}
		String key = table.getTablePrimaryKey();
		// A null or empty key adds no primary key clause.
		if (key != null && key.length() > 0) {
			sql.append(", primary key (").append(key).append(')');
		}
		return sql.append(')').toString();
	}
}
