/*
 * Implemented by the host activity, which the channel fragments cast when building adapters.
 */
package listeners;

public interface RefreshFavorite {
    void refreshFavoriteAdapter();
    void refreshChannelAdapter();
}
