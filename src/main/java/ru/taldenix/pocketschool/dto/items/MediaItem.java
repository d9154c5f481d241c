/*
 * Plain holder for one media item's keyword, file path and type string.
 */
package ru.taldenix.pocketschool.dto.items;

/**
 * A multimedia item: type is IMAGE, SOUND or VIDEO (ANIMATION).
 */
public class MediaItem {
    public String keyword;
    public String path;
    public String type;
}
