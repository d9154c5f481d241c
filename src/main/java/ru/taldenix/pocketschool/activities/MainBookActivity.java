/*
 * Runs the reading screen for one book. A side drawer lists menu entries chosen by substrings of
 * the current book name. Choosing an entry either has the BookPresenter open a textbook or
 * workbook part in contentContainer, or puts a section fragment into that same container, so
 * currentFragment is null exactly while the presenter's page is meant to be shown. Page moves are
 * recorded in BookHistoryManager or BookUndoManager, chosen by ConfigXmlReader's fullBack flag,
 * and Back walks that record before leaving. onCreate must find the book and views first, then
 * build the header (updateState) and the menu (refreshContent), and only then restore the last
 * section or open the last book part.
 */
package ru.taldenix.pocketschool.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.bookmarks.BackNavigable;
import app.bookmarks.BookmarksFragment;
import app.bookmarks.InteractiveListFragment;
import app.bookmarks.NotesFragment;
import app.bookmarks.TestListFragment;
import app.core.AppPrefs;
import app.core.BookUtils;
import app.listeners.LayoutRefreshListener;
import app.reader.BookHistoryManager;
import app.reader.BookPresenter;
import app.reader.BookUndoManager;
import app.reader.ColorRes;
import app.reader.DimenRes;
import app.reader.Drawables;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.dto.MenuItem;
import ru.taldenix.pocketschool.dto.User;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.fragments.BaseFragment;
import ru.taldenix.pocketschool.fragments.MultimediaFragment;
import ru.taldenix.pocketschool.fragments.PdfReaderFragment;
import ru.taldenix.pocketschool.fragments.ProfileEditFragment;
import ru.taldenix.pocketschool.fragments.TableOfContentsFragment;
import ru.taldenix.pocketschool.tools.ConfigXmlReader;
import ru.taldenix.pocketschool.tools.XMLParseHelper;
import ru.taldenix.pocketschool.tools.ZipBookUtils;
import ru.taldenix.pocketschool.widgets.SoundLayout;

public class MainBookActivity extends BaseActivity {

    public static final String TAG = MainBookActivity.class.getSimpleName();

    private ViewGroup menuContainer;
    private FrameLayout headerContainer;
    private View headerLine;
    private FrameLayout pageContainer;
    private View menuOverlay;
    private LinearLayout menuLayout;
    private View drawerContent;
    private DrawerLayout drawerLayout;
    private View toggleButton;
    /**
     * Null while a book part from the presenter is the content, and set when a section fragment
     * replaces it. onBackPressed and onConfigurationChanged branch on this.
     */
    private BaseFragment currentFragment = null;

    private Book currentBook;
    /**
     * Created in onCreate and handed to both history managers, so all page navigation goes through
     * this single presenter.
     */
    private BookPresenter bookView;
    public DialogFragment activeDialog;

    /**
     * Refreshed on rotation only while no section fragment is shown. The secondary listener is
     * also cleared by clearActiveState.
     */
    private LayoutRefreshListener primaryConfigListener;
    private LayoutRefreshListener secondaryConfigListener;
    private LayoutRefreshListener tertiaryConfigListener;

    /**
     * Holds the entries from menuItemDefinitions chosen for the current book, in display order.
     * The same MenuItem instances are reused, and refreshContent writes their view references each
     * time it rebuilds the menu.
     */
    private ArrayList menuItems = new ArrayList<MenuItem>();
    /**
     * Indexed by position, not by id: addMenuItems(1) picks the textbook entry (id 1), and
     * addMenuItems(2) picks the workbook entry (id 4). Several positions share an id, so they open
     * the same section in selectMenuItem.
     */
    private final MenuItem[] menuItemDefinitions = new MenuItem[]{
            new MenuItem(3, StringResourceIds.menuContents, Drawables.icContents),
            new MenuItem(1, StringResourceIds.menuTextbook, Drawables.icTextbook),
            new MenuItem(4, StringResourceIds.menuWorkbook, Drawables.icWorkbook),
            new MenuItem(5, StringResourceIds.menuPdf, Drawables.icPdf),
            new MenuItem(6, StringResourceIds.menuMultimedia, Drawables.icMultimedia),
            new MenuItem(7, StringResourceIds.menuTests, Drawables.icTests),
            new MenuItem(8, StringResourceIds.menuInteractive, Drawables.icInteractive),
            new MenuItem(9, StringResourceIds.menuNotes, Drawables.icNotes),
            new MenuItem(10, StringResourceIds.menuBookmarks, Drawables.icBookmarks),
            new MenuItem(11, StringResourceIds.menuInstruction, Drawables.icInstruction),
            new MenuItem(12, StringResourceIds.menuAbout, Drawables.icAbout),
            new MenuItem(16, StringResourceIds.menuNativeWord, Drawables.icNativeBook),
            new MenuItem(14, StringResourceIds.menuNativeCheck, Drawables.icNativeBook),
            new MenuItem(15, StringResourceIds.menuNativeTest, Drawables.icNativeBook),
            new MenuItem(1, StringResourceIds.menuTextbookVariant, Drawables.icTextbook),
            new MenuItem(4, StringResourceIds.menuWorkbookVariant, Drawables.icTextbook),
            new MenuItem(4, StringResourceIds.menuWorkbookExtra, Drawables.icTextbook),
            new MenuItem(1, StringResourceIds.menuTextbookExtra, Drawables.icTextbook),
            new MenuItem(17, StringResourceIds.menuLab, Drawables.icTextbook),
            new MenuItem(17, StringResourceIds.menuLabAuto, Drawables.icTextbook),
            new MenuItem(8, StringResourceIds.menuLabInteractive, Drawables.icInteractive),
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the system-wide configuration rather than this activity's resources, and
            // passes the orientation on so the profile fragment can lay itself out.
            int orientation = Resources.getSystem().getConfiguration().orientation;
            showOverlayFragment(orientation);
        }
    };

    /**
     * Walks the fragment manager's list from the end and returns the last non-null entry. It
     * returns null when the list is empty or every entry is null.
     */
    private Fragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            for (int i = fragments.size() - 1; i >= 0; i--)
                if (fragments.get(i) != null)
                    return fragments.get(i);
        }
        return null;
    }

    /**
     * Substring match on the book name. It uses the same codes as the s71–s98 branches in
     * refreshContent.
     */
    private boolean isSpecialBookId(String bookName) {
        if (bookName.contains("s71")) return true;
        if (bookName.contains("s72")) return true;
        if (bookName.contains("s91")) return true;
        if (bookName.contains("s73")) return true;
        if (bookName.contains("s92")) return true;
        if (bookName.contains("s97")) return true;
        if (bookName.contains("s98")) return true;
        return false;
    }

    /**
     * Closes the profile overlay, any active dialog and the current fragment before opening the
     * chosen section. Ids 11 and 12 open WebActivity, so the menu and the open section stay shown
     * for them. Id 5 keeps the menu container visible because the PDF reader takes over
     * menuContainer and menuOverlay.
     */
    private void selectMenuItem(int id) {
        BookUtils.log(TAG, "onMenuItemClicked, menuItemId: " + id);

        // The profile overlay sits on the back stack above the content, so popping it makes the
        // chosen section appear without it.
        if (getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG) != null) {
            getSupportFragmentManager().popBackStack();
        }

        // Ids 11 and 12 start a separate activity, so the reader and its menu stay as they are
        // underneath.
        if (id != 11 && id != 12) {
            menuContainer.setVisibility(View.GONE);
            menuOverlay.setVisibility(View.INVISIBLE);
        }

        // Undoes the hiding above for the PDF reader, which is then given menuContainer and
        // menuOverlay to control.
        if (id == 5) {
            menuContainer.setVisibility(View.VISIBLE);
            menuOverlay.setVisibility(View.INVISIBLE);
        }

        dismissActiveDialog();
        // Closing the current fragment before the switch lets it release its state. Ids 11 and 12
        // skip this, so the section is still there when the web page returns.
        if (currentFragment != null && id != 11 && id != 12) {
            currentFragment.close();
        }

        // for "s104" the interactive item opens the first interactive directly
        if (id == 8 && BookApplication.getInstance().currentBookName.contains("s104")) {
            openFirstInteractiveItem();
            return;
        }

        switch (id) {
            case 11:
                openWebPage("instruction/android/index.html", getString(StringResourceIds.menuInstruction));
                return;
            case 12:
                openWebPage("about/about.html", getString(StringResourceIds.menuAbout));
                return;
            // Every workbook-type id opens the "zbk" part in the presenter. currentFragment is
            // cleared so that loadBookPart has no fragment to remove and Back uses the page
            // history.
            case 4:
            case 14:
            case 16:
                currentFragment = null;
                openBookPart("zbk", -1);
                return;//skip running fragment after click, it will already run
            case 17:
                // The lab works are the book's interactive items.
                currentFragment = InteractiveListFragment.newInstance(false);
                showCurrentFragment();
                menuContainer.setVisibility(View.GONE);
                menuOverlay.setVisibility(View.INVISIBLE);
                return;//skip default behaviour
            case 5:
                PdfReaderFragment pdfReaderFragment = PdfReaderFragment.newInstance(BookApplication.getInstance().currentBookName);
                pdfReaderFragment.setupControls(menuContainer, menuOverlay);
                currentFragment = pdfReaderFragment;
                break;
            case 6:
                currentFragment = new MultimediaFragment();
                break;
            case 1:
                // These logins remember which textbook part was open last. When nothing is stored,
                // or the stored part is the workbook "zbk", they start at "ubk1". Any other stored
                // part is reopened as it is.
                if (isSpecialBookId(BookApplication.getInstance().currentBookName)) {
                    // Example: a stored "ubk3" reopens "ubk3", while a stored "zbk" or nothing
                    // stored opens "ubk1". Because loadBookPart saves the part it opens, this
                    // value follows the reader's last choice.
                    String lastBookPart = AppPrefs.getInstance(this).getLastOpenedBookPart(currentBook.bookUniqueID);
                    if ("ubk1".equals(lastBookPart)) {
                        openBookPart("ubk1", -1);
                    } else {
                        if (lastBookPart == null || "zbk".equals(lastBookPart)) {
                            lastBookPart = "ubk1";
                        }
                        openBookPart(lastBookPart, -1);
                    }
                } else {
                    openBookPart("ubk", -1);
                }
                // The book parts are shown by the presenter, not a fragment, so
                // showCurrentFragment must not run.
                return;
            case 3:
                currentFragment = new TableOfContentsFragment();
                break;
            case 10:
                currentFragment = new BookmarksFragment();
                break;
            case 7:
                currentFragment = new TestListFragment();
                break;
            case 9:
                currentFragment = new NotesFragment();
                break;
            case 8:
                currentFragment = InteractiveListFragment.newInstance(false);
                break;
            case 15:
                // The trainer drills the book's tests.
                currentFragment = new TestListFragment();
                break;
            default:
                break;
        }
        showCurrentFragment();
    }

    /**
     * Finds the first interactive item in the book's storage by parsing the interactive XML in the
     * way its detected type requires, then hands it to startInteractiveItem. If a list is empty,
     * null is passed on, and in landscape nothing opens.
     */
    private void openFirstInteractiveItem() {
        String interactiveXml = ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(interactiveXml);

        InteractiveItem requestItem = null;
        switch (type){//начинаем с проверки типа книго
            case TYPE_OLD: {
                ArrayList<InteractiveItem> itemList = XMLParseHelper.getInteractiveItems(BookApplication.getInstance().storage);
                if (itemList.size() > 0) {
                    requestItem = itemList.get(0);
                }
                startInteractiveItem(requestItem);
            }break;
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW: {
                ArrayList<InteractiveItem> items = XMLParseHelper.parseInteractiveContent(ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage));
                if (items.size() > 0) {
                    requestItem = items.get(0);
                }
                startInteractiveItem(requestItem);
            }
            break;
            case TYPE_FILE_SECTIONED_FLAT: {
                ArrayList<InteractiveItem> items = XMLParseHelper.parseInteractiveItems(interactiveXml);
                if (items.size() > 0) {
                    requestItem = items.get(0);
                }
                startInteractiveItem(requestItem);
            }
            break;
            case TYPE_FILE_SECTIONED: {
                Map<String, ArrayList<InteractiveItem>> sectionsItems = XMLParseHelper.parseInteractiveItemsByFolder(ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage));
                try {
                    // Takes the first item of whichever section the map's iterator yields first.
                    // An empty map or empty section throws, and the catch turns that into the
                    // no-info message.
                    ArrayList<InteractiveItem> firstSectionItems = sectionsItems.values().iterator().next();
                    InteractiveItem firstItem = firstSectionItems.get(0);
                    startInteractiveItem(firstItem);
                } catch (Exception e){
                    showMessage(StringResourceIds.noInfo);
                }

            }
            break;
        }
    }

    /**
     * Interactive items open only in landscape. In portrait a message asks the reader to rotate,
     * even when the item is null.
     */
    private void startInteractiveItem(InteractiveItem itemRequested) {
        if (BookUtils.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
                showMessage(StringResourceIds.selectTaskInLandscape);
        } else {
            if (itemRequested != null) {
                BookUtils.openInteractive(this, itemRequested);
            }
        }
    }

    /**
     * The extras ask WebActivity to read the page from the book zip at this path and to hide its
     * bookmark button.
     */
    private void openWebPage(String zipFilePath, String title) {
        BookUtils.log(TAG, "openWebActivityWithZipPath: " + zipFilePath);
        Intent webIntent = new Intent(this, WebActivity.class);
        webIntent.putExtra("PAGE_TITLE_KEY", title);
        webIntent.putExtra("ARG_PATH", zipFilePath);
        webIntent.putExtra("ARG_HIDE_BOOKMARK_BTN", true);
        webIntent.putExtra("ARG_USE_ZIP_STREAM", true);
        startActivity(webIntent);
    }

    /**
     * The fragment's simple class name serves as its tag. replace removes whatever else is in
     * contentContainer, including a profile overlay that was added there.
     */
    private void showCurrentFragment() {
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            String tag = currentFragment.getClass().getSimpleName();
            fm.beginTransaction().replace(IdRes.contentContainer, currentFragment, tag).commit();
            BookUtils.log(TAG, "Fragment selected: " + tag);
        } else BookUtils.log(TAG, "Error. Fragment is not created");
    }

    /**
     * Only small screens adjust: in landscape the drawer has no bottom margin and the landscape
     * menu panel is shown, and in portrait the margin is restored and that panel hidden. Large
     * screens keep their layout.
     */
    private void updateDrawerMargin(int orientation) {
        if (!BookApplication.isLargeScreen)
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((DrawerLayout.LayoutParams) drawerContent.getLayoutParams()).bottomMargin = 0;
                menuContainer.findViewById(IdRes.landscapeMenuPanel).setVisibility(View.VISIBLE);
            } else {
                ((DrawerLayout.LayoutParams) drawerContent.getLayoutParams()).bottomMargin = getResources().getDimensionPixelSize(DimenRes.drawerBottomMargin);
                menuContainer.findViewById(IdRes.landscapeMenuPanel).setVisibility(View.GONE);
            }
    }

    /**
     * Shows the profile fragment at most once: when it is already present, only the drawer closes.
     * Every menu highlight is cleared because no section is selected while the profile is open.
     */
    private void showOverlayFragment(int orientation) {
        if (getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG) == null) {
            updateSelection(-1, true);
            ProfileEditFragment profileFragment = ProfileEditFragment.newInstance(orientation);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(IdRes.contentContainer, profileFragment, ProfileEditFragment.TAG);
            // add with a back stack entry, not replace, keeps the section underneath, so Back, a
            // menu choice or a rotation can pop the profile and reveal that section again.
            transaction.addToBackStack(null);
            transaction.commit();

            menuContainer.setVisibility(View.GONE);
            menuOverlay.setVisibility(View.INVISIBLE);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContent);
        }
    }

    /**
     * Blocks menu and drawer input while a popup or dialog is open. clearActiveState turns them
     * back on.
     */
    private void disableMenu() {
        for (int i = 0; i < menuContainer.getChildCount(); i++)
            menuContainer.getChildAt(i).setEnabled(false);
        toggleButton.setEnabled(false);
    }

    /**
     * Takes array positions in menuItemDefinitions, not menu ids. A position past the end of the
     * array throws.
     */
    private void addMenuItems(int... positions) {
        for (int position : positions) menuItems.add(menuItemDefinitions[position]);
    }

    /**
     * Opens a part as a new navigation, so the move is recorded in the page history.
     */
    public void openBookPart(final String bookKey, final int startPage) {
        loadBookPart(bookKey, startPage, false);
    }

    /**
     * bookPart is a key such as "ubk", "ubk1" to "ubk4" or "zbk". startPage -1 means no specific
     * page. fromStack true skips all history recording.
     */
    public void loadBookPart(final String bookPart,
                             final int startPage, boolean fromStack) {
        BookUtils.log(TAG, "loadBookPart");
        BookUtils.log(TAG, "bookPart: " + bookPart);
        BookUtils.log(TAG, "start page: " + startPage);
        BookUtils.log(TAG, "fromStack: " + fromStack);
        if (bookView == null) return;
        // Stored before the switch. onCreate and the special-login branch of selectMenuItem read
        // this value to reopen the same part later.
        AppPrefs.getInstance(this).setLastOpenedBookPart(currentBook.bookUniqueID, bookPart);
        bookView.bindViews(menuContainer, menuOverlay);
        // Textbook keys highlight menu id 1 and "zbk" highlights id 4. An unknown key is only
        // logged, and the old highlight stays.
        switch (bookPart) {
            case "ubk":
            case "ubk1":
            case "ubk2":
            case "ubk3":
            case "ubk4":
                updateSelection(1, true);
                break;
            case "zbk":
                updateSelection(4, true);
                break;
            default:
                BookUtils.log(TAG, "unknown book part: " + bookPart);
        }
        // The presenter's view goes into the same container that fragments use, so any section
        // fragment is removed first.
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
            currentFragment = null;
        }
        if (!fromStack) {
            if (!ConfigXmlReader.getInstance().fullBack) {
                // Example: reading "ubk" at page 12, loadBookPart("ubk", 30, false) records page
                // 12 and no part change, while loadBookPart("zbk", -1, false) records page 12 and
                // the switch to "zbk". Reopening the current part with -1 records nothing.
                if (!bookPart.equals(bookView.getBookKey()) || (
                        bookView.getCurrentPage() != startPage && startPage != -1)) {
                    //сохраняем текущую страницу если это новая страница
                    //или это текущая страница и задана новая
                    BookHistoryManager.getInstance().addPage(bookView.getCurrentPage());
                }
                if (!bookPart.equals(bookView.getBookKey()))//история открываемой книги пишется только при смене книги
                    BookHistoryManager.getInstance().openBookPart(bookPart);
            } else {
                if (!bookPart.equals(bookView.getBookKey()) || (
                        bookView.getCurrentPage() != startPage && startPage != -1)) {
                    //сохраняем текущую страницу если это новая страница
                    //или это текущая страница и задана новая
                    BookUndoManager.getInstance().addPage(bookView.getCurrentPage());
                }
                if (!bookPart.equals(bookView.getBookKey()))//история открываемой книги пишется только при смене книги
                    BookUndoManager.getInstance().openBookPart(bookPart);
            }
        }

        // With the same part already loaded and a page given, the presenter only turns the page.
        // Otherwise the part is opened and the page is applied once its view is ready.
        if (startPage != -1 && bookView.getBookKey().equals(bookPart)) {
            BookUtils.log(TAG, "selected book already loaded, try changing page..");
            menuContainer.setVisibility(View.VISIBLE);
            bookView.goToPage(startPage);
        } else {
            // A new listener replaces the previous one each time a part is opened, so the
            // callbacks below always place the view of the most recent openBook call.
            bookView.setListener(new BookPresenter.ReaderListener() {
                @Override
                public void onViewReady(View view) {
                    pageContainer.removeAllViews();
                    pageContainer.addView(view);
                    menuContainer.setVisibility(View.VISIBLE);
                    bookView.goToPage(startPage);
                    final ProgressDialog dialog = ProgressDialog.show(MainBookActivity.this,
                            getString(StringResourceIds.loadingTitle),
                            getString(StringResourceIds.loadingMessage), true);
                    // The loading dialog is shown for a fixed 1000 ms after the view is ready, not
                    // until the page has finished drawing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 1000);
                    dialog.show();
                }

                @Override
                public void onPopupOpened() {
                    disableMenu();
                }

                @Override
                public void onError(String el) {
                    BookUtils.log(TAG, "onError: " + el);
                    showToast(el);
                }
            });
            // Saved on the application object before opening, so other screens can read which part
            // is current.
            BookApplication.getInstance().currentBookPart = bookPart;
            bookView.openBook(bookPart);
        }
    }

    /**
     * Ends the dialog state that setActiveDialog began: it forgets the dialog and its config
     * listener, hides the shade and turns the drawer controls back on.
     */
    public void clearActiveState() {
        activeDialog = null;
        secondaryConfigListener = null;
        findViewById(IdRes.dialogShade).setVisibility(View.GONE);
        for (int i = 0; i < menuContainer.getChildCount(); i++)
            menuContainer.getChildAt(i).setEnabled(true);
        toggleButton.setEnabled(true);
    }

    public void setPrimaryConfigListener(LayoutRefreshListener primaryConfigListener) {
        this.primaryConfigListener = primaryConfigListener;
    }

    public void setSecondaryConfigListener(LayoutRefreshListener secondaryConfigListener) {
        this.secondaryConfigListener = secondaryConfigListener;
    }

    public void setTertiaryConfigListener(LayoutRefreshListener tertiaryConfigListener) {
        this.tertiaryConfigListener = tertiaryConfigListener;
    }

    /**
     * Hands the page number, media path and name to the SoundLayout in the layout, which sets up
     * its player with them.
     */
    public void showSoundMessage(int pageNumber, String mediaPath, String name) {
        SoundLayout l = findViewById(IdRes.soundLayout);
        l.setupPlayer(pageNumber, mediaPath, name);
    }

    /**
     * Highlights every entry whose id matches, and clears all the others. Passing -1 clears every
     * highlight. highlightOnly true only updates the highlight; false also navigates through
     * selectMenuItem. selectedItem is what onSaveInstanceState stores.
     */
    @Override
    public void updateSelection(int id, boolean highlightOnly) {
        // Entries are compared by id, so when two entries share an id, both are highlighted and,
        // with highlightOnly false, selectMenuItem runs once for each.
        for (Iterator<MenuItem> i = menuItems.iterator(); i.hasNext(); ) {
            final MenuItem item = i.next();
            if (item.id == id) {
                item.icon.setSelected(true);
                item.labelView.setTextColor(ContextCompat.getColor(this, ColorRes.menuItemSelected));
                if (!highlightOnly) selectMenuItem(id);
            } else {
                item.icon.setSelected(false);
                item.labelView.setTextColor(ContextCompat.getColor(this, ColorRes.menuItemNormal));
            }
        }
        // Stored even when no entry matched, so a -1 from the profile overlay is what gets saved
        // on rotation.
        selectedItem = id;
    }

    @Override
    protected void refreshContent() {
        // Each branch matches a code inside the book name. Order matters where one code contains
        // another: "s021" must be tested before "s02". A name with no matching code leaves the
        // menu empty.
        final String login = BookApplication.getInstance().currentBookName;
        if (login == null) return;

        menuItems.clear();
        if (login.contains("s01")) {
            addMenuItems(0, 14, 15, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s021")) {
            addMenuItems(0, 17, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s02")) {
            addMenuItems(0, 1, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s03")) {
            addMenuItems(0, 1, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s04")) {
            addMenuItems(0, 1, 3, 4, 5, 7, 8, 9, 10);
        } else if (login.contains("s05")) {
            addMenuItems(0, 1, 11, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s06")) {
            addMenuItems(0, 1, 12, 3, 4, 5, 7, 8, 9, 10);
        } else if (login.contains("s07")) {
            addMenuItems(0, 1, 13, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s71")) {
            addMenuItems(0, 1, 16, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s72")) {
            addMenuItems(0, 1, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s91")) {
            addMenuItems(0, 1, 3, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s73")) {
            addMenuItems(0, 1, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s92")) {
            addMenuItems(0, 1, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s97")) {
            addMenuItems(0, 1, 4, 5, 6, 7, 8, 9, 10);
        } else if (login.contains("s98")) {
            addMenuItems(0, 1, 3, 4, 5, 6, 7, 8, 9, 10);

        } else if (login.contains("s200")) {
            addMenuItems(0, 1, 9, 10);
        } else if (login.contains("s201")) {
            addMenuItems(0, 17, 7, 8, 9, 10);
        } else if (login.contains("s101")) {
            addMenuItems(18, 4, 7, 8, 9, 10);
        } else if (login.contains("s102")) {
            addMenuItems(18, 5, 7, 8, 9, 10);
        } else if (login.contains("s103")) {
            addMenuItems(18, 6, 7, 8, 9, 10);
        } else if (login.contains("s104")) {
            // Example: "s104" takes positions 19, 20, 7, 9, 10, which gives ids 17, 17, 8, 11, 12.
            // Its id 8 entry is then handled by the first-item branch in selectMenuItem.
            addMenuItems(19, 20, 7, 9, 10);
        }

        // reset menu layout before regenerate menu items
        menuLayout.removeAllViews();

        // generating menu
        for (final Iterator<MenuItem> i = menuItems.iterator(); i.hasNext(); ) {
            // Each entry receives fresh label, icon and container views here. updateSelection
            // depends on these views existing, so it must not run before the first refreshContent.
            final MenuItem item = i.next();
            View l = View.inflate(MainBookActivity.this, Layouts.menuItem, null);
            item.labelView = l.findViewById(IdRes.menuItemLabel);
            // The short menu keeps only icons, and the label view stays in place so highlighting
            // still works.
            if (shortMenu) {
                item.labelView.setText("");
            } else {
                item.labelView.setText(item.nameResId);
            }
            item.icon = l.findViewById(IdRes.menuItemIcon);
            item.icon.setImageResource(item.iconResId);
            item.container = l.findViewById(IdRes.menuItemContainer);
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSelection(item.id, false);
                    // The drawer closes 250 ms after the selection rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawer(drawerContent);
                        }
                    }, 250);
                }
            });
            menuLayout.addView(l);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) l.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            l.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void updateState() {
        // Finishes with RESULT_OK and a flag, so the calling screen decides what opening the
        // on-device tab means.
        final View.OnClickListener openOnDeviceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("RESULT_OPEN_ON_DEVICE_TAB", true);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        };
        // Logout asks for confirmation first, and the dialog cannot be dismissed by tapping
        // outside it.
        final View.OnClickListener logoutListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfirmDialog d = ConfirmDialog.newInstance(getString(StringResourceIds.logoutConfirm),
                        getString(android.R.string.ok), getString(StringResourceIds.cancel), true);
                d.setListener(new ConfirmDialog.ButtonListener() {
                    @Override
                    public boolean onPositiveClick() {
                        // The session is reset here, before finishing, and the caller gets
                        // RESULT_LOGOUT so it can react.
                        Intent result = new Intent();
                        result.putExtra("RESULT_LOGOUT", true);
                        BookApplication.getInstance().resetSession();
                        setResult(Activity.RESULT_OK, result);
                        finish();
                        return true;
                    }

                    @Override
                    public boolean onNegativeClick() {
                        return true;
                    }
                });
                d.setCancelable(false);
                d.show(getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
            }
        };
        // The drawer width is set to match whichever header is inflated below, compact or full.
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerContent.getLayoutParams();

        //header layout differs basing on screen size
        headerContainer.removeAllViews();
        // The compact header has no book title or user name. Its avatar opens the profile overlay,
        // and its icon acts as the open-on-device button.
        if (shortMenu) {
            View l = getLayoutInflater().inflate(Layouts.headerCompact, headerContainer, false);
            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) l.getLayoutParams();
            llp.gravity = Gravity.CENTER;
            headerContainer.addView(l, llp);
            lp.width = getResources().getDimensionPixelSize(DimenRes.drawerWidthCompact);
            drawerContent.setLayoutParams(lp);
            l.findViewById(IdRes.menuItemIcon).setOnClickListener(openOnDeviceListener);
            l.findViewById(IdRes.logoutButton).setOnClickListener(logoutListener);
            ImageView ivAva = l.findViewById(IdRes.avatar);
            Bitmap avaPhoto = ProfileEditFragment.loadProfilePhoto(this);
            if (avaPhoto != null) ivAva.setImageBitmap(avaPhoto);
            ivAva.setOnClickListener(settingsClickListener);
        } else {
            // With a parent given, inflate attaches the header and returns the container, so the
            // lookups below search inside headerContainer.
            View headerView = View.inflate(MainBookActivity.this, BookApplication.isLargeScreen ? Layouts.headerLarge : Layouts.headerSmall, headerContainer);
            lp.width = getResources().getDimensionPixelSize(DimenRes.drawerWidth);
            drawerContent.setLayoutParams(lp);

            ((TextView) headerView.findViewById(IdRes.bookName)).setText(currentBook.name);
            headerView.findViewById(IdRes.openOnDeviceButton).setOnClickListener(openOnDeviceListener);
            headerView.findViewById(IdRes.logoutButton).setOnClickListener(logoutListener);
            ImageView ivAva = headerView.findViewById(IdRes.avatar);
            Bitmap avaPhoto = ProfileEditFragment.loadProfilePhoto(this);
            if (avaPhoto != null) ivAva.setImageBitmap(avaPhoto);
            TextView tvName = headerView.findViewById(IdRes.userName);
            User user = BookUtils.getCurrentUser(getApplicationContext());
            // With no current user the name stays empty. With a user, an empty first or second
            // name falls back to the default string, for example "first\nsecond" on two lines.
            if (user != null) {
                String firstName = getString(StringResourceIds.defaultFirstName);
                String secondName = getString(StringResourceIds.defaultSecondName);
                if (user.firstName != null && user.firstName.length() > 0)
                    firstName = user.firstName;
                if (user.secondName != null && user.secondName.length() > 0)
                    secondName = user.secondName;
                tvName.setText(String.format("%s\n%s", firstName, secondName));
            }
            ivAva.setOnClickListener(settingsClickListener);
            tvName.setOnClickListener(settingsClickListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first case that applies: a dialog fragment on top, a section that
        // can step back inside itself, the profile overlay, then the page history, and finally
        // leaving the activity.
        Fragment topFragment = getTopFragment();
        if (topFragment instanceof DialogFragment) {
            ((DialogFragment) topFragment).dismiss();
        } else if (topFragment instanceof BackNavigable && ((BackNavigable) topFragment).canGoBack()) {
            ((BackNavigable) topFragment).goBack();
        } else if (getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG) != null) {
            getSupportFragmentManager().popBackStack();
        } else if (currentFragment == null) {
            // With nothing left to undo, Back leaves the book.
            boolean undone;
            // Back walks the same history that loadBookPart records into, as chosen by fullBack.
            // The activity is only left once undo reports there was nothing to undo.
            if (!ConfigXmlReader.getInstance().fullBack)
                undone = BookHistoryManager.getInstance().undoLastOperation();
            else
                undone = BookUndoManager.getInstance().undoLastOperation();
            if (!undone) super.onBackPressed();
        } else {
            // A section pops its own back stack first (a table opened from it), else Back leaves
            // the book.
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The primary listener belongs to the book page, so it is refreshed only while no section
        // fragment covers it.
        if (primaryConfigListener != null && currentFragment == null)
            primaryConfigListener.refreshLayout();
        if (secondaryConfigListener != null) secondaryConfigListener.refreshLayout();
        if (tertiaryConfigListener != null) tertiaryConfigListener.refreshLayout();

        updateDrawerMargin(newConfig.orientation);

        // The profile overlay is rebuilt for the new orientation: it is popped now, and after 10
        // ms a fresh one is added unless the activity is finishing.
        if (getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG) != null) {
            getSupportFragmentManager().popBackStack();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        int orientation = newConfig.orientation;
                        showOverlayFragment(orientation);
                    }
                }
            }, 10);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the book comes from the cache by the id in the intent, and if it is not
        // found the screen closes. After recreation the parcel saved in onSaveInstanceState is
        // used.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                final Bundle args = getIntent().getExtras();
                if (args != null) {
                    final long uniqueID = args.getLong("ARG_SELECTED_BOOK_ID");
                    BookUtils.log(TAG, "uniqueBookID: " + uniqueID);
                    currentBook = BookUtils.getBookFromCacheById(this, uniqueID);
                    if (currentBook == null) {
                        showMessage(StringResourceIds.bookNotFound);
                        finish();
                        return;
                    } else {
                        BookUtils.log(TAG, "currentBook name: " + currentBook.name);
                    }
                }
            }
        } else {
            currentBook = savedInstanceState.getParcelable("ARG_CURRENT_BOOK");
        }

        setContentView(Layouts.activityMainBook);
        headerContainer = findViewById(IdRes.headerContainer);
        headerLine = findViewById(IdRes.headerLine);
        // Large and small screens use different menu containers, overlays and toggle buttons from
        // the same layout, and the unused panel is hidden.
        if (BookApplication.isLargeScreen) {
            menuContainer = findViewById(IdRes.menuContainerLarge);
            findViewById(IdRes.smallScreenPanel).setVisibility(View.GONE);
            findViewById(IdRes.largeScreenPanel).setVisibility(View.VISIBLE);
        } else {
            menuContainer = findViewById(IdRes.menuContainerSmall);
            findViewById(IdRes.smallScreenPanel).setVisibility(View.VISIBLE);
            findViewById(IdRes.largeScreenPanel).setVisibility(View.GONE);
        }
        menuOverlay = findViewById(BookApplication.isLargeScreen ? IdRes.menuOverlayLarge : IdRes.menuOverlaySmall);
        pageContainer = findViewById(IdRes.contentContainer);
        // The presenter is bound to the menu and overlay here, and bound again each time a part
        // loads.
        bookView = new BookPresenter(MainBookActivity.this);
        bookView.bindViews(menuContainer, menuOverlay);
        bookView.setBookName(currentBook.name);
        // Loaded before anything reads fullBack, which decides which history manager loadBookPart
        // and onBackPressed use.
        ConfigXmlReader.getInstance().load();
        BookHistoryManager.getInstance().attach(bookView, this);
        BookUndoManager.getInstance().attach(bookView, this);
        toggleButton = findViewById(BookApplication.isLargeScreen ? IdRes.drawerToggleLarge : IdRes.drawerToggleSmall);
        // drawerLayout is assigned just below. The listener only reads it on a click, so it is set
        // by then.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(drawerContent))
                    drawerLayout.closeDrawer(drawerContent);
                else
                    drawerLayout.openDrawer(drawerContent);
            }
        });
        drawerContent = findViewById(IdRes.drawerContent);
        drawerLayout = findViewById(IdRes.drawerLayout);
        // Only small screens hide the header line, and only while the drawer is open in landscape.
        if (!BookApplication.isLargeScreen) {
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        headerLine.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    headerLine.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        }
        menuLayout = findViewById(IdRes.menuLayout);
        // The header and the menu are built before any selection is restored, because
        // updateSelection needs the menu views that refreshContent creates.
        updateState();
        refreshContent();

        findViewById(IdRes.dialogShade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissActiveDialog();
            }
        });

        // The fallback when no id was saved is 17 for special server logins and 1 otherwise.
        if (savedInstanceState != null) {//возвращаем последний открытый раздел после поворота экрана
            selectedItem = savedInstanceState.getInt("LAST_MENU_ID",
                    BookUtils.isSpecialServerUrl(BookApplication.getInstance().currentBookName)
                            ? 17 : 1);
            BookUtils.log(TAG, "currentMenuId from savedInstanceState: " + selectedItem);
        }
        // Ids 1 and 4 are book parts and -1 is no section, so those fall through to reopening the
        // last stored book part.
        if (savedInstanceState != null && selectedItem != 1 && selectedItem != 4 && selectedItem != -1) {
            // A section was shown: it is opened again (a book part shown is reopened below).
            updateSelection(selectedItem, false);
        } else {// возвращаем последнюю открытую книгу
            // Special server logins always start on the lab list (id 17) instead of a book part.
            if (BookUtils.isSpecialServerUrl(BookApplication.getInstance().currentBookName)) {
                selectedItem = 17;
                updateSelection(selectedItem, false);
            } else {
                String login = BookApplication.getInstance().currentBookName;
                String lastBookPart = AppPrefs.getInstance(this).getLastOpenedBookPart(currentBook.bookUniqueID);
                // With no stored part, special logins start at "ubk1" and all others at "ubk".
                if (lastBookPart == null)
                    if (isSpecialBookId(login)) openBookPart("ubk1", -1);
                    else openBookPart("ubk", -1);
                else openBookPart(lastBookPart, -1);
            }
            BookUtils.log(TAG, "currentMenuId by default");
        }

        // Run once at start so the drawer margin fits the initial orientation. Later rotations
        // come through onConfigurationChanged.
        updateDrawerMargin(Resources.getSystem().getConfiguration().orientation);
    }

    @Override
    protected void onDestroy() {
        if (bookView != null) bookView.close();
        // Both history managers are reset, so one book's history does not carry over to the next
        // opened book.
        BookHistoryManager.getInstance().reset();
        BookUndoManager.getInstance().reset();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so it replaces the id read there. The fallback here
        // is 2.
        selectedItem = savedInstanceState.getInt("LAST_MENU_ID", 2);
        BookUtils.log(TAG, "onRestoreInstanceState currentMenuId: " + selectedItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected menu id and the book, which onCreate reads back after recreation.
        outState.putInt("LAST_MENU_ID", selectedItem);
        outState.putParcelable("ARG_CURRENT_BOOK", currentBook);
        BookUtils.log(TAG, "onSaveInstanceState currentMenuId: " + selectedItem);
    }

    public void setActiveDialog(DialogFragment f) {
        // A different dialog replaces the previous one, which is dismissed. The shade and the
        // disabled menu remain until dismissActiveDialog or clearActiveState.
        if (activeDialog != f) {
            if (activeDialog != null) activeDialog.dismiss();
            activeDialog = f;
        }
        findViewById(IdRes.dialogShade).setVisibility(View.VISIBLE);
        disableMenu();
    }

    /**
     * Hides the shade and dismisses the dialog if there is one. Turning the menu back on is left
     * to clearActiveState.
     */
    public void dismissActiveDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        findViewById(IdRes.dialogShade).setVisibility(View.GONE);
    }
}
