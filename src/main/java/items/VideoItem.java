/*
 * Holds one video's fields. Identity rests only on videoId, so equals and hashCode agree and
 * lists, sets and maps treat two copies of the same video as one. Being Serializable and
 * bean-shaped lets the same object travel in Intent extras and be mapped by property name. type is
 * a public field set separately from the rest.
 */
package items;

import java.io.Serializable;

/**
 * One video. Serializable so it can travel in Intent extras, and bean-style (no-arg constructor,
 * getters and setters) so Gson and the user store can write and read it. Two items are equal when
 * they have the same videoId.
 */
public class VideoItem implements Serializable {

    private String title;
    private String videoId;
    private String channelId;
    private String publishedAt;
    private String duration;
    private String channelName;
    private int vip;
    private int wl;
    /**
     * Where the item was listed from: 1 liked, 2 history, 3 playlist, 0 anything else.
     */
    public int type;

    public VideoItem() {
    }

    /**
     * This constructor leaves type unset, so it stays 0, the "anything else" case, until setType
     * is called.
     */
    public VideoItem(String title, String videoId, String channelId, String publishedAt, String duration, String channelName, int vip, int wl) {
        this.title = title;
        this.videoId = videoId;
        this.channelId = channelId;
        this.publishedAt = publishedAt;
        this.duration = duration;
        this.channelName = channelName;
        this.vip = vip;
        this.wl = wl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getWl() {
        return wl;
    }

    public void setWl(int wl) {
        this.wl = wl;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument or a different class returns false. A subclass instance is compared by
        // videoId like any other item.
        if (!(o instanceof VideoItem)) return false;
        String otherId = ((VideoItem) o).videoId;
        // Two items whose videoId is null count as equal, and hashCode gives both 0, so the two
        // methods stay consistent.
        return videoId != null ? videoId.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        // Items with the same videoId get the same hash whatever their titles, so a HashSet keeps
        // one entry per videoId.
        return videoId != null ? videoId.hashCode() : 0;
    }
}
