/*
 * Compile-time aliases of dimension resource ids. One name differs from its resource:
 * bottom_menu_height points at the toolbar height, so changing toolbarHeight also changes the
 * bottom menu. StoreActivity sizes its drawer with drawerWidthCompact or drawerWidth, chosen by
 * the short-menu flag.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Dimensions by the names the screens use: aliases of R.dimen.
 */
public final class DimenRes {
    public static final int bottom_menu_height = R.dimen.toolbarHeight;
    public static final int cellMargin = R.dimen.cellMargin;
    public static final int cellMarginLarge = R.dimen.cellMarginLarge;
    public static final int cellMarginTopLarge = R.dimen.cellMarginTopLarge;
    public static final int confirmDialogWidth = R.dimen.confirmDialogWidth;
    public static final int dialogTextPadding = R.dimen.dialogTextPadding;
    public static final int dialogWidth = R.dimen.dialogWidth;
    public static final int drawerBottomMargin = R.dimen.drawerBottomMargin;
    public static final int drawerWidth = R.dimen.drawerWidth;
    public static final int drawerWidthCompact = R.dimen.drawerWidthCompact;
    public static final int popupOffset = R.dimen.popupOffset;
    public static final int profile_scroll_offset = R.dimen.profile_scroll_offset;
}
