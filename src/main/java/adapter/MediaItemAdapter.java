package adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taldenix.pocketschool.dto.items.MediaItem;

/**
 * Keyword rows for MediaItem, using the same row layout as the other keyword adapters. The list is
 * kept by reference.
 */
public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaViewHolder> {
    private List<MediaItem> items;

    private MediaClickListener clickListener;

    public MediaItemAdapter(List<MediaItem> items) {
        this.items = items;
    }

    public void bindMediaItem(MediaViewHolder holder, int position) {
        // The index comes from holder.getAdapterPosition(). The position argument is unused.
        MediaItem item = items.get(holder.getAdapterPosition());
        // A null entry keeps the recycled row's previous text.
        if (item != null) {
            holder.keywordView.setText(Html.fromHtml(item.keyword));
            holder.iconView.setVisibility(View.GONE);
        }
    }

    // create new views (invoked by the layout manager)
    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View keywordView = LayoutInflater.from(parent.getContext())
                .inflate(app.reader.Layouts.keywordItem, parent, false);

        MediaViewHolder keywordViewHolder = new MediaViewHolder(keywordView);
        keywordViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The item is looked up at click time, so it reflects the list as it is then.
                    // A null entry is passed on as null.
                    clickListener.onMediaClick(items.get(keywordViewHolder.getAdapterPosition()));
                }
            }
        });

        return keywordViewHolder;
    }

    public void setItemClickListener(MediaClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        bindMediaItem(holder, position);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView keywordView;

        MediaViewHolder(View itemView) {
            super(itemView);
            this.keywordView = itemView.findViewById(app.reader.IdRes.title);
            this.iconView = itemView.findViewById(app.reader.IdRes.icon);
        }
    }
}
