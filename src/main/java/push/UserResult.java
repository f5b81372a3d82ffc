package push;

import core.ErrorCode;
import core.Result;
import id.User;

/**
 * Result that carries the user it belongs to.
 */
abstract class UserResult extends Result {
    private User user;

    public UserResult(ErrorCode error, User user) {
        super(error);
        this.user = user;
    }

    @Override
    public String toString() {
        // user must be non-null, or toString throws NullPointerException.
        return super.toString() + " user id: " + user.getId();
    }
}
