package bravimex.hub.analytics;

/**
 * Why a download was paused: by the user, or to let another download go first.
 */
public enum AnalyticsFolioDownloadPathingState {
    PAUSED_BY_USER,
    PAUSED_BY_DOWNLOAD
}
