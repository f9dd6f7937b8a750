/*
 * Stand-in for the phone's SMS store, which Robolectric lacks: a ContentProvider for authority
 * "sms" holding messages (_id, address, read, body, date) in an in-memory database. It answers
 * queries and updates as the phone's store does, and a message inserted (a text received) is
 * announced with a change notice on content://sms. A test or the start registers it with
 * Robolectric.setupContentProvider(SmsInbox.class, "sms").
 */
package com.wt.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsInbox extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms (_id integer primary key autoincrement, address text,"
				+ " read integer default 0, body text, date integer)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("sms", null, values);
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
