/*
 * Holds one menu entry's id, name and icon resources, plus view fields that stay null until the
 * menu's views are bound.
 */
package ru.taldenix.pocketschool.dto;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An entry of the book menu. The views are bound by MainBookActivity when the menu is built.
 */
public class MenuItem {
    public int id;
    public int nameResId;
    public int iconResId;
    public ImageView icon;
    public TextView labelView;
    public View container;

    public MenuItem(int id, int nameResId, int iconResId) {
        this.id = id;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }
}
