/*
 * Declares the record operations of one table, each keyed by a string parameter or covering all
 * rows. The declared BwDatabaseException is unchecked, so callers are not forced to catch it.
 */
package com.tormerix.database.dao;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;

import java.util.List;

/**
 * Record access of one table by its primary key.
 */
public interface BaseDao {

	void insert(Object m) throws BwDatabaseException;

	BaseModel queryBy(String param) throws BwDatabaseException;

	List<BaseModel> queryAll() throws BwDatabaseException;

	void modifyBy(String param, Object m) throws BwDatabaseException;

	void deleteBy(String param) throws BwDatabaseException;

	void deleteAll() throws BwDatabaseException;
}
