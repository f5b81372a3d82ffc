/*
 * Stores one token in SharedPreferences under a key built from the app key, user id and platform.
 * It also owns a NaggerClient created with the user's token, this object as its token store and a
 * retry callback. On retry, the current TokenRefresher refreshes the user id, and failureCallback
 * hands any returned token to the client.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;

import core.ErrorCode;
import core.NotificationType;
import id.AuthenticatedUser;
import id.RetryCallback;
import id.TokenRefresher;
import id.User;
import id.UserCallback;
import nagging.Nagger;
import nagging.NaggerClient;
import tags.TagCallback;
import tags.TagResult;
import token.TokenHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PushManager implements TokenHandler.Store {
    /**
     * Runs for every refresh result: a non-null user's token goes to nagger even when error is
     * set, and a null user changes nothing.
     */
    final UserCallback failureCallback = new UserCallback() {
        @Override
        public void onResult(final AuthenticatedUser user, Throwable error) {
            if (user != null) {
                nagger.updateToken(user.getToken());
            }
        }
    };
    /**
     * Iteration needs a lock on this list itself, which PushReceiver takes.
     */
    private final List<MessageListener> pendingListeners = Collections.synchronizedList(new ArrayList<MessageListener>());
    TokenRefresher registrar;
    Context context;
    private String appKey;
    private User user;
    private String cacheKey;
    private NotificationType platform;
    private NaggerClient nagger;
    private SharedPreferences prefs;

    public PushManager(String appKey, User user, Context context, NotificationType platform, TokenRefresher registrar, boolean debug) {
        this.user = user;
        this.registrar = registrar;
        this.appKey = appKey;
        this.platform = platform;
        this.context = context;
        // Must stay after the three assignments above, since buildCacheKey reads appKey, user and
        // platform; moved earlier, it would throw NullPointerException.
        this.cacheKey = buildCacheKey();
        this.prefs = context.getSharedPreferences("notification_service_preference", Context.MODE_PRIVATE);
        this.nagger = new NaggerClient(((AuthenticatedUser) user).getToken(), this, context,
                createRetryCallback(user.getId()), debug);
    }

    private String buildCacheKey() {
        // Example: appKey "k1", user id "42" and a platform whose toString is "PUSH" give
        // "private_k1_42_PUSH", so each user and platform keeps its own token.
        return "private_" + appKey + "_" + user.getId() + "_" + platform.toString();
    }

    @Override
    public String getStoredToken() {
        // Returns an empty string, not null, until a token is stored.
        return prefs.getString(cacheKey, "");
    }

    @Override
    public void storeToken(String token) {
        prefs.edit().putString(cacheKey, token).apply();
    }

    /**
     * Adds a listener for notification service
     *
     * @param listener listener to add
     */

    public void addListener(MessageListener listener) {
        // Duplicates are not checked, so a listener added twice gets each message twice.
        synchronized (pendingListeners) {
            pendingListeners.add(listener);
        }
    }

    public String getNaggingPath() {
        return "/nagging/" + appKey + "/" + context.getPackageName() + "/*";
    }

    RetryCallback createRetryCallback(final String userId) {
        RetryCallback callback = new RetryCallback() {
            @Override
            public void retry() {
                // Reads the mutable registrar field once, so the null check and the call use the
                // same reference.
                TokenRefresher currentRegistrar = registrar;
                if (currentRegistrar != null) {
                    currentRegistrar.refresh(userId, failureCallback);
                }
            }
        };
        return callback;
    }

    List<MessageListener> getListeners() {
        return pendingListeners;
    }

    public NotificationType getPlatform() {
        return platform;
    }

    public Nagger getNagger() {
        return nagger;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        return user.getId();
    }

    /**
     * Tag updates are not supported: reports ERR_NOT_IMPLEMENTED to the callback, if one is given.
     * @param tags the tags to set, must not be null or empty
     * @param callback the callback where to deliver the results
     * @throws IllegalArgumentException if tags is null or empty
     */
    public void failTagUpdate(Set<String> tags, TagCallback callback) {
        // Validation runs first, so a null callback with valid tags does nothing.
        if (tags == null || tags.isEmpty()) {
            throw new IllegalArgumentException("tags can not be null or empty list");
        }
        if (callback != null) {
            callback.onResult(new TagResult(ErrorCode.ERR_NOT_IMPLEMENTED, this, tags));
        }
    }
}
