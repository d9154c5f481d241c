/*
 * Lets the user edit a stored profile: first, second and third name, plus a photo kept as a JPEG
 * in the user's download directory. Each name field is read-only until its toggle is pressed.
 * Toggling marks the field as changed, and only changed fields are checked and sent by
 * saveProfile. The clear button returns a field to the stored value and unmarks it. A child
 * ChoiceDialogFragment offers gallery or camera through onItemOne and onItemTwo. Both paths end in
 * PhotoPicker.onPhotoReady, which puts the bitmap in photoView, where saveProfile reads it back.
 * onResume and onPause switch the window to resize mode and the StoreActivity bottom bar off, and
 * then back.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;

import app.core.BookUtils;
import app.core.PermissionHelper;
import app.core.PhotoPicker;
import app.dialogs.ChoiceDialogFragment;
import app.reader.DimenRes;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import java.io.File;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.dto.User;

public class ProfileEditFragment extends BaseFragment implements ChoiceDialogFragment.ChoiceListener {
    public static final String TAG = "e";

    /**
     * Returns null when no photo file exists. The decoded bitmap can also be null if the file does
     * not decode.
     */
    public static Bitmap loadProfilePhoto( Context context ) {
        File file = new File(BookUtils.getUserDownloadDir(context), "user_profile_photo.jpg");
        if(file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        } else {
            return null;
        }
    }

    /**
     * Collect gallery photo with this contract activity for result.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPhotoPicked(uri));

    /**
     * The uri is null when the picker is dismissed without a choice, and it is passed on
     * unchanged.
     */
    private void onPhotoPicked(Uri uri) {
        photoPicker.handleGalleryUri(uri);
    }

    /**
     * Each press flips the toggle and sets the changed flag, even when the field is being switched
     * off. A field toggled off therefore still counts as changed and is validated and saved. The
     * view argument is not read.
     */
    private void toggleFirstNameField(ImageView imageView, View closeButton, ScrollView scrollView, View view) {
        imageView.setSelected(!imageView.isSelected());
        firstNameField.setEnabled(imageView.isSelected());
        closeButton.setVisibility(imageView.isSelected() ? View.VISIBLE : View.INVISIBLE);
        firstNameChanged = true;
        if( imageView.isSelected() ) {
            focusAndShowKeyboard( firstNameField );
            scrollDownDelayed( scrollView );
        }
    }

    private void toggleSecondNameField(ImageView imageView, View closeButton, ScrollView scrollView, View view) {
        imageView.setSelected(!imageView.isSelected());
        secondNameField.setEnabled(imageView.isSelected());
        closeButton.setVisibility(imageView.isSelected() ? View.VISIBLE : View.INVISIBLE);
        secondNameChanged = true;
        if( imageView.isSelected() ){
            focusAndShowKeyboard( secondNameField );
            scrollDownDelayed( scrollView );
        }
    }

    /**
     * The orientation is read back in onCreateView to choose between the portrait and landscape
     * layouts on small screens.
     */
    public static ProfileEditFragment newInstance(int orientation) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_ORIENTATION", orientation);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * устанавливает фокус на поле ввода и при этом показывает на экране клавиатуру.
     */
    private void focusAndShowKeyboard(final EditText editText) {
        // Focus is taken at once, but the keyboard request runs 200 ms later. The posted runnable
        // re-checks isAdded() and activity because the fragment may have moved on by then.
        editText.requestFocus();
        editText.postDelayed(new Runnable() { public void run() {
            if( isAdded() ){
                if( activity != null ) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }
        }}, 200);
    }

    /**
     * Fires 700 ms later, after the keyboard request at 200 ms, and scrolls down by a fixed
     * dimension so the edited field is not hidden under the keyboard.
     */
    private void scrollDownDelayed( final ScrollView scrollView  ) {
        scrollView.postDelayed(new Runnable() { public void run() {
            if( isAdded() ){
                scrollView.scrollBy(0, getResources().getDimensionPixelOffset(DimenRes.profile_scroll_offset));
            }
        }}, 700);
    }

    private void saveProfile(){
        // Only changed fields must be non-empty. The first empty one shows its error, and nothing
        // is saved.
        if( firstNameChanged && TextUtils.isEmpty( firstNameField.getText()) ){
            showMessage(activity.getString(StringResourceIds.error_empty_field, activity.getString(StringResourceIds.first_name)));
            return;
        }
        if( secondNameChanged && TextUtils.isEmpty( secondNameField.getText()) ){
            showMessage(activity.getString(StringResourceIds.error_empty_field, activity.getString(StringResourceIds.second_name)));
            return;
        }
        if( thirdNameChanged && TextUtils.isEmpty( thirdNameField.getText()) ){
            showMessage(activity.getString(StringResourceIds.error_empty_field, activity.getString(StringResourceIds.third_name)));
            return;
        }

        // Unchanged fields are sent as null. For example, editing only the second name to
        // "Ivanova" calls updateUserProfile(activity, null, "Ivanova", null, null).
        String firstName = ( firstNameChanged? firstNameField.getText().toString() : null );
        String secondName = ( secondNameChanged? secondNameField.getText().toString() : null );
        String thirdName = ( thirdNameChanged? thirdNameField.getText().toString() : null );
        BookUtils.updateUserProfile(activity, firstName, secondName, thirdName, null);
        // The photo is rewritten on every save, whether or not a new one was picked, using the
        // file name loadProfilePhoto reads. Only a bitmap photo is written: the layout's default
        // image may be a vector and is left as it is.
        File file = new File(BookUtils.getUserDownloadDir(activity), "user_profile_photo.jpg");
        if (photoView.getDrawable() instanceof BitmapDrawable) {
            BookUtils.saveBitmapAsJpeg(((BitmapDrawable)photoView.getDrawable()).getBitmap(), file);
        }
        // Called after the profile and photo are written, so the activity refreshes from the saved
        // data.
        activity.updateState();
        showMessageRes(StringResourceIds.profile_saved);
    }

    private ImageView photoView;
    private EditText firstNameField;
    private EditText secondNameField;
    private EditText thirdNameField;

    private PhotoPicker photoPicker;
    /**
     * Each flag is set by its toggle, cleared by its clear button, and decides whether saveProfile
     * validates and sends that field.
     */
    private boolean firstNameChanged = false;
    private boolean secondNameChanged = false;
    private boolean thirdNameChanged = false;

    /**
     * The camera is opened only from the granted callback. A denial shows the permission toast
     * instead.
     */
    private void requestCameraPermission() {
        PermissionHelper.requestPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                photoPicker.takeFromCamera();
            }

            @Override
            public void onDenied() {
                showPermissionToast(activity);
            }
        }, android.Manifest.permission.CAMERA);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes the menu container visible again, choosing the large-screen or small-screen
        // container by the same flag used elsewhere for layout choice.
        if( activity instanceof MainBookActivity ){
            activity.findViewById(BookApplication.isLargeScreen ? IdRes.menuContainerLarge : IdRes.menuContainerSmall).setVisibility(View.VISIBLE);
        }
        // Restores pan mode, matching onPause, since onResume switches the window to resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * onResume switches to resize mode and hides the bottom bar in StoreActivity; this restores pan
     * mode and the bottom bar.
     */
    @Override
    public void onPause() {
        super.onPause();
        if( activity instanceof StoreActivity ){
            showBottomBar();
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so that PermissionHelper can call the callback passed in
        // requestCameraPermission.
        PermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if( activity instanceof StoreActivity ){
            hideBottomBar();
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ScrollView scrollView = view.findViewById(IdRes.profile_scroll);
        photoView = view.findViewById(IdRes.profile_photo);
        ImageView changePhotoButton = view.findViewById(IdRes.profile_photo_change);
        changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* show dialog */
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                ChoiceDialogFragment fragment = new ChoiceDialogFragment();
                fm.add(fragment, null);
                fm.commitAllowingStateLoss();
            }
        });

        /* save button */
        View saveButton = view.findViewById(IdRes.profile_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        /* back button */
        View backButton = view.findViewById(IdRes.profile_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // Pops the activity's fragment back stack, closing this screen without saving.
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });

        /* fields */
        final View firstNameClearButton = view.findViewById(IdRes.first_name_clear);
        final View secondNameClearButton = view.findViewById(IdRes.second_name_clear);
        final View thirdNameClearButton = view.findViewById(IdRes.third_name_clear);
        firstNameField = view.findViewById(IdRes.first_name_edit);
        secondNameField = view.findViewById(IdRes.second_name_edit);
        thirdNameField = view.findViewById(IdRes.third_name_edit);
        final ImageView firstNameToggle = view.findViewById(IdRes.first_name_toggle);
        final ImageView secondNameToggle = view.findViewById(IdRes.second_name_toggle);
        final ImageView thirdNameToggle = view.findViewById(IdRes.third_name_toggle);

        firstNameToggle.setOnClickListener(v -> toggleFirstNameField(firstNameToggle, firstNameClearButton, scrollView, v));

        secondNameToggle.setOnClickListener(v -> toggleSecondNameField(secondNameToggle, secondNameClearButton, scrollView, v));

        // Same sequence as toggleFirstNameField, written inline for the third name.
        thirdNameToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdNameToggle.setSelected(!thirdNameToggle.isSelected());
                thirdNameField.setEnabled(thirdNameToggle.isSelected());
                thirdNameClearButton.setVisibility(thirdNameToggle.isSelected() ? View.VISIBLE : View.INVISIBLE);
                thirdNameChanged = true;
                if( thirdNameToggle.isSelected() ){
                    focusAndShowKeyboard( thirdNameField );
                    scrollDownDelayed( scrollView );
                }
            }
        });

        // Read once per view. The clear buttons below restore these values, or an empty string
        // when there is no user.
        final User user = BookUtils.getCurrentUser(activity.getApplicationContext());
        if( user != null ){
            firstNameField.setText(user.firstName);
            secondNameField.setText(user.secondName);
            thirdNameField.setText(user.thirdName);
        }
        // Undoes a toggle: it disables the field, hides the button, unmarks the field as changed
        // and discards the typed text.
        firstNameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstNameToggle.setSelected(false);
                firstNameField.setEnabled(false);
                firstNameClearButton.setVisibility(View.INVISIBLE);
                firstNameChanged = false;
                firstNameField.setText( user != null ? user.firstName : "" );
            }
        });
        secondNameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondNameToggle.setSelected(false);
                secondNameField.setEnabled(false);
                secondNameClearButton.setVisibility(View.INVISIBLE);
                secondNameChanged = false;
                secondNameField.setText( user != null ? user.secondName : "" );
            }
        });
        thirdNameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdNameToggle.setSelected(false);
                thirdNameField.setEnabled(false);
                thirdNameClearButton.setVisibility(View.INVISIBLE);
                thirdNameChanged = false;
                thirdNameField.setText(user != null ? user.thirdName : "");
            }
        });
        // All fields start disabled whatever the layout declares, so text can be typed only after
        // pressing a toggle.
        firstNameField.setEnabled(false);
        secondNameField.setEnabled(false);
        thirdNameField.setEnabled(false);

        // Both gallery and camera results arrive here, and the bitmap replaces the photo shown. It
        // is not written to disk until saveProfile runs.
        photoPicker = new PhotoPicker(activity) {
            @Override
            public void onPhotoReady(Bitmap pick) {
                photoView.setImageBitmap(pick);
            }
        };
        photoPicker.setMaxSize(400, 400);

        // A saved photo replaces the layout's image. Without one the layout's drawable stays, and
        // saveProfile writes no file for it.
        if( activity != null ){
            Bitmap bm = loadProfilePhoto( activity );
            if( bm != null ){
                photoView.setImageBitmap(bm);
            }
        }
    }

    @Override
    public void onItemOne() {
        // Limits the system photo picker to images only.
        final PickVisualMediaRequest request =
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build();
        photoPickerLauncher.launch(request);
    }

    @Override
    public void onItemTwo() {
        requestCameraPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so that the photo picker can handle results from requests it started itself,
        // such as the camera.
        photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Large screens always use the portrait layout. Small screens choose by the orientation
        // passed to newInstance.
        if( BookApplication.isLargeScreen) {
            rootView = inflater.inflate(Layouts.fragment_profile_edit, container, false);
        } else {
            if (getArguments().getInt("ARG_ORIENTATION") == Configuration.ORIENTATION_LANDSCAPE) {
                rootView = inflater.inflate(Layouts.fragment_profile_edit_land, container, false);
            } else {
                rootView = inflater.inflate(Layouts.fragment_profile_edit, container, false);
            }
        }
        return rootView;
    }
}
