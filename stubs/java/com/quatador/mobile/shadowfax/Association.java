// Stand-in for the push messaging SDK (not served): an association of this device with an id.
package com.quatador.mobile.shadowfax;

public class Association {
    private final String type;
    private final String value;

    public Association(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() { return type; }

    public String getValue() { return value; }
}
