/*
 * Callbacks to deliver a raw response for more results, or clear results.
 */
package listeners;

public interface MoreResultsListener {
    void moreResults(String response);
    void clearResults();
}
