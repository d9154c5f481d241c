/*
 * Aliases the exit animation id under a short name for app.reader code.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Animations: aliases of R.anim.
 */
public final class Anims {
    public static final int exit = R.anim.exit;
}
