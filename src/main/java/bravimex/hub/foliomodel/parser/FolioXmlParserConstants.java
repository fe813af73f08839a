/*
 * Collects the element and attribute names the folio XML parser matches against, grouped by the
 * part of the document they belong to, along with the default target viewer version. The name
 * constants are package-private strings; only the class and the version default are public. Each
 * value is the literal, case-sensitive name as written in the markup, so changing one changes
 * which markup is recognised.
 */
package bravimex.hub.foliomodel.parser;

import bravimex.hub.utils.Version;

public final class FolioXmlParserConstants {
    /**
     * Shared constant default for the target viewer version, one instance for the whole parser
     * package and the folio model.
     */
    public static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);

    // Elements
    static final String FOLIO = "folio";
    /**
     * Plural and singular names come in pairs, such as contentStacks with contentStack and assets
     * with asset, tags with tag, and intents with intent.
     */
    static final String CONTENT_STACKS = "contentStacks";
    static final String CONTENT_STACK = "contentStack";
    static final String ASSETS = "assets";
    static final String ASSET = "asset";
    static final String TAGS = "tags";
    static final String TAG = "tag";
    static final String INTENTS = "intents";
    static final String INTENT = "intent";
    static final String META = "meta";
    static final String CONTENT = "content";
    static final String THUMBNAIL = "thumbnail";
    static final String SCRUBBER = "scrubber";
    static final String OVERLAYS = "overlays";
    static final String OVERLAY = "overlay";
    /**
     * These names correspond to the state and event data that ContainerOverlay keeps in
     * overlayStates and overlayEvents.
     */
    static final String STATE = "state";
    static final String EVENT = "event";
    static final String ON_EVENT = "onEvent";
    static final String MATCH = "match";
    static final String ACTION = "action";
    static final String GROUP = "group";
    static final String IMAGE = "image";
    static final String DISPLAY = "display";
    static final String BUTTON = "button";

    // Folio attributes
    static final String ID = "id";
    static final String FORMAT_VERSION = "formatVersion";
    static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
    /**
     * These names line up with the folio-level descriptor data. Their values are read as text and
     * converted elsewhere.
     */
    static final String ORIENTATION = "orientation";
    static final String TARGET_DIMENSIONS = "targetDimensions";
    static final String IS_RIGHT_BINDING = "isRightBinding";
    static final String DATE = "date";
    static final String LAST_UPDATED = "lastUpdated";
    static final String MAGAZINE_TITLE = "magazineTitle";
    static final String FOLIO_NUMBER = "folioNumber";
    static final String DESCRIPTION = "description";

    // Content stack attributes
    static final String SUBFOLIO = "subfolio";
    static final String SECTION = "section";
    static final String TITLE = "title";
    static final String AUTHOR = "author";
    static final String KICKER = "kicker";
    static final String LAYOUT = "layout";
    /**
     * SMOOTH_SCROLLING corresponds to a field typed by supported orientations, so its value names
     * orientations rather than a plain boolean.
     */
    static final String SMOOTH_SCROLLING = "smoothScrolling";
    static final String ALWAYS_DISPLAY_OVERLAYS = "alwaysDisplayOverlays";
    static final String ENABLE_ZOOMING = "enableZooming";
    static final String HAS_PHOTO = "hasPhoto";
    static final String HAS_VIDEO = "hasVideo";
    static final String HAS_AUDIO = "hasAudio";
    static final String HAS_SLIDESHOW = "hasSlideshow";
    static final String IS_ADVERTISEMENT = "isAdvertisement";
    static final String HIDE_FROM_TOC = "hideFromToc";
    /**
     * This same attribute name also appears as a flag on web view overlays and content stacks.
     */
    static final String IS_TRUSTED_CONTENT = "isTrustedContent";
    static final String TOC = "toc";
    /**
     * Paired with the meta element, this names custom metadata entries, which ContentStack stores
     * in a string-to-string map.
     */
    static final String KEY = "key";

    // Asset and rendition attributes
    static final String TYPE = "type";
    static final String SOURCE = "source";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    /**
     * These spell the flags carried by OverlayAsset (isLandscape) and AssetRendition (paginated,
     * includesOverlays).
     */
    static final String LANDSCAPE = "landscape";
    static final String PAGINATED = "paginated";
    static final String INCLUDES_OVERLAYS = "includesOverlays";
    static final String PAGES = "pages";
    static final String PAGE = "page";

    // Overlay attributes
    static final String X = "x";
    static final String Y = "y";
    static final String PROPERTY = "property";
    static final String TARGET = "target";
    static final String REF = "ref";
    static final String HANDLER = "handler";
    /**
     * These match slideshow settings: the reversed image order and a loop count, whose field
     * defaults to -1.
     */
    static final String REVERSE_DIRECTION = "reverseDirection";
    static final String LOOP_COUNT = "loopCount";

    // Action types
    static final String ACTION_CHANGE_STATE = "changeState";
    static final String ACTION_NEXT_STATE = "nextState";
    static final String ACTION_PREVIOUS_STATE = "previousState";
    static final String ACTION_OPEN_LINK = "openLink";
    static final String ACTION_PAUSE = "pause";
    static final String ACTION_PLAY = "play";
    static final String ACTION_RESET = "reset";
    static final String ACTION_SET_PROPERTY = "setProperty";
    static final String ACTION_SLEEP = "sleep";
    static final String ACTION_START = "start";
    static final String ACTION_STOP = "stop";
}
