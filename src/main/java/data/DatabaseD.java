package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import models.Phone;

/**
 * This is a helper to add and clear data from the database.
 *
 * @see PreferencesD
 */
public class DatabaseD extends SQLiteOpenHelper {

    private SQLiteDatabase db;
    /**
     * Static, so it holds the path set by the most recently constructed instance.
     */
    private static File DB_PATH;

    public DatabaseD(Context context) {
        super(context, PreferencesD.dbName(), null, 1);
        DB_PATH = context.getDatabasePath(PreferencesD.dbName());
    }

    /**
     * Left empty because both tables are created on every openWritableDataBase call.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * db is set only by the open methods, so one of them must run before any call here.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getRows(String table) {
        // Reads the single COUNT(*) row, which is 0 for an empty table.
        Cursor cursor = db.query(table, new String[]{"Count(*)"}, null, null, null, null, null, null);
        cursor.moveToFirst();
        int rows = cursor.getInt(0);
        cursor.close();
        return rows;
    }

    /**
     * Opens database file and makes it ready for queries.
     *
     * @throws SQLException
     */
    public void openReadableDataBase() throws SQLException {
        // Lets the helper create the file if it does not exist before a separate handle is opened
        // on its path.
        getReadableDatabase();
        db = SQLiteDatabase.openDatabase(DB_PATH.toString(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Opens database file and makes it ready for inserts.
     *
     * @throws SQLException
     */
    public void openWritableDataBase() throws SQLException {
        getWritableDatabase();
        db = SQLiteDatabase.openDatabase(DB_PATH.toString(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PreferencesD.tableName() + " (_id VARCHAR(25), company_name TINYTEXT, phone_confirmed TINYINT(1), category_name VARCHAR(50));");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PreferencesD.tempTableName() + " (_id VARCHAR(25), company_name TINYTEXT, phone_confirmed TINYINT(1), category_name VARCHAR(50));");
    }

    /**
     * Put the data for a $phone in the database to the temporary table.
     *
     * @param phone
     * @throws SQLException
     */
    public void putPhone(Phone phone) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("_id", phone.getPhoneNumber());
        values.put("company_name", phone.getCompanyName());
        values.put("phone_confirmed", phone.getConfirmed() ? 1 : 0);
        values.put("category_name", phone.getCategory());
        // Rows go to the temporary table and become visible only after switchTables.
        db.insert(PreferencesD.tempTableName(), "", values);
    }

    /**
     * Clears the actual table and switches in the new temporarily filled data.
     *
     * @throws SQLException
     */
    public void switchTables() throws SQLException {
        // After this the temporary table no longer exists. openWritableDataBase must run again
        // before the next putPhone.
        db.execSQL("DROP TABLE " + PreferencesD.tableName() + ";");
        db.execSQL("ALTER TABLE " + PreferencesD.tempTableName() + " RENAME TO " + PreferencesD.tableName() + ";");
    }

    @Override
    public synchronized void close() {
        // Closes the handle opened by the open methods before the helper's own.
        if (db != null)
            db.close();
        super.close();
    }

}
