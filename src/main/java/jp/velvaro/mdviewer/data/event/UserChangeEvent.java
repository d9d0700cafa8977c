package jp.velvaro.mdviewer.data.event;

import jp.velvaro.mdviewer.data.model.User;

/**
 * Posted on AppBus when the database switched to another user.
 */
public class UserChangeEvent {
    public final User user;

    /** The user is new and holds no books, so bundled books are to be registered again. */
    public final boolean clearBundle;

    public UserChangeEvent(User user, boolean clearBundle) {
        this.user = user;
        this.clearBundle = clearBundle;
    }
}
