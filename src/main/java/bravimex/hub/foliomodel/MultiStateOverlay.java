/*
 * Models an overlay that switches among named states. Each State owns its own portrait and
 * landscape child overlays and links back to its owning overlay. States live in a map keyed by id,
 * while defaultState is set separately; swipe, visibility, wraparound and transition timing are
 * plain settings.
 */
package bravimex.hub.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    /**
     * Represents a runtime state for a group of child nodes
     */
    static public class State
    {
        final public String id;
        final public MultiStateOverlay parent;
        final public List<Overlay> portraitChildren;
        final public List<Overlay> landscapeChildren;

        public State(final String id, final MultiStateOverlay parent)
        {
            this.id = id;
            this.parent = parent;

            this.portraitChildren = new ArrayList<>();
            this.landscapeChildren = new ArrayList<>();
        }

        @Override
        public String toString()
        {
            return this.id;
        }
    }

    public enum SwipeBehavior
    {
        NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE
    }

    public State defaultState;
    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;

    /**
     * LinkedHashMap keeps states in the order they were added. Putting a second state under an
     * existing id replaces the earlier one.
     */
    final public Map<String, State> states = new LinkedHashMap<>();

    public MultiStateOverlay(final String id)
    {
        super(id);
    }
}
