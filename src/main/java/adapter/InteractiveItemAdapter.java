package adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.bookmarks.ItemClickListener;

import ru.taldenix.pocketschool.dto.items.InteractiveItem;

/**
 * Shows keyword rows for InteractiveItem. The list is kept by reference, so outside edits show
 * only after the adapter is notified.
 */
public class InteractiveItemAdapter extends RecyclerView.Adapter<InteractiveItemAdapter.InteractiveViewHolder> {
    private List<InteractiveItem> items;

    private ItemClickListener clickListener;

    public InteractiveItemAdapter(List<InteractiveItem> items) {
        this.items = items;
    }

    public void bindKeywordItem(InteractiveViewHolder holder, int position) {
        // The index comes from holder.getAdapterPosition(), not from the position argument, which
        // is unused.
        InteractiveItem item = items.get(holder.getAdapterPosition());
        // A null entry leaves the recycled row showing the text of its previous item.
        if (item != null) {
            holder.keywordView.setText(Html.fromHtml(item.keyWord));
            holder.iconView.setVisibility(View.GONE);
        }
    }

    // create new views (invoked by the layout manager)
    @Override
    public InteractiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View keywordView = LayoutInflater.from(parent.getContext())
                .inflate(app.reader.Layouts.keywordItem, parent, false);

        InteractiveViewHolder keywordViewHolder = new InteractiveViewHolder(keywordView);
        keywordViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until a listener is set, or after null is set.
                if (clickListener != null) {
                    // The listener receives the getAdapterPosition() index, not the item, and
                    // resolves it itself.
                    clickListener.onItemClick(keywordViewHolder.getAdapterPosition());
                }
            }
        });

        return keywordViewHolder;
    }

    public void setItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(InteractiveViewHolder holder, int position) {
        bindKeywordItem(holder, position);
    }

    public static class InteractiveViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView keywordView;

        InteractiveViewHolder(View itemView) {
            super(itemView);
            this.keywordView = itemView.findViewById(app.reader.IdRes.title);
            this.iconView = itemView.findViewById(app.reader.IdRes.icon);
        }
    }
}
