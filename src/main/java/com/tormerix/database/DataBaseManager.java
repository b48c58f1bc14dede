/*
 * Wraps one writable SQLite database behind a lazily created shared instance. init reads the table
 * definitions through DataBaseConfig, passes them to DataBaseHelper and opens the writable
 * database that every later call uses. Each data method first checks the flag that init sets as
 * its last step; before that it logs and throws BwDatabaseException without touching the database.
 * Most methods also do nothing when the database is closed, returning 0 or null. The expected
 * order is init, then any reads and writes, then closeDB.
 */
package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

public class DataBaseManager{

	/**
	 * Created on the first getInstance call; closeDB resets it to null, so the next getInstance
	 * builds a fresh manager that needs init again.
	 */
	public static DataBaseManager instance;
	
	private DataBaseHelper mHelper;
	private DataBaseParams params = null;
	private DataBaseConfig config = null;
	/**
	 * Set only after the database has opened, so if reading the table config or opening the
	 * database throws, every guarded method keeps throwing.
	 */
	private boolean bInitDB = false;
	private SQLiteDatabase db;

	/**
	 * Returns the same object on every call until closeDB clears the static field.
	 */
	public static DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	/**
	 * Needs config to exist already, and must run before DataBaseHelper is built, because the
	 * helper is constructed from params.
	 */
	private void getXMLasserts() throws BwDatabaseException {
		params = config.readDatabaseTable();
	}

	public void init(Context context) throws BwDatabaseException {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		config = new DataBaseConfig(context);
		getXMLasserts();
		mHelper = new DataBaseHelper(context, params, config);
		// Opening the writable database here makes SQLiteOpenHelper run its create or upgrade
		// callbacks now rather than on the first query.
		db = mHelper.getWritableDatabase();
		bInitDB = true;
	}
	public boolean isInit() {
		return bInitDB;
	}

	/**
	 * Runs one statement that returns no rows; if the database is closed it returns quietly.
	 */
	public void execSQL(String sql) throws BwDatabaseException{
		if (isInit()) {
			if(db.isOpen())
				db.execSQL(sql);
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, or 0
	 * if the database was closed.
	 */
	public long insertData(String table, ContentValues values)
			throws BwDatabaseException {
		if (isInit()) {
			long ret =0;
			if(db.isOpen())
				ret = db.insert(table, null, values);
			return ret;
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * Same path as execSQL, but logs before running the statement.
	 */
	public void insertData(String sql) throws BwDatabaseException {
		if (isInit()) {
			if(db.isOpen()){
				LogUtil.si(DataBaseManager.class, "insertData");
				db.execSQL(sql);
			}
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * Returns the number of rows deleted; a null whereClause deletes every row, which deleteAll
	 * relies on.
	 */
	public int deleteData(String table, String whereClause, String[] whereArgs)
			throws BwDatabaseException {
		if (isInit()) {
			int ret = 0;
			if(db.isOpen())
				ret= db.delete(table, whereClause, whereArgs);
			return ret;
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	public void deleteData(String sql) throws BwDatabaseException {
		if (isInit()) {
			if(db.isOpen())
				db.execSQL(sql);
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * Returns the number of rows changed, or 0 when the database is closed.
	 */
	public int updataData(String table, ContentValues values,
			String whereClause, String[] whereArgs) throws BwDatabaseException {
		if (isInit()) {
			int ret =0;
			if(db.isOpen())
				ret= db.update(table, values, whereClause, whereArgs);
			return ret;
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * Each bindArgs value replaces one ? placeholder in sql, in order.
	 */
	public void updateData(String sql, Object... bindArgs) throws BwDatabaseException {
		if (isInit()) {
			if(db.isOpen()){
				LogUtil.si(DataBaseManager.class, "更新sql = " + sql);
				db.execSQL(sql, bindArgs);
			}
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * The cursor is already moved to the first row and belongs to the caller, who must close it.
	 * On an empty result it is still returned, with moveToFirst having returned false; it is null
	 * only if the database is closed.
	 */
	public Cursor queryDataToCusor(String sql, String[] selectionArgs) throws BwDatabaseException {
		if (isInit()) {
			Cursor cursor = null;
			if(db.isOpen()){
				cursor = db.rawQuery(sql, selectionArgs);
				if(null!=cursor){
					cursor.moveToFirst();
				}
			}
			return cursor;
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}
	/**
	 * str is pasted in as the raw condition: table "user" and str "id = 3" give "select * from
	 * user where id = 3". The cursor comes back positioned and must be closed by the caller.
	 */
	public Cursor queryBy(String table, String str) throws BwDatabaseException {
		if (isInit()) {
			String sql = "select * from " + table + " where " + str;
			Cursor cursor = null;
			if(db.isOpen()){
				cursor = db.rawQuery(sql, null);;
				if(null!=cursor){
					cursor.moveToFirst();
				}
			}
			return cursor;
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	public Cursor queryAll(String table) throws BwDatabaseException {
		if (isInit()) {
			Cursor cursor = null;
			if(db.isOpen()){
				// All-null arguments select every column of every row.
				cursor = db.query(table, null, null, null, null, null, null);
				if(null!=cursor){
					cursor.moveToFirst();
				}
			}
			return cursor;
		}
			else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * "if exists" makes a missing table a no-op instead of an error; unlike the other writes, this
	 * runs without the isOpen check.
	 */
	public void dropTable(String table) throws BwDatabaseException {
		if (isInit()) {
			String sql = "drop table if exists " + table;
			db.execSQL(sql);
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}

	}

	/**
	 * Clears every row but keeps the table, unlike dropTable.
	 */
	public void deleteAll(String table) throws BwDatabaseException {
		if (isInit()) {
			deleteData(table, null, null);
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * Closes the database and then the helper, then clears the shared instance.
	 */
	public void closeDB() throws BwDatabaseException {
		if (isInit()) {
			if(db.isOpen())
				db.close();
			if (mHelper != null) {
				mHelper.close();
			}
			if (instance != null) {
				instance = null;
			}
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}

	/**
	 * Builds e.g. "select count(*)  from user where age > 18", which yields one row with one
	 * column; returns 0 when the database is closed.
	 */
	public int getCountBy(String table, String str) throws BwDatabaseException {
		if (isInit()) {
			String sql = "select count(*)  from " + table + " where " + str;
			Cursor cursor = null;
			if(db.isOpen()){
				cursor = db.rawQuery(sql, null);
				if(null!=cursor){
					cursor.moveToFirst();
				}
				// The count is column 0 of that single row.
				int count = cursor.getInt(0);
				// the cursor is not handed out, so release it here
				cursor.close();
				return count;
			}
			return 0;
		} else {
			LogUtil.se(DataBaseManager.class, "DataBaseManager未初始化!" );
			LogUtil.se(DataBaseManager.class, "DataBaseManager is uninitialized!" );
			throw new BwDatabaseException(
					"DataBaseManager is uninitialized，Please invokes the DataBaseManager.getInstance().init() first in your Application!");
		}
	}
}
