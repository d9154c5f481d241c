/*
 * Lets an object produce a ContentProviderOperation that caches it, given a Context and the list
 * of pending operations.
 */
package ru.taldenix.pocketschool.db;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;

public interface CacheEntity {
    ContentProviderOperation saveToCache(Context context, ArrayList<ContentProviderOperation> ops);
}
