/*
 * Writes a transaction record through a host-style subclass of BaseDbManagerDao, then reads,
 * changes and deletes it. Trans holds four text columns, and TransDao maps them to ContentValues
 * for writes and back from Cursor columns for reads. Order matters: a DAO used before
 * DataBaseManager.init and its own init throws BwDatabaseException. After closeDB, getInstance
 * yields a new manager that refuses queries.
 */
package com.tormerix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerix.database.dao.BaseDbManagerDao;
import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A record goes through a host's BaseDbManagerDao into the table DataBaseManager creates from
 * the shipped table description (assets/database/database.xml), and is queried, modified and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

    /** A host's record of the table transaction_data. */
    static class Trans extends BaseModel {
        /**
         * Every column value is kept as a string, including amount and the timestamp, so the
         * comparisons below are textual.
         */
        String trace, amount, cardNo, transTime;

        Trans(String trace, String amount, String cardNo, String transTime) {
            this.trace = trace;
            this.amount = amount;
            this.cardNo = cardNo;
            this.transTime = transTime;
        }
    }

    /** A host's DAO, as the SDK's users write it. */
    static class TransDao extends BaseDbManagerDao {
        @Override
        protected BaseModel setData(Cursor cursor) {
            // Builds one Trans per cursor row; queryBy and queryAll return these instances, which
            // the test casts back to Trans.
            return new Trans(getNameByIndex(cursor, "trace"), getNameByIndex(cursor, "amount"),
                    getNameByIndex(cursor, "cardNo"), getNameByIndex(cursor, "transTime"));
        }

        @Override
        protected ContentValues getContentValues(BaseModel baseModel) {
            // The cast assumes only Trans records pass through this DAO.
            Trans t = (Trans) baseModel;
            ContentValues values = new ContentValues();
            values.put("trace", t.trace);
            values.put("amount", t.amount);
            values.put("cardNo", t.cardNo);
            values.put("transTime", t.transTime);
            return values;
        }
    }

    @Test
    public void recordIsInsertedQueriedModifiedAndDeleted() {
        TransDao dao = new TransDao();
        // An insert before the manager and the DAO are initialised must throw BwDatabaseException.
        try {
            dao.insert(new Trans("000001", "1500", "6225880123456789012", "20240101120000"));
            fail("a DAO wrote before init");
        } catch (BwDatabaseException expected) {
        }
        DataBaseManager manager = DataBaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // Binds the DAO to table transaction_data, with trace as the key used by queryBy,
        // modifyBy, deleteBy and the three-argument modifyColum.
        dao.init("transaction_data", "trace");

        dao.insert(new Trans("000001", "1500", "6225880123456789012", "20240101120000"));
        // A key holding a single quote checks that lookups by key survive quoting.
        dao.insert(new Trans("it's", "99", "4000", "20240101120500"));

        Trans found = (Trans) dao.queryBy("000001");
        assertEquals("1500", found.amount);
        assertEquals("6225880123456789012", found.cardNo);
        assertEquals("99", ((Trans) dao.queryBy("it's")).amount);

        dao.modifyBy("000001", new Trans("000001", "2500", "6225880123456789012", "20240101120100"));
        Trans modified = (Trans) dao.queryBy("000001");
        assertEquals("2500", modified.amount);
        assertEquals("20240101120100", modified.transTime);
        // Text values are stored as they are, not read as SQL.
        ContentValues card = new ContentValues();
        card.put("cardNo", "6225 8801");
        // modifyColum takes either a raw where clause with ContentValues or a key, a column name
        // and a value.
        dao.modifyColum("trace = '000001'", card);
        dao.modifyColum("000001", "transTime", "noon");
        modified = (Trans) dao.queryBy("000001");
        assertEquals("6225 8801", modified.cardNo);
        assertEquals("noon", modified.transTime);
        // Both records remain after the updates; modifying does not add rows.
        assertEquals(2, dao.queryAll().size());

        dao.deleteBy("000001");
        assertNull(dao.queryBy("000001"));
        List<BaseModel> rest = dao.queryAll();
        assertEquals(1, rest.size());
        assertEquals("it's", ((Trans) rest.get(0)).trace);
        // getCountBy works on the manager directly, taking a table name and a where clause.
        assertEquals(1, manager.getCountBy("transaction_data", "amount = '99'"));

        dao.deleteAll();
        // After deleteAll, queryAll returns null, not an empty list.
        assertNull(dao.queryAll());
        manager.closeDB();
        // closeDB drops the singleton, so getInstance builds a new manager; that one was never
        // initialised, and its queryAll throws.
        assertTrue(DataBaseManager.getInstance() != manager);
        try {
            DataBaseManager.getInstance().queryAll("transaction_data");
            fail("a closed manager queried");
        } catch (BwDatabaseException expected) {
        }
    }
}
