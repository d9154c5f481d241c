/*
 * Compile-time aliases of drawable resource ids, mostly camelCase forms of the snake_case resource
 * names. Several come in pairs of opposite states: bookDownloaded and bookNotDownloaded,
 * fullscreenEnter and fullscreenExit, iconActivate and iconDeactivate, iconModeOn and iconModeOff,
 * playButton and pauseButton. Renaming a drawable resource means changing only its line here, and
 * callers keep using the alias.
 */
package app.reader;

import ru.taldenix.pocketschool.R;

/**
 * Drawables by the names the screens use: aliases of R.drawable.
 */
public final class Drawables {
    public static final int bookDownloaded = R.drawable.book_downloaded;
    public static final int bookNotDownloaded = R.drawable.book_not_downloaded;
    public static final int fullscreenEnter = R.drawable.fullscreen_enter;
    public static final int fullscreenExit = R.drawable.fullscreen_exit;
    public static final int icAbout = R.drawable.ic_about;
    public static final int icBookmarks = R.drawable.ic_bookmarks;
    public static final int icContents = R.drawable.ic_contents;
    public static final int icInstruction = R.drawable.ic_instruction;
    public static final int icInteractive = R.drawable.ic_interactive;
    public static final int icMultimedia = R.drawable.ic_multimedia;
    public static final int icNativeBook = R.drawable.ic_native_book;
    public static final int icNotes = R.drawable.ic_notes;
    public static final int icPdf = R.drawable.ic_pdf;
    public static final int icTests = R.drawable.ic_tests;
    public static final int icTextbook = R.drawable.ic_textbook;
    public static final int icWorkbook = R.drawable.ic_workbook;
    public static final int iconActivate = R.drawable.icon_activate;
    public static final int iconDeactivate = R.drawable.icon_deactivate;
    public static final int iconModeOff = R.drawable.icon_mode_off;
    public static final int iconModeOn = R.drawable.icon_mode_on;
    public static final int imageIcon = R.drawable.image_icon;
    public static final int pauseButton = R.drawable.pause_button;
    public static final int playButton = R.drawable.play_button;
    public static final int soundIcon = R.drawable.sound_icon;
    public static final int videoIcon = R.drawable.video_icon;
}
