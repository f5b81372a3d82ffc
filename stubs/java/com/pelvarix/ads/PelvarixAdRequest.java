// Stand-in for the Pelvarix ad SDK (not served by any registry): it serves no ad. Every load
// reports NO_FILL to the listener on the main thread.
package com.pelvarix.ads;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PelvarixAdRequest {
    public enum PelvarixErrorCode {
        INTERNAL_ERROR,
        INVALID_REQUEST,
        NETWORK_ERROR,
        NO_FILL
    }

    private Date birthday;
    private final Set<String> keywords = new HashSet<>();
    private final Map<String, String> extras = new HashMap<>();

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords.clear();
        this.keywords.addAll(keywords);
    }

    public void addPublisherExtraData(String key, String value) {
        extras.put(key, value);
    }
}
