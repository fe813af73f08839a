package bravimex.hub.analytics;

/**
 * How an overlay start came about: by the reader's action or by the overlay itself.
 */
public enum EngagementType {
    USER_INITIATED,
    AUTO_STARTED
}
