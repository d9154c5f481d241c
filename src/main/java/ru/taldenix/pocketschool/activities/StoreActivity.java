/*
 * Hosts a drawer with six menu entries, two bottom tabs and one content container whose fragment
 * follows the selection. Entries, tabs, avatar and name all route through onMenuItemClicked or
 * updateSelection. updateSelection records selectedItem and, unless it is only highlighting, calls
 * showSection, which resets the toolbar and replaces the container. The profile is the only screen
 * put on the back stack, so a non-zero back-stack count means the profile is shown. Popping it
 * makes the back-stack listener restore the section's toolbar.
 */
package ru.taldenix.pocketschool.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.bookmarks.BackNavigable;
import app.bookmarks.OptionsFragment;
import app.bookmarks.WebHelpFragment;
import app.core.BookUtils;
import app.reader.ColorRes;
import app.reader.DimenRes;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import java.util.ArrayList;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.dto.MenuItem;
import ru.taldenix.pocketschool.dto.User;
import ru.taldenix.pocketschool.fragments.MyLibFragment;
import ru.taldenix.pocketschool.fragments.ProfileEditFragment;

/**
 * The book store: the user's library and the books on the device (tabs of the bottom bar and
 * entries of the side menu), the profile, settings, help and logout. Books open in
 * MainBookActivity for request 56, whose result may ask for logout or the on-device tab.
 */
public class StoreActivity extends BaseActivity {
    /**
     * Menu ids. They are also the value saved under LAST_MENU_ID and the itemId passed to
     * OptionsFragment for settings.
     */
    private static final int MENU_LIBRARY = 1;
    private static final int MENU_ON_DEVICE = 2;
    private static final int MENU_PROFILE = 3;
    private static final int MENU_SETTINGS = 4;
    private static final int MENU_HELP = 5;
    private static final int MENU_LOGOUT = 6;

    /**
     * MyLibFragment turns the drawer indicator into a back button while its search is open.
     */
    public ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerContent;
    private LinearLayout menuLayout;
    /**
     * Bottom-bar tabs for library and on-device, coloured in updateSelection alongside the menu
     * rows.
     */
    private TextView libraryTab;
    private TextView onDeviceTab;

    /**
     * The rows built by the latest refreshContent. updateSelection walks this list, not the
     * definitions.
     */
    private final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    /**
     * Fixed entries in drawer order. Each rebuild attaches fresh label and icon views to these
     * same objects, so menuItems holds these instances too.
     */
    private final MenuItem[] menuItemDefinitions = new MenuItem[]{
            new MenuItem(MENU_LIBRARY, StringResourceIds.library, android.R.drawable.ic_menu_agenda),
            new MenuItem(MENU_ON_DEVICE, StringResourceIds.onDevice, android.R.drawable.ic_menu_save),
            new MenuItem(MENU_PROFILE, StringResourceIds.profile, android.R.drawable.ic_menu_myplaces),
            new MenuItem(MENU_SETTINGS, StringResourceIds.settings, android.R.drawable.ic_menu_preferences),
            new MenuItem(MENU_HELP, StringResourceIds.help, android.R.drawable.ic_menu_help),
            new MenuItem(MENU_LOGOUT, StringResourceIds.logout, android.R.drawable.ic_lock_power_off),
    };

    /**
     * Highlights the entry and the tab of itemId. highlightOnly true only updates the highlight;
     * false also opens the section.
     */
    @Override
    public void updateSelection(int itemId, boolean highlightOnly) {
        for (MenuItem item : menuItems) {
            // Exactly one row matches. An id without an entry leaves every row unselected.
            boolean selected = item.id == itemId;
            item.icon.setSelected(selected);
            item.labelView.setTextColor(ContextCompat.getColor(this, selected ? ColorRes.menuItemSelected : ColorRes.menuItemNormal));
        }
        // Only library and on-device have tabs. For settings, help or any other id, both tabs show
        // the normal colour.
        libraryTab.setTextColor(ContextCompat.getColor(this, itemId == MENU_LIBRARY ? ColorRes.menuItemSelected : ColorRes.menuItemNormal));
        onDeviceTab.setTextColor(ContextCompat.getColor(this, itemId == MENU_ON_DEVICE ? ColorRes.menuItemSelected : ColorRes.menuItemNormal));
        // onSaveInstanceState stores this value. The back-stack listener and
        // onConfigurationChanged restore from it.
        selectedItem = itemId;
        if (!highlightOnly) showSection(itemId);
    }

    /**
     * Rebuilds the side menu; the short menu shows the icons only.
     */
    @Override
    protected void refreshContent() {
        // Both the list and the views are cleared first, so calling this again does not duplicate
        // the six rows.
        menuItems.clear();
        menuLayout.removeAllViews();
        for (final MenuItem item : menuItemDefinitions) {
            View l = View.inflate(this, Layouts.menuItem, null);
            item.labelView = l.findViewById(IdRes.menuItemLabel);
            if (shortMenu) {
                item.labelView.setText("");
            } else {
                item.labelView.setText(item.nameResId);
            }
            item.icon = l.findViewById(IdRes.menuItemIcon);
            item.icon.setImageResource(item.iconResId);
            // The lambda captures the item, so each row reports its own id. Profile and logout
            // take their own paths in onMenuItemClicked.
            l.setOnClickListener(v -> onMenuItemClicked(item.id));
            menuLayout.addView(l);
            menuItems.add(item);
        }
    }

    /**
     * Drawer header: photo and name of the user, narrow drawer for the short menu.
     */
    @Override
    public void updateState() {
        // The width is set on every call, so calling updateState again after shortMenu changes
        // resizes the drawer.
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerContent.getLayoutParams();
        lp.width = getResources().getDimensionPixelSize(shortMenu ? DimenRes.drawerWidthCompact : DimenRes.drawerWidth);
        drawerContent.setLayoutParams(lp);

        ImageView avatar = findViewById(IdRes.avatar);
        Bitmap photo = ProfileEditFragment.loadProfilePhoto(this);
        // With no saved photo, the avatar keeps its current image.
        if (photo != null) avatar.setImageBitmap(photo);
        TextView userName = findViewById(IdRes.userName);
        userName.setVisibility(shortMenu ? View.GONE : View.VISIBLE);
        // With no current user, the name view keeps its previous text.
        User user = BookUtils.getCurrentUser(getApplicationContext());
        // Empty or null names fall back to the default strings, as in MainBookActivity.
        if (user != null) {
            String firstName = getString(StringResourceIds.defaultFirstName);
            String secondName = getString(StringResourceIds.defaultSecondName);
            if (user.firstName != null && user.firstName.length() > 0)
                firstName = user.firstName;
            if (user.secondName != null && user.secondName.length() > 0)
                secondName = user.secondName;
            // Two lines: for example, a set first name and a null second name give the first name
            // above the default second-name string.
            userName.setText(String.format("%s\n%s", firstName, secondName));
        }
    }

    /**
     * Profile and logout are not sections. They change neither selectedItem nor the highlight, so
     * the section beneath stays marked. The drawer closes in every case, including when the logout
     * dialog opens.
     */
    private void onMenuItemClicked(int itemId) {
        if (itemId == MENU_PROFILE) {
            showProfile();
        } else if (itemId == MENU_LOGOUT) {
            confirmLogout();
        } else {
            updateSelection(itemId, false);
        }
        drawerLayout.closeDrawer(drawerContent);
    }

    /**
     * Replaces the content with the section's screen. A profile shown on top is popped first.
     */
    private void showSection(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping first keeps the back stack empty while a section is shown. onCreate and the
        // back-stack listener rely on that count to tell the profile from a section.
        if (fm.findFragmentByTag(ProfileEditFragment.TAG) != null) {
            fm.popBackStackImmediate();
        }
        Fragment fragment;
        // Any id without its own branch, MENU_LIBRARY included, falls through to the library
        // screen.
        if (itemId == MENU_ON_DEVICE) {
            fragment = MyLibFragment.newInstance(MyLibFragment.FragmentMode.MODE_ON_DEVICE);
        } else if (itemId == MENU_SETTINGS) {
            fragment = OptionsFragment.newInstance(itemId, getResources().getConfiguration().orientation);
        } else if (itemId == MENU_HELP) {
            fragment = new WebHelpFragment();
        } else {
            fragment = MyLibFragment.newInstance(MyLibFragment.FragmentMode.MODE_LIBRARY);
        }
        // The toolbar is reset now. The new fragment's own setup runs later, because the commit
        // below is asynchronous.
        resetToolbar(itemId);
        // Allowing state loss lets this run from onActivityResult or onConfigurationChanged after
        // state may have been saved. The cost is that the replacement can be lost if the activity
        // is then recreated.
        fm.beginTransaction().replace(IdRes.contentContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Closes a search left open and gives the drawer its indicator back. The library screens set
     * their own title and buttons; the others show their name without them.
     */
    private void resetToolbar(int itemId) {
        Toolbar toolbar = getToolbar();
        // Only the small-screen toolbar gets its content and search field toggled here.
        if (!BookApplication.isLargeScreen) {
            toolbar.findViewById(IdRes.toolbarContent).setVisibility(View.VISIBLE);
            toolbar.findViewById(IdRes.searchField).setVisibility(View.GONE);
        }
        // Clearing the navigation listener hands clicks on the navigation icon back to the toggle.
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setToolbarNavigationClickListener(null);
        if (itemId != MENU_LIBRARY && itemId != MENU_ON_DEVICE) {
            hideToolbarButton();
            // The title comes from the matching menu definition; for MENU_PROFILE that is the
            // profile string.
            for (MenuItem item : menuItemDefinitions) {
                if (item.id == itemId)
                    ((TextView) toolbar.findViewById(IdRes.toolbarTitle)).setText(item.nameResId);
            }
        }
    }

    /**
     * The profile replaces the content on the back stack, so its back button and Back pop it and
     * the section comes back (ProfileEditFragment pops the back stack).
     */
    private void showProfile() {
        FragmentManager fm = getSupportFragmentManager();
        // A second click while the profile is shown does nothing, so at most one profile entry is
        // ever on the back stack.
        if (fm.findFragmentByTag(ProfileEditFragment.TAG) == null) {
            resetToolbar(MENU_PROFILE);
            ProfileEditFragment profileFragment = ProfileEditFragment.newInstance(getResources().getConfiguration().orientation);
            // Unlike sections, this is added to the back stack, so popping it brings back the
            // section fragment it replaced.
            fm.beginTransaction()
                    .replace(IdRes.contentContainer, profileFragment, ProfileEditFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Logout as in MainBookActivity: confirm, then clear the session and go back to login.
     */
    private void confirmLogout() {
        final ConfirmDialog d = ConfirmDialog.newInstance(getString(StringResourceIds.logoutConfirm),
                getString(android.R.string.ok), getString(StringResourceIds.cancel), true);
        d.setListener(new ConfirmDialog.ButtonListener() {
            @Override
            public boolean onPositiveClick() {
                BookApplication.getInstance().resetSession();
                openLogin();
                return true;
            }

            @Override
            public boolean onNegativeClick() {
                return true;
            }
        });
        // Not cancelable, so Back and outside taps do not dismiss the dialog; one of the buttons
        // must be chosen.
        d.setCancelable(false);
        d.show(getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
    }

    /**
     * finish takes the store out of the task, so Back from the login screen does not return here.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 56 is MainBookActivity, started by MyLibFragment.openBookReader. It has already reset the
        // session for a logout.
        if (requestCode == 56 && resultCode == Activity.RESULT_OK && data != null) {
            // Logout wins if both extras are set.
            if (data.getBooleanExtra("RESULT_LOGOUT", false)) {
                openLogin();
            } else if (data.getBooleanExtra("RESULT_OPEN_ON_DEVICE_TAB", false)) {
                // highlightOnly false also replaces the content with the on-device list.
                updateSelection(MENU_ON_DEVICE, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The order matters. An open drawer closes first, then a fragment's own back steps run,
        // and only then the default. The default pops the profile or finishes the activity.
        if (drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(IdRes.contentContainer);
        if (shown instanceof BackNavigable && ((BackNavigable) shown).canGoBack()) {
            ((BackNavigable) shown).goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of the change so its indicator matches the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
        // Settings and profile choose their layout by orientation, so they are built again.
        boolean profileShown = getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG) != null;
        // With settings selected, showSection pops any profile and rebuilds settings, and
        // profileShown then reopens the profile on top. With another section under the profile,
        // the pop and showProfile rebuild just the profile. Other sections are left as they are.
        if (selectedItem == MENU_SETTINGS) {
            showSection(selectedItem);
        } else if (profileShown) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        if (profileShown) showProfile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityStore);
        drawerLayout = findViewById(IdRes.drawerLayout);
        drawerContent = findViewById(IdRes.drawerContent);
        menuLayout = findViewById(IdRes.menuLayout);

        // Only the toolbar for this screen size is shown; getToolbar picks the same one.
        findViewById(BookApplication.isLargeScreen ? IdRes.toolbar : IdRes.toolbarLarge).setVisibility(View.GONE);
        Toolbar toolbar = getToolbar();
        toolbar.setVisibility(View.VISIBLE);
        // The toolbar is not made the action bar: its layout's up icon stays the navigation icon,
        // which the toggle shows while MyLibFragment's search is open.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, StringResourceIds.drawerOpen, StringResourceIds.drawerClose);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState aligns the indicator with the drawer's current open or closed state.
        drawerToggle.syncState();

        // Avatar and name taps act like the profile menu entry, including closing the drawer.
        findViewById(IdRes.avatar).setOnClickListener(v -> onMenuItemClicked(MENU_PROFILE));
        findViewById(IdRes.userName).setOnClickListener(v -> onMenuItemClicked(MENU_PROFILE));
        libraryTab = findViewById(IdRes.libraryTab);
        onDeviceTab = findViewById(IdRes.onDeviceTab);
        // Tabs call updateSelection directly, skipping the drawer close that menu rows do.
        libraryTab.setOnClickListener(v -> updateSelection(MENU_LIBRARY, false));
        onDeviceTab.setOnClickListener(v -> updateSelection(MENU_ON_DEVICE, false));

        // When the profile is popped, the toolbar goes back to the section under it.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // A count of zero means no profile is on top. resetToolbar then restores the title of
            // the section in selectedItem.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) resetToolbar(selectedItem);
        });

        // Both calls need the views found above. They run before the selection so that
        // updateSelection has rows in menuItems to mark.
        updateState();
        refreshContent();
        // After recreation the fragment manager restores the screens; only the highlight and the
        // toolbar are set.
        if (savedInstanceState != null) {
            // Falls back to MENU_LIBRARY when the key is missing.
            updateSelection(savedInstanceState.getInt("LAST_MENU_ID", MENU_LIBRARY), true);
            resetToolbar(getSupportFragmentManager().getBackStackEntryCount() > 0 ? MENU_PROFILE : selectedItem);
        } else {
            updateSelection(MENU_LIBRARY, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the highlight and toolbar title survive recreation; onCreate reads it back.
        outState.putInt("LAST_MENU_ID", selectedItem);
    }
}
