/*
 * Models a container overlay. It holds child overlays separately for portrait and landscape, named
 * states that each map to a set of strings, a default state name, and the events attached to it.
 * The nested layout policy enum turns the markup's text form into a policy value.
 */
package bravimex.hub.foliomodel.parser;

import bravimex.hub.foliomodel.BindableOverlay;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
    enum LayoutPolicy {
        NONE("none"), SNAP("snap");

        private String _name;

        private LayoutPolicy(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * The comparison uses contentEquals, so it is exact and case-sensitive: "Snap" does not
         * match. Null and unmatched values throw IllegalArgumentException instead of falling back
         * to NONE.
         */
        public static LayoutPolicy fromString(CharSequence value) {
            if (value != null) {
                for (LayoutPolicy layout : LayoutPolicy.values()) {
                    if (layout.toString().contentEquals(value)) {
                        return layout;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    /**
     * NONE is the default only when no policy is assigned. An explicit but invalid value never
     * reaches this field, because fromString throws.
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
    public String defaultState;
    /**
     * A LinkedHashMap keeps the states in insertion order, so iteration returns them in the order
     * they were added.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    
    public ContainerOverlay(String id) {
        super(id);
    }
}
