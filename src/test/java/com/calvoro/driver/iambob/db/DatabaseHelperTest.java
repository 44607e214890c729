/*
 * Checks DatabaseHelper against its database file: one test writes a version-1 file by hand and
 * lets the helper open and upgrade it, the other checks that loaded offers stay in step row by
 * row. Each get* call loads rows into a singleton (DataSlabs, DataOffer, DataLocations), and the
 * assertions compare those singletons' lists by their toString.
 */
package com.calvoro.driver.iambob.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.calvoro.driver.iambob.slab_price.DataOffer;
import com.calvoro.driver.iambob.slab_price.DataSlabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUpgradeFromVersionOneAddsTheMissingTablesAndKeepsTheRows() {
        // The version-1 file has just the two location tables and the offer table, each with one
        // row at most, so anything else the helper writes to must be created by its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.dbName), null);
        old.execSQL("CREATE TABLE locationtable(_id INTEGER, latitude TEXT, longitude TEXT, req_id INTEGER, datetime TEXT)");
        old.execSQL("CREATE TABLE locationtable_accepted(_id INTEGER, latitude TEXT, longitude TEXT, req_id INTEGER, datetime TEXT)");
        old.execSQL("CREATE TABLE offer_table ( _id INTEGER, percent_off FLOAT , cashback FLOAT , min_km FLOAT ,"
                + " max_km FLOAT , min_time FLOAT , max_time FLOAT , attribute INTEGER )");
        old.execSQL("INSERT INTO locationtable VALUES (1, '12.97', '77.59', 1001, '2024-01-01 10:00:00')");
        old.execSQL("INSERT INTO offer_table VALUES (1, 10, 0, 0, 5, 0, 60, 0)");
        old.setVersion(1);
        old.close();

        DatabaseHelper db = new DatabaseHelper(app);
        // The ninth argument, 40, is the value read back later in baseApply; this write and the
        // rate row need tables the three-table file did not have.
        db.addSlabs("1", "1", "0", "2", "0", "0", "15", "0", "40", "0");
        db.addRateTable("1", "5", "1", "0", "0");
        db.getSlabDetails();
        db.getOffers();
        db.getLocationDetails();
        // Version 2 once the helper has opened the file. The hand-inserted rows are still there:
        // offer percent 10, stored as FLOAT, reads back as 10.0, and latitude 12.97 comes back
        // from locationtable.
        assertEquals(2, db.getReadableDatabase().getVersion());
        assertEquals("[40]", DataSlabs.getInstance().baseApply.toString());
        assertEquals("[10.0]", DataOffer.getInstance().percentageOff.toString());
        assertEquals("[12.97]", DataLocations.getInstance().latitude.toString());
    }

    @Test
    public void loadedOffersStayAlignedRowByRow() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.addOffers("1", "10", "1", "2", "3", "4", "5", "0");
        db.addOffers("2", "20", "11", "12", "13", "14", "15", "2");
        db.getOffers();
        // A second load still gives two entries per list, not four, so each load replaces what the
        // lists held.
        db.getOffers();
        DataOffer o = DataOffer.getInstance();
        assertEquals("[1, 2]", o.id.toString());
        // Each list holds one column of the rows in the same order: row 2's values 20, 11, 12, 13,
        // 14, 15 and attribute 2 all sit at index 1.
        assertEquals("[10.0, 20.0]", o.percentageOff.toString());
        assertEquals("[1.0, 11.0]", o.cashback.toString());
        assertEquals("[2.0, 12.0]", o.min_km.toString());
        assertEquals("[3.0, 13.0]", o.max_km.toString());
        assertEquals("[4.0, 14.0]", o.min_time.toString());
        assertEquals("[5.0, 15.0]", o.max_time.toString());
        assertEquals("[0, 2]", o.attribute.toString());
    }
}
