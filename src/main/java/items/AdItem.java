package items;

/**
 * One banner: its title, the image name under the ad images folder, and the page it opens.
 */
public class AdItem {

    private String adTitle;
    /**
     * No setters exist, so an ad is fixed once built.
     */
    private String adImg;
    private String adLink;

    public AdItem(String adTitle, String adImg, String adLink) {
        this.adTitle = adTitle;
        this.adImg = adImg;
        this.adLink = adLink;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdImg() {
        return adImg;
    }

    public String getAdLink() {
        return adLink;
    }
}
