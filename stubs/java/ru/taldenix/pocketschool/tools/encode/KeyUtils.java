// Stand-in for the app's KeyUtils (ru.taldenix.pocketschool.tools.encode.KeyUtils). getDays reads
// the validity period (days) out of a book key; the key scheme is hidden and is not reproduced.
// This is a licence/expiry check and stays in force: the stand-in refuses EVERY key by throwing
// (MyLibFragment.prepareBookFile catches it and shows keyCheckFailed). It never returns a number.
package ru.taldenix.pocketschool.tools.encode;

public class KeyUtils {
    public static int getDays(String key) {
        throw new UnsupportedOperationException("Key check refused: the key scheme is not available");
    }
}
