package adapter;

import ru.taldenix.pocketschool.dto.items.MediaItem;

/**
 * Receives the clicked MediaItem itself, not an index.
 */
public interface MediaClickListener {
    void onMediaClick(MediaItem item);
}
