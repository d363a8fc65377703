/*
 * Callback that receives updated user details as a UserItem.
 */
package listeners;

import items.UserItem;

public interface UserStateListener {

    void updateDetails(UserItem userItem);

}
