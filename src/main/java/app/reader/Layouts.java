/*
 * Compile-time aliases of layout resource ids, one per layout. StoreActivity inflates
 * activityStore for its screen and menuItem for each side-menu row, and WebActivity inflates
 * activityWeb. Most aliases are camelCase forms of the resource names, but a few keep the
 * snake_case spelling, such as fragment_multimedia, fragment_profile_edit and item_table. Callers
 * must use each alias exactly as it is spelled here.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Layouts by the names the screens use: aliases of R.layout.
 */
public final class Layouts {
    public static final int audioDialog = R.layout.audio_dialog;
    /**
     * activityLogin and activityLoginLarge are separate ids, so the code that inflates the login
     * screen must choose one itself.
     */
    public static final int activityLogin = R.layout.activity_login;
    public static final int activityLoginLarge = R.layout.activity_login_large;
    public static final int activityMainBook = R.layout.activity_main_book;
    public static final int activityNote = R.layout.activity_note;
    public static final int activityStore = R.layout.activity_store;
    public static final int activityWeb = R.layout.activity_web;
    public static final int blank = R.layout.blank;
    /**
     * Three bookActivation variants exist for landscape, large and portrait. As with the login
     * pair, the choice among them is made in code.
     */
    public static final int bookActivationLandscape = R.layout.book_activation_landscape;
    public static final int bookActivationLarge = R.layout.book_activation_large;
    public static final int bookActivationPortrait = R.layout.book_activation_portrait;
    public static final int bookItem = R.layout.book_item;
    public static final int bookItemLarge = R.layout.book_item_large;
    public static final int confirmDialog = R.layout.confirm_dialog;
    public static final int dialogTextLayout = R.layout.dialog_text_layout;
    public static final int dictionaryDialog = R.layout.dictionary_dialog;
    public static final int fragmentBookmarks = R.layout.fragment_bookmarks;
    public static final int fragmentMyLib = R.layout.fragment_my_lib;
    public static final int fragmentWebHelp = R.layout.fragment_web_help;
    public static final int fragment_multimedia = R.layout.fragment_multimedia;
    /**
     * StoreActivity passes the current orientation to ProfileEditFragment.newInstance and rebuilds
     * the profile after every rotation. This pair offers a default form and a land form.
     */
    public static final int fragment_profile_edit = R.layout.fragment_profile_edit;
    public static final int fragment_profile_edit_land = R.layout.fragment_profile_edit_land;
    public static final int fragment_tables = R.layout.fragment_tables;
    public static final int groupHeaderItem = R.layout.group_header_item;
    public static final int groupTitle = R.layout.group_title;
    public static final int groupingMenu = R.layout.grouping_menu;
    /**
     * headerCompact, headerLarge and headerSmall are likewise distinct ids to choose from.
     */
    public static final int headerCompact = R.layout.header_compact;
    public static final int headerLarge = R.layout.header_large;
    public static final int headerSmall = R.layout.header_small;
    public static final int imageDialogLayout = R.layout.image_dialog_layout;
    public static final int itemBookmark = R.layout.item_bookmark;
    public static final int item_table = R.layout.item_table;
    public static final int keywordItem = R.layout.keyword_item;
    public static final int loginDialog = R.layout.login_dialog;
    public static final int messageDialog = R.layout.message_dialog;
    public static final int menuItem = R.layout.menu_item;
    public static final int moreButton = R.layout.more_button;
    public static final int noteItem = R.layout.note_item;
    public static final int notesList = R.layout.notes_list;
    /**
     * The options layouts come in landscape, large and portrait forms. StoreActivity passes the
     * orientation to OptionsFragment and builds the settings screen again on each rotation.
     */
    public static final int optionsLandscape = R.layout.options_landscape;
    public static final int optionsLarge = R.layout.options_large;
    public static final int optionsPortrait = R.layout.options_portrait;
    public static final int recyclerList = R.layout.recycler_list;
    public static final int sectionHeader = R.layout.section_header;
    public static final int sectionItem = R.layout.section_item;
    public static final int toastLayout = R.layout.toast_layout;
    public static final int videoDialog = R.layout.video_dialog;
    public static final int loadingDialog = R.layout.loading_dialog;
}
