// Stand-in for the push messaging SDK (not served).
package com.quatador.mobile.shadowfax;

public class Shadowfax {
    public interface TokenChangeListener {
        void onTokenChange(String pushToken);
    }
}
