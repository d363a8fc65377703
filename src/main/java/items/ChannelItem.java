package items;

import java.io.Serializable;

/**
 * One channel. Serializable so it can travel in Intent extras, and bean-style (no-arg constructor,
 * getters and setters) so Gson and the user store can write and read it. Two items are equal when
 * they have the same channelId.
 */
public class ChannelItem implements Serializable {

    private String title;
    private String channelId;
    /**
     * The server's publishedAt of the channel's latest video.
     */
    private String lastUpdate;
    private String totalChannelVideos;
    private String category;
    private int isVip;
    /**
     * The argument constructor does not set imageUrl, so it stays null until setImageUrl is
     * called.
     */
    private String imageUrl;

    /**
     * This constructor is needed for reading the item back. It leaves every String null and isVip
     * at 0.
     */
    public ChannelItem() {
    }

    public ChannelItem(String title, String channelId, String lastUpdate, String totalChannelVideos, String category, int isVip) {
        this.title = title;
        this.channelId = channelId;
        this.lastUpdate = lastUpdate;
        this.totalChannelVideos = totalChannelVideos;
        this.category = category;
        this.isVip = isVip;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getTotalChannelVideos() {
        return totalChannelVideos;
    }

    public void setTotalChannelVideos(String totalChannelVideos) {
        this.totalChannelVideos = totalChannelVideos;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelItem)) return false;
        String otherId = ((ChannelItem) o).channelId;
        // Only channelId counts here. The same channel with a different title or lastUpdate is
        // equal, for example in contains or remove. Two null ids are also equal.
        return channelId != null ? channelId.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        // The hash matches equals: the same id gives the same hash, and a null id hashes to 0.
        return channelId != null ? channelId.hashCode() : 0;
    }
}
