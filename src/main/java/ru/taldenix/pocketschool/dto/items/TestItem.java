/*
 * Test index entry carrying only the inherited keyword and description fields.
 */
package ru.taldenix.pocketschool.dto.items;

public class TestItem extends BaseKeywordDescriptionItem {
}
