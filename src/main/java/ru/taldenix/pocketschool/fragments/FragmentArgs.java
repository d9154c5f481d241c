/*
 * Holds string constants that fragments share to recognise special arguments; the class cannot be
 * instantiated.
 */
package ru.taldenix.pocketschool.fragments;

/**
 * Argument markers shared by fragments.
 */
public final class FragmentArgs {
    /**
     * Prefix of a PDF link to a page, "Страница:<part>_<page>"; the data follows it.
     */
    public static final String PAGE_LINK_PREFIX = "Страница:";

    private FragmentArgs() {
    }
}
