package com.tormerix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerix.log.LogUtil;

/**
 * Opens the database the table description names and creates its tables; a higher version
 * creates the tables added since, and leaves the rows of the others.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private DataBaseParams params;
	private DataBaseConfig config;

	public DataBaseHelper(Context context, DataBaseParams params, DataBaseConfig config) {
		super(context, params.getDatabaseName(), null, params.getVersion());
		this.params = params;
		this.config = config;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (TableConfig table : params.getTables()) {
			String sql = config.getCreateTableSql(table);
			LogUtil.si(DataBaseHelper.class, sql);
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
