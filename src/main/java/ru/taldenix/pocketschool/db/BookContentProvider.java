package ru.taldenix.pocketschool.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import ru.taldenix.pocketschool.db.BookContract.Join;
import ru.taldenix.pocketschool.db.BookContract.RawQuery;
import ru.taldenix.pocketschool.db.BookContract.SqlEntity;

public class BookContentProvider extends ContentProvider {

	/**
	 * Codes: 0 for the wipe-out path, then 1 to 4 in the order the static block registers
	 * BookTable, UsersTable, BookmarksTable and NotesTable; an unknown URI gives NO_MATCH.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int MATCH_WIPE_OUT = 0;
	/**
	 * Maps each matcher code above 0 to its entity class; code 0 has no entry here.
	 */
	private static final SparseArray<Class<? extends BookContract.SqlEntity>> entities = new SparseArray<Class<? extends BookContract.SqlEntity>>();

	static {
		matcher.addURI(BookContract.AUTHORITY, BookContract.PATH_WIPE_OUT, MATCH_WIPE_OUT);
		match(BookContract.BookTable.class);
		match(BookContract.UsersTable.class);
		match(BookContract.BookmarksTable.class);
		match(BookContract.NotesTable.class);
	}

	private BookDBHelper db;
	private ContentResolver resolver;

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// The insert, update and delete calls made by apply use this same helper, so they run
		// inside the transaction begun here.
		final SQLiteDatabase db = this.db.getWritableDatabase();
		// A set, so a URI touched by several operations is notified once.
		final HashSet<Uri> notification = new HashSet<Uri>();
		try {
			db.beginTransaction();
			final int size = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[size];
			for (int i = 0; i < size; i++) {
				Uri uri = operations.get(i).getUri();
				notification.add(uri);
				// apply calls back into this provider; passing results lets a later operation
				// refer back to an earlier result by index.
				results[i] = operations.get(i).apply(this, results, i) ;
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			// Runs on failure too: without setTransactionSuccessful the transaction rolls back,
			// and every collected URI is still notified.
			db.endTransaction();
			for (final Uri uri : notification) {
				resolver.notifyChange(uri, null);
			}
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final int size = values.length;
		final SQLiteDatabase db = this.db.getWritableDatabase();
		db.beginTransaction();

		try {
			for (final ContentValues value : values) {
				// Passing false suppresses the per-row notification; one notification follows
				// after the transaction.
				insert(uri, value, false);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();

			// Skipped for an empty array or a skip-notify URI.
			if (0 != size && isNotifyEnabled(uri)) {
				resolver.notifyChange(uri, null);
			}
		}
		// Returns the number of values given, e.g. 3 for three rows, whatever each insert
		// returned.
		return size;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Any URI other than the wipe-out one is a table delete; a null selection removes every
		// row of that table.
		if (matcher.match(uri) != MATCH_WIPE_OUT) {
			final Class<? extends SqlEntity> entity = getSqlEntityClass(uri);
			final SQLiteDatabase db = this.db.getWritableDatabase();

			final String table = BookContract.getTableName(entity);
			final int result = db.delete(table, selection, selectionArgs);

			if (result > 0 && isNotifyEnabled(uri)) {
				resolver.notifyChange(uri, null);
			}

			return result;
		}
		// The helper is closed before its file is deleted; the next getWritableDatabase call
		// creates a new file and BookDBHelper.onCreate builds all tables again.
		db.close();
		if (getContext() != null) {
			getContext().deleteDatabase(BookContract.DATABASE);
		}
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		// For a BookTable URI this yields
		// vnd.android.cursor.item/vnd.ru.taldenix.pocketschool.BookTable.dir.
		StringBuilder result = new StringBuilder(
				"vnd.android.cursor.item/vnd.ru.taldenix.pocketschool.");
		
		Class<? extends SqlEntity> sqlEntityClass = getSqlEntityClass(uri);
		result.append(BookContract.getTableName(sqlEntityClass));
		result.append(".dir");
		return result.toString();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return insert(uri, values, isNotifyEnabled(uri));

	}

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		if (null != context) {
			db = new BookDBHelper(context);
			resolver = context.getContentResolver();
		}
		// Returns true even when no context was available, leaving db and resolver null.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final Class<? extends SqlEntity> entity = getSqlEntityClass(uri);
		Cursor result;
		
		// Raw-query entities supply their own SQL through public static QUERY, WHERE and ORDER_BY
		// fields; the projection is not used on this path.
		if (RawQuery.class.isAssignableFrom(entity)) {
			final String sql = RawQuery.getQueryString((Class) entity);
			String where = RawQuery.getWhereString((Class) entity);
			String order = RawQuery.getOrderByString((Class) entity);
			StringBuilder b = new StringBuilder(sql);
			// The entity's WHERE comes first and the caller's selection is ANDed to it: QUERY
			// SELECT * FROM T, WHERE a=1 and selection b=? give SELECT * FROM T WHERE a=1 AND b=?.
			if (where != null || !TextUtils.isEmpty(selection)) b.append(" WHERE ");
			if (where != null) {
			    b.append(where);
			    if (!TextUtils.isEmpty(selection)) {
				b.append(" AND ");
				b.append(selection);
			    }
			} else {
			    if (!TextUtils.isEmpty(selection)) {
				b.append(selection);
			    }
			}
			// An entity ORDER_BY replaces the caller's sortOrder instead of combining with it.
			if (order != null) {
			    b.append(" ORDER BY ");
			    b.append(order);
			} else {
			    if (sortOrder != null) {
				b.append(" ORDER BY ");
				b.append(sortOrder);
			    }
			}
			
			final SQLiteDatabase db = this.db.getReadableDatabase();

			result = db.rawQuery(b.toString(), selectionArgs);
		} else {
			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			// A join entity names its FROM clause in a static JOIN field; every other entity,
			// including the four registered tables, queries the table named after its class.
			if (Join.class.isAssignableFrom(entity)) {
				qb.setTables(Join.getJoinTable((Class) entity));
			} else {
				qb.setTables(BookContract.getTableName(entity));
			}

			final SQLiteDatabase db = this.db.getReadableDatabase();
			result = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
		}

		// Registers the cursor for changes on this URI, which the write methods signal through
		// notifyChange.
		if (isNotifyEnabled(uri)) {
			result.setNotificationUri(resolver, uri);
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final Class<? extends SqlEntity> entity = getSqlEntityClass(uri);

		final SQLiteDatabase db = this.db.getWritableDatabase();
		final String table = BookContract.getTableName(entity);
		// Returns the number of rows changed; observers hear of it only when at least one row
		// changed.
		final int result = db.update(table, values, selection, selectionArgs);

		if (result > 0 && isNotifyEnabled(uri)) {
			resolver.notifyChange(uri, null);
		}

		return result;
	}

	/**
	 * A missing or empty parameter gives CONFLICT_NONE. A non-numeric value throws
	 * NumberFormatException.
	 */
	private int getConflictAlgorithm(Uri uri) {
		String conflict = uri
				.getQueryParameter(BookContract.QUERY_PARAM_CONFLICT_ALGORITHM);
		return TextUtils.isEmpty(conflict) ? SQLiteDatabase.CONFLICT_NONE : Integer.parseInt(conflict);
	}

	/**
	 * Returns null for an unmatched URI and for the wipe-out URI, since neither code has an entry
	 * in entities.
	 */
	private Class<? extends SqlEntity> getSqlEntityClass(Uri uri) {
		final int code = matcher.match(uri);
		return entities.get(code);
	}

	private Uri insert(Uri uri, ContentValues values, boolean notifyChange) {
		final Class<? extends SqlEntity> entity = getSqlEntityClass(uri);

		// Only plain tables accept inserts; raw-query, join and other entities fall through to the
		// exception.
		if (BookContract.Table.class.isAssignableFrom(entity)) {
			final SQLiteDatabase db = this.db.getWritableDatabase();
			final String table = BookContract.getTableName(entity);

			// The conflict algorithm comes from the URI; the default from BookContract.contentUri
			// is CONFLICT_REPLACE, so a row clashing on a UNIQUE column replaces the old one.
			final long rowId = db.insertWithOnConflict(table, null, values,
					getConflictAlgorithm(uri));
			if (-1 != rowId) {
				if (notifyChange) {
					resolver.notifyChange(uri, null);
				}
			}

			// When the insert fails, rowId is -1, so the returned URI ends in -1 and no
			// notification is sent.
			return ContentUris.withAppendedId(uri, rowId);
		}

		throw new RuntimeException("Cannot insert!");
	}

	private boolean isNotifyEnabled(Uri uri) {
		final String fragment = uri.getFragment();
		// A URI with no fragment gives null here, which keeps notifications on.
		return !BookContract._FRAGMENT_NO_NOTIFY.equals(fragment);
	}

	private static void match(Class<? extends SqlEntity> table) {
		// Codes start at 1 because 0 belongs to the wipe-out path: the first call sees size 0 and
		// uses 1. The path is the class simple name, as in BookContract.getTableName and
		// contentUri, so class name, table name and URI path stay the same string.
		final int code = entities.size() + 1;
		matcher.addURI(BookContract.AUTHORITY, table.getSimpleName(), code);
		entities.put(code, table);
	}
}
