/*
 * Lists the book's interactive items in a RecyclerView and opens an item through BookUtils when it
 * is tapped. onCreateView reads the interactive XML from the application's storage and asks
 * XMLParseHelper which format it is in. It then picks a parser and adapter for that format: the
 * flat formats feed an InteractiveItemAdapter, while the sectioned format groups items by folder
 * into InteractiveSectionItem parents shown by the expandable InteractiveSectionAdapter. When the
 * fragment is created with loadFirst true, the first parsed item is opened as soon as the list is
 * built.
 */
package app.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import app.core.BookUtils;
import app.reader.ColorRes;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import adapter.InteractiveItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.fragments.BaseFragment;
import ru.taldenix.pocketschool.tools.XMLParseHelper;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class InteractiveListFragment extends BaseFragment {
    /**
     * Stores loadFirst in the arguments bundle so it survives the fragment being recreated, and
     * openFirstIfRequested reads it back. Create the fragment through this factory, because
     * openFirstIfRequested needs the arguments to be set.
     */
    public static InteractiveListFragment newInstance(boolean loadFirst) {
        InteractiveListFragment myFragment = new InteractiveListFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_LOAD_FIRST", loadFirst);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Opens the item only when the fragment was created with loadFirst true. A null item, passed
     * for an empty list, is then dropped by openItem.
     */
    private void openFirstIfRequested(InteractiveItem firstItem) {
        if (getArguments().getBoolean("ARG_LOAD_FIRST")) {
            openItem(firstItem);
        }
    }

    /**
     * Null-tolerant opener shared by the list click listeners, the section rows and the first-item
     * path.
     */
    private void openItem(InteractiveItem interactiveItem) {
        if (interactiveItem != null) {
            BookUtils.openInteractive(getActivity(), interactiveItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.recyclerList, container, false);
        RecyclerView recyclerView = rootView.findViewById(IdRes.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The XML text read here is used to detect the format. The TYPE_FILE_NORMAL and
        // TYPE_FILE_SECTIONED branches read it again from storage, while TYPE_FILE_SECTIONED_FLAT
        // reuses this string.
        String data = ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(data);
        switch (type) {
            case TYPE_OLD: {
                // The old format is parsed straight from storage rather than from the XML string.
                final ArrayList<InteractiveItem> items = XMLParseHelper.getInteractiveItems(BookApplication.getInstance().storage);
                InteractiveItemAdapter adapter = new InteractiveItemAdapter(items);
                recyclerView.setAdapter(adapter);
                // The listener captures the same list that was handed to the adapter, so the
                // clicked position i picks the item shown in that row.
                adapter.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        openItem(items.get(i));
                    }
                });

                // Passes null for an empty list so nothing is opened.
                openFirstIfRequested(items.size() > 0 ? items.get(0) : null);
                break;
            }
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW:
                final ArrayList<InteractiveItem> items = XMLParseHelper.parseInteractiveContent(ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage));
                InteractiveItemAdapter adapter = new InteractiveItemAdapter(items);
                recyclerView.setAdapter(adapter);
                adapter.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        openItem(items.get(i));
                    }
                });

                openFirstIfRequested(items.size() > 0 ? items.get(0) : null);
                break;
            case TYPE_FILE_SECTIONED_FLAT: {
                final ArrayList<InteractiveItem> interactives = XMLParseHelper.parseInteractiveItems(data);
                InteractiveItemAdapter adapter2 = new InteractiveItemAdapter(interactives);
                recyclerView.setAdapter(adapter2);
                adapter2.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        openItem(interactives.get(i));
                    }
                });

                openFirstIfRequested(interactives.size() > 0 ? interactives.get(0) : null);
                break;
            }
            case TYPE_FILE_SECTIONED:
                // Sections appear in the map's key iteration order, which depends on the Map
                // implementation XMLParseHelper returns.
                Map<String, ArrayList<InteractiveItem>> categoryMap = XMLParseHelper.parseInteractiveItemsByFolder(ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage));
                ExpandableRecyclerAdapter adapter1 = new InteractiveSectionAdapter(activity, buildSections(categoryMap));
                // Hands the adapter the saved bundle so it can restore which sections it had
                // expanded.
                adapter1.onRestoreInstanceState(savedInstanceState);
                recyclerView.setAdapter(adapter1);

                // This throws on an empty map or an empty first folder, and the catch turns that
                // into the error message when the first item was asked for.
                try {
                    // Here "first" means item 0 of whichever folder the map iterates first.
                    openFirstIfRequested(categoryMap.values().iterator().next().get(0));
                } catch (Exception e) {
                    if (getArguments().getBoolean("ARG_LOAD_FIRST")) showMessage(StringResourceIds.openError);
                }
                break;
        }

        // Measures the root unconstrained in both width and height before it is returned.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return rootView;
    }

    /**
     * Wraps each folder name and its item list into one InteractiveSectionItem, keeping the map's
     * key order. The section holds the list instance taken from the map, not a copy of it.
     */
    private List buildSections(Map<String, ArrayList<InteractiveItem>> categoryMap) {
        List keys = new ArrayList<>(categoryMap.keySet());
        List sectionList = new ArrayList<>();
        for (Object s : keys) {
            String section = (String) s;
            InteractiveSectionItem sectionItem = new InteractiveSectionItem(section);
            sectionItem.setItems(categoryMap.get(section));
            sectionList.add(sectionItem);
        }
        return sectionList;
    }

    /**
     * Folder adapter: headers come from onCreateParentViewHolder, rows from
     * onCreateChildViewHolder, and the binders cast back to those holder types.
     */
    private class InteractiveSectionAdapter extends ExpandableRecyclerAdapter {
        /**
         * Created once from the context passed in and used to inflate both header and row layouts.
         */
        private final LayoutInflater inflater;

        InteractiveSectionAdapter(Context context, List sections) {
            super(sections);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public InteractiveItemHolder onCreateChildViewHolder(ViewGroup parent) {
            View rootView = inflater.inflate(Layouts.sectionItem, parent, false);
            return new InteractiveItemHolder(rootView);
        }

        @Override
        public void onBindChildViewHolder(ChildViewHolder holder, int childAdapterPosition, Object item) {
            // The cast holds only while onCreateChildViewHolder is the sole source of child
            // holders.
            bindItem((InteractiveItemHolder) holder, childAdapterPosition, item);
        }

        @Override
        public void onBindParentViewHolder(ParentViewHolder holder, int groupAdapterPosition,
                      ParentListItem section) {
            bindSection((InteractiveHeaderHolder) holder, groupAdapterPosition,
                    section);
        }

        @Override
        public InteractiveHeaderHolder onCreateParentViewHolder(ViewGroup parent) {
            View rootView = inflater.inflate(Layouts.sectionHeader, parent, false);
            return new InteractiveHeaderHolder(rootView);
        }

        /**
         * Renders the item's keyWord as HTML and hides the row icon. The click listener is set
         * again on every bind because recycled holders show other items, and each listener
         * captures only the item from its own bind.
         */
        public void bindItem(InteractiveItemHolder holder, int pos, Object item) {
            final InteractiveItem interactiveItem = (InteractiveItem) item;
            holder.textView.setText(Html.fromHtml(interactiveItem.keyWord));
            holder.iconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(interactiveItem);
                }
            });
        }

        /**
         * Sets only the title; the title color and the arrow are changed in
         * InteractiveHeaderHolder.onExpansionToggled.
         */
        public void bindSection(InteractiveHeaderHolder holder, int pos,
                                ParentListItem section) {
            InteractiveSectionItem sectionItem = (InteractiveSectionItem) section;
            holder.titleView.setText(sectionItem.title);
        }
    }

    /**
     * Header row for one folder. It is an inner class so onExpansionToggled can read the
     * fragment's activity when resolving colors.
     */
    public class InteractiveHeaderHolder extends ParentViewHolder {
        public View itemView;
        TextView titleView;
        ImageView arrowView;

        public InteractiveHeaderHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(IdRes.title);
            arrowView = itemView.findViewById(IdRes.arrow);
        }

        // Recolors the title and turns the arrow when the section opens or closes
        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);

            // The library passes the state before the toggle: false when the section opens.
            if (!expanded) {
                titleView.setTextColor(ContextCompat.getColor(activity, ColorRes.titleExpanded));
                // Rotates the arrow about its own center from 0 to -180 degrees over 300 ms.
                // fillAfter keeps it turned after the animation ends, and the other branch turns
                // it back from -180 to 0.
                RotateAnimation rotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(300);
                rotate.setFillAfter(true);
                arrowView.startAnimation(rotate);

            } else {
                titleView.setTextColor(ContextCompat.getColor(activity, ColorRes.titleCollapsed));
                RotateAnimation rotate = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(300);
                rotate.setFillAfter(true);
                arrowView.startAnimation(rotate);
            }
        }
    }

    /**
     * Unlike the header holder this class is static, since it needs nothing from the fragment.
     * bindItem can still reach the private iconView because both are nested in the same outer
     * class.
     */
    public static class InteractiveItemHolder extends ChildViewHolder {
        public View itemView;
        public TextView textView;
        private ImageView iconView;

        public InteractiveItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            textView = itemView.findViewById(IdRes.title);
            iconView = itemView.findViewById(IdRes.icon);
        }
    }

    /**
     * Parent model for one folder: title is shown in the header, and the child list is what the
     * adapter expands under it.
     */
    public static class InteractiveSectionItem implements ParentListItem {

        public String title;
        private List items;

        public InteractiveSectionItem(String title) {
            this.title = title;
        }

        @Override
        public List getChildItemList() {
            // Null until setItems runs; buildSections sets it right after construction.
            return items;
        }

        @Override
        public boolean isInitiallyExpanded() {
            // Every folder starts collapsed, so the first toggle on a header receives false and
            // runs the opening branch.
            return false;
        }

        public void setItems(List items) {
            this.items = items;
        }
    }
}
