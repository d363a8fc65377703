/*
 * Serializable value object for one live stream: channel and video ids, title, image URL and an
 * int active flag. Only the title can be changed after construction. Being Serializable, it can be
 * put in an Intent extra.
 */
package items;

import java.io.Serializable;

public class LiveStreamItem implements Serializable {

    private String channelId;
    private String videoId;
    private String title;
    private String imgUrl;
    /**
     * Stored as an int, not a boolean, exactly as passed in.
     */
    private int isActive;

    public LiveStreamItem(String channelId, String videoId, String title, String imgUrl, int isActive) {
        this.channelId = channelId;
        this.videoId = videoId;
        this.title = title;
        this.imgUrl = imgUrl;
        this.isActive = isActive;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
