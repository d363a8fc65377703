package items;

/**
 * A header tile of the general tab: the title shown and the category it opens.
 */
public class GeneralHeaderItem {

    private String title;
    /**
     * category selects what the tile opens; title is only shown. Both are fixed once built.
     */
    private String category;

    public GeneralHeaderItem(String title, String category) {
        this.title = title;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }
}
