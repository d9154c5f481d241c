package app.bookmarks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.reader.Layouts;

/**
 * Empty placeholder fragment. addTo and removeFrom both use TAG, so they act on the same instance.
 */
public class BlankFragment extends Fragment {

    public static final String TAG = "d";

    /**
     * Does nothing when no fragment is stored under TAG.
     */
    public static void removeFrom(FragmentManager fm) {
        BlankFragment sAdapter = (BlankFragment) fm.i0(TAG);
        if (sAdapter != null) {
            fm.m().m(sAdapter).h();
        }
    }

    public static void addTo(int container, FragmentManager fm) {
        BlankFragment sAdapter = (BlankFragment) fm.i0(TAG);
        // A new one is added only when the lookup returns null, so repeated calls keep a single
        // instance.
        if (sAdapter == null) {
            sAdapter = new BlankFragment();
            fm.m()
                    .b(container, sAdapter, TAG)
                    .h();
        }
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.blank, container, false);
    }
}
