/*
 * Aliases R.bool.largeScreen under the same name, outside the R class.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Boolean resources: aliases of R.bool.
 */
public final class Bools {
    public static final int largeScreen = R.bool.largeScreen;
}
