/*
 * Callbacks for a tap or a context-menu action on a video at a position.
 */
package listeners;

import items.VideoItem;

public interface RecyclerOnClickListener {
    void videoClicked(VideoItem videoItem, int pos);
    void onContextMenuClick(VideoItem videoItem, int pos, String action);
}
