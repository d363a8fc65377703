package items;

/**
 * One review: who wrote it and what it says.
 */
public class ReviewItem {

    /**
     * With no constructor or setters, an item made with new has both fields null.
     */
    private String author;
    private String text;

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }
}
