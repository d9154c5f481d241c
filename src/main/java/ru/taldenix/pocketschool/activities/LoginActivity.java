/*
 * Entry screen. When the camera is not yet granted, it asks for camera, network state and image or
 * storage read permissions. If a user token is saved, it goes straight to the store screen.
 * Otherwise it wires the info, demo and login buttons and shows the title after two seconds. Each
 * path into the store starts it and finishes this activity.
 */
package ru.taldenix.pocketschool.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.dialogs.LoginFragment;
import app.dialogs.TextDialogFragment;
import app.reader.Anims;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.BookApplication;

public class LoginActivity extends FragmentActivity {
    private void showInfoDialog(View view) {
        // Info text dialog that Back and outside taps cannot dismiss, with start-aligned text.
        TextDialogFragment infoDialog = TextDialogFragment.newInstanceFromResId(StringResourceIds.infoText);
        infoDialog.setCancelable(false);
        infoDialog.setGravity(Gravity.START);
        infoDialog.show(getSupportFragmentManager(), TextDialogFragment.class.getSimpleName());
    }

    private void loginAsDemo(View view) {
        // Demo login saves the token, adds a user record with an empty second value and saves the
        // user name, then leaves for the store.
        AppPrefs.getInstance(this).setUserToken("demo");
        BookUtils.insertUser(getApplicationContext(), "demo", "");
        AppPrefs.getInstance(this).setUserName("demo");
        openStoreActivity();
    }

    private void showLoginDialog(View view) {
        LoginFragment loginFragment = new LoginFragment();
        // The store opens only when the dialog invokes this callback.
        loginFragment.setSuccessCallback(() -> {
            LoginActivity.this.openStoreActivity();
        });
        loginFragment.show(this.getSupportFragmentManager(), LoginFragment.class.getSimpleName());
    }

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void openStoreActivity() {
        Intent intent = new Intent(this, StoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        // Finishing drops this screen from the task, so Back from the store does not return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the platform rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(BookApplication.isLargeScreen ? Layouts.activityLoginLarge : Layouts.activityLogin);
        overridePendingTransition(-1, Anims.exit);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Example: API 33 and above asks for READ_MEDIA_IMAGES, network state and camera; 29
            // to 32 asks only for network state and camera; below 29 asks for
            // READ_EXTERNAL_STORAGE in place of the media permission.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.CAMERA
            } : new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.CAMERA
            }) : new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.CAMERA
            };
            // Request code 0 is the one that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(
                    LoginActivity.this,
                    permissions,
                    0
            );
        }
        // The request above is asynchronous, so a saved token leaves for the store without waiting
        // for the user's answer.
        if (AppPrefs.getInstance(this).getUserToken() != null) {
            // Токен существует, перейти в StoreActivity
            openStoreActivity();
            return;
        } else {
            View titleView = findViewById(IdRes.loginTitle);
            findViewById(IdRes.infoButton).setOnClickListener(v -> showInfoDialog(v));
            findViewById(IdRes.demoButton).setOnClickListener(v -> loginAsDemo(v));
            findViewById(IdRes.loginButton).setOnClickListener(v -> showLoginDialog(v));

            // Posted to the main looper, so the title becomes visible 2000 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showView(titleView), 2000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to request code 0 that name at least one permission are handled.
        if (permissions.length > 0 && requestCode == 0) {
            boolean allPermissionsGranted = false;
            // An empty result array counts as not granted.
            if (grantResults.length > 0) {
                allPermissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            }
            // Example: results GRANTED and DENIED give false, so the denial toast shows; when all
            // are GRANTED the answer is only logged.
            if (!allPermissionsGranted) {
                Toast.makeText(this, StringResourceIds.permissionsDenied, Toast.LENGTH_LONG).show();
            } else {
                BookUtils.log(getClass().getSimpleName(), "Permissions were enabled");
            }
        }

    }
}
