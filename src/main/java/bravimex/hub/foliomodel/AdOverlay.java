/*
 * Holds ad overlay settings. The strings start empty, and the keyword sets and key-value map start
 * empty but non-null. The linked collections keep insertion order, and the sets drop duplicates.
 */
package bravimex.hub.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A view which houses an advertisement portal.
 */
public class AdOverlay extends Overlay
{
    public String provider = "";
    public String slotName = "";
    public Set<String> keywords = new LinkedHashSet<>();
    public Set<String> blockingKeywords = new LinkedHashSet<>();
    public Map<String, String> keyValues = new LinkedHashMap<>();

    public AdOverlay(final String id)
    {
        super(id);
    }
}
