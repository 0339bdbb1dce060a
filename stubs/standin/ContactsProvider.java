/*
 * Stands in for the phone's contacts provider, which Robolectric lacks. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 *
 * It keeps raw contacts and their data rows in SQLite, one contact per raw contact (contact _id =
 * raw contact _id), and answers what ContactsPersonUtils asks:
 * - raw_contacts: insert (account_name, account_type), query (_id, contact_id, display_name,
 *   sort_key, deleted), update, delete (also drops the contact's data rows);
 * - data: insert, query, update, delete; columns raw_contact_id, mimetype, data1..data15,
 *   data_sync1, is_primary, is_super_primary; a query also gives contact_id, display_name, sort_key;
 * - data/phones and data/emails: query of the data rows of that mimetype;
 * - contacts: query (_id, display_name, sort_key), update and delete.
 * A contact's display_name is the data1 (DISPLAY_NAME) of its first StructuredName row; its sort
 * key is that name in pinyin (Pinyin4jUtil), other characters kept. applyBatch runs in one
 * transaction.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.lanvania.contact.utils.Pinyin4jUtil;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String[] PATHS = { "contacts", "raw_contacts", "data", "data/phones", "data/emails" };
	private static final String[] VIEWS = { "contacts", "raw", "vdata", "vdata", "vdata" };
	private static final String[] TABLES = { "raw_contacts", "raw_contacts", "data", null, null };
	private static final String[] MIMES = { null, null, null, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
	static {
		for (int i = 0; i < PATHS.length; i++) {
			MATCHER.addURI(ContactsContract.AUTHORITY, PATHS[i], i);
		}
	}
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String data = "";
				for (int i = 1; i <= 15; i++) {
					data += ", data" + i + " TEXT";
				}
				db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " display_name TEXT, sort_key TEXT COLLATE NOCASE, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
						+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_sync1 TEXT" + data + ")");
				db.execSQL("CREATE VIEW raw AS SELECT *, _id AS contact_id FROM raw_contacts");
				db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, sort_key FROM raw_contacts WHERE deleted=0");
				db.execSQL("CREATE VIEW vdata AS SELECT data.*, raw_contact_id AS contact_id, display_name, sort_key"
						+ " FROM data JOIN raw_contacts r ON r._id=raw_contact_id WHERE deleted=0");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri, boolean write) {
		int m = MATCHER.match(uri);
		if (m < 0 || write && TABLES[m] == null) {
			throw new IllegalArgumentException("not supported: " + uri);
		}
		return m;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		int m = match(uri, false);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(VIEWS[m]);
		if (MIMES[m] != null) {
			qb.appendWhere("mimetype='" + MIMES[m] + "'");
		}
		return qb.query(helper.getReadableDatabase(), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = match(uri, true);
		if (m == 0) {
			throw new IllegalArgumentException("not supported: " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// Unlike the platform provider, no write here notifies content observers, and query
		// cursors get no notification URI.
		long id = db.insertOrThrow(TABLES[m], "_id", values);
		if (m == 2 && StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
			names(db, "_id=" + values.getAsLong("raw_contact_id"));
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int m = match(uri, true);
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.update(TABLES[m], values, selection, args);
		if (m == 2) {
			names(db, "1");
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int m = match(uri, true);
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.delete(TABLES[m], selection, args);
		db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
		if (m == 2) {
			names(db, "1");
		}
		return n;
	}

	/** Sets display_name and sort_key of the raw contacts matching where from their name rows. */
	private static void names(SQLiteDatabase db, String where) {
		Cursor c = db.rawQuery("SELECT _id, (SELECT data1 FROM data d WHERE d.raw_contact_id=r._id AND mimetype=? ORDER BY _id LIMIT 1)"
				+ " FROM raw_contacts r WHERE " + where, new String[] { StructuredName.CONTENT_ITEM_TYPE });
		while (c.moveToNext()) {
			String name = c.getString(1);
			ContentValues v = new ContentValues();
			v.put("display_name", name);
			v.put("sort_key", name == null ? null : Pinyin4jUtil.getPinYin(name));
			db.update("raw_contacts", v, "_id=" + c.getLong(0), null);
		}
		c.close();
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where the platform provider gives the MIME type for the URI.
		return null;
	}
}
