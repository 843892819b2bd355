/*
 * Wraps one SQLite database held in static fields, so every instance shares the same connection,
 * transactions and tables. The constructor builds the helper and opens the database. The other
 * methods pass straight through to it, and model classes create their own tables through execSql.
 */
package ir.galvetor.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase{

	/**
	 * Static and shared by all instances; open replaces it only when it is null or closed.
	 */
	private static SQLiteDatabase database;
	private Context context;
	private static DatabaseOpenHelper helper;

	public AppDatabase(Context context){
		super();
		this.context = context;
		helper = new DatabaseOpenHelper(this.context, "ewaysshop.db", null, 1);
		open();
	}
	public synchronized void open(){
		System.out.println("Opening");
		if (database == null || database.isOpen() == false)
			database = helper.getWritableDatabase();
	}
	public void beginTransaction(){
		database.beginTransaction();
	}
	/**
	 * Keeps the changes of the transaction started by beginTransaction; a failure is printed, not
	 * rethrown.
	 */
	public void commitTransaction(){
		try{
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        catch(Exception e){
            e.printStackTrace();
        }
	}
	/** Ends the open transaction without keeping its changes. */
	public void cancelTransaction(){
		try{
            database.endTransaction();
        }
        catch(Exception e){
            e.printStackTrace();
        }
	}
	public void execSql(String sql){
		database.execSQL(sql);
	}
	public int deleteFrom(String table){
		return database.delete(table, null, null);
	}
	/**
	 * For a new record, rows matching condition are deleted first, then values are inserted and
	 * the new row id or -1 is returned. Otherwise matching rows are updated and the number changed
	 * is returned.
	 */
	public long save(boolean newRecord, String table, String condition, ContentValues values){
		if (newRecord){
			if (condition != null){
				database.delete(table, condition, null);
			}
			return database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}else{
			return database.updateWithOnConflict(table, values, condition, null, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	public Cursor query(String table, String[] fields, String condition, String orderBy){
		return database.query(table, fields, condition, null, null, null, orderBy);
	}
	
	public class DatabaseOpenHelper extends SQLiteOpenHelper{

		/**
		 * Always opens the fixed file at version 1, whatever name, factory or version is passed.
		 */
		public DatabaseOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, "ewaysshop.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		
	}
}
