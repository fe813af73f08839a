package bravimex.hub.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class for views which can have bindings.
 */
public abstract class BindableOverlay extends Overlay
{
    /**
     * The reference is final. The list is created empty for each instance, and only its contents
     * change.
     */
    public final List<IOverlayBinding> bindings;

    public BindableOverlay(final String id)
    {
        super(id);

        bindings = new ArrayList<>();
    }
}
