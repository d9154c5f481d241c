package adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import app.reader.ColorRes;
import app.reader.Drawables;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import java.util.List;

import app.core.BookUtils;

import ru.taldenix.pocketschool.dto.items.MediaItem;

/**
 * MediaItemViewHolder and bindMediaItem show one MediaItem with the keyword layout.
 * GroupHeaderViewHolder and bindGroupHeader show a MediaGroup header with the header layout.
 */
public class MediaGroupAdapter extends ExpandableRecyclerAdapter {

    private static final String TAG = "MediaGroupAdapter";

    private MediaClickListener clickListener;

    private final LayoutInflater inflater;

    public MediaGroupAdapter(Context context, List<MediaGroup> groups) {
        super(groups);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder viewHolder, int position, Object item) {
        // The cast throws ClassCastException for any holder type other than MediaItemViewHolder.
        bindMediaItem((MediaItemViewHolder)viewHolder, position, item);
    }

    @Override
    public void onBindParentViewHolder(ParentViewHolder viewHolder, int position, ParentListItem group) {
        bindGroupHeader((GroupHeaderViewHolder)viewHolder, position, group);
    }

    public void bindMediaItem(MediaItemViewHolder viewHolder, int position, Object child) {
        // A child that is not a MediaItem throws ClassCastException here.
        final MediaItem item = (MediaItem) child;
        viewHolder.titleView.setText(Html.fromHtml(item.keyword));
        // Visibility is reset on every bind because a recycled row may have been hidden by the
        // default branch.
        viewHolder.iconView.setVisibility(View.VISIBLE);

        // Switching on a String throws NullPointerException when type is null. ANIMATION uses the
        // video icon.
        switch (item.type) {
            case "ANIMATION":
            case "VIDEO" :
                viewHolder.iconView.setImageResource(Drawables.videoIcon);
                break;
            case "SOUND":
                viewHolder.iconView.setImageResource(Drawables.soundIcon);
                break;
            case "IMAGE":
                viewHolder.iconView.setImageResource(Drawables.imageIcon);
                break;
            default:
                viewHolder.iconView.setVisibility(View.GONE);
                break;
        }

        // A new listener is set on every bind and replaces the one from the row's previous item,
        // so the captured item always matches the row.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookUtils.log(TAG, "media keyword: " + item.keyword);
                BookUtils.log(TAG, "media type: " + item.type);
                BookUtils.log(TAG, "media path: " + item.path);
                // The three log lines run even when no listener is set.
                if (clickListener != null) {
                    clickListener.onMediaClick(item);
                }
            }
        });
    }

    public void bindGroupHeader(GroupHeaderViewHolder headerViewHolder, int position, ParentListItem group) {
        // A group that is not a MediaGroup throws ClassCastException, and a null title throws
        // NullPointerException in the switch.
        final MediaGroup mediaGroup = (MediaGroup) group;
        switch (mediaGroup.title) {
            case "IMAGE":
                headerViewHolder.titleView.setText(StringResourceIds.mediaTypeImage);
                break;
            case "SOUND":
                headerViewHolder.titleView.setText(StringResourceIds.mediaTypeSound);
                break;
            case "ANIMATION":
            case "VIDEO" :
                headerViewHolder.titleView.setText(StringResourceIds.mediaTypeVideo);
                break;
            default:
                // Unknown titles are shown verbatim.
                headerViewHolder.titleView.setText(mediaGroup.title);
        }
    }

    @Override
    public MediaItemViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View keywordView = inflater.inflate(Layouts.keywordItem, viewGroup,false);
        return new MediaItemViewHolder(keywordView);
    }

    @Override
    public GroupHeaderViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View headerView = inflater.inflate(Layouts.groupHeaderItem, viewGroup,false);
        return new GroupHeaderViewHolder(headerView);
    }

    public void setItemClickListener(MediaClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * children stays null until setChildren is called, and getChildItemList() returns it as is.
     * isInitiallyExpanded() always returns false.
     */
    public static class MediaGroup implements ParentListItem {
        private String title;
        private List children;

        public MediaGroup(String title) {
            this.title = title;
        }

        @Override
        public List getChildItemList() {
            return children;
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }

        public void setChildren(List children) {
            this.children = children;
        }
    }

    public class GroupHeaderViewHolder extends ParentViewHolder {
        TextView titleView;
        ImageView arrowView;
        public View rootView;

        public GroupHeaderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.titleView = itemView.findViewById(IdRes.title);
            this.arrowView = itemView.findViewById(IdRes.arrow);
        }

        @Override
        public void onExpansionToggled(boolean animate) {
            super.onExpansionToggled(animate);

            Context context = this.itemView.getContext();
            // The library passes the state before the toggle: false when the group opens.
            if (!animate) {
                titleView.setTextColor(ContextCompat.getColor(context, ColorRes.expandedTitle));
                // The pivot at 0.5, 0.5 of the view spins the arrow about its centre. fillAfter
                // keeps the end angle after the 300 ms run instead of snapping back.
                Animation rotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(300);
                rotate.setFillAfter(true);
                arrowView.startAnimation(rotate);
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, ColorRes.collapsedTitle));
                Animation rotate = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(300);
                rotate.setFillAfter(true);
                arrowView.startAnimation(rotate);
            }
        }
    }

    public static class MediaItemViewHolder extends ChildViewHolder {
        public View rootView;

        private ImageView iconView;
        private TextView titleView;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            this.titleView = itemView.findViewById(app.reader.IdRes.title);
            this.iconView = itemView.findViewById(app.reader.IdRes.icon);
        }
    }
}
