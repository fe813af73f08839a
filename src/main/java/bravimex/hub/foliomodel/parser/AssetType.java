/*
 * Lists the three asset types and maps each one to the text name the folio markup uses for it.
 */
package bravimex.hub.foliomodel.parser;

enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("web");

    private String _name;

    private AssetType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * The match ignores case, so "PDF" or "Web" also resolve. A null name throws
     * NullPointerException and an unknown name throws IllegalArgumentException.
     */
    static AssetType fromString(String name) {
        for (AssetType type : AssetType.values()) {
            if (name.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown asset type");
    }
}
