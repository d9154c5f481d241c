/*
 * Builds the book's multimedia list from the multimedia XML in the app's book storage.
 * onCreateView reads that XML once and lets XMLParseHelper classify it. The result decides whether
 * items go into a flat MediaItemAdapter or, through buildCategories and setupAdapter, into a
 * grouped MediaGroupAdapter. Every adapter shares the itemListener field, so a tap opens the same
 * image, video or audio dialog whichever layout was built, and that dialog is handed to the host
 * activity as its active dialog.
 */
package ru.taldenix.pocketschool.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.MediaClickListener;
import adapter.MediaGroupAdapter;
import adapter.MediaItemAdapter;
import app.core.BookUtils;
import app.dialogs.AudioDialog;
import app.dialogs.ImageDialogFragment;
import app.dialogs.VideoDialogFragment;
import app.reader.IdRes;
import app.reader.Layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.items.MediaItem;
import ru.taldenix.pocketschool.tools.XMLParseHelper;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

/**
 * Multimedia fragment with list of media resources
 */
public class MultimediaFragment extends BaseFragment {

    private static final String TAG = "d";

    /**
     * Shared by all adapters built in this fragment. A tap does nothing unless the host activity
     * is a MainBookActivity, and an item whose type matches none of the cases below is also
     * ignored. Each branch shows the dialog on the activity's support fragment manager, tagged
     * with the dialog class's simple name, and only then registers it through setActiveDialog.
     */
    private final MediaClickListener itemListener = new MediaClickListener() {
        @Override
        public void onMediaClick(MediaItem item) {
            if (activity instanceof MainBookActivity) {
                MainBookActivity mainBookActivity = (MainBookActivity) activity;

                switch (item.type) {
                    case "IMAGE":
                        DialogFragment imageDialogFragment = ImageDialogFragment.newInstance(item.path, item.keyword);
                        imageDialogFragment.show(mainBookActivity.getSupportFragmentManager(), ImageDialogFragment.class.getSimpleName());
                        mainBookActivity.setActiveDialog(imageDialogFragment);
                        break;
                    case "VIDEO":
                    // VIDEO and ANIMATION fall through to one branch, so both open the same
                    // VideoDialogFragment.
                    case "ANIMATION":
                        DialogFragment videoDialogFragment = VideoDialogFragment.newInstance(-1, item.path, item.keyword);
                        videoDialogFragment.show(mainBookActivity.getSupportFragmentManager(), VideoDialogFragment.class.getSimpleName());
                        mainBookActivity.setActiveDialog(videoDialogFragment);
                        break;
                    case "SOUND":
                        DialogFragment audioDialog = AudioDialog.newInstance(-1, item.path, item.keyword);
                        audioDialog.show(mainBookActivity.getSupportFragmentManager(), AudioDialog.class.getSimpleName());
                        mainBookActivity.setActiveDialog(audioDialog);
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragment_multimedia, container, false);
        RecyclerView recyclerView = view.findViewById(IdRes.multimedia_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The XML string is read once and used to pick the layout. Only the
        // TYPE_FILE_SECTIONED_FLAT branch parses this string directly; the other branches have
        // XMLParseHelper read the storage again.
        String xml = ZipBookUtils.getMultimediaXml(BookApplication.getInstance().storage);

        // If the type matches no case, the default branch leaves the RecyclerView with a layout
        // manager but no adapter, so the list stays empty.
        switch (XMLParseHelper.getResourceType(xml)) {
            case TYPE_FILE_NORMAL_NEW:
                ArrayList<MediaItem> items = XMLParseHelper.getSimpleMediaItems(BookApplication.getInstance().storage);
                BookUtils.log(TAG, "multimedia size: " + items.size());

                MediaItemAdapter multimediaAdapter = new MediaItemAdapter(items);
                multimediaAdapter.setItemClickListener(itemListener);
                recyclerView.setAdapter(multimediaAdapter);
                break;
            case TYPE_FILE_NORMAL:
            // TYPE_FILE_NORMAL and TYPE_FILE_SECTIONED share one path: items are grouped by folder
            // and shown as expandable groups.
            case TYPE_FILE_SECTIONED:
                Map<String, ArrayList<MediaItem>> sectionedCategories =
                        XMLParseHelper.getMediaItemsByFolder(BookApplication.getInstance().storage);
                BookUtils.log(TAG, "multimedia categories size: " + sectionedCategories.size());
                setupAdapter(recyclerView, savedInstanceState, sectionedCategories);
                break;
            case TYPE_FILE_SECTIONED_FLAT:
                // Unlike the folder grouping above, this branch groups items by type, straight
                // from the XML text.
                Map<String, ArrayList<MediaItem>> flatCategories =
                        XMLParseHelper.parseMediaItemsByType(xml);
                BookUtils.log(TAG, "multimedia flat categories size: " + flatCategories.size());
                setupAdapter(recyclerView, savedInstanceState, flatCategories);
                break;
            case TYPE_OLD:
                ArrayList<MediaItem> mediaItems = XMLParseHelper.getMediaItems(BookApplication.getInstance().storage);
                BookUtils.log(TAG, "multimedia size: " + mediaItems.size());
                MediaItemAdapter adapter = new MediaItemAdapter(mediaItems);
                adapter.setItemClickListener(itemListener);
                recyclerView.setAdapter(adapter);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Makes one MediaGroup per map key and sets that key's item list as its children. Groups
     * follow the order in which the map yields its keys. For example, a map with keys "Images" →
     * [a, b] and "Video" → [c] gives two groups, holding two children and one child.
     */
    private List buildCategories(Map<String, ArrayList<MediaItem>> sectionedCategories) {
        ArrayList<MediaGroupAdapter.MediaGroup> categories = new ArrayList<>();
        List<String> keys = new ArrayList<>(sectionedCategories.keySet());

        for (String key : keys) {
            MediaGroupAdapter.MediaGroup category = new MediaGroupAdapter.MediaGroup(key);
            category.setChildren(sectionedCategories.get(key));
            categories.add(category);
        }
        return categories;
    }

    private void setupAdapter(RecyclerView recyclerView, Bundle savedInstanceState, Map<String, ArrayList<MediaItem>> sectionedCategories) {
        // The adapter restores its saved state before it is attached. savedInstanceState is passed
        // through unchanged, so on first creation it is null.
        MediaGroupAdapter adapter = new MediaGroupAdapter(getContext(), buildCategories(sectionedCategories));
        adapter.onRestoreInstanceState(savedInstanceState);
        // Grouped lists use the same itemListener as the flat lists, so children open the same
        // dialogs.
        adapter.setItemClickListener(itemListener);
        recyclerView.setAdapter(adapter);
    }
}
