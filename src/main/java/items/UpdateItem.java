/*
 * Mutable holder for update data: an int version, a text version and a download link, each
 * settable after construction. Unlike LiveStreamItem it is not Serializable.
 */
package items;

public class UpdateItem {

    private int privateVersion;
    private String pubVersion;
    private String downloadLink;

    public UpdateItem(int privateVersion, String pubVersion, String downloadLink) {
        this.privateVersion = privateVersion;
        this.pubVersion = pubVersion;
        this.downloadLink = downloadLink;
    }

    public int getPrivateVersion() {
        return privateVersion;
    }

    public void setPrivateVersion(int privateVersion) {
        this.privateVersion = privateVersion;
    }

    public String getPubVersion() {
        return pubVersion;
    }

    public void setPubVersion(String pubVersion) {
        this.pubVersion = pubVersion;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
}
