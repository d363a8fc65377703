package utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import items.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user reorder a playlist by long press and drag, and remove a video by swiping it
 * aside. The adapter carries out each change on the playlist list, and this callback then saves
 * that list under its key in the "playlists" preference.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * This is the same list object the adapter edits. savePlaylist stores this object, so it has
     * to be the adapter's own list and not a copy.
     */
    private final ArrayList<VideoItem> mPlaylist;
    private final String mPlaylistKey;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, ArrayList<VideoItem> playlist, String playlistKey) {
        mAdapter = adapter;
        mPlaylist = playlist;
        mPlaylistKey = playlistKey;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // In a grid, items also move sideways, so a sideways gesture drags instead of swiping.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }
        // In a list, drag runs only up and down, and a swipe either way removes the item.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        boolean moved = mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // ItemTouchHelper calls onMove once per position step, so a long drag rewrites the whole
        // playlists preference several times.
        savePlaylist();
        return moved;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        savePlaylist();
    }

    /**
     * As in PlaylistsUtils.removeFromPlaylist, a playlist left empty is dropped.
     */
    private void savePlaylist() {
        // The whole map is read fresh each time and only this playlist's key is replaced, so the
        // other playlists stay as stored.
        HashMap<String, ArrayList<VideoItem>> playlists = SharedPref.getArrayListHashMap("playlists", null);
        if (mPlaylist.size() == 0)
            playlists.remove(mPlaylistKey);
        else
            playlists.put(mPlaylistKey, mPlaylist);
        SharedPref.putArrayListHashMap("playlists", playlists);
    }
}
