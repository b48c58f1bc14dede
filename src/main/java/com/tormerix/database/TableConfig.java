/*
 * Holds the definition of one table read from the XML schema: its name, primary key and an ordered
 * list of columns. The constants are the element and attribute names that TableHandler matches
 * while parsing.
 */
package com.tormerix.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableConfig implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * NAME and FILED_NAME share the value "name" because the same attribute names both a table and
	 * a field.
	 */
	public static final String DATABASE = "Database";
	public static final String TABLE = "table";
	public static final String NAME = "name";
	public static final String PRIMARYKEY = "primaryKey";
	public static final String FILED = "field";
	public static final String FILED_NAME = "name";
	public static final String FILED_MAXLEN = "maxlen";
	public static final String VERSION = "version";
	public static final String DEFAULTTABLE = "defaultTable";
	
	
	private String mName;
	private String mPrimaryKey;
	private List<FieldDetail> mFields = new ArrayList<FieldDetail>();

	public TableConfig(String name) {
		this.mName = name;
	}

	public void setTableName(String name) {
		this.mName = name;
	}

	public String getTableName() {

		return mName;
	}

	public void setTablePrimaryKey(String key) {
		this.mPrimaryKey = key;
	}

	public String getTablePrimaryKey() {
		return mPrimaryKey;
	}

	/**
	 * Stores only the column name; call order sets column order and duplicates are not checked.
	 */
	public void addTableFileds(String name) {
		FieldDetail filed = new FieldDetail();
		filed.name=name;
		mFields.add(filed);
	}

	public List<FieldDetail> getTableFileds() {

		return mFields;
	}

	/**
	 * Builds a new list on each call, in the same order as the fields.
	 */
	public List<String> getColumsName() {
		List<String> colums = new ArrayList<String>();
		for (int i = 0; i < mFields.size(); i++) {
			colums.add(getTableFileds().get(i).name);
		}
		return colums;
	}

	/**
	 * One column entry, which carries only its name.
	 */
	public static class FieldDetail implements Serializable {

		private static final long serialVersionUID = 1L;

		String name;
	}
}
