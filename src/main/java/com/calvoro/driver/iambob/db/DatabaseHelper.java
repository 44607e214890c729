/*
 * Stores ride location points and fare data in a local SQLite database and copies table contents
 * into shared singleton holders. Writers such as addLocation, addSlabs, addRateTable and addOffers
 * insert one row per call. Readers run a SELECT * and push each column by position into
 * DataLocations, DataLocationsAccepted, DataSlabs, DataRateCards or DataOffer, so the column order
 * in the CREATE statements must match the indexes the readers use. The delete methods empty a
 * table but keep it. onCreate builds all five tables for a fresh database, while onUpgrade adds
 * only the three fare tables when they are absent.
 */
package com.calvoro.driver.iambob.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvoro.driver.iambob.slab_price.DataOffer;
import com.calvoro.driver.iambob.slab_price.DataRateCards;
import com.calvoro.driver.iambob.slab_price.DataSlabs;
import com.calvoro.driver.iambob.utility.MyUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The insert, delete and read methods each get the database through getWritableDatabase and close
 * only their cursors, never the database itself.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this value makes SQLiteOpenHelper run onUpgrade on the next open of an older
	 * database file; a fresh database runs only onCreate.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String LOCATION_TABLE = "locationtable",
			LOCATION_TABLE_ACCEPTED = "locationtable_accepted",
			LATITUDE = "latitude", LONGITUDE = "longitude",
			DATE_TIME = "datetime";

	/**
	 * PRICE_KM, PRICE_MINUTES, FREE_APPLY, MIN_TIME and MAX_TIME also name columns of the price
	 * slab table, so renaming one changes both tables.
	 */
	private static String OFFER_TABLE = "offer_table", PRICE_KM = "price_km",
			PRICE_MINUTES = "price_minutes", FREE_APPLY = "free_apply",
			PERCENT_OFF = "percent_off", CASHBACK = "cashback",
			ATTRIBUTE = "attribute", MIN_KM = "min_km", MAX_KM = "max_km",
			MIN_TIME = "min_time", MAX_TIME = "max_time";

	/**
	 * Passed to the superclass constructor, so changing it before a DatabaseHelper is built points
	 * that helper at a different database file.
	 */
	public static String dbName = "latlon";
	/**
	 * First column of every table; every reader takes it at cursor index 0.
	 */
	public static final String KEY_ROWID = "_id";
	private static String ID = "Id", REQ_ID = "req_id", LAT_LON = "lat_lon",
			DATE = "date";

	// Rate Card Table

	private static String PRICE_SLABS_TABLE_NEW = "Price_slabs_new",
			MIN_DISTANCE = "min_distance", MAX_DISTANCE = "max_distance",
			IS_SLAB = "is_slab", BASE_FARE = "base_fare";

	private static String RATE_CARD_AUX_TABLE = "rate_card_aux",
			SERVICE_TAX = "service_tax", SURCHARGE = "surcharge",
			TIP = "tip", WAITING_CHARGE = "waiting_charge",
			TIME_KM = "timekm";

	public DatabaseHelper(Context context)
	{
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{

		// This column order fixes the cursor indexes used by getLocationDetails: 0 row id, 1
		// latitude, 2 longitude, 3 request id, 4 date-time.
		String CREATE_LOCATION_TABLE = "CREATE TABLE " + LOCATION_TABLE + "("
				+ KEY_ROWID + " INTEGER, " + LATITUDE + " TEXT," + LONGITUDE
				+ " TEXT," + REQ_ID + " INTEGER," + DATE_TIME + " TEXT)";
		db.execSQL(CREATE_LOCATION_TABLE);

		String CREATE_LOCATION_TABLE_ACEPTED = "CREATE TABLE "
				+ LOCATION_TABLE_ACCEPTED + "(" + KEY_ROWID + " INTEGER, "
				+ LATITUDE + " TEXT," + LONGITUDE + " TEXT," + REQ_ID
				+ " INTEGER," + DATE_TIME + " TEXT)";
		db.execSQL(CREATE_LOCATION_TABLE_ACEPTED);

		// The three fare tables below are also created in onUpgrade with identical SQL, so a
		// column change must be made in both places or upgraded and fresh databases will differ.
		String CREATE_PRICE_SLABS_TABLE = "CREATE TABLE "
				+ PRICE_SLABS_TABLE_NEW + "(" + KEY_ROWID + " INTEGER, "
				+ IS_SLAB + " INTEGER," + MIN_DISTANCE + " FLOAT,"
				+ MAX_DISTANCE + " FLOAT," + MIN_TIME + " FLOAT," + MAX_TIME
				+ " FLOAT," + PRICE_KM + " FLOAT," + PRICE_MINUTES + " FLOAT,"
				+ BASE_FARE + " INTEGER," + FREE_APPLY + " INTEGER)";

		db.execSQL(CREATE_PRICE_SLABS_TABLE);

		String CREATE_RATE_CARD_AUX_TABLE = "CREATE TABLE "
				+ RATE_CARD_AUX_TABLE + " ( " + KEY_ROWID + " INTEGER,"
				+ SERVICE_TAX + " FLOAT ," + SURCHARGE + " FLOAT ," + TIP
				+ " FLOAT ," + WAITING_CHARGE + " FLOAT )";

		db.execSQL(CREATE_RATE_CARD_AUX_TABLE);

		// Offer Table

		String CREATE_OFFER_TABLE = "CREATE TABLE " + OFFER_TABLE + " ( "
				+ KEY_ROWID + " INTEGER," + PERCENT_OFF + " FLOAT ,"
				+ CASHBACK + " FLOAT ," + MIN_KM + " FLOAT ," + MAX_KM
				+ " FLOAT ," + MIN_TIME + " FLOAT ," + MAX_TIME + " FLOAT , "
				+ ATTRIBUTE + " INTEGER )";

		db.execSQL(CREATE_OFFER_TABLE);

	}

	/**
	 * Appends one point to the location table, always with row id 1 and a timestamp from MyUtils,
	 * so rows differ only by content and by the order SELECT * returns them, which is the order
	 * findDistance sums legs in.
	 */
	public void addLocation(String latitude, String longitude, long reqid)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues v = new ContentValues();

		v.put(KEY_ROWID, 1);
		v.put(LATITUDE, latitude);
		v.put(LONGITUDE, longitude);
		v.put(REQ_ID, reqid);
		v.put(DATE_TIME, MyUtils.currentMobileDateTimeYYYYmmdd());
		db.insert(LOCATION_TABLE, null, v);

	}

	/**
	 * Clears the DataLocations holder first, so repeated calls replace rather than append, then
	 * copies row id, latitude, longitude and date-time of each row; the request id at index 3 is
	 * not copied. An empty table leaves the holder empty.
	 */
	public void getLocationDetails()
	{
		DataLocations.getInstance().clearData();

		String selectQuery = "SELECT * FROM " + LOCATION_TABLE;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			// looping through all rows and adding to list
			if (cursor.moveToFirst())
			{
				do
				{
					DataLocations.getInstance().rowid.add(cursor.getString(0));
					DataLocations.getInstance().latitude
							.add(cursor.getString(1));
					DataLocations.getInstance().longitude.add(cursor
							.getString(2));
					DataLocations.getInstance().datetime
							.add(cursor.getString(4));
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursore(cursor);
		}

	}

	/**
	 * Unlike addLocation, the caller supplies the row id and the timestamp string.
	 */
	public void addLocationAccepted(int id, String latitude, String longitude,
			long reqid, String time)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues v = new ContentValues();

		v.put(KEY_ROWID, id);
		v.put(LATITUDE, latitude);
		v.put(LONGITUDE, longitude);
		v.put(REQ_ID, reqid);
		v.put(DATE_TIME, time);
		db.insert(LOCATION_TABLE_ACCEPTED, null, v);

	}

	/**
	 * Same copy as getLocationDetails, but from the accepted table into DataLocationsAccepted.
	 */
	public void getLocationDetailsAccepted()
	{
		DataLocationsAccepted.getInstance().clearData();

		String selectQuery = "SELECT * FROM " + LOCATION_TABLE_ACCEPTED;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			// looping through all rows and adding to list
			if (cursor.moveToFirst())
			{
				do
				{
					DataLocationsAccepted.getInstance().rowid.add(cursor
							.getString(0));
					DataLocationsAccepted.getInstance().latitude.add(cursor
							.getString(1));
					DataLocationsAccepted.getInstance().longitude.add(cursor
							.getString(2));
					DataLocationsAccepted.getInstance().datetime.add(cursor
							.getString(4));
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursore(cursor);
		}

	}

	/**
	 * Removes every row but keeps the table, so later inserts need no recreate.
	 */
	public void deleteLocationTable_Accepted()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + LOCATION_TABLE_ACCEPTED);
	}

	/**
	 * Removes every row but keeps the table, so addLocation can keep inserting afterwards.
	 */
	public void deleteLocationTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + LOCATION_TABLE);
	}

	/**
	 * Null-tolerant close used in every finally block here, so a cursor is released even when
	 * parsing a row throws.
	 */
	public void closeCursore(Cursor c)
	{
		if (c != null)
		{
			c.close();
		}
	}

	/**
	 * Returns today shifted by the given number of days as dd-MM-yyyy, so -1 gives yesterday; this
	 * format differs from the yyyy-MM-dd HH:mm:ss strings parsed in DistanceCalculation.
	 */
	private String getDate(int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		Date date = cal.getTime();

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

		return dateFormat.format(date);
	}

	/**
	 * Existing tables and their rows are left as they are; only missing fare tables are created.
	 * openDb is false so isTableExists queries the connection being upgraded instead of opening
	 * another.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (!isTableExists(PRICE_SLABS_TABLE_NEW, false, db))
		{
			String CREATE_PRICE_SLABS_TABLE = "CREATE TABLE "
					+ PRICE_SLABS_TABLE_NEW + "(" + KEY_ROWID + " INTEGER, "
					+ IS_SLAB + " INTEGER," + MIN_DISTANCE + " FLOAT,"
					+ MAX_DISTANCE + " FLOAT," + MIN_TIME + " FLOAT,"
					+ MAX_TIME + " FLOAT," + PRICE_KM + " FLOAT,"
					+ PRICE_MINUTES + " FLOAT," + BASE_FARE + " INTEGER,"
					+ FREE_APPLY + " INTEGER)";

			db.execSQL(CREATE_PRICE_SLABS_TABLE);
		}

		if (!isTableExists(RATE_CARD_AUX_TABLE, false, db))
		{
			String CREATE_RATE_CARD_AUX_TABLE = "CREATE TABLE "
					+ RATE_CARD_AUX_TABLE + " ( " + KEY_ROWID + " INTEGER,"
					+ SERVICE_TAX + " FLOAT ," + SURCHARGE + " FLOAT ," + TIP
					+ " FLOAT ," + WAITING_CHARGE + " FLOAT )";

			db.execSQL(CREATE_RATE_CARD_AUX_TABLE);
		}
		if (!isTableExists(OFFER_TABLE, false, db))
		{

			// Offer Table

			String CREATE_OFFER_TABLE = "CREATE TABLE " + OFFER_TABLE + " ( "
					+ KEY_ROWID + " INTEGER," + PERCENT_OFF + " FLOAT ,"
					+ CASHBACK + " FLOAT ," + MIN_KM + " FLOAT ," + MAX_KM
					+ " FLOAT ," + MIN_TIME + " FLOAT ," + MAX_TIME
					+ " FLOAT , " + ATTRIBUTE + " INTEGER )";

			db.execSQL(CREATE_OFFER_TABLE);
		}
	}

	/**
	 * Method to know a table is exists in DataBase or not
	 * 
	 * @param tableName
	 * @param openDb
	 * @param mDatabase
	 * @return true if exists else false
	 */

	public boolean isTableExists(String tableName, boolean openDb,
			SQLiteDatabase mDatabase)
	{
		Cursor cursor = null;

		// With openDb set, a missing or closed handle is replaced by a readable one, and a
		// writable handle is closed and reopened as readable before querying.
		if (openDb)
		{
			if (mDatabase == null || !mDatabase.isOpen())
			{
				mDatabase = getReadableDatabase();
			}

			if (!mDatabase.isReadOnly())
			{
				mDatabase.close();
				mDatabase = getReadableDatabase();
			}
		}
		try
		{
			// sqlite_master lists every table; the name is bound as an argument rather than
			// concatenated, and any returned row means the table exists.
			cursor = mDatabase.rawQuery(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
					new String[] { tableName });
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					return true;
				}
			}
		}
		finally
		{
			closeCursore(cursor);
		}
		return false;
	}

	// Rate Card Methods;

	public void addSlabs(String id, String is_slab, String min_distance,
			String max_distance, String min_time, String max_time,
			String price_km, String price_minutes, String base_apply,
			String free_apply)
	{
		// Values arrive as strings and go into FLOAT or INTEGER columns, whose affinity makes
		// SQLite store numeric-looking text as numbers; base_apply fills the base_fare column.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues v = new ContentValues();

		v.put(KEY_ROWID, id);
		v.put(IS_SLAB, is_slab);
		v.put(MIN_DISTANCE, min_distance);
		v.put(MAX_DISTANCE, max_distance);
		v.put(MIN_TIME, min_time);
		v.put(MAX_TIME, max_time);
		v.put(PRICE_KM, price_km);
		v.put(PRICE_MINUTES, price_minutes);
		v.put(BASE_FARE, base_apply);
		v.put(FREE_APPLY, free_apply);

		db.insert(PRICE_SLABS_TABLE_NEW, null, v);

	}

	/**
	 * Appends one rate card row; since getRateCards keeps only the last row it reads, several rows
	 * here leave just the final one in DataRateCards.
	 */
	public void addRateTable(String id, String serviceTax, String surcharge,
			String tip, String waitingCharge)
	{

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues v = new ContentValues();

		v.put(KEY_ROWID, id);
		v.put(SERVICE_TAX, serviceTax);
		v.put(SURCHARGE, surcharge);
		v.put(TIP, tip);
		v.put(WAITING_CHARGE, waitingCharge);

		db.insert(RATE_CARD_AUX_TABLE, null, v);
	}

	/**
	 * One offer row per call; the percentage, cashback and km/time bounds go into FLOAT columns
	 * and attribute into an INTEGER column.
	 */
	public void addOffers(String id, String percentage_off, String cashback,
			String min_km, String max_km, String min_time, String max_time,
			String attribute)
	{

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues v = new ContentValues();

		v.put(KEY_ROWID, id);
		v.put(PERCENT_OFF, percentage_off);
		v.put(CASHBACK, cashback);
		v.put(MIN_KM, min_km);
		v.put(MAX_KM, max_km);
		v.put(MIN_TIME, min_time);
		v.put(MAX_TIME, max_time);
		v.put(ATTRIBUTE, attribute);
		db.insert(OFFER_TABLE, null, v);

	}

	public void deleteOfferTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + OFFER_TABLE);

	}

	public void deleteSlabTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + PRICE_SLABS_TABLE_NEW);

	}

	public void deleteRateCardTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + RATE_CARD_AUX_TABLE);

	}

	/**
	 * Rebuilds DataSlabs from every slab row. Numeric columns are read as strings and parsed, so a
	 * NULL or non-numeric value throws out of the loop and leaves only the rows read so far in
	 * DataSlabs.
	 */
	public void getSlabDetails()
	{
		DataSlabs.getInstance().clearData();

		String selectQuery = "SELECT * FROM " + PRICE_SLABS_TABLE_NEW;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			// looping through all rows and adding to list
			if (cursor.moveToFirst())
			{
				do
				{
					DataSlabs.getInstance().id.add(Integer.parseInt(cursor
							.getString(0)));
					DataSlabs.getInstance().isSlab.add(Integer.parseInt(cursor
							.getString(1)));
					DataSlabs.getInstance().minDistance.add(Float
							.parseFloat(cursor.getString(2)));
					DataSlabs.getInstance().maxDisance.add(Float
							.parseFloat(cursor.getString(3)));
					// The time bounds use getInt instead of parsing a float, so the holder gets
					// integer minutes while distances and prices stay floats.
					DataSlabs.getInstance().minTime
							.add(cursor.getInt(4));

					DataSlabs.getInstance().maxTime.add(cursor.getInt(5));
				
					DataSlabs.getInstance().priceKM.add(Float
							.parseFloat(cursor.getString(6)));
					DataSlabs.getInstance().priceMinut.add(Float
							.parseFloat(cursor.getString(7)));
					DataSlabs.getInstance().baseApply.add(Integer
							.parseInt(cursor.getString(8)));
					DataSlabs.getInstance().freeApply.add(Integer
							.parseInt(cursor.getString(9)));

				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursore(cursor);
		}

	}

	/**
	 * Does not clear DataRateCards; each row overwrites the same setters, so with rows 1 then 2
	 * the holder ends with row 2's values, and an empty table leaves earlier values in place.
	 */
	public void getRateCards()
	{

		String selectQuery = "SELECT * FROM " + RATE_CARD_AUX_TABLE;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			// looping through all rows and adding to list
			if (cursor.moveToFirst())
			{
				do
				{

					DataRateCards.getInstance().setId(Integer.parseInt(cursor
							.getString(0)));

					DataRateCards.getInstance().setServicetax(Float
							.parseFloat(cursor.getString(1)));

					DataRateCards.getInstance().setSurcharge(Float
							.parseFloat(cursor.getString(2)));

					DataRateCards.getInstance().setTip(Float
							.parseFloat(cursor.getString(3)));

					DataRateCards.getInstance().setWaitingCharge(Float
							.parseFloat(cursor.getString(4)));

				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursore(cursor);
		}

	}

	/**
	 * Rebuilds DataOffer with one list entry per offer row, reading cursor columns 0 to 7 in the
	 * order onCreate declares them; a NULL or non-numeric value makes the parse throw.
	 */
	public void getOffers()
	{
		DataOffer.getInstance().clearData();

		String selectQuery = "SELECT * FROM " + OFFER_TABLE;
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{

					DataOffer.getInstance().id.add(Integer.parseInt(cursor
							.getString(0)));

					DataOffer.getInstance().percentageOff.add(Float
							.parseFloat(cursor.getString(1)));

					DataOffer.getInstance().cashback.add(Float
							.parseFloat(cursor.getString(2)));

					DataOffer.getInstance().min_km.add(Float
							.parseFloat(cursor.getString(3)));

					DataOffer.getInstance().max_km.add(Float
							.parseFloat(cursor.getString(4)));

					DataOffer.getInstance().min_time.add(Float
							.parseFloat(cursor.getString(5)));

					DataOffer.getInstance().max_time.add(Float
							.parseFloat(cursor.getString(6)));

					DataOffer.getInstance().attribute.add(Integer
							.parseInt(cursor.getString(7)));

				} while (cursor.moveToNext());
			}
		}
		finally
		{
			closeCursore(cursor);
		}

	}

}
