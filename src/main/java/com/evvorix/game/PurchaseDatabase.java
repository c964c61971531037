/*
 * Keeps a SQLite table of purchased item ids. The helper creates the one-column table when the
 * database is first opened, insertPurchasedItem adds or overwrites an id, and
 * queryAllPurchasedItems hands back a cursor over every row.
 */
package com.evvorix.game;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items that have been purchased, one row each, keyed by the item id in column _id.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	public PurchaseDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " (_id TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertPurchasedItem(String itemId) {
		// INSERT OR REPLACE turns a repeated id into an overwrite instead of a primary-key
		// failure, so recording the same item twice still leaves one row.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + PURCHASED_ITEMS_TABLE_NAME
				+ " (_id) VALUES (?)", new Object[] { itemId });
	}

	public Cursor queryAllPurchasedItems() {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME, null, null, null, null, null, null);
	}
}
