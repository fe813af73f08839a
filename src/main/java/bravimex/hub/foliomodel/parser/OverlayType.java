/*
 * Lists the overlay kinds and maps each one to its exact text name in the folio markup.
 */
package bravimex.hub.foliomodel.parser;

public enum OverlayType {

    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    /**
     * The text names don't follow the constant names: the image sequence is "360", and "scrollable
     * frame" contains a space.
     */
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    private OverlayType(String name) {
        _name = name;
    }
    
    @Override
    public String toString() {
        return _name;
    }
    
    /**
     * Unlike AssetType.fromString, this match is case-sensitive and checks for null first. Both
     * null and unknown names throw IllegalArgumentException.
     */
    public static OverlayType fromString(String value) {
        if (value != null) {
            for (OverlayType type : OverlayType.values()) {
                if (value.equals(type.toString())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
