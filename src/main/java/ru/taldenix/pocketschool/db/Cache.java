/*
 * Saves CacheEntity objects through the provider by having each entity add
 * ContentProviderOperations to a list and applying that list as one batch on
 * BookContract.AUTHORITY. The provider runs a batch in a single transaction, so all of its
 * operations commit or roll back together.
 */
package ru.taldenix.pocketschool.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

public class Cache {

	/**
	 * @return Uri результата операции, возвращённой cache entity, либо
	 *         <b>null</b>, если такой операции нет.
	 * @throws OperationApplicationException
	 * @throws RemoteException
	 */
	public static Uri saveToCache(Context context, CacheEntity entity)
			throws OperationApplicationException, RemoteException {
		Uri uri = null;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation op = entity.saveToCache(context, operations);
		ContentProviderResult[] results = context.getContentResolver().applyBatch(
				BookContract.AUTHORITY, operations);
		// Results come back in the same order as operations, so the op's index picks its result;
		// for an insert, that result's uri ends with the new row id.
		if (op != null && operations.contains(op)) {
			uri = results[operations.indexOf(op)].uri;
		}
		return uri;
	}

	public static void saveList(Context context, CacheEntity[] list)
			throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (CacheEntity entity : list) {
			entity.saveToCache(context, operations);
		}
		context.getContentResolver().applyBatch(BookContract.AUTHORITY, operations);
	}
}
