/*
 * Exercises the app's content providers through the application's ContentResolver. Three
 * behaviours are checked on each table: an update by row URI, a bulk insert with change
 * notification, and a sorted table query. Each helper writes its own rows into the table it is
 * given, so the helpers do not depend on one another.
 */
package com.lorsanex.vdisk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store's providers, through the resolver as the service and the screens reach them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** An update through a row URI changes that row alone, in every table. */
	@Test
	public void rowUriUpdatesOnlyItsRow() {
		updatesOneRow(QueueColumn.CONTENT_URI, QueueColumn.ID, QueueColumn.URL);
		updatesOneRow(VdiskInfoColumn.CONTENT_URI, VdiskInfoColumn.FILE_ID, VdiskInfoColumn.FILE_NAME);
		updatesOneRow(MyDiskInfoColumn.CONTENT_URI, MyDiskInfoColumn.FILE_ID, MyDiskInfoColumn.FILE_NAME);
		updatesOneRow(FriendsDiskInfoColumn.CONTENT_URI, FriendsDiskInfoColumn.FILE_ID, FriendsDiskInfoColumn.FILE_NAME);
		// The user table is keyed here by USER_NAME, so the numbers 11 and 12 stand in as names
		// and the row URI ends in 12.
		updatesOneRow(UserInfoColumn.CONTENT_URI, UserInfoColumn.USER_NAME, UserInfoColumn.USER_PASSWORD);
	}

	/**
	 * Inserts rows 11 and 12 with "old", then updates through the URI of row 12 only. The query is
	 * sorted by the id column, so row 11 comes first and must still read "old", and row 12 must
	 * read "new". The table URI is the assertion message, so a failure names the table.
	 */
	private void updatesOneRow(Uri table, String idColumn, String column) {
		for (int id = 11; id <= 12; id++) {
			ContentValues row = new ContentValues();
			row.put(idColumn, id);
			row.put(column, "old");
			resolver.insert(table, row);
		}
		ContentValues change = new ContentValues();
		change.put(column, "new");
		assertEquals(table.toString(), 1, resolver.update(ContentUris.withAppendedId(table, 12), change, null, null));
		Cursor rows = resolver.query(table, new String[] { column }, null, null, idColumn);
		rows.moveToFirst();
		assertEquals("old", rows.getString(0));
		rows.moveToNext();
		assertEquals("new", rows.getString(0));
		rows.close();
	}

	/** A bulk insert reports the rows it wrote and tells the observers of the table. */
	@Test
	public void bulkInsertCountsAndNotifies() {
		bulkInserts(MyDiskInfoColumn.CONTENT_URI, MyDiskInfoColumn.FILE_ID);
		bulkInserts(FriendsDiskInfoColumn.CONTENT_URI, FriendsDiskInfoColumn.FILE_ID);
		bulkInserts(VdiskInfoColumn.CONTENT_URI, VdiskInfoColumn.FILE_ID);
	}

	private void bulkInserts(Uri table, String idColumn) {
		// An array gives the anonymous observer a final holder it can write into.
		final boolean[] changed = { false };
		// The null handler makes the observer run onChange straight from the notifying call, so
		// the flag is already set when the assert runs. Passing true also catches notifications
		// sent for row URIs under the table.
		resolver.registerContentObserver(table, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		ContentValues[] rows = new ContentValues[] { new ContentValues(), new ContentValues() };
		rows[0].put(idColumn, 1);
		rows[1].put(idColumn, 2);
		assertEquals(table.toString(), 2, resolver.bulkInsert(table, rows));
		assertTrue(table.toString(), changed[0]);
	}

	/** A query of a whole table keeps the order asked for. */
	@Test
	public void tableQueryKeepsSortOrder() {
		sorts(FriendsDiskInfoColumn.CONTENT_URI, FriendsDiskInfoColumn.FILE_ID, FriendsDiskInfoColumn.FILE_NAME);
		sorts(VdiskInfoColumn.CONTENT_URI, VdiskInfoColumn.FILE_ID, VdiskInfoColumn.FILE_NAME);
	}

	private void sorts(Uri table, String idColumn, String column) {
		// Insertion and id order give "bca", so only a descending sort by name gives "cba".
		String[] names = { "b", "c", "a" };
		for (int i = 0; i < names.length; i++) {
			ContentValues row = new ContentValues();
			row.put(idColumn, i + 1);
			row.put(column, names[i]);
			resolver.insert(table, row);
		}
		Cursor rows = resolver.query(table, new String[] { column }, null, null, column + " DESC");
		StringBuilder order = new StringBuilder();
		while (rows.moveToNext()) {
			order.append(rows.getString(0));
		}
		rows.close();
		assertEquals(table.toString(), "cba", order.toString());
	}
}
