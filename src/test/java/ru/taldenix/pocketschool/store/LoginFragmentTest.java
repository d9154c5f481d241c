/*
 * Tests the login dialog opened from the login screen against a local test server. The @Before
 * method resets state, grants the camera permission, starts the server and opens the dialog from
 * the login button. submit clears the toasts, fills in both fields and presses submit.
 * waitForToast then polls until a toast appears, so it sees only the answer to the latest
 * submission. The tests cover an online login with remember-me and the server's error texts, plus
 * the loading dialog dismissed while the screen is stopped. They also cover the offline check
 * against stored users and password recovery.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.dialogs.LoadingDialog;
import app.dialogs.LoginFragment;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.LoginActivity;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.db.BookContract;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoginActivity activity;
    private View dialog;

    @Before
    public void openLoginDialog() throws Exception {
        TestBooks.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestBooks.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(IdRes.loginButton).performClick();
        ShadowLooper.idleMainLooper();
        // The fragment is found by the tag "LoginFragment" once the looper has run its
        // transaction.
        dialog = ((LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginFragment")).getView();
    }

    private void submit(String login, String password) {
        // Clearing the toasts keeps an earlier submission's toast from satisfying the next wait.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(IdRes.loginField)).setText(login);
        ((EditText) dialog.findViewById(IdRes.passwordField)).setText(password);
        dialog.findViewById(IdRes.submitButton).performClick();
    }

    private String waitForToast() throws InterruptedException {
        TestBooks.waitFor(() -> ShadowToast.getLatestToast() != null);
        return Store.lastToast();
    }

    /** Job 3: the right password, with "remember me", leads to the store and keeps the credentials. */
    @Test
    public void rightPasswordOpensStore() throws Exception {
        dialog.findViewById(IdRes.rememberCheck).performClick();
        submit("pupil", "secret");
        // peekNextStartedActivity leaves the intent in place, so the assertion below can still
        // consume it.
        TestBooks.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppPrefs prefs = AppPrefs.getInstance(context);
        assertEquals("token-pupil", prefs.getUserToken());
        assertEquals("pupil", prefs.getUserName());
        assertEquals("pupil", prefs.getSavedUserName());
        // With remember-me checked, the saved name and the password are kept along with the token.
        assertEquals("secret", prefs.getUserPass());
    }

    /** A wrong password shows the server's description; an empty field the app's own message. */
    @Test
    public void wrongPasswordAndEmptyFieldAreShown() throws Exception {
        submit("pupil", "wrong");
        assertEquals("Неверный логин или пароль", waitForToast());
        submit("pupil", "");
        // An empty password is caught in the app before any request, with its own message.
        assertEquals("Заполните поле «Пароль»", waitForToast());
        // Neither failure stores a token.
        assertNull(AppPrefs.getInstance(context).getUserToken());

        // The loading dialog goes away when the answer comes after the screen's state was saved.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoadingDialog.show(screen.get());
        ShadowLooper.idleMainLooper();
        // After the state is saved, a plain fragment dismissal is not allowed, so this is the case
        // under test.
        screen.pause().saveInstanceState(new Bundle()).stop();
        LoadingDialog.dismissLoading();
        screen.start().resume();
        ShadowLooper.idleMainLooper();
        // The "loading" fragment must be gone once the screen comes back.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("loading"));
    }

    /**
     * Offline, the password is checked against the stored user before the user is switched; a
     * stored password that does not decrypt is refused too.
     */
    @Test
    public void offlineLoginChecksStoredPassword() throws Exception {
        BookUtils.insertUser(context, "pupil", "secret");
        ContentValues undecryptable = new ContentValues();
        undecryptable.put("USER_NAME", "teacher");
        // This value is not cipher text, so decrypting the stored password fails.
        undecryptable.put("PASS", "not-a-cipher-text");
        context.getContentResolver().insert(BookContract.contentUri(BookContract.UsersTable.class), undecryptable);
        AppPrefs.getInstance(context).setUserName("demo");
        // No active network forces the offline path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        String refused = activity.getString(StringResourceIds.offlineLoginImpossible);
        submit("pupil", "wrong");
        assertEquals(refused, waitForToast());
        submit("teacher", "teach");
        assertEquals(refused, waitForToast());
        // Both refusals leave the current user "demo" in place, so the check runs before any
        // switch.
        assertEquals("demo", AppPrefs.getInstance(context).getUserName());

        submit("pupil", "secret");
        assertEquals("pupil", AppPrefs.getInstance(context).getUserName());
        // The store intent is read without waiting, so the offline login finishes within the
        // click.
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Password recovery opens the server's url; a login the server does not know gets the app's message. */
    @Test
    public void recoveryOpensUrl() throws Exception {
        ((EditText) dialog.findViewById(IdRes.loginField)).setText("pupil");
        // The login field must be filled in first, since its value goes into the recovery request.
        dialog.findViewById(IdRes.forgotButton).performClick();
        TestBooks.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18089/restore?login=pupil", view.getDataString());

        ShadowToast.reset();
        ((EditText) dialog.findViewById(IdRes.loginField)).setText("nobody");
        dialog.findViewById(IdRes.forgotButton).performClick();
        assertEquals(activity.getString(StringResourceIds.recoveryLinkMissing), waitForToast());
        // For an unknown login no browser intent is started; only the app's message is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
