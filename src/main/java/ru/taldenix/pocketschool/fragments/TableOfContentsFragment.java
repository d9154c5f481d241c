/*
 * Lists the book's tables and opens the chosen one in PdfReaderFragment2. The table index is read
 * from the book's archive. Its resource type decides whether items come from
 * XMLParseHelper.getTableItems or are parsed from the XML string. TableAdapter shows each item's
 * keyWord, and a tap pushes a reader onto this fragment's child back stack.
 */
package ru.taldenix.pocketschool.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.reader.IdRes;
import app.reader.Layouts;

import java.util.ArrayList;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.items.TableItem;
import ru.taldenix.pocketschool.tools.XMLParseHelper;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class TableOfContentsFragment extends BaseFragment {
    /**
     * Starts empty, so a resource type matched by no case in the switch leaves an empty list
     * rather than null.
     */
    private ArrayList tableItems = new ArrayList<TableItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.fragment_tables, container, false );
        ListView lvTableList = rootView.findViewById(IdRes.tables_list);

        final String tableXml = ZipBookUtils.getTableXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(tableXml);
        // The older and sectioned-flat formats are read through the storage, while the normal
        // formats are parsed from the already loaded XML string.
        switch( type ){
            case TYPE_OLD:
            case TYPE_FILE_SECTIONED_FLAT:
                tableItems = XMLParseHelper.getTableItems(BookApplication.getInstance().storage);
                break;
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW:
                tableItems = XMLParseHelper.parseTableItems(tableXml);
                break;
        }

        TableAdapter tableAdapter = new TableAdapter(getActivity(), tableItems);
        lvTableList.setAdapter(tableAdapter);

        lvTableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps open a table only when the host is MainBookActivity, and null items are
                // ignored.
                if( getActivity() instanceof MainBookActivity) {
                    TableItem tableItem = (TableItem) tableItems.get(position);
                    if( tableItem != null ){
                        // currentBookName goes in as BOOK_NAME_PARAM, which the reader uses as the
                        // archive key.
                        PdfReaderFragment2 pdfReaderFragment = PdfReaderFragment2.newInstance( BookApplication.getInstance().currentBookName, tableItem.path );
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        // The reader is added over the list under the TAG constant and put on the
                        // back stack, so Back returns to the list.
                        transaction.add(IdRes.main_container, pdfReaderFragment, PdfReaderFragment2.TAG);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
        });
        rootView.measure(0, 0);
        return rootView;
    }

    /**
     * Static, so it holds only the context and list it is given and has no reference to the
     * fragment.
     */
    private static class TableAdapter extends BaseAdapter {
        private Context context;
        private ArrayList items;

        TableAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of failing.
            return (items != null ? items.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only the title text is replaced.
            if (convertView == null) {
                convertView = View.inflate(context, Layouts.item_table, null);
            }

            TextView textView = convertView.findViewById(IdRes.table_title);

            TableItem tableItem = (TableItem) getItem(position);
            if( tableItem != null ) {
                textView.setText(tableItem.keyWord);
            }

            return convertView;
        }
    }

}
