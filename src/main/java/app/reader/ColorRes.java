/*
 * Compile-time aliases of colour resource ids. Several names share one id: collapsedTitle and
 * titleCollapsed are the same colour, as are expandedTitle and titleExpanded. search_arrow_active
 * reuses the highlight colour.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Colours by the names the screens use: aliases of R.color.
 */
public final class ColorRes {
    public static final int collapsedTitle = R.color.titleCollapsed;
    public static final int expandedTitle = R.color.titleExpanded;
    public static final int menuItemNormal = R.color.menuItemNormal;
    public static final int menuItemSelected = R.color.menuItemSelected;
    public static final int search_arrow_active = R.color.highlightColor;
    public static final int titleCollapsed = R.color.titleCollapsed;
    public static final int titleExpanded = R.color.titleExpanded;
}
