/*
 * Table index entry: a keyword and a path from BaseKeywordPathItem, nothing more.
 */
package ru.taldenix.pocketschool.dto.items;

public class TableItem extends BaseKeywordPathItem {
}
