/*
 * Asks for Android runtime permissions and reports the outcome through callbacks. When no request
 * is needed, requestPermission answers at once. Otherwise it may first show an explanation dialog,
 * then stores the callback in pendingCallbacks under a code derived from the permission and starts
 * the system request. The host activity must forward its onRequestPermissionsResult to the method
 * of the same name here. That method looks the callback up by code, removes it and calls it,
 * explaining again when the system says to.
 */
package app.core;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.reader.StringResourceIds;

public abstract class PermissionHelper {

    /**
     * Subclasses supply onGranted and onDenied. showPermissionToast is what a refusal without
     * rationale triggers; it can be overridden, and by default it shows the camera message.
     */
    public static abstract class PermissionCallback {
        public abstract void onGranted();
        public abstract void onDenied();

        public void showPermissionToast(FragmentActivity activity) {
            Toast.makeText(activity, StringResourceIds.cameraPermissionMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keyed by request code. An entry lives from the moment its request is sent until the result
     * is handled here, and a new request with the same code replaces it.
     */
    public static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

    public static void onRequestPermissionsResult(final FragmentActivity activity, int requestCode, final String[] permissions, int[] grantResults) {

        // Answers to requests this helper did not make (no callback kept) are not its own.
        if (permissions.length == 0 || pendingCallbacks.get(requestCode) == null)
            return;

        final String permission;

        // Only the first permission and first result are examined, matching requestPermission,
        // which always asks for a single permission.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (pendingCallbacks.get(requestCode)).onGranted();
            pendingCallbacks.remove(requestCode);
            return;
        } else {
            permission = permissions[0];
        }

        String message = null;

        // Only the camera permission has a message; for any other refused permission the method
        // ends here without calling a callback.
        switch (permission) {
            case Manifest.permission.CAMERA: {
                message = activity.getString(StringResourceIds.cameraPermissionMessage);
            } break;
        }

        if(message == null)
            return;

        final PermissionCallback callback = pendingCallbacks.get(requestCode);
        // Removed before any dialog opens, so a later result with the same code cannot reach this
        // callback a second time.
        pendingCallbacks.remove(requestCode);

        // A true rationale flag means the user refused but may still be asked. When it is false
        // after a refusal, the system will not prompt again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response!

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(StringResourceIds.permissionDialogTitle)
                    .setMessage(StringResourceIds.permissionDialogMessage)
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();

                            // The permission is checked again when the dialog closes rather than
                            // assumed refused.
                            if(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
                                callback.onGranted();
                            else
                                callback.onDenied();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            // In this branch a refusal leads to showPermissionToast, not onDenied.
            if(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
                callback.onGranted();
            else
                callback.showPermissionToast(activity);
        }
    }

    public static void requestPermission(final FragmentActivity activity, final PermissionCallback callback, final String permission) {
        // Before Android 6.0, permissions are granted at install time, so the callback fires
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(StringResourceIds.permissionDialogTitle)
                    .setMessage(StringResourceIds.permissionDialogMessage)
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();

                            // The request code is the low byte of the permission's hash, so it
                            // ranges from 0 to 255. The stored callback and the request use the
                            // same expression, which lets the result find its callback.
                            pendingCallbacks.put(permission.hashCode() & 0xff, callback);

                            ActivityCompat.requestPermissions(activity, new String[]{permission},
                                    permission.hashCode() & 0xff);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            pendingCallbacks.put(permission.hashCode() & 0xff, callback);

            ActivityCompat.requestPermissions(activity, new String[]{permission}, permission.hashCode() & 0xff);
        }
    }
}
