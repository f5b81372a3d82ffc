/*
 * Zone kinds, each tagged with a short text code.
 */
package app.model;

public enum ZoneType {
    BufferZoneStart("b"),
    BufferZone("i"),
    BufferZoneEnd("e"),
    Segmentation("g"),
    SingleBufferZone("a"),
    Normal("");

    private String code;

    ZoneType(String c) {
        code = c;
    }

    /**
     * Returns the first type whose code equals c; an unmatched code, including null, gives Normal.
     */
    public static ZoneType fromCode(String c) {
        for (ZoneType type : ZoneType.values()) {
            if (type.code.equals(c)) {
                return type;
            }
        }
        return Normal;
    }
}
