/*
 * Drives the profile editor end to end. The test opens the reader with no book code and inserts a
 * user, then taps the header avatar to add the profile overlay. It goes on to field toggles, the
 * empty-field refusal, both photo sources and the save. Each photo step works through shared
 * ShadowActivity state: chooseInPhotoDialog leaves a started-for-result intent queued, the test
 * pops it and answers it with receiveResult, and crop then pops the crop request and feeds
 * CropImage's own result back. getNextStartedActivityForResult consumes that queue, so every
 * request has to be popped in the order it was started. Otherwise a later step reads the wrong
 * intent.
 */
package ru.taldenix.pocketschool.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import eu.janmuller.android.simplecropimage.CropImage;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.User;
import ru.taldenix.pocketschool.fragments.ProfileEditFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The header's avatar opens the profile: toggles, clear buttons, the empty-field refusal, a
     * photo from the gallery and from the camera (after the permission) through the crop, save
     * shown in the header, and back closing the overlay.
     */
    @Test
    public void profileEditNamesPhotoSaveAndBack() throws Exception {
        MainBookActivity activity = NotesBooks.openReader(null);
        // The user has to exist before the avatar opens the profile, because the save at the end
        // reads it back through getCurrentUser.
        BookUtils.insertUser(activity, "pupil", "secret");
        View menu = activity.findViewById(IdRes.menuContainerSmall);
        activity.findViewById(IdRes.avatar).performClick();
        // The overlay is added by a fragment transaction, so the main looper must run before the
        // tag lookup can find it.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG));
        // The small menu container stays hidden while the overlay is open; the Back step at the
        // end checks that it is VISIBLE again.
        assertEquals(View.GONE, menu.getVisibility());

        // A field opens by its toggle; left empty it is refused; its clear button closes it.
        EditText first = activity.findViewById(IdRes.first_name_edit);
        View firstClear = activity.findViewById(IdRes.first_name_clear);
        // Fields start disabled; only the toggle enables one and shows its clear button.
        assertFalse(first.isEnabled());
        activity.findViewById(IdRes.first_name_toggle).performClick();
        assertTrue(first.isEnabled());
        assertEquals(View.VISIBLE, firstClear.getVisibility());
        // With the field empty, the save is refused with error_empty_field filled with the
        // first_name label, and nothing is stored.
        first.setText("");
        activity.findViewById(IdRes.profile_save).performClick();
        assertEquals(activity.getString(StringResourceIds.error_empty_field, activity.getString(StringResourceIds.first_name)),
                ShadowToast.getTextOfLatestToast());
        firstClear.performClick();
        assertFalse(first.isEnabled());
        // After the clear button, the field is disabled again and its button is hidden, so the
        // final save has to reopen it with the toggle.
        assertEquals(View.INVISIBLE, firstClear.getVisibility());

        ImageView photo = activity.findViewById(IdRes.profile_photo);
        ShadowActivity shadow = shadowOf(activity);
        // Gallery: the photo picker's answer, then the crop.
        chooseInPhotoDialog(activity, 0);
        // Item 0 of the photo dialog is the gallery; the picker intent is popped here so that
        // receiveResult answers exactly that request.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/picked/1");
        // The content resolver shadow serves the JPEG bytes for the picked URI; the later
        // assertion expects the image copied to profile_photo.jpg in the files dir.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        crop(activity);
        assertEquals(new File(activity.getFilesDir(), "profile_photo.jpg").getPath(), shownPath(photo));

        // Camera: asked for the permission first; the answer reaches PermissionHelper.
        chooseInPhotoDialog(activity, 1);
        // Item 1 is the camera; CAMERA is not granted yet, so the first thing recorded is a
        // permission request, not a capture intent.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Popping this entry keeps the next getNextStartedActivityForResult on the capture intent.
        shadow.getNextStartedActivityForResult(); // the system's permission screen
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting in the application shadow does not deliver the answer by itself, so the
        // callback is called by hand; the activity then starts the camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadow.receiveResult(capture, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // The shot was cancelled, so no crop request was queued and the queue is empty.
        assertNull(shadow.getNextStartedActivityForResult()); // a cancelled shot is not cropped
        chooseInPhotoDialog(activity, 1); // granted now: straight to the camera
        capture = shadow.getNextStartedActivityForResult().intent;
        // The capture intent names its output URI; its last path segment becomes a file in
        // getFilesDir, and the test writes the JPEG there as the shot.
        File shot = new File(activity.getFilesDir(), capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(jpeg());
        }
        // The OK result carries no data intent; the fragment has to find the shot through the
        // EXTRA_OUTPUT file written above.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        crop(activity);
        assertEquals(shot.getPath(), shownPath(photo));

        // Save: names and photo stored, the header shows them.
        activity.findViewById(IdRes.first_name_toggle).performClick();
        first.setText("Ivan");
        activity.findViewById(IdRes.second_name_toggle).performClick();
        ((EditText) activity.findViewById(IdRes.second_name_edit)).setText("Petrov");
        activity.findViewById(IdRes.profile_save).performClick();
        User user = BookUtils.getCurrentUser(activity);
        assertEquals("Ivan", user.firstName);
        assertEquals("Petrov", user.secondName);
        assertNotNull(ProfileEditFragment.loadProfilePhoto(activity));
        // The header joins the first and second names with a newline.
        assertEquals("Ivan\nPetrov", ((TextView) activity.findViewById(IdRes.userName)).getText().toString());

        // Back closes the overlay through the back stack and gives the menu back.
        activity.findViewById(IdRes.profile_back).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG));
        // Back pops the overlay's back stack entry, leaving zero entries.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    /**
     * Taps the change-photo button and idles so the choice dialog appears. It then clicks the item
     * by index (0 gallery, 1 camera) and idles again, so the resulting request is recorded before
     * the caller reads it.
     */
    private static void chooseInPhotoDialog(Activity activity, int item) {
        activity.findViewById(IdRes.profile_photo_change).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the crop stand-in on the picker's request and hands its answer back. */
    private static void crop(Activity activity) {
        ShadowLooper.idleMainLooper();
        // The crop request must be the next queued intent; the assertion checks that it targets
        // CropImage.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), request.getComponent().getClassName());
        // CropImage is created with the request intent, and its result code and intent are read
        // from its shadow right after create, then delivered to the activity.
        CropImage crop = Robolectric.buildActivity(CropImage.class, request).create().get();
        shadowOf(activity).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The file the shown photo was decoded from (the gallery copy or the camera shot). */
    private static String shownPath(ImageView photo) {
        // Requires a BitmapDrawable; getCreatedFromPath is the file path Robolectric records when
        // a bitmap is decoded from a file.
        return shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 40x30 bitmap compressed as JPEG at quality 90 gives valid image bytes, and each
        // call returns a new array.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
