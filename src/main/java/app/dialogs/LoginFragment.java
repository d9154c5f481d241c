/*
 * Shows a login form dialog. Submit first saves or clears the remembered credentials. With a
 * network connection it runs LoginTask against the server; without one it checks the typed login
 * and password against a locally stored user row. Either way a successful check runs
 * successCallback. The forgot button asks the server for a recovery link and opens it in a viewer,
 * and the remember box toggles credential saving at once.
 */
package app.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.dto.User;
import ru.taldenix.pocketschool.tools.encode.StringCipher;
import ru.taldenix.pocketschool.web.APIController;

public class LoginFragment extends MessageDialogFragment {

    private EditText loginField;
    private EditText passwordField;
    /**
     * Runs after a successful online login or offline check; it may be null, and is then skipped.
     */
    private Runnable successCallback;

    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(Layouts.loginDialog, container);
        rootView.findViewById(IdRes.forgotButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text of the login field is sent as the email address for the recovery
                // request.
                new RecoveryLinkTask(loginField.getText().toString()).execute(new Void[0]);
            }
        });
        if (!BookApplication.isLargeScreen) {
            LinearLayout content = rootView.findViewById(IdRes.loginContent);
            content.setGravity(Gravity.CENTER);
        }

        loginField = rootView.findViewById(IdRes.loginField);
        passwordField = rootView.findViewById(IdRes.passwordField);


        Button submitBtn = rootView.findViewById(IdRes.submitButton);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPrefs prefs = AppPrefs.getInstance(getActivity());
                // Credentials are saved before the fields are checked. An empty field does not
                // overwrite a stored value, and when saving is off both stored values are cleared.
                if (prefs.isSaveCredentials()) {
                    if (!TextUtils.isEmpty(loginField.getText())) {
                        prefs.setSavedUserName(loginField.getText().toString());
                    }
                    if (!TextUtils.isEmpty(passwordField.getText())) {
                        prefs.setUserPass(passwordField.getText().toString());
                    }
                } else {
                    prefs.setSavedUserName("");
                    prefs.setUserPass("");
                }

                if (!TextUtils.isEmpty(loginField.getText()) && !TextUtils.isEmpty(passwordField.getText())) {
                    // Connectivity alone picks the path: online through LoginTask, otherwise the
                    // offline checks.
                    if (BookUtils.isNetworkConnected(getActivity())) {
                        new LoginTask().execute(new Void[0]);
                    } else {
                        // Offline, the stored row must match first, and only then is the current
                        // user switched. The password is checked again against that user before
                        // the callback runs; this path does not dismiss the dialog.
                        if (canLoginOffline()) {
                            AppPrefs.getInstance(getActivity()).setUserName(loginField.getText().toString());
                            User user = BookUtils.getCurrentUser(getActivity().getApplicationContext());
                            if (user != null) {
                                if (user.password.equals(passwordField.getText().toString())) {
                                    if (successCallback != null) {
                                        successCallback.run();
                                    }
                                }
                            } else {
                                showMessage(getString(StringResourceIds.offlineNoUser));
                            }
                        } else {
                            showMessage(getString(StringResourceIds.offlineLoginImpossible));
                        }
                    }
                } else {
                    // The login field is reported when it is empty, otherwise the password field;
                    // its hint is placed into the error message.
                    EditText emptyField = TextUtils.isEmpty(loginField.getText()) ? loginField : passwordField;
                    showMessage(getString(StringResourceIds.error_empty_field, emptyField.getHint()));
                }
            }
        });
        final View checkBox = rootView.findViewById(IdRes.rememberCheck);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state serves as the checked state and is saved on every tap.
                checkBox.setSelected(!checkBox.isSelected());
                AppPrefs.getInstance(getActivity()).setSaveCredentials(checkBox.isSelected());
            }
        });
        AppPrefs prefs = AppPrefs.getInstance(getActivity());
        // On open, the saved values are restored when saving is on and cleared when it is off.
        if (prefs.isSaveCredentials()) {
            loginField.setText(prefs.getSavedUserName());
            passwordField.setText(prefs.getUserPass());
            checkBox.setSelected(true);
        } else {
            prefs.setSavedUserName("");
            prefs.setUserPass("");
        }
        return rootView;
    }

    /**
     * Offline login needs a user row saved by an earlier online login under the typed login, with
     * the typed password; it is checked before the current user is switched.
     */
    private boolean canLoginOffline() {
        // The stored PASS value is decrypted with StringCipher and compared with the typed
        // password. A null cursor or a missing row gives false, and the cursor is closed in both
        // cases.
        Cursor cursor = getActivity().getContentResolver().query(BookContract.contentUri(BookContract.UsersTable.class),
                new String[] { "PASS" }, "USER_NAME = ?", new String[] { loginField.getText().toString() }, null);
        boolean found = cursor != null && cursor.moveToFirst()
                && passwordField.getText().toString().equals(StringCipher.decrypt(getActivity(), cursor.getString(0)));
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Returns the error message from the background step, or null on success; the received token
     * is kept in a field for onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        String login, password;
        String token = null;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the field values are read here before the background step
            // starts.
            LoadingDialog.show(getActivity());
            login = loginField.getText().toString();
            password = passwordField.getText().toString();
            BookUtils.hideKeyboard(getActivity(), loginField);
            BookUtils.hideKeyboard(getActivity(), passwordField);
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = null;
            try {
                token = APIController.login(login, password, BookUtils.getDeviceId(getActivity().getApplicationContext()));
            } catch (Exception e) {
                // Falls back to toString when there is no message, so a failure never yields a
                // null result that would be taken for success.
                if (e.getMessage() != null)
                    errorMessage = e.getMessage();
                else
                    errorMessage = e.toString();
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            LoadingDialog.dismissLoading();

            // Failures are shown as HTML and keep the dialog open for another try.
            if (errorMessage != null) {
                showMessage(Html.fromHtml(errorMessage));
            } else {
                dismiss();
                // The user row saved here is what canLoginOffline looks for later. The token is
                // stored only when it is not blank.
                BookUtils.insertUser(getActivity(), login, password);
                AppPrefs.getInstance(getActivity()).setUserName(login);
                if (null != token && 0 < token.trim().length()) {
                    AppPrefs.getInstance(getActivity()).setUserToken(token); // persist last received token
                }
                if (null != successCallback) {
                    successCallback.run();
                }
            }
        }

    }

    /**
     * Fetches the password recovery link in the background and opens it in a viewer; a failure
     * becomes a null URL.
     */
    private class RecoveryLinkTask extends AsyncTask<Void, Void, String> {

        private String email;

        RecoveryLinkTask(String email) {
            this.email = email;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url = null;
            try {
                url = APIController.getPasswordRecoveryLink(email);
            } catch (Exception e) {
                // Exceptions are only logged, so any failure reaches onPostExecute as a missing
                // link.
                BookUtils.log(this.getClass().getSimpleName(), "GetRecoveryUrlTask exception: " + e.toString());
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            // A null URL shows a message instead of starting a viewer.
            if (url == null) {
                showMessage(getString(StringResourceIds.recoveryLinkMissing));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

}
