/*
 * Keeps organizations and their networks in a local SQLite database, each row holding a name and a
 * config text, with networks linked to an organization through orgid. open must be called before
 * any other method, since it builds the helper and the writable database they all use. The helper
 * creates both tables on first use and, when the version changes, drops and recreates them, losing
 * every row. Single-row lookups return a DBObject copy or null, while fetch methods hand back
 * cursors to the caller.
 */
package com.valrorio.quickconnect.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Quick1XDbAdapter {
	/**
	 * These column keys are public so callers reading cursors from the fetch methods can find
	 * columns by name.
	 */
	public static String KEY_ROWID = "_id";
	public static String KEY_NAME = "name";
	public static String KEY_CONFIG = "config";
	public static String KEY_ORGID = "orgid";
	private static final String ORGS_CREATE = "create table organizations ("
			+ "_id integer primary key autoincrement, "
			+ " name text not null, "
			+ " config text not null)";

	private static final String NETWORKS_CREATE = "create table networks ("
			+ "_id integer primary key autoincrement, "
			+ " orgid integer not null, "
			+ " name text not null, "
			+ " config text not null)";
	private static final String ORG_TABLE = "organizations";
	private static final String NETWORKS_TABLE= "networks";
	private static final String DATABASE_NAME = "quick1x";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "DBAdapter";
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private final Context mCtx;
	
	/**
	 * Holds a copy of one row from either table; the 0 and empty defaults remain only if it is
	 * built elsewhere.
	 */
	public static class DBObject {
		public long id = 0;
		public String name = "";
		public String config = "";
	}

	public Quick1XDbAdapter(Context ctx){
		this.mCtx=ctx;
	}
	
	/**
	 * getWritableDatabase may run DatabaseHelper.onCreate or onUpgrade on first call; returning
	 * this allows chaining after the constructor.
	 */
	public Quick1XDbAdapter open() throws SQLException{
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close(){
		mDbHelper.close();
	}

	public long createOrganization(String name,String orgConfig){
		Logging.d(TAG, "Creating organization " + name);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_CONFIG, orgConfig);
		// insert gives the new row id, or -1 on failure, and that value is returned as is; the id
		// is what networks later store as orgid.
		long ret= mDb.insert(ORG_TABLE, null, initialValues);
		if (ret < 0) {
			Logging.e(TAG, "Creation of configuration failed");
		}
		return ret;
	}

	public DBObject getOrganization(String name) {
		Logging.d(TAG, "Trying to get organization " + name + " from DB");
		DBObject org = null;
		Cursor cursor = mDb.query(ORG_TABLE, new String[] 
				{KEY_ROWID, KEY_NAME, KEY_CONFIG},
				KEY_NAME + "=?", new String[] {name}, null,
				null,null);
		// name carries no unique constraint, so when several rows share it, only the first row the
		// cursor yields is used.
		if(cursor !=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			org = new DBObject();
			org.id = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
			org.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
			org.config = cursor.getString(cursor.getColumnIndex(KEY_CONFIG));
		}
		cursor.close();
		return org;
	}
	
	
	public boolean updateOrganization(String name, String orgConfig){
		Logging.d(TAG, "Updating config for organization " + name);
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_CONFIG, orgConfig);
		// Matches on name and writes the same name back, so only config changes; an unknown name
		// updates 0 rows and returns false.
		if(mDb.update(ORG_TABLE, args, KEY_NAME + "=?", new String[] {name}) <=0) {
			Logging.e(TAG, "Updating config failed");
			return false;
		}
		return true;
	}
	
	public Cursor fetchAllOrganizations(){
		return mDb.query(ORG_TABLE, new String[] 
				{KEY_ROWID, KEY_NAME, KEY_CONFIG},
				null, 
				null, null, null, null);
	}

	public boolean isOrgConfigPresent(){
		boolean status = false;
		// An empty selection adds no WHERE clause, so the result is true as soon as any
		// organization row exists.
		Cursor cursor = mDb.query(ORG_TABLE, new String[] 
				{KEY_NAME, KEY_CONFIG},
				"", 
				null, null, null, null);
		status = cursor.getCount() > 0;
		cursor.close();
		return status;
	}
	
	public boolean deleteNetworksForOrganization(long orgid){
		Logging.d(TAG, "Deleting networks for organization " + orgid);
		// Zero deleted rows counts as failure, so an organization with no networks also returns
		// false.
		if(mDb.delete(NETWORKS_TABLE, KEY_ORGID + "=" + orgid, null) <=0){
			Logging.e(TAG, "Deleting network failed");
			return false;
		}
		return true;
	}
	
	public Cursor fetchAllNetworksForOrganization(long orgId) {
		// The long id is concatenated into the WHERE clause directly instead of being bound as an
		// argument.
		return mDb.query(NETWORKS_TABLE, new String[] 
				{KEY_ROWID, KEY_NAME, KEY_CONFIG}, 
				KEY_ORGID + "=" + orgId, null, null, null, null);
	}

	public DBObject getNetwork(long networkId) {
		DBObject network = null;
		Cursor cursor = mDb.query(NETWORKS_TABLE, new String[] 
				{KEY_ROWID, KEY_NAME, KEY_CONFIG},
				KEY_ROWID + "=" + networkId, null, null, null, null);
		// No matching id leaves network as null.
		if(cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			network = new DBObject();
			network.id = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
			network.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
			network.config = cursor.getString(cursor.getColumnIndex(KEY_CONFIG));
		}
		cursor.close();
		return network;
			
	}
	
	public boolean createNetwork(long orgid, String name, String config) {
		Logging.d(TAG, "Creating config for " + name);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ORGID, orgid);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_CONFIG, config);
		// Reports only success or failure, unlike createOrganization, which returns the new row
		// id.
		if(mDb.insert(NETWORKS_TABLE, null, initialValues) <0 ){
			Logging.e(TAG, "Creation of configuration failed");
			return false;
		}
		return true;
	}
	public boolean updateNetwork(int id, String config) {
		Logging.d(TAG, "Updating config for network " + id);
		ContentValues args = new ContentValues();
		// The id is written back into _id unchanged alongside the new config; false means no
		// network has this id.
		args.put(KEY_ROWID, id);
		args.put(KEY_CONFIG, config);
		if(mDb.update(NETWORKS_TABLE, args, KEY_ROWID + "=" + id, null) <=0) {
			Logging.e(TAG, "Updating config failed");
			return false;
		}
		return true;
		
	}
	
	/**
	 * Opens the quick1x database at version 1 and owns table creation and upgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The two tables share no foreign key; the link lives only in the orgid values the
			// adapter writes.
			db.execSQL(ORGS_CREATE);
			db.execSQL(NETWORKS_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logging.w(TAG,"Upgrading database from version " + oldVersion + " to " 
			          + newVersion + ", which will destroy all old data");
			// Networks are dropped before organizations, then onCreate rebuilds both tables empty.
			db.execSQL("DROP TABLE IF EXISTS " + NETWORKS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ORG_TABLE);
			onCreate(db);
		}
	}
}
