/*
 * Gives every screen shortcuts to its host activity. Messages, toasts, the progress indicator, the
 * toolbar button and the bottom bar all go through the BaseActivity captured in onAttach. close
 * removes the fragment and then calls the restoreControls hook, so subclasses that change host
 * controls can undo those changes in one place.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.reader.IdRes;

import ru.taldenix.pocketschool.activities.BaseActivity;

/**
 * Base of the app's screens: keeps the host activity and passes messages, progress and toolbar
 * calls on to it.
 */
public abstract class BaseFragment extends Fragment {
    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosting this fragment in anything other than a BaseActivity throws ClassCastException
        // here. Before attach, activity is null and every helper below would fail.
        activity = (BaseActivity) context;
    }

    public void showMessage(int resId) {
        activity.showMessage(resId);
    }

    /**
     * Unlike showMessage(int), a string message goes to a toast, and showError does the same.
     */
    public void showMessage(String message) {
        activity.showToast(message);
    }

    public void showMessageRes(int resId) {
        activity.showMessage(resId);
    }

    public void showToast(String message) {
        activity.showToast(message);
    }

    public void showError(String message) {
        activity.showToast(message);
    }

    public void showProgress() {
        activity.showProgress();
    }

    public void hideProgress() {
        activity.hideProgress();
    }

    public Toolbar getToolbar() {
        return activity.getToolbar();
    }

    /**
     * For a screen that uses the toolbar's own button (sort, search).
     */
    public void initToolbar() {
        activity.showToolbarButton();
    }

    /**
     * For a screen that does not use the toolbar's button.
     */
    public void prepareScreen() {
        activity.hideToolbarButton();
    }

    public void showBottomBar() {
        setBottomBarVisibility(View.VISIBLE);
    }

    public void hideBottomBar() {
        setBottomBarVisibility(View.GONE);
    }

    private void setBottomBarVisibility(int visibility) {
        // findViewById returns null when the host layout has no bottom bar, and then nothing
        // changes.
        View bottomBar = activity.findViewById(IdRes.bottomBar);
        if (bottomBar != null) bottomBar.setVisibility(visibility);
    }

    /**
     * Takes this screen out of its container and gives the controls it borrowed back.
     */
    public void close() {
        // isAdded guards against removing a fragment that is already gone. commitAllowingStateLoss
        // lets close run even after the host has saved its state. restoreControls runs in either
        // case.
        if (isAdded()) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        restoreControls();
    }

    /**
     * Hook for screens that take over the host's controls while shown.
     */
    public void restoreControls() {
    }
}
