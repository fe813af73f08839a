package bravimex.hub.analytics;

import bravimex.hub.model.Article;

/**
 * Helpers shared by the trackers and monitors.
 */
public final class AnalyticsEventHelper {

    private AnalyticsEventHelper() {
    }

    /**
     * Gives an event cached at an overlay start the network and orientation of a newer event, so
     * the stop or milestone sent from it reports the current ones.
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent freshEvent) {
        cachedEvent.network = freshEvent.network;
        cachedEvent.orientation = freshEvent.orientation;
    }

    /**
     * Right-bound articles lay their pages out from right to left, so the screen counted from the
     * left is turned into the page counted in reading order. -1 (unknown) stays, and so does any
     * index of an article whose page count is not known.
     */
    public static int adjustScreenIndexForRightBinding(int screenIndex, Article article, boolean portrait) {
        int pages = portrait ? article.getPortraitPages() : article.getLandscapePages();
        if (screenIndex < 0 || pages <= 0) {
            return screenIndex;
        }
        return pages - 1 - screenIndex;
    }
}
