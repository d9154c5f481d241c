/*
 * Robolectric screen tests of StoreActivity. Before each test, openStore resets TestBooks, logs a
 * pupil in and opens the store with its books already shown. The drawer test opens the side menu
 * through the toolbar's image button, then checks the fragment placed in contentContainer, the
 * toolbar title and what was saved in AppPrefs. The reader test starts MainBookActivity for
 * request 56 and hands its result back through the shadow activity by hand. It then checks which
 * screen the store shows or starts next.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.bookmarks.OptionsFragment;
import app.bookmarks.WebHelpFragment;
import app.core.AppPrefs;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.LoginActivity;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.fragments.MyLibFragment;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    /**
     * The application context, used to read AppPrefs after the activity has written to them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StoreActivity store;

    @Before
    public void openStore() throws Exception {
        // The reset comes before login and start, so every test begins from the same TestBooks
        // state.
        TestBooks.reset();
        Store.loginAs("pupil", "token-pupil");
        store = Store.start();
    }

    /**
     * Opens the drawer with the toolbar's button (the drawer starts to slide; Robolectric draws no
     * frames to finish it) and picks the side menu's entry at index.
     */
    private void menu(int index) {
        DrawerLayout drawer = store.findViewById(IdRes.drawerLayout);
        // A one-element array lets the anonymous listener write to it. It starts at STATE_IDLE, so
        // if the listener is never called the assertion below fails.
        int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        Toolbar toolbar = store.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton directly in the toolbar is clicked; if there were several, each
            // would be clicked in turn.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Checked before an entry is picked, so the test fails here if the click never reached the
        // drawer.
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        ((ViewGroup) store.findViewById(IdRes.menuLayout)).getChildAt(index).performClick();
        // Runs the fragment transaction and any other work posted by the menu click before the
        // caller inspects the screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Job 8: from the drawer, the settings save the short menu and the Wi-Fi flag, and the help
     * shows the bundled page; both take the toolbar's title without the library's buttons.
     */
    @Test
    public void drawerOpensSettingsAndHelp() throws Exception {
        Toolbar toolbar = store.getToolbar();
        // While the library is shown, the toolbar's extra button is visible; the settings screen
        // must hide it.
        assertEquals(View.VISIBLE, toolbar.findViewById(IdRes.toolbarButton).getVisibility());
        // Entry 3 of menuLayout's children opens OptionsFragment and entry 4 opens
        // WebHelpFragment, as the assertions that follow show.
        menu(3);
        assertTrue(store.getSupportFragmentManager().findFragmentById(IdRes.contentContainer) instanceof OptionsFragment);
        assertEquals(store.getString(StringResourceIds.settings), ((TextView) toolbar.findViewById(IdRes.toolbarTitle)).getText().toString());
        assertEquals(View.GONE, toolbar.findViewById(IdRes.toolbarButton).getVisibility());
        View options = store.findViewById(IdRes.contentContainer);
        // The two assertTrue checks below show which setting each click changed: the first mode
        // button sets the short menu and the toggle sets the Wi-Fi flag.
        options.findViewById(IdRes.firstModeButton).performClick();
        options.findViewById(IdRes.optionToggle).performClick();
        options.findViewById(IdRes.saveButton).performClick();
        AppPrefs prefs = AppPrefs.getInstance(context);
        assertTrue(prefs.isUseShortMenu());
        assertTrue(prefs.isWifiEnabled());
        // With the short menu saved, the first drawer entry's label is already empty in the
        // running activity, with no restart needed.
        assertEquals("", ((TextView) ((ViewGroup) store.findViewById(IdRes.menuLayout)).getChildAt(0).findViewById(IdRes.menuItemLabel)).getText().toString());

        menu(4);
        WebHelpFragment help = (WebHelpFragment) store.getSupportFragmentManager().findFragmentById(IdRes.contentContainer);
        WebView web = help.getView().findViewById(IdRes.webView);
        // The help page is the bundled file under the APK's assets; Robolectric's WebView shadow
        // records the URL without rendering it.
        assertEquals("file:///android_asset/store_help/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(store.getString(StringResourceIds.help), ((TextView) toolbar.findViewById(IdRes.toolbarTitle)).getText().toString());
    }

    /** The reader (request 56) asks for the on-device tab, or for the login after its logout. */
    @Test
    public void readerResultsOpenOnDeviceTabOrLogin() throws Exception {
        // TestBooks.openReader gives a controller that has not been set up yet. Its intent serves
        // both to start the reader for a result and to route that result back.
        ActivityController<MainBookActivity> reader = TestBooks.openReader();
        // as MyLibFragment.openBookReader starts it once prepareBookFile has passed
        store.startActivityForResult(reader.getIntent(), 56);
        // startActivityForResult is only recorded by Robolectric, so the reader is built and
        // resumed here by hand.
        MainBookActivity book = reader.setup().get();
        book.findViewById(IdRes.openOnDeviceButton).performClick();
        // Robolectric passes no results between activities. receiveResult matches this intent to
        // the request code 56 recorded above and calls the store's onActivityResult with the
        // reader's code and data.
        shadowOf(store).receiveResult(reader.getIntent(), shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        ShadowLooper.idleMainLooper();
        MyLibFragment shown = (MyLibFragment) store.getSupportFragmentManager().findFragmentById(IdRes.contentContainer);
        // The store now shows a MyLibFragment whose ARG_MODE argument is the on-device mode.
        assertEquals(MyLibFragment.FragmentMode.MODE_ON_DEVICE, shown.getArguments().getSerializable("ARG_MODE"));

        reader = TestBooks.openReader();
        store.startActivityForResult(reader.getIntent(), 56);
        book = reader.setup().get();
        book.findViewById(IdRes.logoutButton).performClick();
        // Lets the confirm dialog's transaction run, so findFragmentByTag can find the dialog.
        ShadowLooper.idleMainLooper();
        ((DialogFragment) book.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.DIALOG_TAG)).getDialog().findViewById(IdRes.confirmLeft).performClick();
        shadowOf(store).receiveResult(reader.getIntent(), shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        // The token is gone once the result has been handled; this check does not tell whether the
        // reader or the store cleared it.
        assertNull(AppPrefs.getInstance(context).getUserToken());
        // Other activities may have been started before the login, so the queue of started intents
        // is drained until LoginActivity is reached.
        Intent next = shadowOf(store).getNextStartedActivity();
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(store).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows that the store also called finish after starting the login.
        assertTrue(store.isFinishing());
    }
}
