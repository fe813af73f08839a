package bravimex.hub.analytics;

/**
 * Where a tracked link click was opened.
 */
public enum UrlDestination {
    IN_DEVICE_BROWSER,
    IN_WEB_VIEWER
}
