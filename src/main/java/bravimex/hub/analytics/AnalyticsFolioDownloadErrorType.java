package bravimex.hub.analytics;

/**
 * The cause reported with a failed download or a recoverable download error.
 */
public enum AnalyticsFolioDownloadErrorType {
    NETWORK_ERROR,
    FULFILLMENT_ERROR,
    VIEWER_ERROR,
    DISK_ERROR
}
