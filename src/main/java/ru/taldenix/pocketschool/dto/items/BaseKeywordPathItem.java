/*
 * Base for index entries pairing a keyword with a path; DictionaryItem and TableItem extend it
 * unchanged.
 */
package ru.taldenix.pocketschool.dto.items;

/**
 * An index XML item named by keyWord whose file is given by path.
 */
public class BaseKeywordPathItem {
    public String keyWord;
    public String path;
}
