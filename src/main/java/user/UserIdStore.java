package user;

/**
 * State of the user id lookup that gates fetches for pending cookie stores: "START" until the
 * lookup runs, "DONE" after it.
 */
public class UserIdStore {
    private volatile String userId = "START";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
