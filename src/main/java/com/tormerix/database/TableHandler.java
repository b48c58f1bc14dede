/*
 * SAX handler that turns the database schema XML into a list of TableConfig plus the database
 * name, version and default table. startDocument creates an empty list; startElement reads the
 * Database attributes, opens a new TableConfig for each table and adds each field to the table
 * most recently opened; endElement appends the finished table. The getters are meant to be read
 * after the parser has run the handler.
 */
package com.tormerix.database;

import com.tormerix.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TableHandler extends DefaultHandler {


    private List<TableConfig> mTables;
    private TableConfig table;
    private String mDatabaseName = "";
    /**
     * Stays 1 unless a Database element is seen; there Integer.parseInt throws
     * NumberFormatException if the version attribute is missing or not a number.
     */
    private int version = 1;
    private String defaultTable = "";

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Tables are appended only on their closing tag, so all nested field elements are
        // collected first. Tag names are compared case-sensitively against qName, so "Database"
        // and "table" must match exactly.
        if (TableConfig.TABLE.equals(qName)) {
            mTables.add(table);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (TableConfig.DATABASE.equals(qName)) {
            mDatabaseName = attributes.getValue(TableConfig.NAME);
            version = Integer.parseInt(attributes.getValue(TableConfig.VERSION));
			defaultTable = attributes.getValue(TableConfig.DEFAULTTABLE);
			LogUtil.si(TableHandler.class, "mDatabaseName = " + mDatabaseName);
        } else if (TableConfig.TABLE.equals(qName)) {
            table = new TableConfig(attributes.getValue(TableConfig.NAME));
            LogUtil.si(TableHandler.class, "table name = " + attributes.getValue(TableConfig.NAME));
            String key = attributes.getValue(TableConfig.PRIMARYKEY);
			table.setTablePrimaryKey(key);
			LogUtil.si(TableHandler.class, "table primarykey = " + key);
        } else if (TableConfig.FILED.equals(qName)) {
            try {
                String data = attributes
                        .getValue(TableConfig.FILED_NAME);
                LogUtil.si(getClass(), "filed = " + data);
                table.addTableFileds(data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startDocument() throws SAXException {

        // A fresh list at the start of each parse means reusing the handler replaces earlier
        // results, and getTables returns null before any parse.
        mTables = new ArrayList<TableConfig>();
    }

    public List<TableConfig> getTables() {
        return mTables;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	public String getDefaultTable() {
		return defaultTable;
	}

	public void setDefaultTable(String defaultTable) {
		this.defaultTable = defaultTable;
	}
}
