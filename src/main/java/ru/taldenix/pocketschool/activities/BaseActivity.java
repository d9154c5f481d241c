/*
 * Base screen for the app's activities. It ignores all touches while a progress fragment is shown
 * or the subclass sets blocked. On Back it walks nested fragment back stacks. It forwards activity
 * and permission results to the top-level fragments. Its mode toggle, found when the layout is
 * set, flips the short-menu preference, swaps the icon, tells the listener and then asks the
 * subclass to rebuild its state, content and selection. Toolbar lookups pick the large or normal
 * id from the application's screen flag.
 */
package ru.taldenix.pocketschool.activities;

import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.bookmarks.BlankFragment;
import app.core.AppPrefs;
import app.core.BookUtils;
import app.listeners.ModeListener;
import app.reader.Drawables;
import app.reader.IdRes;

import java.util.List;

import ru.taldenix.pocketschool.BookApplication;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Optional observer told of each mode change; it may stay null.
     */
    private ModeListener listener;
    private ImageView modeToggle;
    /**
     * Mirror of the saved short-menu preference, reloaded in setContentView.
     */
    protected boolean shortMenu;
    /**
     * Item the subclass last selected; it is highlighted again after a mode change.
     */
    protected int selectedItem;
    /**
     * Guarded by the synchronized show and hide methods; while true, every touch is swallowed.
     */
    private boolean progressShown = false;
    /**
     * Set by subclasses to ignore touches without showing progress.
     */
    protected boolean blocked = false;

    /**
     * If the back stack is not empty, it is popped and the back press is consumed. Otherwise the
     * search recurses into the child manager of each non-null visible fragment, stopping at the
     * first pop.
     */
    private boolean popBackStackIfPossible(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return true;
            } else {
                List<Fragment> fragments = fragmentManager.getFragments();
                // Nothing is registered here, so there is nothing to pop.
                if (fragments.size() <= 0) {
                    return false;
                } else {

                    for (Fragment fr : fragments) {
                        // Hidden fragments are skipped, so Back only affects what the user sees;
                        // the loop stops at the first nested pop.
                        if (fr != null && fr.isVisible() && popBackStackIfPossible(fr.getChildFragmentManager()))
                            return true;

                    }
                    return false;
                }
            }
        }

        return false;
    }

    public int getContentViewId() {
        return android.R.id.content;
    }

    public Toolbar getToolbar() {
        // Returns null when the current layout has no toolbar with that id.
        final int toolbarId = BookApplication.isLargeScreen ? IdRes.toolbarLarge : IdRes.toolbar;
        return findViewById(toolbarId);
    }

    public synchronized void hideProgress() {
        // Removing only when shown avoids a second removal; the flag is cleared either way.
        if (progressShown)
            BlankFragment.removeFrom(getSupportFragmentManager());
        progressShown = false;
    }

    public void hideToolbarButton() {
        final int toolbarId = BookApplication.isLargeScreen ? IdRes.toolbarLarge : IdRes.toolbar;
        Toolbar toolbar = findViewById(toolbarId);
        if (toolbar != null) {
            // The toolbar must contain the button id, or this dereferences null.
            toolbar.findViewById(IdRes.toolbarButton).setVisibility(View.GONE);
        }
    }

    public abstract void updateSelection(int itemId, boolean highlightOnly);

    protected abstract void refreshContent();

    public abstract void updateState();

    public void setShortMenu(boolean shortMenu) {
        // Stored through setUseShortMenu and read back with isUseShortMenu, so both must use the
        // same preference.
        this.shortMenu = shortMenu;
        // The preference is written before the icon changes and the callbacks run.
        AppPrefs.getInstance(this).setUseShortMenu(shortMenu);
        int iconId;
        if (shortMenu) {
            iconId = Drawables.iconModeOn;
        } else {
            iconId = Drawables.iconModeOff;
        }

        // modeToggle is assigned in setContentView, so calling this before that throws.
        modeToggle.setImageResource(iconId);
        // Skipped when no listener was set.
        if (listener != null) {
            listener.onModeChanged(shortMenu);
        }
        // Subclasses rebuild in this order after the listener: state, then content, then the
        // selection highlighted.
        updateState();
        refreshContent();
        updateSelection(selectedItem, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops the event before any view sees it, for as long as either flag is
        // true.
        if (progressShown || blocked) return false;
        return super.dispatchTouchEvent(ev);
    }

    public void setModeListener(ModeListener listener) {
        this.listener = listener;
    }

    public synchronized void showProgress() {
        if (!progressShown) {
            FragmentManager fm = getSupportFragmentManager();
            // The overlay goes into the container from getContentViewId, which subclasses can
            // override.
            BlankFragment.addTo(getContentViewId(), fm);

        }
        // This is not a counter: three show calls are undone by one hide.
        progressShown = true;
    }

    public void showMessage(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Centered with no offset.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToolbarButton() {
        final int toolbarId = BookApplication.isLargeScreen ? IdRes.toolbarLarge : IdRes.toolbar;
        Toolbar toolbar = findViewById(toolbarId);
        if (toolbar != null) {
            toolbar.findViewById(IdRes.toolbarButton).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the support manager's top-level fragments are iterated here; each non-null one gets
        // the same request code, result and data.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                BookUtils.log(this.getClass().getSimpleName(), "onActivityResult, frag: " + fragment.getClass().getName());
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Requests made with ActivityCompat on this activity (PermissionHelper) answer here; every
     * non-null fragment gets the answer, as with activity results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Default Back handling runs only when no manager in the visible tree had anything to pop.
        if (popBackStackIfPossible(fragmentManager)) return;
        super.onBackPressed();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Reloaded on every layout change so that the toggle icon matches the stored choice.
        shortMenu = AppPrefs.getInstance(this).isUseShortMenu();

        // The layout must contain this view, or the listener assignment throws.
        modeToggle = findViewById(IdRes.modeToggle);
        modeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling runs the whole setShortMenu chain, including the preference write.
                setShortMenu(!shortMenu);
            }
        });
        int iconId;
        if (shortMenu) {
            iconId = Drawables.iconModeOn;
        } else {
            iconId = Drawables.iconModeOff;
        }
        // Only the icon is set here; no listener or subclass refresh runs when the layout loads.
        modeToggle.setImageResource(iconId);
    }

}
