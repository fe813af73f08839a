package bravimex.hub.webview;

/**
 * Enumeration of possible targets for gestures.
 */
public enum GestureTarget {
    /** Handle gesture in web view. */
    WEBVIEW,
    CENTRAL,
    /** Unknown target. */
    UNKNOWN
}
