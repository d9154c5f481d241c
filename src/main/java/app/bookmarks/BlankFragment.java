/*
 * Shows a placeholder fragment that inflates the blank layout. addTo and removeFrom first look it
 * up under TAG, so addTo only adds one when none is registered and removeFrom only removes one
 * when it is present.
 */
package app.bookmarks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.reader.Layouts;

public class BlankFragment extends Fragment {

    public static final String TAG = "d";

    public static void removeFrom(FragmentManager fm) {
        BlankFragment fragment = (BlankFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public static void addTo(int container, FragmentManager fm) {
        BlankFragment fragment = (BlankFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BlankFragment();
            // Commits with state loss allowed, so the call does not throw after the host has saved
            // its state. The trade-off is that this change may be lost if the state is later
            // restored.
            fm.beginTransaction()
                    .add(container, fragment, TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.blank, container, false);
    }
}
