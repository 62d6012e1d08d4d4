/*
 * Callbacks for removing the item at a position and for moving an item between positions.
 */
package unnamed;

public interface ItemActionListener {
    void removeItem(int position);
    boolean moveItem(int sourcePosition,int dest);
}
