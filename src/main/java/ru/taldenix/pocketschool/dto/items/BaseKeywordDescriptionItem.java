/*
 * Base for index entries that pair a keyword with a description; InteractiveItem and TestItem
 * extend it.
 */
package ru.taldenix.pocketschool.dto.items;

/**
 * An index XML item named by keyWord whose folder is given by description.
 */
public class BaseKeywordDescriptionItem {
    public String keyWord;
    public String description;
}
