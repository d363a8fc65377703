/*
 * Single callback given the list position of a removed video.
 */
package listeners;

public interface RefreshRemoveVideo {

    void refreshRemoveVideo(int pos);
}
