package bravimex.hub.analytics;

import bravimex.hub.model.Folio;

/**
 * How the reader came to own a folio. The notation is the entitlement type the servers use and
 * the text stored in the folio table's downloadEntitlementType column.
 */
public enum PurchaseType {
    FREE("free"),
    SINGLE("receipt"),
    SUBSCRIPTION("subscription"),
    INTEGRATOR("integrator"),
    PROMOTION("promotion");

    private final String _notation;

    private PurchaseType(String notation) {
        _notation = notation;
    }

    public String getViewerPurchaseTypeNotation() {
        return _notation;
    }

    /**
     * @param notation a stored entitlement type, such as "receipt"
     * @return the matching type, or null for null, "" and unknown values
     */
    public static PurchaseType getPurchaseType(String notation) {
        for (PurchaseType type : values()) {
            if (type._notation.equals(notation)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Reads the entitlement category that the HTML library sends: a notation or a type name, in
     * any case. Returns null when it names no type.
     */
    public static PurchaseType fromString(String category) {
        for (PurchaseType type : values()) {
            if (type._notation.equalsIgnoreCase(category) || type.name().equalsIgnoreCase(category)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type under which a folio is downloaded. A folio that is neither free nor entitled under a
     * known type was bought in the store and waits for its receipt to register ("UNSYNCED").
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
        if (folio.isFree()) {
            return FREE;
        }
        PurchaseType type = getPurchaseType(folio.getEntitlementType());
        return type != null ? type : SINGLE;
    }
}
