/*
 * Manages a SQLite file of phone numbers and country codes that is refreshed by loading new rows
 * into temporary tables and then swapping them in for the live ones. An open method must run
 * first, because every other method works on the handle it stores in myDataBase. The writable open
 * creates the live tables if needed and recreates empty temporary tables. After that, putPhone and
 * putCountry fill the temporary tables, and the switch methods replace the live tables with them.
 */
package services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import data.Preferences;

import java.io.File;

import models.Country;
import models.Phone;

public class DatabaseRepository extends SQLiteOpenHelper {

	private SQLiteDatabase myDataBase;
	/**
	 * Static, so each construction overwrites the path for every instance; both open methods pass
	 * it straight to openDatabase.
	 */
	private static File DB_PATH;
	
	public DatabaseRepository(Context context) {

		// Version 1 with empty onCreate and onUpgrade: the schema is created in
		// openWritableDataBase, not by the helper.
		super(context, Preferences.dbName(), null, 1);

		// Get Android Database folder
		DB_PATH = context.getDatabasePath(Preferences.dbName());

	}

	/**
	 * Needs a prior open call, otherwise myDataBase is null and this throws a
	 * NullPointerException.
	 */
	public void beginTransaction() {

		myDataBase.beginTransaction();

	}

	public void setTransactionSuccessful() {

		myDataBase.setTransactionSuccessful();

	}

	public void endTransaction() {

		myDataBase.endTransaction();

	}

	public int getRows(String tableName) {

		// Count rows in datatable
		String rawQuery = "Count(*)";
		// An aggregate query always yields exactly one row, so moveToFirst succeeds even on an
		// empty table; 0 rows gives 0, 3 rows give 3.
		Cursor cursor = myDataBase.query(tableName,
				new String[] { rawQuery }, null, null, null, null,
				null, null);
		cursor.moveToFirst();

		// Get count
		int count = cursor.getInt(0);

		// Close current cursor
		cursor.close();

		return count;
	}

	public void openReadableDataBase() throws SQLException {

		// Create db if it doesn't exist
		getReadableDatabase();

		// Open the database
		String myPath = DB_PATH.toString();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);

	}

	/**
	 * Each call drops and recreates both temporary tables, so any rows inserted before an earlier
	 * open are lost; fill and switch within one open session.
	 */
	public void openWritableDataBase() throws SQLException {

		
		// Create db if it doesn't exist
		getWritableDatabase();

		// Open the database
		String myPath = DB_PATH.toString();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

		// Create tables if they don't exist
		myDataBase.execSQL("CREATE TABLE IF NOT EXISTS "
				+ Preferences.tableNamePhoneNumbers()
				+ " (_id VARCHAR(25), company_name TINYTEXT, phone_confirmed TINYINT(1), category_name VARCHAR(50), country_code TINYINT(5));");

		// Create temporary table
		myDataBase.execSQL("DROP TABLE IF EXISTS "
				+ Preferences.tempTableNamePhoneNumbers() + ";");
		// No IF NOT EXISTS is needed here because the table was dropped on the line above.
		myDataBase.execSQL("CREATE TABLE "
				+ Preferences.tempTableNamePhoneNumbers()
				+ " (_id VARCHAR(25), company_name TINYTEXT, phone_confirmed TINYINT(1), category_name VARCHAR(50), country_code TINYINT(5));");

		// Create table for country codes
		myDataBase.execSQL("CREATE TABLE IF NOT EXISTS "
				+ Preferences.tableNameCountryCodes()
				+ " (_id INT(5), country_name TINYTEXT);");
		myDataBase.execSQL("DROP TABLE IF EXISTS "
				+ Preferences.tempTableNameCountryCodes() + ";");
		myDataBase.execSQL("CREATE TABLE "
				+ Preferences.tempTableNameCountryCodes()
				+ " (_id INT(5), country_name TINYTEXT);");

	}

	/**
	 * Rows go into the temporary table, not the live one, and become visible only after
	 * switchPhoneNumberTables.
	 */
	public void putPhone(Phone phone) throws SQLException {

		// Create object of contentvalues
		ContentValues cv = new ContentValues();

		// Put all values into object
		cv.put("_id", phone.getPhoneNumber());
		cv.put("company_name", phone.getCompanyName());
		// The boolean is stored as 1 or 0.
		cv.put("phone_confirmed", (phone.getConfirmed() ? 1 : 0));
		cv.put("category_name", phone.getCategory());
		
		// If valid country
		if (phone.getCountry() != null) {
			// When the country is null the column is left out, so it stays NULL.
			cv.put("country_code", phone.getCountry().getCode());
		}

		// Insert phone number
		myDataBase.insert(Preferences.tempTableNamePhoneNumbers(), "", cv);

	}

	public void putCountry(Country country) throws SQLException {

		// Create object of contentvalues
		ContentValues cv = new ContentValues();

		// Put all values into object
		cv.put("_id", country.getCode());
		cv.put("country_name", country.getName());

		// Insert country
		myDataBase.insert(Preferences.tempTableNameCountryCodes(), "", cv);

	}

	/**
	 * The plain DROP needs the live table to exist, which openWritableDataBase ensures. After the
	 * rename, the temporary table is gone until the next writable open recreates it.
	 */
	public void switchPhoneNumberTables() throws SQLException {

		// Drop original table
		myDataBase.execSQL("DROP TABLE "
				+ Preferences.tableNamePhoneNumbers() + ";");

		// Rename temp table
		myDataBase.execSQL("ALTER TABLE "
				+ Preferences.tempTableNamePhoneNumbers() + " RENAME TO "
				+ Preferences.tableNamePhoneNumbers() + ";");

	}

	public void switchCountryCodeTables() throws SQLException {

		// Drop original table
		myDataBase.execSQL("DROP TABLE "
				+ Preferences.tableNameCountryCodes() + ";");

		// Rename temp table
		myDataBase.execSQL("ALTER TABLE "
				+ Preferences.tempTableNameCountryCodes() + " RENAME TO "
				+ Preferences.tableNameCountryCodes() + ";");

	}

	/**
	 * Closes the handle opened directly by the open methods as well as the helper's own handle
	 * from getReadableDatabase or getWritableDatabase.
	 */
	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
