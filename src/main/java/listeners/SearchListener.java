/*
 * Signals whether a search found results or found none.
 */
package listeners;

public interface SearchListener {
    void searchResults();

    void noSearchResults();
}
