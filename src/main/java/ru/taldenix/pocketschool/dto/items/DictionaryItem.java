/*
 * Dictionary index entry holding only the keyword and path inherited from BaseKeywordPathItem.
 */
package ru.taldenix.pocketschool.dto.items;

public class DictionaryItem extends BaseKeywordPathItem {
}
