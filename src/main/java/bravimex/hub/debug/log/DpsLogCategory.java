/*
 * Log categories, each with a logcat tag and an on/off flag that DpsLog checks before writing
 * anything. Most are enabled; PREVIEW_IMAGES and RENDERER start disabled, and no method here
 * changes the flag after construction.
 */
package bravimex.hub.debug.log;

public enum DpsLogCategory
{
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * Passing true matches the default.
     */
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    private final String _tag;
    private boolean _isEnabled = true;

    DpsLogCategory(String tag)
    {
        if (null == tag)
        {
            // A null tag falls back to a placeholder instead of failing on the length check below.
            tag = "INVALIDTAG";
        }

        // Tags longer than 23 characters are cut to 23, the Android log tag length limit; EXTERNAL
        // INTENT HANDLER is exactly 23 and stays whole.
        _tag = (tag.length() > 23) ? tag.substring(0, 23) : tag;
    }

    DpsLogCategory(String tag, boolean enabled)
    {
        this(tag);
        // Runs after this(tag), overriding the default true.
        _isEnabled = enabled;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public String getTag()
    {
        return _tag;
    }
}
