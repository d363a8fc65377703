/*
 * Callbacks for moving an item between two positions and for dismissing one.
 */
package utils;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
