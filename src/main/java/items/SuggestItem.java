/*
 * Holds one suggestion title, fixed at construction.
 */
package items;

public class SuggestItem {

    String title;

    public SuggestItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
