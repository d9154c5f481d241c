/*
 * Defines the database schema and the URI scheme shared by the provider and BookDBHelper. Entity
 * classes sit under the SqlEntity marker. Table subclasses list columns as public String constants
 * paired with package-private _SQL_<FIELD>_TYPE constants, which BookDBHelper reads by reflection
 * to build CREATE TABLE statements. RawQuery and Join subclasses are read by the provider through
 * public static QUERY, WHERE, ORDER_BY or JOIN fields. Every table name and URI path is the entity
 * class's simple name, and the contentUri helpers build provider URIs carrying a conflict
 * algorithm as a query parameter and, in the no-notify variants, a skip-notify fragment.
 */
package ru.taldenix.pocketschool.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BookContract {

	/**
	 * Marker for anything the provider can map to a URI; it has no members.
	 */
	interface SqlEntity {

	}

	static class RawQuery implements SqlEntity {

		/**
		 * WHERE and ORDER_BY are optional: a missing field, or any other reflection failure, gives
		 * null, which the provider treats as no clause.
		 */
		static String getOrderByString(Class<? extends RawQuery> entity) {
			try {
				return (String) entity.getField("ORDER_BY").get(null);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * QUERY is required; without it the reflection failure surfaces as a RuntimeException.
		 */
		static String getQueryString(Class<? extends RawQuery> entity) {
			try {
				return (String) entity.getField("QUERY").get(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		static String getWhereString(Class<? extends RawQuery> entity) {
			try {
				return (String) entity.getField("WHERE").get(null);
			} catch (Exception e) {
				return null;
			}
		}
	}

	static class Join implements SqlEntity {

		/**
		 * The value goes to SQLiteQueryBuilder.setTables, so it is the text after FROM; a missing
		 * JOIN field throws RuntimeException.
		 */
		static String getJoinTable(Class<? extends Join> entity) {
			try {
				return (String) entity.getField("JOIN").get(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Marks real tables: only these are created by BookDBHelper and accept provider inserts.
	 */
	static class Table implements SqlEntity {

	}

	static class View implements SqlEntity {

	}

	/**
	 * Each public String constant becomes one column named by the constant's value; its type comes
	 * from the _SQL_<FIELD>_TYPE constant found by field name, so ID reads _SQL_ID_TYPE and yields
	 * _id INTEGER PRIMARY KEY AUTOINCREMENT.
	 */
	public static final class BookTable extends Table {

		public static final String BOOK_ID = "BOOK_ID";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String ID = "_id";
		public static final String SHORT_NAME = "SHORT_NAME";
		public static final String KEY = "KEY";
		public static final String BOOK_NAME = "BOOK_NAME";
		public static final String AUTHOR = "AUTHOR";
		public static final String IMAGE = "IMAGE";
		public static final String CATEGORY = "CATEGORY";
		public static final String CLASS = "CLASS";
		public static final String EDITION = "EDITION";
		public static final String ASSEMBLY = "ASSEMBLY";
		public static final String ASSEMBLY_DATE = "ASSEMBLY_DATE";
		public static final String PAGE_QUANTITY = "PAGE_QUANTITY";
		public static final String BOOK_CODE = "BOOK_CODE";
		public static final String DATE = "DATE";
		/**
		 * The version 5 upgrade step adds this column to version 4 databases, using
		 * _SQL_USER_TOKEN_TYPE for its type.
		 */
		public static final String USER_TOKEN = "USER_TOKEN";

		/**
		 * Сколько раз можно использовать книгу.
		 */
		public static final String ACTIVATIONS_LEFT = "ACTIVATIONS_LEFT";

		public static final String ACTIVATIONS_MAX = "ACTIVATIONS_MAX";

		public static final String ACTIVATION_DATE_LOCAL = "ACTIVATION_DATE_LOCAL";

		/**
		 * Количество часов на которое открыта книга.
		 */
		public static final String ACTIVATIONS_TIME_HOUR = "ACTIVATIONS_TIME_HOUR";

		public static final String DEACTIVATIONS_LEFT = "DEACTIVATIONS_LEFT";

		public static final String DEACTIVATIONS_MAX = "DEACTIVATIONS_MAX";

		public static final String DEACTIVATIONS_TIME_HOUR = "DEACTIVATIONS_TIME_HOUR";
		public static final String URL = "URL";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String LAST_OPENED_PAGE = "LAST_OPENED_PAGE";
		public static final String PAGES = "PAGES";
		public static final String DOWNLOADED = "DOWNLOADED";

		/**
		 * The leading underscore keeps these out of the column list, since BookDBHelper skips such
		 * fields and getFields returns only public ones.
		 */
		static final String _SQL_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
		/**
		 * Joining the padded type constants gives " INTEGER   UNIQUE "; with the default
		 * CONFLICT_REPLACE, inserting a book with an existing UNIQUE_ID replaces that row.
		 */
		static final String _SQL_UNIQUE_ID_TYPE = _TYPE_INTEGER + " " + _TYPE_UNIQUE;
		static final String _SQL_SHORT_NAME_TYPE = _TYPE_TEXT;
		static final String _SQL_KEY_TYPE = _TYPE_TEXT;
		static final String _SQL_BOOK_NAME_TYPE = _TYPE_TEXT;
		static final String _SQL_BOOK_ID_TYPE = _TYPE_INTEGER;
		static final String _SQL_AUTHOR_TYPE = _TYPE_TEXT;
		static final String _SQL_IMAGE_TYPE = _TYPE_TEXT;
		static final String _SQL_CATEGORY_TYPE = _TYPE_TEXT;
		static final String _SQL_CLASS_TYPE = _TYPE_TEXT;
		static final String _SQL_EDITION_TYPE = _TYPE_INTEGER;
		static final String _SQL_ASSEMBLY_TYPE = _TYPE_TEXT;
		static final String _SQL_ASSEMBLY_DATE_TYPE = _TYPE_TEXT;
		static final String _SQL_PAGE_QUANTITY_TYPE = _TYPE_INTEGER;
		static final String _SQL_BOOK_CODE_TYPE = _TYPE_INTEGER;
		static final String _SQL_DATE_TYPE = _TYPE_INTEGER;
		static final String _SQL_USER_TOKEN_TYPE = _TYPE_TEXT;
		static final String _SQL_ACTIVATIONS_LEFT_TYPE = _TYPE_INTEGER;
		static final String _SQL_ACTIVATIONS_MAX_TYPE = _TYPE_INTEGER;
		static final String _SQL_ACTIVATION_DATE_LOCAL_TYPE = _TYPE_INTEGER;
		static final String _SQL_ACTIVATIONS_TIME_HOUR_TYPE = _TYPE_INTEGER;
		static final String _SQL_DEACTIVATIONS_LEFT_TYPE = _TYPE_INTEGER;
		static final String _SQL_DEACTIVATIONS_MAX_TYPE = _TYPE_INTEGER;
		static final String _SQL_DEACTIVATIONS_TIME_HOUR_TYPE = _TYPE_INTEGER;
		static final String _SQL_URL_TYPE = _TYPE_TEXT;
		static final String _SQL_DESCRIPTION_TYPE = _TYPE_TEXT;
		static final String _SQL_LAST_OPENED_PAGE_TYPE = _TYPE_INTEGER;
		static final String _SQL_PAGES_TYPE = _TYPE_TEXT;
		static final String _SQL_DOWNLOADED_TYPE = _TYPE_TEXT;

	}

	public static final class UsersTable extends Table {

		public static final String ID = "_id";
		public static final String PASS = "PASS";
		public static final String LOCAL_IMAGE_PATH = "LOCAL_IMAGE_PATH";
		public static final String USER_NAME = "USER_NAME";
		public static final String USER_NAME1 = "USER_NAME1";
		public static final String USER_NAME2 = "USER_NAME2";
		public static final String USER_NAME3 = "USER_NAME3";

		static final String _SQL_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
		/**
		 * USER_NAME is UNIQUE, so through a CONFLICT_REPLACE URI a second insert for the same name
		 * replaces the earlier user row.
		 */
		static final String _SQL_USER_NAME_TYPE = _TYPE_TEXT + " " + _TYPE_UNIQUE;
		static final String _SQL_PASS_TYPE = _TYPE_TEXT;
		static final String _SQL_LOCAL_IMAGE_PATH_TYPE = _TYPE_TEXT;
		static final String _SQL_USER_NAME1_TYPE = _TYPE_TEXT;
		static final String _SQL_USER_NAME2_TYPE = _TYPE_TEXT;
		static final String _SQL_USER_NAME3_TYPE = _TYPE_TEXT;
	}

	public static final class BookmarksTable extends Table {

		public static final String ID = "_id";
		public static final String USER_NAME = "USER_NAME";
		public static final String BOOK_NAME = "BOOK_NAME";
		public static final String TYPE = "TYPE";
		public static final String BOOK_PART = "BOOK_PART";
		public static final String PAGE_NUMBER = "PAGE_NUMBER";
		public static final String BOOKMARK_ID = "BOOKMARK_ID";
		public static final String TITLE = "TITLE";
		public static final String DESCRIPTION = "DESCRIPTION";

		static final String _SQL_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
		static final String _SQL_USER_NAME_TYPE = _TYPE_TEXT;
		static final String _SQL_BOOK_NAME_TYPE = _TYPE_TEXT;
		static final String _SQL_TYPE_TYPE = _TYPE_TEXT;
		static final String _SQL_BOOK_PART_TYPE = _TYPE_TEXT;
		static final String _SQL_PAGE_NUMBER_TYPE = _TYPE_INTEGER;
		/**
		 * BOOKMARK_ID is the only UNIQUE column, so re-saving a bookmark with the same id through
		 * a CONFLICT_REPLACE URI replaces it instead of adding a second row.
		 */
		static final String _SQL_BOOKMARK_ID_TYPE = _TYPE_TEXT + " " + _TYPE_UNIQUE;
		static final String _SQL_TITLE_TYPE = _TYPE_TEXT;
		static final String _SQL_DESCRIPTION_TYPE = _TYPE_TEXT;

	}

	public static final class NotesTable extends Table {

		public static final String ID = "_id";
		public static final String USER_NAME = "USER_NAME";
		public static final String BOOK_NAME = "BOOK_NAME";
		public static final String TITLE = "TITLE";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String NOTE_ID = "NOTE_ID";

		static final String _SQL_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
		static final String _SQL_USER_NAME_TYPE = _TYPE_TEXT;
		static final String _SQL_BOOK_NAME_TYPE = _TYPE_TEXT;
		static final String _SQL_TITLE_TYPE = _TYPE_TEXT;
		static final String _SQL_DESCRIPTION_TYPE = _TYPE_TEXT;
		/**
		 * NOTE_ID plays the same role for notes as BOOKMARK_ID does for bookmarks.
		 */
		static final String _SQL_NOTE_ID_TYPE = _TYPE_TEXT + " " + _TYPE_UNIQUE;

	}

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ BookContract.AUTHORITY);
	
	public static final String AUTHORITY = "ru.taldenix.pocketschool";

	public static final String DATABASE = "books.db";
	/**
	 * Raising this makes BookDBHelper.onUpgrade run with the old and new numbers; each upgrade
	 * step there is keyed to one version.
	 */
	static final int VERSION = 10;

	/**
	 * Set as the URI fragment, e.g. .../BookTable?sqlite.conflict=5#skip-notify; the provider then
	 * skips notifyChange and does not register query cursors for notification.
	 */
	static final String _FRAGMENT_NO_NOTIFY = "skip-notify";

	/**
	 * Its value is an SQLiteDatabase CONFLICT_* int written as decimal text, which the provider
	 * reads back with Integer.parseInt.
	 */
	static final String QUERY_PARAM_CONFLICT_ALGORITHM = "sqlite.conflict";

	private static final String _PK_AUTOINCREMENT = "INTEGER PRIMARY KEY AUTOINCREMENT";
	/**
	 * Padded with spaces on both sides so they can be concatenated with no separator.
	 */
	private static final String _TYPE_TEXT = " TEXT ";
	private static final String _TYPE_INTEGER = " INTEGER ";
	private static final String _TYPE_NOT_NULL = " NOT NULL ";
	private static final String _TYPE_REAL = " REAL ";
	private static final String _TYPE_UNIQUE = " UNIQUE ";

	/**
	 * appendEncodedPath keeps the slash, so the URI has the two segments _wipe_ and _out_ that the
	 * provider's matcher registers as code 0.
	 */
	public static final Uri URI_WIPE_OUT_DATABASE = CONTENT_URI.buildUpon()
			.appendEncodedPath(BookContract.PATH_WIPE_OUT).build();

	static final String _ID = "_id";

	static final String PATH_WIPE_OUT = "_wipe_/_out_";

	/**
	 * Only static members are used, so no instance is needed.
	 */
	private BookContract() {
	}

	public static Uri contentUri(Class<? extends SqlEntity> entity,
			int conflictAlgorithm, String... pathSegments) {
		final Uri.Builder builder = CONTENT_URI.buildUpon().appendPath(
				entity.getSimpleName());
		for (final String path : pathSegments) {
			builder.appendPath(path);
		}

		final String conflict = Integer.toString(conflictAlgorithm);
		builder.appendQueryParameter(QUERY_PARAM_CONFLICT_ALGORITHM, conflict);

		return builder.build();
	}

	/**
	 * Defaults to CONFLICT_REPLACE (5), so inserts through these URIs overwrite rows that clash on
	 * a UNIQUE column.
	 */
	public static Uri contentUri(Class<? extends SqlEntity> entity,
			String... pathSegments) {
		return contentUri(entity, SQLiteDatabase.CONFLICT_REPLACE, pathSegments);
	}


	/**
	 * Same default conflict algorithm as contentUri, plus the skip-notify fragment.
	 */
	public static Uri contentUriNoNotify(Class<? extends SqlEntity> entity) {
		return contentUriNoNotify(entity.getSimpleName(),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static Uri contentUriNoNotify(Class<? extends SqlEntity> entity,
			int conflictAlgorithm) {
		return contentUriNoNotify(entity.getSimpleName(), conflictAlgorithm);
	}

	/**
	 * table must equal an entity's simple name for the provider to match it; no extra path
	 * segments are added here.
	 */
	public static Uri contentUriNoNotify(String table, int conflictAlgorithm) {
		final String conflict = Integer.toString(conflictAlgorithm);
		final Uri.Builder builder = CONTENT_URI.buildUpon().appendPath(table)
				.fragment(_FRAGMENT_NO_NOTIFY);
		builder.appendQueryParameter(QUERY_PARAM_CONFLICT_ALGORITHM, conflict);
		return builder.build();
	}

	/**
	 * The provider and BookDBHelper both name tables this way, so renaming an entity class also
	 * renames its table and URI path.
	 */
	public static String getTableName(Class<? extends SqlEntity> entity) {
		return entity.getSimpleName();
	}
}
