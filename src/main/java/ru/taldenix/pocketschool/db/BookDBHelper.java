/*
 * Creates and upgrades the SQLite database behind the provider, generating every CREATE TABLE
 * statement by reflection over BookContract. getTables finds the Table subclasses declared in
 * BookContract, and getTableDDL turns each one's public column constants and _SQL_..._TYPE
 * constants into DDL. onCreate creates each such table in a new database. onUpgrade applies
 * version steps in ascending order, mostly by dropping and recreating a table, which discards its
 * rows.
 */
package ru.taldenix.pocketschool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.core.BookUtils;
import ru.taldenix.pocketschool.db.BookContract.BookTable;
import ru.taldenix.pocketschool.db.BookContract.BookmarksTable;
import ru.taldenix.pocketschool.db.BookContract.NotesTable;
import ru.taldenix.pocketschool.db.BookContract.Table;
import ru.taldenix.pocketschool.db.BookContract.UsersTable;

public class BookDBHelper extends SQLiteOpenHelper {

	private static final String TAG = BookDBHelper.class.getSimpleName();

	private List<Class<Table>> getTables() {
		List<Class<Table>> tables = new ArrayList<Class<Table>>();
		// getDeclaredClasses returns only classes nested in BookContract, and the Table base
		// itself is excluded, leaving the four concrete tables.
		Class<?>[] tmp = BookContract.class.getDeclaredClasses();
		for (int i = 0, l = tmp.length; i < l; i++) {
			if (Table.class.isAssignableFrom(tmp[i])
					&& !tmp[i].equals(Table.class)) {
				tables.add((Class<Table>) tmp[i]);
			}
		}
		return tables;
	}

	private String getTableDDL(Class<? extends Table> table, String name) {
		StringBuilder ddl = new StringBuilder(1024);
		ddl.append("create table ").append(name).append(" (");
		Field[] tmp;

		// getFields returns public fields only, in an order Java does not guarantee, so column
		// order in the DDL may differ from declaration order.
		tmp = table.getFields();
		for (int i = 0, l = tmp.length; i < l; i++) {
			// Names starting with an underscore are type or composite-key metadata, not columns.
			if (tmp[i].getName().startsWith("_")
					|| tmp[i].isAnnotationPresent(Deprecated.class)
					|| tmp[i].getName().startsWith("$")
					|| tmp[i].getName().equals("serialVersionUID")) {
				continue;
			}
			try {
				ddl.append(tmp[i].get(null));
			} catch (Exception e) {
			}
			try {
				// The type is looked up by the field's name, not its value: field ID with value
				// _id reads _SQL_ID_TYPE; a missing type constant falls back to TEXT.
				Field sqlType = table.getDeclaredField("_SQL_"
						+ tmp[i].getName() + "_TYPE");
				ddl.append(' ');
				ddl.append(sqlType.get(null));
			} catch (Exception e) {
				ddl.append(" TEXT");
			}
			ddl.append(',');
		}

		try {
			// Optional _PK_COMPOSITE and _UNIQUE_COMPOSITE constants add table constraints after
			// the columns; absent ones are skipped.
			Field composite = table.getDeclaredField("_PK_COMPOSITE");
			ddl.append("PRIMARY KEY(").append(composite.get(null)).append(")")
					.append(',');
		} catch (Exception e) {
		}
		try {
			Field composite = table.getDeclaredField("_UNIQUE_COMPOSITE");
			ddl.append("UNIQUE(").append(composite.get(null)).append(")")
					.append(',');
		} catch (Exception e) {
		}
		// Removes the comma after the last column or constraint before closing the parenthesis.
		ddl.setLength(ddl.length() - 1);
		ddl.append(')');
		BookUtils.log(TAG, "DDL for " + table.getSimpleName() + ": " + ddl);
		return ddl.toString();
	}

	private String getTableDDL(Class<? extends Table> table) {
		return getTableDDL(table, BookContract.getTableName(table));
	}

	public BookDBHelper(Context context) {
		super(context, BookContract.DATABASE, null, BookContract.VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates every table in its current form; no upgrade step runs for a new database.
		List<Class<Table>> tables = getTables();
		int size = tables.size();
		for (int i = 0; i < size; i++) {
			db.execSQL(getTableDDL(tables.get(i)));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs when the upgrade crosses its version, in order; e.g. 6 to 10 runs step 7
		// (BookmarksTable), 8 (BookTable), 9 (UsersTable) and 10 (NotesTable).
		if (newVersion >= 2 && oldVersion < 2) {
			String table = BookContract.getTableName(BookTable.class);
			db.execSQL("drop table " + table);
			db.execSQL(getTableDDL(BookTable.class));
		}
		if (newVersion >= 3 && oldVersion < 3) {
			String table = BookContract.getTableName(BookTable.class);
			db.execSQL("drop table " + table);
			db.execSQL(getTableDDL(BookTable.class));
		}
		if (newVersion >= 4 && oldVersion < 4) {
			String table = BookContract.getTableName(BookTable.class);
			db.execSQL("drop table " + table);
			db.execSQL(getTableDDL(BookTable.class));
		}
		// Steps 2-4 recreate the table with the current columns, token included, so only a
		// version 4 table gets the column added.
		if (newVersion >= 5 && oldVersion == 4) {
			String table = BookContract.getTableName(BookTable.class);
			db.execSQL(" alter table " + table + " add column "+ BookTable.USER_TOKEN+ " " + BookTable._SQL_USER_TOKEN_TYPE);
		}
		if (newVersion >= 6 && oldVersion < 6) {
			db.execSQL("drop table if exists "
					+ BookContract.getTableName(UsersTable.class));
			db.execSQL(getTableDDL(UsersTable.class));
		}
		if (newVersion >= 7 && oldVersion < 7) {
			db.execSQL("drop table if exists "
					+ BookContract.getTableName(BookmarksTable.class));
			db.execSQL(getTableDDL(BookmarksTable.class));
		}
		if (newVersion >= 8 && oldVersion < 8) {
			db.execSQL("drop table if exists "
					+ BookContract.getTableName(BookTable.class));
			db.execSQL(getTableDDL(BookTable.class));
		}
		if (newVersion >= 9 && oldVersion < 9) {
			db.execSQL("drop table if exists "
					+ BookContract.getTableName(UsersTable.class));
			db.execSQL(getTableDDL(UsersTable.class));
		}
		// Creates NotesTable without dropping it first.
		if (newVersion >= 10 && oldVersion < 10) {
			db.execSQL(getTableDDL(NotesTable.class));
		}
	}
}
