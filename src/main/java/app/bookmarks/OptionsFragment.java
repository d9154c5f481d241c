/*
 * Settings screen with two mutually exclusive mode buttons, an on/off option and a save button.
 * The selected state of the buttons mirrors the fields firstChecked and secondChecked, which start
 * from AppPrefs in onCreateView. The click handlers change only these fields and the button
 * states; nothing is written to AppPrefs until saveSettings runs. The host BaseActivity can also
 * set the mode through the listener registered at the end of onCreateView.
 */
package app.bookmarks;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.AppPrefs;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.BaseActivity;
import ru.taldenix.pocketschool.fragments.BaseFragment;

public class OptionsFragment extends BaseFragment {

    /**
     * Saved as the short-menu preference. The second mode button is always shown in the opposite
     * state.
     */
    private boolean firstChecked;
    /**
     * Saved as the Wi-Fi preference and tracks the option toggle.
     */
    private boolean secondChecked;

    /**
     * A click on either mode button flips the pair. Clicking the first button when it is already
     * selected selects the second instead, so exactly one button remains selected.
     */
    private void toggleFirst(View btnFirst, View btnSecond, View clicked) {
        if (!btnFirst.isSelected()) {
            btnFirst.setSelected(true);
            btnSecond.setSelected(false);
            firstChecked = true;
        } else {
            btnFirst.setSelected(false);
            btnSecond.setSelected(true);
            firstChecked = false;
        }
    }


    private void toggleSecond(View btnSecond, View btnFirst, View clicked) {
        if (!btnSecond.isSelected()) {
            btnSecond.setSelected(true);
            btnFirst.setSelected(false);
            firstChecked = false;
        } else {
            btnSecond.setSelected(false);
            btnFirst.setSelected(true);
            firstChecked = true;
        }
    }

    /**
     * Flips the option button, then reads the new state back into secondChecked.
     */
    private void toggleOption(View optionButton, View clicked) {
        optionButton.setSelected(!optionButton.isSelected());
        secondChecked = optionButton.isSelected();
    }

    /**
     * The prefs are written before the short menu changes, and optionDisabled is shown first when the
     * second option is off.
     */
    private void saveSettings(AppPrefs prefs, View clicked) {
        prefs.setUseShortMenu(firstChecked);
        prefs.setWifiEnabled(secondChecked);
        if (!secondChecked) {
            showMessage(StringResourceIds.optionDisabled);
        }
        ((BaseActivity) getActivity()).setShortMenu(firstChecked);
        showMessage(StringResourceIds.settingsSaved);
        // Reports to the activity the menu item id that was passed to newInstance.
        activity.updateSelection(getArguments().getInt("ARG_MENU_ID"), false);
    }

    /**
     * Called through the activity's mode listener. It updates the field and both buttons but does
     * not write prefs.
     */
    private void setFirstChecked(View first, View second, boolean checked) {
        this.firstChecked = checked;
        first.setSelected(checked);
        second.setSelected(!firstChecked);
    }


    /**
     * sizeId is stored under ARG_ORIENTATION and compared with the Configuration orientation
     * constants, so callers pass ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT.
     */
    public static OptionsFragment newInstance(int menuItemId, int sizeId) {
        OptionsFragment myFragment = new OptionsFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_MENU_ID", menuItemId);
        args.putInt("ARG_ORIENTATION", sizeId);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;

        int layout = 0;
        // Large screens use a single layout whatever the orientation.
        if (BookApplication.isLargeScreen) {
            layout = Layouts.optionsLarge;
            rootView = inflater.inflate(layout, container, false);
        } else {
            int orientation = getArguments().getInt("ARG_ORIENTATION");
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    layout = Layouts.optionsLandscape;
                    rootView = inflater.inflate(layout, container, false);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    layout = Layouts.optionsPortrait;
                    rootView = inflater.inflate(layout, container, false);
                    break;
                default:
                    break;
            }
        }

        final View firstButton = rootView.findViewById(IdRes.firstModeButton);
        final View secondButton = rootView.findViewById(IdRes.secondModeButton);
        final View optionButton = rootView.findViewById(IdRes.optionToggle);
        Button saveButton = rootView.findViewById(IdRes.saveButton);

        firstButton.setOnClickListener(e -> toggleFirst(firstButton, secondButton, e));
        secondButton.setOnClickListener(e -> toggleSecond(secondButton, firstButton, e));
        optionButton.setOnClickListener(e -> toggleOption(optionButton, e));

        // The save listener captures this same prefs instance.
        AppPrefs prefs = AppPrefs.getInstance(activity);
        firstChecked = prefs.isUseShortMenu();
        secondChecked = prefs.isWifiEnabled();

        firstButton.setSelected(firstChecked);
        secondButton.setSelected(!firstChecked);
        optionButton.setSelected(secondChecked);

        saveButton.setOnClickListener(e -> saveSettings(prefs,e));
        prepareScreen();
        ((BaseActivity) getActivity()).setModeListener(c -> setFirstChecked(firstButton, secondButton, c));

        return rootView;
    }
}
