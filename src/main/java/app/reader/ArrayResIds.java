/*
 * Aliases the choice list array id for use outside the R class.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Array resources: aliases of R.array.
 */
public final class ArrayResIds {
    public static final int CHOICE_ITEMS = R.array.choiceItems;
}
