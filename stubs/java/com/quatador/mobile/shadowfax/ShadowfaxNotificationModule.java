// Stand-in for the push messaging SDK (not served): no push backend is reached. The module keeps
// the registration and the subscribed tags of each association in memory and answers from them.
package com.quatador.mobile.shadowfax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShadowfaxNotificationModule {
    static final String DEVICE = "device";

    private final Map<String, Shadowfax.TokenChangeListener> tokenListeners = new ConcurrentHashMap<>();
    private final Map<String, Association> associations = new LinkedHashMap<>();
    private final Map<String, Map<String, Subscription>> subscriptions = new LinkedHashMap<>();
    private String pushToken;
    private boolean registered;
    private Association device;

    /** No push service hands out a token, so this stays null. */
    public String getPushToken() {
        return pushToken;
    }

    public void registerTokenChangeListener(String name, Shadowfax.TokenChangeListener listener) {
        tokenListeners.put(name, listener);
    }

    public void unRegisterTokenChangeListener(String name) {
        tokenListeners.remove(name);
    }

    public synchronized void register(RegisterRequest request, IRequestCallback callback) {
        registered = true;
        if (device == null) device = new Association(DEVICE, "local");
        associate(device);
        callback.onSuccess();
    }

    public synchronized void manageSubscriptions(SubscribeRequest request, IRequestCallback callback) {
        if (!registered) {
            callback.onError(IRequestCallback.ERROR_NOT_REGISTERED, "not registered");
            return;
        }
        Association target = request.auth != null ? request.auth : device;
        associate(target);
        Map<String, Subscription> tags = subscriptions.get(key(target));
        for (String tag : request.unsubscribe) {
            tags.remove(tag);
        }
        for (Subscription subscription : request.subscribe) {
            if (subscription.getTag() != null) tags.put(subscription.getTag(), subscription);
        }
        callback.onSuccess();
    }

    public synchronized void getAssociations(IRequestCallback.GetAssociationCallback callback) {
        if (!registered) {
            callback.onError(IRequestCallback.ERROR_NOT_REGISTERED, "not registered");
            return;
        }
        callback.onSuccess(new ArrayList<>(associations.values()));
    }

    public synchronized void getSubscriptions(GetSubscriptionRequest request, IRequestCallback.IGetSubscriptionCallback callback) {
        Association target = request.association != null ? request.association : device;
        if (target == null) {
            callback.onError(IRequestCallback.ERROR_NOT_REGISTERED, "not registered");
            return;
        }
        Map<String, Subscription> tags = subscriptions.get(key(target));
        callback.onSuccess(tags == null ? new ArrayList<>() : new ArrayList<>(tags.values()));
    }

    private void associate(Association association) {
        String key = key(association);
        if (!associations.containsKey(key)) {
            associations.put(key, association);
            subscriptions.put(key, new LinkedHashMap<>());
        }
    }

    private static String key(Association association) {
        return association.getType() + "\n" + association.getValue();
    }
}
