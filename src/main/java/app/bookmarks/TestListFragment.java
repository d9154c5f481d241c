/*
 * Lists the book's tests in a RecyclerView and opens the tapped test through BookUtils.
 * onCreateView reads the test XML from the application's storage, asks XMLParseHelper for its
 * format, and builds a matching list. The flat formats go to a TestItemAdapter. The sectioned
 * format is grouped by folder into TestSectionItem parents for the expandable TestSectionAdapter,
 * whose header and row holders are nested here. No test is opened automatically.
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

import adapter.TestItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dto.items.TestItem;
import ru.taldenix.pocketschool.fragments.BaseFragment;
import ru.taldenix.pocketschool.tools.XMLParseHelper;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class TestListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.recyclerList, container, false);
        RecyclerView recyclerView = rootView.findViewById(IdRes.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The XML string read here is used for format detection. The TYPE_FILE_NORMAL and
        // TYPE_FILE_SECTIONED branches read it again from storage, while TYPE_FILE_SECTIONED_FLAT
        // reuses it.
        String data = ZipBookUtils.getTestXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(data);
        switch (type) {
            case TYPE_OLD: {
                // The old format is parsed straight from storage rather than from the string.
                final ArrayList<TestItem> testItemList = XMLParseHelper.getTestItems(BookApplication.getInstance().storage);
                TestItemAdapter adapter = new TestItemAdapter(testItemList);
                recyclerView.setAdapter(adapter);
                // The listener captures the list that was given to the adapter, so position i is
                // the test shown in the clicked row.
                adapter.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        openTest(testItemList.get(i));
                    }
                });
                break;
            }
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW:
                final ArrayList<TestItem> testItemList2 = XMLParseHelper.parseTestContent(ZipBookUtils.getTestXml(BookApplication.getInstance().storage));
                TestItemAdapter adapter2 = new TestItemAdapter(testItemList2);
                recyclerView.setAdapter(adapter2);
                adapter2.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        openTest(testItemList2.get(i));
                    }
                });
                break;
            case TYPE_FILE_SECTIONED_FLAT: {
                final ArrayList<TestItem> testItems = XMLParseHelper.parseTestItems(data);
                TestItemAdapter adapter3 = new TestItemAdapter(testItems);
                recyclerView.setAdapter(adapter3);
                adapter3.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        openTest(testItems.get(i));
                    }
                });
                break;
            }
            case TYPE_FILE_SECTIONED:
                // Sections follow the key iteration order of the Map that XMLParseHelper returns.
                Map<String, ArrayList<TestItem>> categoryMap = XMLParseHelper.parseTestItemsByFolder(ZipBookUtils.getTestXml(BookApplication.getInstance().storage));
                ExpandableRecyclerAdapter adapter1 = new TestSectionAdapter(activity, buildSections(categoryMap));
                // Hands the adapter the saved bundle so it can restore which folders were
                // expanded.
                adapter1.onRestoreInstanceState(savedInstanceState);
                recyclerView.setAdapter(adapter1);
                break;
        }

        // Measures the root unconstrained in both width and height before it is returned.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return rootView;
    }

    /**
     * Ignores null, and is shared by the flat list listeners and the section rows.
     */
    private void openTest(TestItem testItem) {
        if (testItem != null) {
            BookUtils.openTest(getActivity(), testItem);
        }
    }

    /**
     * Builds one TestSectionItem per folder name in the map's key order. Each section keeps the
     * list instance taken from the map.
     */
    private List buildSections(Map<String, ArrayList<TestItem>> categoryMap) {
        List keys = new ArrayList<>(categoryMap.keySet());
        List sectionList = new ArrayList<>();
        for (Object s : keys) {
            String section = (String) s;
            TestSectionItem sectionItem = new TestSectionItem(section);
            sectionItem.setItems(categoryMap.get(section));
            sectionList.add(sectionItem);
        }
        return sectionList;
    }

    /**
     * Row holder for one test; bindItem fills textView and hides iconView.
     */
    public class TestItemHolder extends ChildViewHolder {
        public View itemView;
        public TextView textView;
        private ImageView iconView;

        public TestItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            textView = itemView.findViewById(IdRes.title);
            iconView = itemView.findViewById(IdRes.icon);
        }
    }

    /**
     * Header row for one folder. It is an inner class so onExpansionToggled can read the
     * fragment's activity for colors.
     */
    public class TestHeaderHolder extends ParentViewHolder {
        public View itemView;
        TextView titleView;
        ImageView arrowView;

        public TestHeaderHolder(View itemView) {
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
                // Turns the arrow about its center from 0 to -180 degrees over 300 ms, and
                // fillAfter keeps it there. The other branch turns it from -180 back to 0.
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
     * Parent model for one folder: title is shown in the header, and the children are the tests
     * listed under it.
     */
    public static class TestSectionItem implements ParentListItem {

        public String title;
        private List items;

        public TestSectionItem(String title) {
            this.title = title;
        }

        @Override
        public List getChildItemList() {
            // Null until setItems runs; buildSections sets it right after construction.
            return items;
        }

        @Override
        public boolean isInitiallyExpanded() {
            // Every folder starts collapsed, so the first toggle runs the opening branch of the
            // header.
            return false;
        }

        public void setItems(List items) {
            this.items = items;
        }
    }

    /**
     * Folder adapter: onCreateParentViewHolder creates the headers and onCreateChildViewHolder the
     * rows, and the binders rely on those exact holder types.
     */
    private class TestSectionAdapter extends ExpandableRecyclerAdapter {
        /**
         * Created once from the given context and used to inflate both header and row layouts.
         */
        private LayoutInflater inflater;

        TestSectionAdapter(Context context, List sections) {
            super(sections);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public TestItemHolder onCreateChildViewHolder(ViewGroup parent) {
            View rootView = inflater.inflate(Layouts.sectionItem, parent, false);
            return new TestItemHolder(rootView);
        }

        @Override
        public void onBindChildViewHolder(ChildViewHolder holder, int childAdapterPosition, Object item) {
            bindItem((TestItemHolder) holder, childAdapterPosition, item);
        }

        @Override
        public void onBindParentViewHolder(ParentViewHolder holder, int groupAdapterPosition, ParentListItem section) {
            bindSection((TestHeaderHolder) holder, groupAdapterPosition, section);
        }

        @Override
        public TestHeaderHolder onCreateParentViewHolder(ViewGroup parent) {
            View rootView = inflater.inflate(Layouts.sectionHeader, parent, false);
            return new TestHeaderHolder(rootView);
        }

        /**
         * Renders keyWord as HTML and hides the icon. The click listener is set again on every
         * bind because recycled holders show other tests, and each listener opens the test from
         * its own bind.
         */
        public void bindItem(TestItemHolder holder, int pos, Object item) {
            final TestItem testItem = (TestItem) item;
            holder.textView.setText(Html.fromHtml(testItem.keyWord));
            holder.iconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTest(testItem);
                }
            });
        }

        /**
         * Sets only the title; color and arrow changes happen in
         * TestHeaderHolder.onExpansionToggled.
         */
        public void bindSection(TestHeaderHolder holder, int pos,
                                ParentListItem section) {
            TestSectionItem sectionItem = (TestSectionItem) section;
            holder.titleView.setText(sectionItem.title);
        }


    }
}
