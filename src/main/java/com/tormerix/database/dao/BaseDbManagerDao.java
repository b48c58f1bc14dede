/*
 * Provides table-level storage for one SQLite table through DataBaseManager, leaving row-to-model
 * and model-to-row conversion to subclasses through setData and getContentValues. init must run
 * first: it takes the DataBaseManager singleton, sets the table and key column, and sets the flag
 * that every operation except doSQL checks before touching the database. Queries walk a Cursor,
 * turn each row into a BaseModel, log it, close the cursor and return the models, or null when
 * nothing matches. Errors from the manager are rethrown as BwDatabaseException carrying only the
 * original message.
 */
package com.tormerix.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerix.database.DataBaseManager;
import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;
import com.tormerix.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseDbManagerDao implements BaseDao {
	/**
	 * Defaults for the table and key column; they stay in use only if init is never called, and
	 * then every checked operation throws before reaching them.
	 */
	private String table_name = "transaction_data";
	private String primaryKey = "trace";
	/**
	 * Guards all operations except doSQL; set once by init and never cleared.
	 */
	private boolean init = false;
	protected DataBaseManager manager;

	/**
	 * Replaces table and key on every call, so one instance can be pointed at another table by
	 * calling init again.
	 */
	public void init(String table_name, String primaryKey) {
		this.manager = DataBaseManager.getInstance();
		this.table_name = table_name;
		this.primaryKey = primaryKey;
		this.init = true;
	}

	@Override
	public void deleteBy(String param) throws BwDatabaseException {
		if (this.init) {
			try {
				// The key value is bound as a selection argument, so it needs no quoting; a value
				// matching no row deletes nothing.
				this.manager.deleteData(this.table_name, primaryKey + " =?",
						new String[] { param });
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	@Override
	public void modifyBy(String param, Object m) {
		// The cast selects the BaseModel overload below; an argument that is not a BaseModel fails
		// with ClassCastException before any database work.
		modifyBy(param, (BaseModel) m);
	}

	@Override
	public void insert(Object m) {
		insert((BaseModel) m);
	}

	@Override
	public List<BaseModel> queryAll() throws BwDatabaseException {
		if (init) {
			List<BaseModel> list = new ArrayList<BaseModel>();
			Cursor cursor = null;
			try {
				cursor = manager.queryAll(table_name);
				if (cursor != null) {
					// An empty table yields null, not an empty list, so callers must check for
					// null as well as size.
					if (cursor.getCount() == 0) {
						cursor.close();
						return null;
					} else {
						// the log counter advances once per log line
						int logIndex = 1;
						for(int i=0; i < cursor.getCount(); i++) {
							// Rows are visited by absolute position, so setData always sees the
							// row for index i.
							cursor.moveToPosition(i);
							BaseModel baseModel = setData(cursor);
							LogUtil.si(getClass(),
									"查询到交易记录["+(logIndex++)+"]:"
											+ baseModel.toString());
							LogUtil.si(getClass(),
									"Query to the transaction records["+(logIndex++)+"]:"
											+ baseModel.toString());
							list.add(baseModel);
						}
					}
					cursor.close();
					return list;
				}
			} catch (Exception e) {
				// The cursor is closed on the error path too; only the exception message is kept
				// in the rethrown BwDatabaseException.
				if (cursor != null) cursor.close();
				throw new BwDatabaseException(e.getMessage());
			}
			// Reached only when the manager returns a null cursor, giving the same null result as
			// an empty table.
			return null;

		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	@Override
	public BaseModel queryBy(String param) throws BwDatabaseException {
		if (init) {
			Cursor cursor = null;
			try {
				// quotes are doubled so the value stays inside the SQL literal
				cursor = manager.queryBy(this.table_name, primaryKey
						+ " = " + "'" + String.valueOf(param).replace("'", "''") + "'");
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						cursor.close();
						return null;
					} else {
						// One model is built even when several rows share the key; extra rows are
						// ignored.
						BaseModel baseModule =  setData(cursor);
						LogUtil.si(getClass(),
								"查询到单笔交易记录:"
										+ baseModule.toString());
						LogUtil.si(getClass(),
								"Query to the single transaction records:"
										+ baseModule.toString());
						cursor.close();
						return baseModule;
					}
				}
			} catch (Exception e) {
				if (cursor != null) cursor.close();
				throw new BwDatabaseException(e.getMessage());
			}
			return null;
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	/**
	 * 按条件查询
	 */
	public List<BaseModel> queryByCondition(String param)
			throws BwDatabaseException {
		// The argument is the whole where clause, handed to the manager as written; for example
		// "status = '1'" selects every row with that status.
		if (init) {
			List<BaseModel> list = new ArrayList<BaseModel>();
			Cursor cursor = null;
			try {
				cursor = manager.queryBy(table_name, param);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						cursor.close();
						return null;
					} else {
						int i = 0;
						while (i < cursor.getCount()) {
							cursor.moveToPosition(i);
							list.add(setData(cursor));
							i++;
						}
					}
					// The count and each record are logged only after all rows are read, numbered
					// from 1.
					LogUtil.si(getClass(),
							"查询到"+list.size()+"笔交易记录:"
									);
					LogUtil.si(getClass(),
							"Query to "+list.size()+" transaction record:"
									);
					 for(int i=0; i<list.size(); i++){
					   LogUtil.si(getClass(),
								"第"+(i+1)+"笔交易数据:"
										+ list.get(i).toString());
					   LogUtil.si(getClass(),
								"Number "+(i+1)+" trading data:"
										+ list.get(i).toString());
					 }
					cursor.close();
					return list;
				}
			} catch (Exception e) {
				if (cursor != null) cursor.close();
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		// Reached when the manager returns a null cursor.
		return null;
	}

	public void insert(BaseModel m) throws BwDatabaseException {
		if (init) {
			try {
				// getContentValues decides which columns are written; the row goes to the table
				// set by init.
				this.manager.insertData(this.table_name, getContentValues(m));
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}

	}

	public void modifyBy(String param, BaseModel m)
			throws BwDatabaseException {
		if (init) {
			try {
				// Updates the row or rows whose key column equals param, with every column the
				// subclass puts in the ContentValues.
				this.manager.updataData(this.table_name, getContentValues(m),
						primaryKey + " =?", new String[] { param });
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	public void modifyByCondition(String param, String paramstr, BaseModel m)
			throws BwDatabaseException {
		if (init) {
			try {
				// param names the column and paramstr is its bound value:
				// modifyByCondition("status", "1", m) updates where "status =?" with argument "1".
				this.manager.updataData(this.table_name, getContentValues(m),
						param + " =?", new String[] { paramstr });
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	/**
	 * 更新表值
	 * @param param   key
	 * @param column  值对应的字段
	 * @param other   值
	 * @throws BwDatabaseException
	 */
	public void modifyColum(String param, String column, String other)
			throws BwDatabaseException {
		if (init) {
			try {
				// For table T, key trace, param A1 and column amount this builds "update T set
				// amount =? where trace = 'A1'", with other bound to the placeholder.
				String sql = "update " + table_name + " set " + column
						+ " =? where " + primaryKey + " = " + "'"
						+ String.valueOf(param).replace("'", "''") + "'";
				this.manager.updateData(sql, other);
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	/**
	 * 更新表值
	 * @param where  条件
	 * @param value  ContentValues对象 里面包含字段key  值value
	 * @throws BwDatabaseException
	 */
	public void modifyColum(String where, ContentValues value)
			throws BwDatabaseException {
		if (init) {
			int i = 0;
			String key = "";
			// Keys and arguments come from the same iteration, so each placeholder lines up with
			// its value in args.
			int size = value.valueSet().size();
			List<Object> args = new ArrayList<>();
			for (Map.Entry<String, Object> entry : value.valueSet()) {
				i++;
				args.add(entry.getValue());
				// Every entry but the last gets a trailing comma: entries a and b give "a =?,b
				// =?".
				if (i < size) {
					key += entry.getKey() + " =?,";
				} else {
					key += entry.getKey() + " =?";
				}
			}
			try {
				// where is appended as given, so it must be a complete condition.
				String sql = "update " + table_name + " set " + key
						+ " where " + where;
				this.manager.updateData(sql, args.toArray());
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	@Override
	public void deleteAll() throws BwDatabaseException {
		if (init) {
			try {
				this.manager.deleteAll(table_name);
			} catch (Exception e) {
				throw new BwDatabaseException(e.getMessage());
			}
		} else {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
	}

	public void doSQL(String sql) throws BwDatabaseException {
		try {
			// Uses manager as set by init; the init flag is not checked here.
			this.manager.execSQL(sql);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	/**
	 * 从数据库中获得交易对象
	 */
	protected abstract BaseModel setData(Cursor cursor);
	
	/**
	 * 将交易对象转换为ContentValues
	 */
	protected abstract ContentValues getContentValues(BaseModel baseModel);
	
	protected String getNameByIndex(Cursor cursor, String name){
		// The cursor must already be on a row; the value is read once for the log line and again
		// for the result.
		int id = cursor.getColumnIndex(name);
		LogUtil.si(BaseDbManagerDao.class, "name = " + name + " getColumnIndex = " + id + " value = " + cursor.getString(id));
		return cursor.getString(id);
	}

}
