/*
 * Checks the launcher screen. Its title stays hidden until two seconds of main-looper time have
 * passed. It asks for the image, network-state and camera permissions with request code 0, and
 * shows a toast when any of them is denied. Its info button opens a text dialog with the app's
 * info text.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import app.dialogs.TextDialogFragment;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /** Job 1: the launcher's screen, its info dialog and its permission request. */
    @Test
    public void launcherAsksPermissionsAndShowsInfo() throws Exception {
        TestBooks.reset();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View title = activity.findViewById(IdRes.loginTitle);
        assertEquals(View.INVISIBLE, title.getVisibility());
        // Advancing the looper clock runs the delayed task that reveals the title; without it the
        // title stays invisible.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, title.getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        // containsAll allows the request to hold more permissions than these three.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA)));
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(StringResourceIds.permissionsDenied), Store.lastToast());

        activity.findViewById(IdRes.infoButton).performClick();
        ShadowLooper.idleMainLooper();
        // The info dialog is tagged with TextDialogFragment's simple class name.
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TextDialogFragment.class.getSimpleName());
        assertTrue(Store.shows(info.getDialog().getWindow().getDecorView(), activity.getString(StringResourceIds.infoText)));
    }
}
