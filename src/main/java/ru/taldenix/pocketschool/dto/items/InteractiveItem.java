/*
 * Interactive index entry holding just the inherited keyword and description fields.
 */
package ru.taldenix.pocketschool.dto.items;

public class InteractiveItem extends BaseKeywordDescriptionItem {
}
